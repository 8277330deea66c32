/*
 * Describes one saved conversion entry: its output path, audio settings, status and creation time.
 */
package com.solberio.translator

import java.io.File

data class HistoryRecord(
    val id: Long,
    val sourceName: String,
    val fileName: String,
    val status: HistoryStatus,
    val filePath: String?,
    val durationMs: Long,
    val sizeBytes: Long,
    val sampleRate: Int,
    val bitrateKbps: Int,
    val createdAt: Long
) {
    val completed get(): Boolean = status == HistoryStatus.COMPLETED
    /**
     * Null when no path is set or the file no longer exists.
     */
    val outputFile get(): File? = filePath?.let(::File)?.takeIf(File::exists)
}
