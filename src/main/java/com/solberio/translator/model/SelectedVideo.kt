/*
 * Identifies a chosen item by Uri, alongside its display name, byte size and duration.
 */
package com.solberio.translator.model

import android.net.Uri

data class SelectedVideo(
    val uri: Uri,
    val displayName: String,
    val sizeBytes: Long,
    val durationMs: Long,
)
