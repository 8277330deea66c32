/*
 * Keeps one batch conversion as an in-memory StateFlow and copies it to shared preferences so that
 * a batch still running can be picked up again later. begin creates the snapshot. markRunning,
 * progress, complete and fail then change a single job by id, and cancelAll and finish end the
 * batch. Each of these swaps in a whole new immutable snapshot. persist writes the current
 * snapshot out, and restore reads it back only when nothing is in memory and the stored batch was
 * still running. persist needs a context, either passed in or remembered by initialize or restore.
 */
package com.solberio.translator

import android.content.Context
import com.solberio.translator.model.Quality
import com.solberio.translator.model.SelectedVideo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

object BatchSession {
    private const val PREFS = "batch_active"
    private val _state = MutableStateFlow<BatchSnapshot?>(null)
    val state: StateFlow<BatchSnapshot?> = _state.asStateFlow()
    /**
     * Last batch id handed out, so each new id is strictly larger than the previous one within the
     * process, even when two batches begin in the same millisecond.
     */
    private var lastBatchId = 0L
    /**
     * Only the application context is kept, so this long-lived object does not hold on to an
     * activity.
     */
    private var appContext: Context? = null

    fun initialize(context: Context) {
        appContext = context.applicationContext
    }

    fun current(): BatchSnapshot? = _state.value

    fun begin(videos: List<SelectedVideo>, quality: Quality): BatchSnapshot {
        // If the last batch was 5000 and the clock reads 4990, the new id is 5001.
        val batchId = maxOf(System.currentTimeMillis(), lastBatchId + 1)
        lastBatchId = batchId
        // Job ids are the batch id plus the list position, so batch 5001 with three videos gives
        // jobs 5001, 5002 and 5003. Every job gets the same quality settings.
        val jobs = videos.mapIndexed { index, video ->
            BatchJob(
                id = batchId + index,
                uri = video.uri.toString(),
                sourceName = video.displayName,
                sizeBytes = video.sizeBytes,
                durationMs = video.durationMs,
                qualityRate = quality.sampleRate,
                bitrateKbps = quality.bitrateKbps,
            )
        }
        val snapshot = BatchSnapshot(batchId, running = true, cancelled = false, jobs = jobs)
        _state.value = snapshot
        return snapshot
    }

    fun markRunning(id: Long) {
        // Starting a job clears any earlier progress and error. This update and all the others
        // below do nothing while no batch is active, because of the safe call on the snapshot.
        _state.update { snapshot -> snapshot?.copy(jobs = snapshot.jobs.map { job -> if (job.id == id) job.copy(state = BatchJobState.RUNNING, progress = 0, error = null) else job }) }
    }

    fun progress(id: Long, percent: Int) {
        // Only a RUNNING job accepts progress, so late reports for a job that is done, failed or
        // cancelled are dropped. The value is clamped, so 130 becomes 100 and -5 becomes 0.
        _state.update { snapshot -> snapshot?.copy(jobs = snapshot.jobs.map { job -> if (job.id == id && job.state == BatchJobState.RUNNING) job.copy(progress = percent.coerceIn(0, 100)) else job }) }
    }

    /**
     * Marks the job done at 100 percent whatever its earlier state was, and stores the output
     * file's details.
     */
    fun complete(id: Long, path: String, durationMs: Long, sizeBytes: Long, sampleRate: Int, bitrateKbps: Int) {
        _state.update { snapshot ->
            snapshot?.copy(jobs = snapshot.jobs.map { job ->
                if (job.id == id) job.copy(
                    state = BatchJobState.DONE,
                    progress = 100,
                    resultPath = path,
                    resultDurationMs = durationMs,
                    resultSizeBytes = sizeBytes,
                    resultSampleRate = sampleRate,
                    resultBitrateKbps = bitrateKbps,
                    error = null,
                ) else job
            })
        }
    }

    /**
     * A blank message is replaced by a fixed fallback text, so a failed job always has an error to
     * show.
     */
    fun fail(id: Long, message: String) {
        _state.update { snapshot ->
            snapshot?.copy(jobs = snapshot.jobs.map { job ->
                if (job.id == id) job.copy(state = BatchJobState.FAILED, progress = 0, error = message.ifBlank { "转换没有完成" }) else job
            })
        }
    }

