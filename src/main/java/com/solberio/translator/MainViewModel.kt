/*
 * Holds the screen state for picking videos, converting them to audio in a background batch,
 * saving the outputs, and checking for, downloading and installing app updates. Every public
 * action writes a new UiState into one MutableStateFlow. A long-lived collector on
 * BatchSession.state rebuilds the batch part of that state from each snapshot through applyBatch.
 * ConversionHistory keeps a record per job, keyed by the job id, which restore, result rows and
 * both save paths look up. The batch is persisted, so a running session can be picked up again
 * after the process restarts. Toasts are one-shot events with an increasing id that the UI
 * consumes.
 */
package com.solberio.translator

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solberio.translator.audio.ConversionError
import com.solberio.translator.audio.VideoToMp3
import com.solberio.translator.model.BatchResultUi
import com.solberio.translator.model.Quality
import com.solberio.translator.model.SelectedVideo
import com.solberio.translator.model.Stage
import com.solberio.translator.model.ToastEvent
import com.solberio.translator.model.UiState
import com.solberio.translator.storage.MediaStoreSaver
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val app get() = getApplication<Application>()
    /**
     * Stores the chosen sample rate, the bitrate and whether the battery-optimization prompt has
     * already been shown.
     */
    private val prefs: SharedPreferences = application.getSharedPreferences("", Context.MODE_PRIVATE)

    /**
     * Each stored quality value falls back to its default on its own when it is outside the
     * allowed set. For example, a stored rate of 22050 with a stored bitrate of 128 gives
     * Quality(44100, 128).
     */
    private val _state = MutableStateFlow(
        UiState(
            quality = prefs.getInt("rate", 44100)
                .takeIf { it in listOf(32000, 44100, 48000) }
                .let { rate ->
                    Quality(
                        rate ?: 44100,
                        prefs.getInt("bitrate", 96).takeIf { it in listOf(64, 96, 128) } ?: 96,
                    )
                },
        )
    )
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Grows by one per toast, so posting the same text twice still produces two distinct events;
     * postToast is synchronized around it.
     */
    private var toastId = 0L

    init {
        // Both stores are initialized before any find, addPending or restore call, including the
        // ones in the launched coroutine below.
        ConversionHistory.initialize(application)
        BatchSession.initialize(application)

        viewModelScope.launch {
            // The in-memory session is preferred; the persisted copy is read only when there is
            // none, such as after the process was killed.
            val restored = BatchSession.current()
                ?: BatchSession.restore(app)

            // For a batch that is still running, a pending history record is recreated for each
            // job that lacks one, so result rows and saving can find it. The foreground service is
            // then restarted, and any failure to start it is ignored here.
            if (restored != null && restored.running) {
                restored.jobs.forEach { job ->
                    if (ConversionHistory.find(job.id) == null) {
                        ConversionHistory.addPending(
                            id = job.id,
                            sourceName = job.sourceName,
                            durationMs = job.durationMs,
                            sampleRate = job.qualityRate,
                            bitrateKbps = job.bitrateKbps,
                        )
                    }
                }
                runCatching { startConversionService() }
            }

            // Collection starts only after the restore step, so the first snapshot already sees
            // the re-added records. This coroutine stays subscribed until viewModelScope is
            // cancelled, and null snapshots are ignored by applyBatch.
            BatchSession.state.collect { snapshot -> applyBatch(snapshot) }
        }

        viewModelScope.launch {
            // The startup check waits 2800 ms and passes manual = false, so the "already latest"
            // and failure toasts stay silent.
            delay(2800)
            checkForUpdates(manual = false)
        }
    }

    fun selectVideos(uris: List<Uri>) {
        // Ignored while a batch is converting or the session reports running, and for an empty
        // pick.
        if (_state.value.converting || BatchSession.current()?.running == true || uris.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            // Runs on the IO dispatcher and drops the previous session, its persisted copy and its
            // notifications before the new selection is read.
            clearBatchUi()
            // Duplicate URIs are collapsed first. A failure to take a persistable grant is
            // swallowed, so the URI is still read. A failure to read metadata is logged and drops
            // only that URI, so picking three videos with one unreadable yields two.
            val videos = uris.distinct().mapNotNull { uri ->
                runCatching {
                    app.contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                }
                runCatching {
                    val metadata = VideoToMp3.readMetadata(app, uri)
                    SelectedVideo(
                        uri = uri,
                        displayName = metadata.displayName,
                        sizeBytes = metadata.sizeBytes,
                        durationMs = metadata.durationMs,
                    )
                }.onFailure { Log.w("", "read selected video failed: $uri", it) }.getOrNull()
            }
            if (videos.isEmpty()) {
                postToast("没有可用的视频")
                _state.update { it.copy(stage = Stage.EMPTY) }
            } else {
                // Every batch, progress and save field is reset so that nothing from an earlier
                // batch shows next to the new selection.
                _state.update {
                    it.copy(
                        stage = Stage.FILE,
                        selectedVideos = videos,
                        snapshot = null,
                        results = emptyList(),
                        converting = false,
                        progress = 0,
                        overallProgress = 0,
                        currentIndex = 0,
                        total = videos.size,
                        saving = false,
                        saveProgress = 0,
                        savedJobIds = emptySet(),
                    )
                }
            }
        }
    }

    fun setQuality(rate: Int, bitrate: Int) {
        // Uses the same allowed sets as the initial state; if either value is invalid, the whole
        // call is ignored. The values are persisted with apply, so the write is asynchronous.
        if (rate !in listOf(32000, 44100, 48000) || bitrate !in listOf(64, 96, 128)) return
        prefs.edit().putInt("rate", rate).putInt("bitrate", bitrate).apply()
        _state.update { it.copy(quality = Quality(rate, bitrate)) }
    }

    fun startConversion() {
        val current = _state.value
        if (current.selectedVideos.isEmpty() || current.converting || BatchSession.current()?.running == true) return

        // Each job gets a pending history record under its job id before the session is persisted,
        // so a later restore finds matching records.
        val snapshot = BatchSession.begin(current.selectedVideos, current.quality)
        snapshot.jobs.forEach { job ->
            ConversionHistory.addPending(
                id = job.id,
                sourceName = job.sourceName,
                durationMs = job.durationMs,
                sampleRate = job.qualityRate,
                bitrateKbps = job.bitrateKbps,
            )
        }
        BatchSession.persist(app)
        // The progress notification is posted before the service starts, and the battery prompt
        // only opens the first time.
        ConversionNotifier.postProgress(app, snapshot)
        requestBatteryWhitelist()

        // The UI switches to WORKING straight from the new snapshot; later changes arrive through
        // the BatchSession collector.
        _state.update {
            it.copy(
                stage = Stage.WORKING,
                snapshot = snapshot,
                results = emptyList(),
                converting = true,
                progress = 0,
                overallProgress = 0,
                currentIndex = 0,
                total = snapshot.total,
                saving = false,
                saveProgress = 0,
                savedJobIds = emptySet(),
            )
        }

        // If the foreground service cannot start, the batch is fully unwound. Every job is marked
        // incomplete, the session and its persisted copy are dropped, the notification is
        // cancelled, and the UI returns to FILE with the selection kept.
        runCatching { startConversionService() }.onFailure { error ->
            Log.w("", "foreground batch service failed to start", error)
            snapshot.jobs.forEach { job -> ConversionHistory.incomplete(job.id) }
            BatchSession.cancelAll()
            BatchSession.clearPersisted(app)
            ConversionNotifier.cancelProgress(app)
            _state.update { it.copy(stage = Stage.FILE, converting = false) }
            postToast("无法启动后台转换")
        }
    }

    fun cancelConversion() {
        val snapshot = BatchSession.current()
        if (snapshot?.running == true) {
            // The cancel action is sent to the service, and any error from that is ignored. Only
            // jobs that are not DONE are marked incomplete, so finished outputs keep their history
            // records.
            runCatching {
                app.startService(
                    Intent(app, ConversionNotificationService::class.java)
                        .setAction(ConversionNotificationService.ACTION_CANCEL),
                )
            }
            snapshot.jobs
                .filter { it.state != BatchJobState.DONE }
                .forEach { job -> ConversionHistory.incomplete(job.id) }
            BatchSession.cancelAll()
            BatchSession.clearPersisted(app)
            ConversionNotifier.cancelProgress(app)
        }
        // The UI is reset even when no batch was running, and selectedVideos is left untouched so
        // the same selection can be started again.
        _state.update {
            it.copy(
                stage = Stage.FILE,
                snapshot = null,
                results = emptyList(),
                converting = false,
                progress = 0,
                overallProgress = 0,
            )
        }
    }

    fun resetBatch() {
        clearBatchUi()
        // Only the quality choice and the update state survive into the fresh state.
        _state.update { UiState(stage = Stage.EMPTY, quality = it.quality, update = it.update) }
    }

    /**
     * A missing record returns silently, and a record without an output file only posts a toast. A
     * blank sanitized name goes to onInvalidName and nothing is saved. The saving check comes
     * after name validation, so only one save runs at a time.
     */
    fun saveResult(jobId: Long, fileName: String, onInvalidName: (String) -> Unit) {
        val record = ConversionHistory.find(jobId) ?: return
        val outputFile = record.outputFile ?: run {
            postToast("")
            return
        }
        val base = sanitizeBaseName(fileName)
        if (base.isBlank()) {
            onInvalidName("请输入文件名")
            return
        }
        if (_state.value.saving) return
        val finalName = base + ""

        // saving is set before the coroutine launches, so a second call made during the save stops
        // at the saving check.
        _state.update { it.copy(saving = true, saveProgress = 0) }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val startedAt = SystemClock.elapsedRealtime()
                // Progress callbacks change saveProgress only while saving is still true, so a
                // late callback cannot bring back progress after the save has ended.
                val saved = MediaStoreSaver.save(app, outputFile, finalName) { progress ->
                    _state.update { current ->
                        if (current.saving) current.copy(saveProgress = progress) else current
                    }
                }
                // Keep the saving state for at least 480 ms.
                val elapsed = SystemClock.elapsedRealtime() - startedAt
                // For example, a save that took 150 ms waits a further 330 ms, while one that took
                // 600 ms does not wait.
                if (elapsed < 480L) delay(480L - elapsed)
                // History stores the sanitized base name, while the result row shows finalName,
                // and the job id is added to savedJobIds.
                ConversionHistory.rename(jobId, base)
                _state.update { current ->
                    current.copy(
                        saving = false,
                        saveProgress = 100,
                        savedJobIds = current.savedJobIds + jobId,
                        results = current.results.map {
                            if (it.jobId == jobId) it.copy(fileName = finalName) else it
                        },
                    )
                }
                postToast("" + saved.displayPath + "")
            } catch (error: Exception) {
                Log.e("", "save result failed", error)
                _state.update { it.copy(saving = false) }
                postToast(friendlySave(error))
            }
        }
    }

    /**
     * Follows the same flow as saveResult, keyed by the history record id, which matches the job
     * id because addPending receives job.id. Here the saving check comes before name validation,
     * so a blank name during a save returns without calling onInvalidName.
     */
    fun saveHistory(recordId: Long, fileName: String, onInvalidName: (String) -> Unit) {
        val record = ConversionHistory.find(recordId) ?: return
        val outputFile = record.outputFile ?: run {
            postToast("记录文件不存在")
            return
        }
        if (_state.value.saving) return
        val base = sanitizeBaseName(fileName)
        if (base.isBlank()) {
            onInvalidName("请输入文件名")
            return
        }
        val finalName = base + ""

        _state.update { it.copy(saving = true, saveProgress = 0) }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val startedAt = SystemClock.elapsedRealtime()
                val saved = MediaStoreSaver.save(app, outputFile, finalName) { progress ->
                    _state.update { current ->
                        if (current.saving) current.copy(saveProgress = progress) else current
                    }
                }
                // Keep the saving state for at least 480 ms.
                val elapsed = SystemClock.elapsedRealtime() - startedAt
                if (elapsed < 480L) delay(480L - elapsed)
                ConversionHistory.rename(recordId, base)
                _state.update { current ->
                    current.copy(
                        saving = false,
                        saveProgress = 100,
                        savedJobIds = current.savedJobIds + recordId,
                        results = current.results.map {
                            if (it.jobId == recordId) it.copy(fileName = finalName) else it
                        },
                    )
                }
                postToast("" + saved.displayPath + "")
            } catch (error: Exception) {
                Log.e("", "history save failed", error)
                _state.update { it.copy(saving = false) }
                postToast(friendlySave(error))
            }
        }
    }

    fun checkForUpdates(manual: Boolean) {
        // A check already in progress makes this a no-op, and each new check clears the previous
        // error.
        if (_state.value.update.checking) return
        _state.update { it.copy(update = it.update.copy(checking = true, error = null)) }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { UpdateChecker.check() }
                .onSuccess { info ->
                    if (info != null && info.versionCode > BuildConfig.VERSION_CODE) {
                        _state.update {
                            it.copy(
                                update = it.update.copy(
                                    info = info,
                                    promptVisible = true,
                                    downloading = false,
                                    progress = 0,
                                    error = null,
                                    checking = false,
                                    downloaded = false,
                                ),
                            )
                        }
                        Log.d("", "update found ${info.versionName} state.downloading=${_state.value.update.downloading}")
                    } else {
                        _state.update { it.copy(update = it.update.copy(checking = false)) }
                        if (manual) postToast("已是最新版本")
                    }
                }
                .onFailure {
                    Log.w("", "update check failed", it)
                    // A failed check only clears checking, and it posts a toast only when the user
                    // started the check.
                    _state.update { state -> state.copy(update = state.update.copy(checking = false)) }
                    if (manual) postToast("")
                }
        }
    }

    fun dismissUpdatePrompt() {
        _state.update { it.copy(update = it.update.copy(promptVisible = false)) }
    }

    fun downloadUpdate() {
        val state = _state.value.update
        Log.d("", "downloadUpdate called info=${state.info?.versionName} downloading=${state.downloading}")
        // Needs info from an earlier successful check and is ignored while a download is running.
        val info = state.info ?: return
        if (state.downloading) return
        _state.update {
            it.copy(update = it.update.copy(downloading = true, progress = 0, error = null))
        }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Progress is written on every callback without any guard, unlike the save paths.
                val file = UpdateDownloader.download(app, info) { progress ->
                    _state.update { current ->
                        current.copy(update = current.update.copy(progress = progress))
                    }
                }
                // downloaded reflects whether the file exists once download returns, not just that
                // the call finished.
                _state.update {
                    it.copy(
                        update = it.update.copy(
                            downloading = false,
                            progress = 100,
                            error = null,
                            downloaded = file.exists(),
                        ),
                    )
                }
                postToast("更新包下载完成")
            } catch (error: Exception) {
                Log.e("", "update download failed", error)
                _state.update {
                    it.copy(update = it.update.copy(downloading = false, error = "下载失败，请检查网络后重试"))
                }
            }
        }
    }

    fun installUpdate() {
        val info = _state.value.update.info ?: return
        // The file on disk is checked, not the downloaded flag, before the installer is asked to
        // open it.
        val file = UpdateDownloader.downloadedFile(app)
        if (!file.exists()) {
            postToast("更新包不存在，请重新下载")
            return
        }
        // install reports false when no installer could be opened, and only then is the
        // unknown-apps hint shown.
        val opened = UpdateInstaller.install(app, file, info)
        if (!opened) postToast("无法打开安装程序，请允许安装未知应用")
    }

    private fun startConversionService() {
        // Callers wrap this in runCatching because starting a foreground service can throw.
        ContextCompat.startForegroundService(
            app,
            Intent(app, ConversionNotificationService::class.java)
                .setAction(ConversionNotificationService.ACTION_START),
        )
    }

    private fun applyBatch(snapshot: BatchSnapshot?) {
        if (snapshot == null) return
        // The selection is rebuilt from the job URIs, and a job whose fields cannot form a
        // SelectedVideo is left out.
        val videos = snapshot.jobs.mapNotNull { job ->
            runCatching {
                SelectedVideo(Uri.parse(job.uri), job.sourceName, job.sizeBytes, job.durationMs)
            }.getOrNull()
        }
        val results = snapshot.jobs.map { job ->
            val record = ConversionHistory.find(job.id)
            // A row counts as completed only when its job is DONE and either the history record
            // has an output file or the job's resultPath exists on disk.
            val available = job.state == BatchJobState.DONE && (
                record?.outputFile != null || job.resultPath?.let { File(it).exists() } == true
                )
            // Each figure prefers the job's positive result value, then the history record, then
            // the requested setting. For example, resultSampleRate 0 falls back to qualityRate.
            BatchResultUi(
                jobId = job.id,
                sourceName = job.sourceName,
                fileName = record?.fileName ?: (cleanBaseName(job.sourceName) + ""),
                durationMs = job.resultDurationMs.takeIf { it > 0 } ?: record?.durationMs ?: job.durationMs,
                sizeBytes = job.resultSizeBytes.takeIf { it > 0 } ?: record?.sizeBytes ?: 0L,
                sampleRate = job.resultSampleRate.takeIf { it > 0 } ?: job.qualityRate,
                bitrateKbps = job.resultBitrateKbps.takeIf { it > 0 } ?: job.bitrateKbps,
                completed = available,
                error = job.error,
            )
        }
        val current = snapshot.currentJob
        _state.update {
            it.copy(
                stage = when {
                    snapshot.running -> Stage.WORKING
                    snapshot.cancelled -> Stage.FILE
                    else -> Stage.DONE
                },
                selectedVideos = videos,
                quality = current?.let { job -> Quality(job.qualityRate, job.bitrateKbps) } ?: it.quality,
                snapshot = snapshot,
                results = results,
                converting = snapshot.running,
                progress = current?.progress ?: if (!snapshot.running) 100 else 0,
                overallProgress = snapshot.overallProgress,
                currentIndex = snapshot.currentIndex.coerceAtMost((snapshot.total - 1).coerceAtLeast(0)),
                total = snapshot.total,
                savedJobIds = it.savedJobIds.intersect(results.map(BatchResultUi::jobId).toSet()),
            )
        }
    }

    private fun clearBatchUi() {
        // Clears both the in-memory session and the persisted one, then removes all conversion
        // notifications.
        BatchSession.clear()
        BatchSession.clearPersisted(app)
        ConversionNotifier.cancelAll(app)
    }

    private fun requestBatteryWhitelist() {
        // The flag is written before the settings screen is opened, so a failure to open it is not
        // retried. A missing PowerManager or an existing exemption returns without writing the
        // flag.
        if (prefs.getBoolean("battery_asked", false)) return
        val power = app.getSystemService(PowerManager::class.java) ?: return
        if (power.isIgnoringBatteryOptimizations(app.packageName)) return
        prefs.edit().putBoolean("battery_asked", true).apply()
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context.
            app.startActivity(
                Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:${app.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    /**
     * Called from both the main thread and IO coroutines, so the increment and the state write are
     * kept together under one lock.
     */
    @Synchronized
    fun postToast(text: String) {
        toastId += 1
        _state.update { it.copy(toast = ToastEvent(toastId, text)) }
    }

    fun consumeToast(id: Long) {
        // Clears only a toast whose id matches, so a newer toast posted meanwhile is not lost.
        _state.update { state -> if (state.toast?.id == id) state.copy(toast = null) else state }
    }

    /**
     * Cuts the last extension, and a name without a dot stays whole. It then applies two
     * replacements, trims, keeps at most 60 characters and substitutes a default when the result
     * is blank.
     */
    private fun cleanBaseName(name: String): String {
        val noExtension = name.substringBeforeLast('.', name)
        return noExtension
            .replace(Regex(""), "")
            .replace(Regex(""), " ")
            .trim()
            .trimEnd(*charArrayOf())
            .take(60)
            .ifBlank { "" }
    }

    /**
     * Unlike cleanBaseName, this has no blank fallback, so the save paths can reject an empty
     * name.
     */
    private fun sanitizeBaseName(name: String): String {
        val noExtension = name.removeSuffix("").removeSuffix("")
        return noExtension
            .replace(Regex(""), "")
            .replace(Regex(""), " ")
            .trim()
            .trimEnd(*charArrayOf())
            .take(60)
    }

    /**
     * A ConversionError message is shown as is. Other messages are matched case-insensitively in
     * order, so a message naming both the sample rate and a codec maps to the sample-rate text.
     */
    private fun friendly(error: Exception, fallback: String): String {
        if (error is ConversionError) return error.message ?: fallback
        val message = error.message.orEmpty()
        return when {
            message.contains("sample rate", ignoreCase = true) -> "这个视频的音轨采样率暂不支持"
            message.contains("decoder", ignoreCase = true) || message.contains("codec", ignoreCase = true) -> "当前手机不支持这个视频的音轨格式"
            message.contains("No audio", ignoreCase = true) -> "这个视频里没有可用的音轨"
            else -> fallback
        }
    }

    /**
     * Exception types are checked before message text, and a message containing ENOSPC or "space"
     * maps to the storage-full text.
     */
    private fun friendlySave(error: Exception): String {
        return when {
            error is SecurityException -> ""
            error is IllegalArgumentException -> "系统媒体库拒绝了文件"
            error.message.orEmpty().contains("ENOSPC", ignoreCase = true) ||
                error.message.orEmpty().contains("space", ignoreCase = true) -> "手机存储空间不足"

            else -> "无法写入音乐目录"
        }
    }

    /**
     * viewModelScope, including the BatchSession collector, is cancelled as part of clearing this
     * ViewModel.
     */
    override fun onCleared() {
        super.onCleared()
    }
}
