/*
 * Couples an output file with its source and file names, duration, sample rate, bitrate, byte size
 * and peak values.
 */
package com.solberio.translator.model

import java.io.File

data class Mp3Result(
    val file: File,
    val sourceName: String,
    val fileName: String,
    val durationMs: Long,
    val sampleRate: Int,
    val bitrateKbps: Int,
    val sizeBytes: Long,
    val peaks: FloatArray,
)
