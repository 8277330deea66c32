/*
 * Describes one available update: its version, notes, download location, size and checksum.
 */
package com.solberio.translator.model

data class UpdateInfo(
    val versionCode: Int,
    val versionName: String,
    val notes: List<String>,
    val url: String,
    val sizeBytes: Long,
    val sha256: String,
)
