/*
 * Runs a foreground service that converts a queue of videos to MP3 one at a time, using the jobs
 * held in BatchSession. A coroutine on the IO dispatcher takes each waiting job, records it in
 * ConversionHistory, converts it with VideoToMp3 and stores the result. A second coroutine on the
 * main thread reposts the progress notification whenever BatchSession.state emits a running
 * snapshot. The session is persisted after each job state change, so a sticky restart can restore
 * the batch and resume it. At the end the service clears the persisted state, posts a completion
 * notice and stops itself.
 */
package com.solberio.translator

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.IBinder
import com.solberio.translator.audio.VideoToMp3
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class ConversionNotificationService : Service() {
    /**
     * SupervisorJob keeps a failing batch coroutine from cancelling the observer, and the batch
     * coroutine switches to the IO dispatcher itself.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * The two job fields let repeated onStartCommand calls reuse a loop or observer that is still
     * active instead of starting a second one.
     */
    private var batchJob: Job? = null
    private var observerJob: Job? = null

    /**
     * Channels must exist before startForeground posts, and both stores are initialized before
     * onStartCommand reads them.
     */
    override fun onCreate() {
        super.onCreate()
        ConversionNotifier.ensureChannels(this)
        ConversionHistory.initialize(this)
        BatchSession.initialize(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // On cancel, the snapshot is taken before the job is cancelled. Every job not DONE, failed
        // ones included, is marked incomplete in history, and the persisted state is cleared so a
        // later start has nothing to restore.
        if (intent?.action == ACTION_CANCEL) {
            val snapshot = BatchSession.current()
            batchJob?.cancel()
            if (snapshot != null) {
                snapshot.jobs.filterNot { it.state == BatchJobState.DONE }.forEach { job ->
                    ConversionHistory.incomplete(job.id)
                }
                BatchSession.cancelAll()
            }
            BatchSession.clearPersisted(this)
            ConversionNotifier.cancelProgress(this)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        // The in-memory session comes first. If there is none, for example after a sticky restart
        // with a null intent, the persisted copy is used.
        val snapshot = BatchSession.current() ?: BatchSession.restore(this)
        // A service started with startForegroundService must call startForeground promptly, so
        // this happens even on the path that stops at once.
        startForeground(
            ConversionNotifier.PROGRESS_ID,
            ConversionNotifier.buildProgress(this, snapshot),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROCESSING
        )
        observeBatch()

        if (snapshot != null && snapshot.running) {
            BatchSession.initialize(this)
            BatchSession.persist(this)
            ConversionNotifier.postProgress(this, snapshot)
            startBatch()
        } else {
            ConversionNotifier.cancelProgress(this)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        // START_STICKY lets the system recreate the service, which then takes the restore branch
        // above.
        return START_STICKY
    }

    private fun observeBatch() {
        if (observerJob?.isActive == true) return
        observerJob = scope.launch {
            // Null or finished snapshots are skipped here, because the completion and cancel paths
            // handle that notification.
            BatchSession.state.collect { snapshot ->
                if (snapshot?.running == true) {
                    ConversionNotifier.postProgress(this@ConversionNotificationService, snapshot)
                }
            }
        }
    }

    private fun startBatch() {
        if (batchJob?.isActive == true) return
        batchJob = scope.launch(Dispatchers.IO) {
            BatchSession.initialize(this@ConversionNotificationService)
            var currentId: Long? = null
            try {
                // Each pass rereads the session and takes the first WAITING or RUNNING job, so a
                // job left RUNNING by an earlier process is picked up again. The loop ends when no
                // such job is left or the session stops running.
                while (true) {
                    val snapshot = BatchSession.current()
                    if (snapshot == null || !snapshot.running) break
                    val job = snapshot.jobs.firstOrNull {
                        it.state == BatchJobState.WAITING || it.state == BatchJobState.RUNNING
                    } ?: break
                    currentId = job.id

                    // History gets a pending entry only if it has none, so a resumed job is not
                    // added twice.
                    if (ConversionHistory.find(job.id) == null) {
                        ConversionHistory.addPending(
                            job.id,
                            job.sourceName,
                            job.durationMs,
                            job.qualityRate,
                            job.bitrateKbps
                        )
                    }
                    BatchSession.markRunning(job.id)
                    // The session is persisted before conversion starts, so a restart knows which
                    // job was in progress.
                    BatchSession.persist(this@ConversionNotificationService)

                    try {
                        val result = VideoToMp3.convert(
                            applicationContext,
                            Uri.parse(job.uri),
                            job.qualityRate,
                            job.bitrateKbps
                        ) { progress ->
                            BatchSession.progress(job.id, progress)
                        }
                        // Move the output into the app's history folder; keep the original file if that fails
                        val storedFile = try {
                            // The output becomes filesDir/history/<id>.mp3, and overwrite lets a
                            // rerun of the same id replace it. The source is deleted only when its
                            // path differs; otherwise the copy just made would be removed.
                            val historyDir = File(filesDir, "history").apply { mkdirs() }
                            val stored = File(historyDir, "${job.id}.mp3")
                            result.file.copyTo(stored, overwrite = true)
                            if (result.file.absolutePath != stored.absolutePath) {
                                runCatching { result.file.delete() }
                            }
                            stored
                        } catch (error: Exception) {
                            result.file
                        }
                        val storedResult = result.copy(file = storedFile)
                        // length() is read after the move, so it measures the stored file.
                        ConversionHistory.complete(
                            job.id,
                            storedResult.file,
                            storedResult.durationMs,
                            storedResult.file.length(),
                            storedResult.sampleRate,
                            storedResult.bitrateKbps
                        )
                        BatchSession.complete(
                            job.id,
                            storedResult.file.absolutePath,
                            storedResult.durationMs,
                            storedResult.file.length(),
                            storedResult.sampleRate,
                            storedResult.bitrateKbps
                        )
                        BatchSession.persist(this@ConversionNotificationService)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        ConversionHistory.incomplete(job.id)
                        // A fixed message is used when the exception carries none.
                        BatchSession.fail(job.id, error.message ?: "转换没有完成")
                        BatchSession.persist(this@ConversionNotificationService)
                    }
                }

                // If the loop ran out of jobs, the session is still running, so finish() is
                // called. The snapshot is then reread, falling back to the one taken before
                // finish.
                val finished = BatchSession.current()
                if (finished != null) {
                    if (finished.running) BatchSession.finish()
                    val latest = BatchSession.current() ?: finished
                    BatchSession.clearPersisted(this@ConversionNotificationService)
                    ConversionNotifier.postCompleted(
                        this@ConversionNotificationService,
                        latest
                    )
                }
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            } catch (error: CancellationException) {
                // The current job is marked incomplete only when the session is no longer running.
                // If it is still running, for instance when onDestroy cancels mid-batch, the job
                // is left for a restore.
                val latest = BatchSession.current()
                if (latest == null || !latest.running) {
                    currentId?.let { ConversionHistory.incomplete(it) }
                }
                throw error
            }
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        val snapshot = BatchSession.current()
        // While a batch runs, removing the task restarts the service with ACTION_START. Any
        // exception from that request is ignored.
        if (snapshot?.running == true) {
            try {
                startForegroundService(
                    Intent(this, ConversionNotificationService::class.java).setAction(ACTION_START)
                )
            } catch (_: Exception) {
            }
        }
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        // Cancelling the scope also ends the observer coroutine.
        batchJob?.cancel()
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        /**
         * Any action other than ACTION_CANCEL, a null intent included, takes the start path.
         */
        const val ACTION_START = "com.solberio.translator.action.START_CONVERSION"
        const val ACTION_CANCEL = "com.solberio.translator.action.CANCEL_CONVERSION"
    }
}
