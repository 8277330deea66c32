/*
 * Keeps a single conversion snapshot in a process-wide StateFlow that observers collect. begin
 * starts a run under a new id, and progress, complete, fail and cancel change the snapshot only
 * while that id is current and still running. persist copies the snapshot into private
 * preferences, and restore rebuilds a running snapshot from them when memory is empty, such as
 * after a process restart. clear and clearPersisted drop the in-memory and stored copies
 * separately.
 */
package com.solberio.translator

import android.content.Context
import com.solberio.translator.audio.ConversionResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object ConversionSession {
    data class Snapshot(
        val id: Long,
        val running: Boolean,
        val progress: Int,
        val uri: String,
        val sourceName: String,
        val sizeBytes: Long,
        val durationMs: Long,
        val qualityRate: Int,
        val bitrateKbps: Int,
        val result: ConversionResult? = null,
        val error: String? = null,
        val cancelled: Boolean = false
    )

    private const val PREFS = "conversion_active"
    /**
     * Starts at zero, so the first begin returns 1.
     */
    private var nextId = 0L
    /**
     * A null value means no conversion is known.
     */
    private val _state = MutableStateFlow<Snapshot?>(null)
    val state: StateFlow<Snapshot?> = _state.asStateFlow()

    fun current(): Snapshot? = _state.value

    fun begin(
        uri: String,
        sourceName: String,
        sizeBytes: Long,
        durationMs: Long,
        qualityRate: Int,
        bitrateKbps: Int
    ): Long {
        // Ids only grow, past any restored id too, so late callbacks carrying an older id no longer
        // match and are ignored.
        val id = ++nextId
        _state.value = Snapshot(
            id, true, 0, uri, sourceName, sizeBytes, durationMs, qualityRate, bitrateKbps
        )
        return id
    }

    fun progress(id: Long, percent: Int) {
        // update retries its compare-and-set, so concurrent callbacks cannot overwrite each
        // other's changes.
        _state.update { snapshot ->
            if (snapshot?.id != id || !snapshot.running) return@update snapshot
            // For example, 130 is stored as 100 and -5 as 0.
            snapshot.copy(progress = percent.coerceIn(0, 100))
        }
    }

    fun complete(id: Long, result: ConversionResult) {
        _state.update { snapshot ->
            if (snapshot?.id != id || !snapshot.running) return@update snapshot
            snapshot.copy(running = false, progress = 100, result = result)
        }
    }

    fun fail(id: Long, message: String) {
        _state.update { snapshot ->
            if (snapshot?.id != id || !snapshot.running) return@update snapshot
            // A blank message is replaced by a fixed fallback text, and progress drops to 0,
            // unlike complete.
            snapshot.copy(running = false, progress = 0, error = message.ifBlank { "转换没有完成" })
        }
    }

    fun cancel(id: Long) {
        _state.update { snapshot ->
            if (snapshot?.id != id || !snapshot.running) return@update snapshot
            snapshot.copy(running = false, progress = 0, cancelled = true)
        }
    }

    fun persist(context: Context) {
        // With no snapshot, nothing is written, and earlier stored values remain.
        val snapshot = current() ?: return
        // result, error and cancelled are not written.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("running", snapshot.running)
            .putLong("id", snapshot.id)
            .putInt("progress", snapshot.progress)
            .putString("uri", snapshot.uri)
            .putString("sourceName", snapshot.sourceName)
            .putLong("sizeBytes", snapshot.sizeBytes)
            .putLong("durationMs", snapshot.durationMs)
            .putInt("qualityRate", snapshot.qualityRate)
            .putInt("bitrateKbps", snapshot.bitrateKbps)
            .apply()
    }

    fun restore(context: Context): Snapshot? {
        // The in-memory snapshot takes precedence over stored values.
        current()?.let { return it }
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A snapshot stored after it stopped running is not restored.
        if (!prefs.getBoolean("running", false)) return null
        val uri = prefs.getString("uri", null)?.takeIf(String::isNotBlank) ?: return null
        return Snapshot(
            id = prefs.getLong("id", 1),
            running = true,
            progress = 0,
            uri = uri,
            sourceName = prefs.getString("sourceName", "视频音轨").orEmpty(),
            sizeBytes = prefs.getLong("sizeBytes", 0),
            durationMs = prefs.getLong("durationMs", 0),
            qualityRate = prefs.getInt("qualityRate", 44_100),
            bitrateKbps = prefs.getInt("bitrateKbps", 96)
        ).also { _state.value = it; nextId = maxOf(nextId, it.id) }
    }

    fun clearPersisted(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    fun clear() {
        _state.value = null
    }
}
