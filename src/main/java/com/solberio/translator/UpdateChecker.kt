package com.solberio.translator

import com.solberio.translator.model.UpdateInfo
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Fetches the update info from BuildConfig.UPDATE_URL. Any network, HTTP or parse failure throws.
 */
object UpdateChecker {
    fun check(): UpdateInfo? {
        val connection = URL(BuildConfig.UPDATE_URL).openConnection() as HttpURLConnection
        connection.connectTimeout = 8_000
        connection.readTimeout = 8_000
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("update check answered HTTP ${connection.responseCode}")
            }
            val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            val notes = json.optJSONArray("notes")
            return UpdateInfo(
                versionCode = json.getInt("versionCode"),
                versionName = json.getString("versionName"),
                notes = List(notes?.length() ?: 0) { notes!!.getString(it) },
                url = json.getString("url"),
                sizeBytes = json.getLong("sizeBytes"),
                sha256 = json.getString("sha256"),
            )
        } finally {
            connection.disconnect()
        }
    }
}
