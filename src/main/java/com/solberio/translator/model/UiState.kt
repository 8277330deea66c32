/*
 * Holds the screen's whole state as one immutable value, including batch selection, conversion and
 * saving progress, update status and a pending toast.
 */
package com.solberio.translator.model

import com.solberio.translator.BatchSnapshot

/**
 * Every field has a default, so UiState() gives stage EMPTY, no selection, snapshot or toast, and
 * zero counters; changes are made through the generated copy.
 */
data class UiState(
    val stage: Stage = Stage.EMPTY,
    val selectedVideos: List<SelectedVideo> = emptyList(),
    val quality: Quality = Quality(),
    val snapshot: BatchSnapshot? = null,
    val results: List<BatchResultUi> = emptyList(),
    val converting: Boolean = false,
    val progress: Int = 0,
    val overallProgress: Int = 0,
    val currentIndex: Int = 0,
    val total: Int = 0,
    val saving: Boolean = false,
    val saveProgress: Int = 0,
    val savedJobIds: Set<Long> = emptySet(),
    val update: UpdateUiState = UpdateUiState(),
    val toast: ToastEvent? = null,
)
