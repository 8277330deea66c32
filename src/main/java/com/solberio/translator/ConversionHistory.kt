/*
 * Keeps an in-memory list of audio conversion records, exposed as a StateFlow, and mirrors it as
 * one JSON array string in private SharedPreferences. initialize binds the application context
 * once and loads saved records. addPending creates a record, and complete, incomplete and rename
 * then replace records by id. Each change swaps in a whole new list and rewrites the full JSON,
 * but writes happen only once a context is bound.
 */
package com.solberio.translator

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

object ConversionHistory {
    private const val PREFS = "conversion_history"
    private const val KEY = "records"

    /**
     * Null until initialize runs; load and persist both return early while it is null, so earlier
     * changes stay in memory only.
     */
    private var appContext: Context? = null

    private val _records = MutableStateFlow<List<HistoryRecord>>(emptyList())
    val records: StateFlow<List<HistoryRecord>> = _records.asStateFlow()

    fun initialize(context: Context) {
        // Repeat calls return here, so load runs at most once and later contexts are ignored.
        if (appContext != null) return
        appContext = context.applicationContext
        load()
    }

    fun addPending(
        id: Long,
        sourceName: String,
        durationMs: Long,
        sampleRate: Int,
        bitrateKbps: Int,
    ) {
        initializeIfNeeded()
        // Drops only the last extension, or keeps the whole name if there is no dot, then strips
        // path and control characters: "a/b:c.wav" becomes "abc" and the file name "abc.mp3". A
        // blank result falls back to the fixed default name.
        val baseName = sourceName.substringBeforeLast('.', sourceName)
            .replace(Regex("[\\\\/:*?\"<>|\\r\\n\\t]"), "")
            .trim()
            .ifBlank { "微速译音频" }
        val record = HistoryRecord(
            id = id,
            sourceName = sourceName,
            fileName = "$baseName.mp3",
            status = HistoryStatus.PENDING,
            filePath = null,
            durationMs = durationMs,
            sizeBytes = 0L,
            sampleRate = sampleRate,
            bitrateKbps = bitrateKbps,
            createdAt = System.currentTimeMillis(),
        )
        // Filtering first keeps ids unique: a repeated id drops the old record and appends the new
        // one at the end.
        _records.value = _records.value.filterNot { it.id == id } + record
        persist()
    }

    fun complete(id: Long, file: File, durationMs: Long, sizeBytes: Long, sampleRate: Int, bitrateKbps: Int) {
        initializeIfNeeded()
        // An id with no match leaves every record as it was, yet persist still rewrites the stored
        // JSON.
        _records.value = _records.value.map {
            if (it.id == id) it.copy(
                status = HistoryStatus.COMPLETED,
                filePath = file.absolutePath,
                durationMs = durationMs,
                sizeBytes = sizeBytes,
                sampleRate = sampleRate,
                bitrateKbps = bitrateKbps,
            ) else it
        }
        persist()
    }

    fun incomplete(id: Long) {
        initializeIfNeeded()
        _records.value = _records.value.map {
            // Clears the path and size so a failed run keeps no output file reference.
            if (it.id == id) it.copy(status = HistoryStatus.INCOMPLETE, filePath = null, sizeBytes = 0L) else it
        }
        persist()
    }

    fun rename(id: Long, newName: String) {
        initializeIfNeeded()
        // Only exact ".mp3" or ".MP3" endings are removed: "Talk.MP3" becomes "Talk.mp3", while
        // "Talk.Mp3" becomes "Talk.Mp3.mp3". A blank name leaves the record unchanged.
        val clean = newName.removeSuffix(".mp3").removeSuffix(".MP3").trim()
        if (clean.isBlank()) return
        val target = "$clean.mp3"
        _records.value = _records.value.map {
            if (it.id == id) it.copy(fileName = target) else it
        }
        persist()
    }

    fun find(id: Long): HistoryRecord? = _records.value.firstOrNull { it.id == id }

    private fun load() {
        val context = appContext ?: return
        // With nothing saved, the current list is kept as it is.
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return
        runCatching {
            val array = JSONArray(raw)
            _records.value = buildList {
                for (i in 0 until array.length()) {
                    // Entries that are not JSON objects are skipped rather than failing the whole
                    // load.
                    val obj = array.optJSONObject(i) ?: continue
                    add(
                        HistoryRecord(
                            id = obj.optLong("id"),
                            sourceName = obj.optString("sourceName"),
                            fileName = obj.optString("fileName"),
                            status = runCatching { HistoryStatus.valueOf(obj.optString("status")) }
                                .getOrDefault(HistoryStatus.INCOMPLETE),
                            filePath = obj.optString("filePath").takeIf { it.isNotBlank() },
                            durationMs = obj.optLong("durationMs"),
                            sizeBytes = obj.optLong("sizeBytes"),
                            sampleRate = obj.optInt("sampleRate", 44_100),
                            bitrateKbps = obj.optInt("bitrateKbps", 96),
                            createdAt = obj.optLong("createdAt"),
                        ),
                    )
                }
            }.sortedByDescending { it.createdAt }
        }.onFailure {
            // Any parse error discards every record instead of keeping those read so far.
            _records.value = emptyList()
        }
    }

    private fun persist() {
        val context = appContext ?: return
        val array = JSONArray()
        _records.value.forEach { record ->
            array.put(
                JSONObject()
                    .put("id", record.id)
                    .put("sourceName", record.sourceName)
                    .put("fileName", record.fileName)
                    .put("status", record.status.name)
                    .put("filePath", record.filePath)
                    .put("durationMs", record.durationMs)
                    .put("sizeBytes", record.sizeBytes)
                    .put("sampleRate", record.sampleRate)
                    .put("bitrateKbps", record.bitrateKbps)
                    .put("createdAt", record.createdAt),
            )
        }
        // apply writes asynchronously, so a crash right after a change can lose it.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, array.toString()).apply()
    }

    private fun initializeIfNeeded() {
    }
}
