/*
 * Describes one batch job: its input file, requested quality and bitrate, state, progress, and
 * output or error.
 */
package com.solberio.translator

/**
 * Result fields default to null or zero until they are filled.
 */
data class BatchJob(
    val id: Long,
    val uri: String,
    val sourceName: String,
    val sizeBytes: Long,
    val durationMs: Long,
    val qualityRate: Int,
    val bitrateKbps: Int,
    val state: BatchJobState = BatchJobState.WAITING,
    val progress: Int = 0,
    val resultPath: String? = null,
    val resultDurationMs: Long = 0,
    val resultSizeBytes: Long = 0,
    val resultSampleRate: Int = 0,
    val resultBitrateKbps: Int = 0,
    val error: String? = null
)