    /**
     * Only waiting or running jobs become cancelled. Done and failed jobs keep their state. The
     * batch itself is flagged as cancelled and no longer running.
     */
    fun cancelAll() {
        _state.update { snapshot ->
            snapshot?.copy(cancelled = true, running = false, jobs = snapshot.jobs.map { job ->
                when (job.state) {
                    BatchJobState.WAITING, BatchJobState.RUNNING -> job.copy(state = BatchJobState.CANCELLED, progress = 0)
                    else -> job
                }
            })
        }
    }

    /**
     * Ends the batch but leaves every job state as it is.
     */
    fun finish() {
        _state.update { snapshot -> snapshot?.copy(running = false) }
    }

    /**
     * Clears memory only. The saved copy stays until clearPersisted is called.
     */
    fun clear() {
        _state.value = null
    }

    /**
     * Does nothing when there is no snapshot or no context. JSONObject.put with a null value
     * removes the key, so null result fields are left out, and restore reads them back as
     * defaults. apply writes in the background.
     */
    fun persist(context: Context? = appContext) {
        val snapshot = _state.value ?: return
        val storeContext = context ?: return
        val jobs = JSONArray()
        snapshot.jobs.forEach { job ->
            jobs.put(JSONObject()
                .put("id", job.id)
                .put("uri", job.uri)
                .put("sourceName", job.sourceName)
                .put("sizeBytes", job.sizeBytes)
                .put("durationMs", job.durationMs)
                .put("qualityRate", job.qualityRate)
                .put("bitrateKbps", job.bitrateKbps)
                .put("state", job.state.name)
                .put("progress", job.progress)
                .put("resultPath", job.resultPath)
                .put("resultDurationMs", job.resultDurationMs)
                .put("resultSizeBytes", job.resultSizeBytes)
                .put("resultSampleRate", job.resultSampleRate)
                .put("resultBitrateKbps", job.resultBitrateKbps)
                .put("error", job.error))
        }
        storeContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("id", snapshot.id)
            .putBoolean("running", snapshot.running)
            .putBoolean("cancelled", snapshot.cancelled)
            .putString("jobs", jobs.toString())
            .apply()
    }

    fun restore(context: Context): BatchSnapshot? {
        // A snapshot already in memory takes priority over the stored one.
        current()?.let { return it }
        appContext = context.applicationContext
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Only a batch saved while running is restored. A finished or cancelled batch is stored
        // with running false, so it is skipped here but stays in storage.
        if (!preferences.getBoolean("running", false)) return null
        // Malformed stored JSON gives null instead of throwing.
        return runCatching {
            val array = JSONArray(preferences.getString("jobs", "[]"))
            val jobs = buildList {
                for (index in 0 until array.length()) {
                    // Array entries that are not objects are skipped.
                    val item = array.optJSONObject(index) ?: continue
                    add(
                        BatchJob(
                            id = item.optLong("id"),
                            uri = item.optString("uri"),
                            sourceName = item.optString("sourceName"),
                            sizeBytes = item.optLong("sizeBytes"),
                            durationMs = item.optLong("durationMs"),
                            qualityRate = item.optInt("qualityRate", 44100),
                            bitrateKbps = item.optInt("bitrateKbps", 96),
                            // Unknown or missing states fall back to WAITING
                            state = runCatching { BatchJobState.valueOf(item.optString("state")) }.getOrDefault(BatchJobState.WAITING),
                            progress = item.optInt("progress", 0),
                            resultPath = item.optString("resultPath").ifBlank { null },
                            resultDurationMs = item.optLong("resultDurationMs"),
                            resultSizeBytes = item.optLong("resultSizeBytes"),
                            resultSampleRate = item.optInt("resultSampleRate", 0),
                            resultBitrateKbps = item.optInt("resultBitrateKbps", 0),
                            error = item.optString("error").ifBlank { null },
                        )
                    )
                }
            }
            if (jobs.isEmpty()) return null
            // A restored batch is always marked running and not cancelled. It uses the stored
            // batch id, or the first job's id if none was stored.
            val snapshot = BatchSnapshot(preferences.getLong("id", jobs.first().id), running = true, cancelled = false, jobs = jobs)
            _state.value = snapshot
            snapshot
        }.getOrNull()
    }

    fun clearPersisted(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
