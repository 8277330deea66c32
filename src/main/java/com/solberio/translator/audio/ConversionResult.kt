/*
 * Bundles an output file with its duration, sample rate, bitrate and peak values.
 */
package com.solberio.translator.audio

import java.io.File

data class ConversionResult(
    val file: File,
    val durationMs: Long,
    val sampleRate: Int,
    val bitrateKbps: Int,
    val peaks: FloatArray,
)
