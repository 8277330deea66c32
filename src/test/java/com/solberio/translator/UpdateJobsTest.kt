/*
 * Runs the app against a local UpdateServer that serves a temporary 300,000-byte package. The
 * mutable BuildConfig.UPDATE_URL is pointed at that server, and tearDown stops the server and
 * restores the URL. Each test launches the app and waits for the automatic check. It then asserts
 * the offer sheet, the up-to-date toast, a download that matches the served bytes and opens the
 * installer, or a checksum mismatch that leaves nothing behind.
 */
package com.solberio.translator

import android.app.Application
import android.content.Intent
import android.os.SystemClock
import androidx.lifecycle.ViewModelProvider
import com.solberio.translator.model.UpdateUiState
import com.solberio.updateserver.UpdateServer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Kept so tearDown can restore the shared static that serve overwrites.
     */
    private val defaultUrl = BuildConfig.UPDATE_URL
    private val servedFile = File.createTempFile("update", ".apk").apply {
        // (it * 31) wraps within a byte, giving a pattern that exposes reordered or truncated
        // downloads.
        writeBytes(ByteArray(300_000) { (it * 31).toByte() })
        deleteOnExit()
    }
    private var server: UpdateServer? = null

    private fun serve(versionCode: Int) {
        server = UpdateServer(servedFile, versionCode, "1.4.2", listOf("修复闪退", "优化转换速度"))
        // The server is started with 0, and the URL uses the port that start returns.
        BuildConfig.UPDATE_URL = "http://127.0.0.1:${server!!.start(0)}/update.json"
    }

    /** Launches the app and waits for its automatic check, 2.8 s after the start. */
    private fun launchAndAwaitCheck(): MainActivity {
        val launchedAt = SystemClock.uptimeMillis()
        val activity = AppDriver.launch().get()
        val vm = ViewModelProvider(activity)[MainViewModel::class.java]
        AppDriver.waitFor("the automatic check") {
            // Waits until more than 2,900 ms have passed since launch, beyond the 2.8 s delay, and
            // the check has stopped; the idle after it lets the sheet draw.
            SystemClock.uptimeMillis() - launchedAt > 2_900 && !vm.state.value.update.checking
        }
        AppDriver.idle(800)
        return activity
    }

    @After
    fun tearDown() {
        AppDriver.closeAll()
        server?.stop()
        BuildConfig.UPDATE_URL = defaultUrl
    }

    @Test
    fun checkOffersANewerVersionOnly() {
        // Version code 147 is offered as an update, while 146 below only produces the up-to-date
        // toast.
        serve(147)
        val activity = launchAndAwaitCheck()
        AppDriver.assertShows(activity, "发现更新 1.4.2")
        AppDriver.assertShows(activity, "修复闪退")
        AppDriver.tap(activity, "暂不更新")
        AppDriver.assertHides(activity, "发现更新 1.4.2")
        AppDriver.closeAll()
        server!!.stop()

        serve(146)
        val current = launchAndAwaitCheck()
        AppDriver.tap(current, "关于")
        AppDriver.tap(current, "检查更新", 100)
        AppDriver.waitFor("the toast") { AppDriver.shows(current, "已是最新版本") }
        AppDriver.assertHides(current, "发现更新 1.4.2")
    }

    @Test
    fun checkWithNoServerEndsWithoutASheet() {
        // Nothing serves this address, so the check must end without an offer sheet.
        BuildConfig.UPDATE_URL = "http://127.0.0.1:9/update.json"
        val activity = launchAndAwaitCheck()
        assertFalse(AppDriver.texts(activity).any { it.startsWith("发现更新") })
    }

    @Test
    fun downloadKeepsTheServedPackageAndOpensTheInstaller() {
        serve(147)
        val activity = launchAndAwaitCheck()
        val seen = mutableListOf<UpdateUiState>()
        val watcher = CoroutineScope(Dispatchers.Unconfined)
        // The Unconfined collector records every emitted update state, catching an intermediate
        // progress that is gone once the install button shows.
        watcher.launch { ViewModelProvider(activity)[MainViewModel::class.java].state.collect { seen += it.update } }
        AppDriver.tap(activity, "立即下载", 100)
        AppDriver.waitFor("the install button") { AppDriver.shows(activity, "安装更新") }
        watcher.cancel()
        assertTrue(seen.any { it.downloading && it.progress in 1..99 })
        // The kept file must equal the served bytes exactly.
        assertArrayEquals(servedFile.readBytes(), UpdateDownloader.downloadedFile(app).readBytes())

        AppDriver.tap(activity, "安装更新")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The installer receives a FileProvider content uri with the package MIME type, not a file
        // path.
        assertEquals("content://com.solberio.translator.fileprovider/updates/update.apk", intent.data.toString())
    }

    @Test
    fun downloadWithAWrongChecksumKeepsNothing() {
        serve(147)
        val activity = launchAndAwaitCheck()
        // The package changes after its info was served, so its sha256 no longer matches.
        servedFile.writeBytes(ByteArray(300_000) { 7 })
        AppDriver.tap(activity, "立即下载", 100)
        AppDriver.waitFor("the error") { AppDriver.shows(activity, "下载失败，请检查网络后重试") }
        assertFalse(UpdateDownloader.downloadedFile(app).exists())
        // After the failed check, the update folder holds no files at all.
        assertTrue(UpdateDownloader.downloadedFile(app).parentFile!!.list().orEmpty().isEmpty())
    }
}
