/*
 * Result of a save: the row's URI and a folder label for display.
 */
package com.solberio.translator.storage

import android.net.Uri

data class SavedFile(
    val uri: Uri,
    val displayPath: String,
)
