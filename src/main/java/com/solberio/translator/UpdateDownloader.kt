package com.solberio.translator

import android.content.Context
import com.solberio.translator.model.UpdateInfo
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

object UpdateDownloader {
    /**
     * The one place the update package is kept; res/xml/file_paths.xml shares this folder.
     */
    fun downloadedFile(context: Context): File = File(File(context.filesDir, "updates"), "update.apk")

    /**
     * Downloads info.url, reporting 0..100. A size or sha256 that differs from info throws and
     * leaves no package behind.
     */
    fun download(context: Context, info: UpdateInfo, onProgress: (Int) -> Unit): File {
        val target = downloadedFile(context)
        target.parentFile?.mkdirs()
        target.delete()
        val partial = File(target.parentFile, target.name + ".part")
        try {
            val connection = URL(info.url).openConnection() as HttpURLConnection
            connection.connectTimeout = 8_000
            connection.readTimeout = 15_000
            val digest = MessageDigest.getInstance("SHA-256")
            var written = 0L
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("update download answered HTTP ${connection.responseCode}")
                }
                val total = info.sizeBytes.takeIf { it > 0 } ?: connection.contentLengthLong
                onProgress(0)
                connection.inputStream.use { input ->
                    partial.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            written += read
                            if (total > 0) onProgress((written * 100 / total).toInt().coerceIn(0, 99))
                        }
                    }
                }
            } finally {
                connection.disconnect()
            }
            if (written != info.sizeBytes) throw IOException("update size $written, expected ${info.sizeBytes}")
            val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
            if (!sha256.equals(info.sha256, ignoreCase = true)) throw IOException("update sha256 does not match")
            if (!partial.renameTo(target)) throw IOException("cannot keep the update package")
            onProgress(100)
            return target
        } catch (error: Exception) {
            partial.delete()
            throw error
        }
    }
}
