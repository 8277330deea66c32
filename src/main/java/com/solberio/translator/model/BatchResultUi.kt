/*
 * Describes one batch job's outcome for display, keyed by jobId; error is null unless a value is
 * passed.
 */
package com.solberio.translator.model

data class BatchResultUi(
    val jobId: Long,
    val sourceName: String,
    val fileName: String,
    val durationMs: Long,
    val sizeBytes: Long,
    val sampleRate: Int,
    val bitrateKbps: Int,
    val completed: Boolean,
    val error: String? = null,
)
