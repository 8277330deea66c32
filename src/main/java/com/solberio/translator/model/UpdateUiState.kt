/*
 * Tracks the update check, prompt and download as separate flags, alongside the found update,
 * download progress and any error message.
 */
package com.solberio.translator.model

data class UpdateUiState(
    val checking: Boolean = false,
    val info: UpdateInfo? = null,
    val promptVisible: Boolean = false,
    val downloading: Boolean = false,
    val progress: Int = 0,
    val error: String? = null,
    val downloaded: Boolean = false,
)
