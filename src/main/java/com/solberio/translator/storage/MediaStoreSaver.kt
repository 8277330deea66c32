/*
 * Copies a non-empty MP3 file into the shared media store. It tries the primary external audio
 * collection first and falls back to the Downloads collection if that attempt throws. Each attempt
 * in saveToCollection inserts a row, streams the bytes into it, checks the byte count, and reports
 * progress from 0 to 99, then 100 on success. A failed attempt deletes its own row before
 * rethrowing, so the fallback starts without a leftover entry.
 */
package com.solberio.translator.storage

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import java.io.File

object MediaStoreSaver {
    fun save(
        context: Context,
        source: File,
        fileName: String,
        onProgress: (Int) -> Unit,
    ): SavedFile {
        // Throws IllegalArgumentException for a missing, directory or zero-length file before
        // anything is inserted; it also guarantees total is above zero for the division in the
        // copy loop.
        require(source.isFile && source.length() > 0L) { "MP3 文件为空" }
        return try {
            saveToCollection(
                context = context,
                source = source,
                fileName = fileName,
                collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                relativePath = AUDIO_FOLDER,
                audioColumns = true,
                displayPath = "音乐/微速译",
                onProgress = onProgress,
            )
        } catch (error: Exception) {
            Log.w(TAG, "audio collection write failed", error)
            // Fall back to the Downloads collection when the audio collection rejects the write.
            try {
                saveToCollection(
                    context = context,
                    source = source,
                    fileName = fileName,
                    collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    relativePath = DOWNLOAD_FOLDER,
                    audioColumns = false,
                    displayPath = "下载/微速译",
                    onProgress = onProgress,
                )
            } catch (fallbackError: Exception) {
                Log.e(TAG, "download collection write failed", fallbackError)
                // If both collections fail, the caller gets the audio collection's error, and the
                // Downloads error is only logged.
                throw error
            }
        }
    }

    private fun saveToCollection(
        context: Context,
        source: File,
        fileName: String,
        collection: Uri,
        relativePath: String,
        audioColumns: Boolean,
        displayPath: String,
        onProgress: (Int) -> Unit,
    ): SavedFile {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg")
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
            if (audioColumns) {
                put(MediaStore.Audio.Media.TITLE, fileName.removeSuffix(".mp3"))
                put(MediaStore.Audio.Media.ARTIST, "微速译")
                put(MediaStore.Audio.Media.ALBUM, "微速译")
            }
        }
        // A null row is thrown here, before the cleanup try, because no row exists yet to delete.
        val uri = resolver.insert(collection, values)
            ?: throw IllegalStateException("MediaStore 没有创建文件")
        var completed = false

        try {
            val total = source.length()
            var written = 0L
            val output = resolver.openOutputStream(uri, "w")
                ?: throw IllegalStateException("系统未打开写入通道")
            output.use { destination ->
                source.inputStream().use { input ->
                    val buffer = ByteArray(256 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        destination.write(buffer, 0, read)
                        written += read
                        // For example, with total 1,000,000 bytes, the first 262,144-byte read
                        // gives 26; the value is capped at 99 so 100 appears only after the count
                        // check passes.
                        val progress = (written * 100L / total).toInt()
                        onProgress(progress.coerceIn(0, 99))
                    }
                }
            }

            // Fails if the source ended up with a different length than measured before the copy,
            // which triggers the row deletion below.
            check(written == total) { "写入媒体库的数据不完整" }
            completed = true
            onProgress(100)
            // The finally block still runs after this return; completed is already true, so
            // nothing is logged.
            return SavedFile(uri, displayPath)
        } catch (error: Exception) {
            // Remove the partially written media row before rethrowing.
            try {
                // Deletion errors are logged and swallowed so that the original copy error is the
                // one rethrown.
                resolver.delete(uri, null, null)
            } catch (deleteError: Exception) {
                Log.w(TAG, "failed to remove incomplete media row", deleteError)
            }
            throw error
        } finally {
            if (!completed) {
                Log.w(TAG, "write did not complete for $displayPath")
            }
        }
    }

    private const val TAG = "MediaStoreSaver"
    /**
     * These are RELATIVE_PATH values for the MediaStore row, while displayPath is a separate label
     * returned to the caller.
     */
    private const val AUDIO_FOLDER = "Music/微速译"
    private const val DOWNLOAD_FOLDER = "Download/微速译"
}
