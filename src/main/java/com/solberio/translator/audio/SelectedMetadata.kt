/*
 * Groups a file's display name, byte size and duration with its audio MIME type, channel count and
 * sample rate.
 */
package com.solberio.translator.audio

data class SelectedMetadata(
    val displayName: String,
    val sizeBytes: Long,
    val durationMs: Long,
    val audioMime: String,
    val audioChannels: Int,
    val audioSampleRate: Int,
)
