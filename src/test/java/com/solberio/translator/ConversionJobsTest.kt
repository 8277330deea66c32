package com.solberio.translator

import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class ConversionJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private var service: ServiceController<ConversionNotificationService>? = null

    @Before
    fun setUp() {
        TestMedia.forgetMemory()
        TestMedia.setUp()
    }

    @After
    fun tearDown() = AppDriver.closeAll()

    /** The host's part: Android starts the service the app asked for, with each intent in turn. */
    private fun runServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            startService(intent)
        }
    }

    private fun startService(intent: Intent?) {
        val controller = service ?: Robolectric.buildService(ConversionNotificationService::class.java, intent).create()
            .also { service = it }
        controller.withIntent(intent).startCommand(0, 1)
    }

    private fun videos() = arrayOf(
        TestMedia.video(app, "会议.mp4", 2_000, TestMedia.tone(44_100, 2.0)),
        TestMedia.video(app, "旅行.mp4", 1_000, TestMedia.tone(22_050, 1.0), rate = 22_050),
    )

    private fun chooseAndStart(activity: Activity, vararg uris: Uri) {
        TestMedia.pick(activity, *uris)
        AppDriver.waitFor("the file stage") { AppDriver.shows(activity, "已选择 ${uris.size} 个视频") }
        AppDriver.tap(activity, if (uris.size > 1) "开始转换 ${uris.size} 个视频" else "开始转换")
    }

    private fun waitForDone(activity: Activity) {
        AppDriver.waitFor("the done stage") { AppDriver.shows(activity, "转换完成") }
    }

    @Test
    fun convertBatchWritesMp3FilesHistoryAndNotifications() {
        val activity = AppDriver.launch().get()
        TestMedia.pick(activity, *videos())
        AppDriver.waitFor("the file stage") { AppDriver.shows(activity, "已选择 2 个视频") }
        AppDriver.tap(activity, "音质")
        AppDriver.tap(activity, "48 kHz")
        AppDriver.tap(activity, "128 kbps")
        AppDriver.tap(activity, "完成")
        AppDriver.tap(activity, "开始转换 2 个视频")

        AppDriver.assertShows(activity, "正在转换 1/2")
        val progress = notifications.getNotification(ConversionNotifier.PROGRESS_ID)
        assertEquals("正在转换 1/2 · 会议.mp4", shadowOf(progress).contentTitle)

        runServices()
        waitForDone(activity)
        AppDriver.assertShows(activity, "2 个文件已生成")
        AppDriver.assertShows(activity, "会议.mp3")
        AppDriver.assertShows(activity, "旅行.mp3")
        assertNull(notifications.getNotification(ConversionNotifier.PROGRESS_ID))
        val done = notifications.getNotification(ConversionNotifier.DONE_ID)
        assertEquals("共 2 条视频，已全部转换完成", shadowOf(done).contentText)

        val records = ConversionHistory.records.value
        assertEquals(2, records.size)
        for (record in records) {
            assertEquals(HistoryStatus.COMPLETED, record.status)
            val file = File(app.filesDir, "history/${record.id}.mp3")
            assertEquals(file.absolutePath, record.filePath)
            assertEquals(file.length(), record.sizeBytes)
            val header = file.readBytes()
            // MPEG-1 Layer III frame sync; bitrate index 9 is 128 kbps, sample rate index 1 is 48 kHz.
            assertEquals(0xFF, header[0].toInt() and 0xFF)
            assertEquals(0xFB, header[1].toInt() and 0xFF)
            assertEquals(9, (header[2].toInt() shr 4) and 0xF)
            assertEquals(1, (header[2].toInt() shr 2) and 0x3)
        }
        assertEquals(listOf(2_000L, 1_000L), records.map { it.durationMs })
    }

    @Test
    fun failedJobIsRecordedAndTheBatchGoesOn() {
        val activity = AppDriver.launch().get()
        val good = TestMedia.video(app, "会议.mp4", 1_000, TestMedia.tone(44_100, 1.0))
        val tooFast = TestMedia.video(app, "高采样.mp4", 1_000, TestMedia.tone(96_000, 1.0), rate = 96_000)
        chooseAndStart(activity, tooFast, good)
        runServices()
        waitForDone(activity)

        AppDriver.assertShows(activity, "1 个文件已生成，1 个未完成")
        AppDriver.assertShows(activity, "这个视频的音轨采样率暂不支持")
        val jobs = BatchSession.current()!!.jobs
        assertEquals(listOf(BatchJobState.FAILED, BatchJobState.DONE), jobs.map { it.state })
        assertEquals(HistoryStatus.INCOMPLETE, ConversionHistory.find(jobs[0].id)!!.status)
        assertEquals(HistoryStatus.COMPLETED, ConversionHistory.find(jobs[1].id)!!.status)
        assertEquals("共 2 条，1 条完成，1 条未完成", shadowOf(notifications.getNotification(ConversionNotifier.DONE_ID)).contentText)

        // A batch of one failed video does not claim an MP3.
        AppDriver.tap(activity, "再传一批视频")
        chooseAndStart(activity, tooFast)
        runServices()
        waitForDone(activity)
        AppDriver.assertShows(activity, "0 个文件已生成，1 个未完成")
        AppDriver.assertHides(activity, "MP3 已生成")
    }

    @Test
    fun cancelMarksUnfinishedJobsIncompleteAndIsNotRestored() {
        val controller = AppDriver.launch()
        val activity = controller.get()
        chooseAndStart(activity, *videos())
        AppDriver.tap(activity, "取消转换")
        runServices()
        AppDriver.idle(500)

        assertTrue(ConversionHistory.records.value.all { it.status == HistoryStatus.INCOMPLETE })
        assertNull(notifications.getNotification(ConversionNotifier.PROGRESS_ID))
        AppDriver.assertShows(activity, "已选择 2 个视频")

        controller.pause().stop().destroy()
        TestMedia.forgetMemory()
        val restarted = AppDriver.launch().get()
        AppDriver.assertShows(restarted, "选择视频")
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun saveResultPutsTheFileInTheMediaLibrary() {
        val activity = AppDriver.launch().get()
        chooseAndStart(activity, TestMedia.video(app, "会议.mp4", 1_000, TestMedia.tone(44_100, 1.0)))
        runServices()
        waitForDone(activity)

        AppDriver.tap(activity, "保存")
        AppDriver.assertShows(activity, "保存为")
        AppDriver.type(activity, "  ")
        AppDriver.tap(activity, "保存")
        AppDriver.assertShows(activity, "请输入文件名")
        AppDriver.type(activity, "歌")
        AppDriver.tap(activity, "保存")
        AppDriver.waitFor("the saved row and toast") {
            AppDriver.shows(activity, "已保存") && AppDriver.shows(activity, "音乐/微速译")
        }

        val collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        app.contentResolver.query(collection, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH), null, null, null)!!.use { cursor ->
            assertTrue(cursor.moveToFirst())
            assertTrue(cursor.getString(0).startsWith("歌"))
            assertTrue(cursor.getString(1).startsWith("Music/微速译"))
        }
        assertEquals("歌.mp3", ConversionHistory.records.value.single().fileName)
    }

    @Test
    fun anotherBatchReturnsToTheEmptyStage() {
        val activity = AppDriver.launch().get()
        chooseAndStart(activity, TestMedia.video(app, "会议.mp4", 1_000, TestMedia.tone(44_100, 0.5)))
        runServices()
        waitForDone(activity)
        AppDriver.tap(activity, "再传一批视频")
        AppDriver.assertShows(activity, "选择视频")
        AppDriver.assertHides(activity, "转换完成")
    }

    @Test
    fun runningBatchResumesAfterRestartAndFinishedOneDoesNot() {
        val first = AppDriver.launch()
        chooseAndStart(first.get(), *videos())
        // The process dies before the service runs; what BatchSession persisted stays.
        first.pause().stop().destroy()
        shadowOf(app).clearStartedServices()
        TestMedia.forgetMemory()

        val second = AppDriver.launch()
        assertNotNull(shadowOf(app).peekNextStartedService())
        startService(null)
        runServices()
        waitForDone(second.get())
        assertTrue(ConversionHistory.records.value.all { it.status == HistoryStatus.COMPLETED })
        assertEquals(2, ConversionHistory.records.value.size)

        second.pause().stop().destroy()
        TestMedia.forgetMemory()
        val third = AppDriver.launch().get()
        AppDriver.assertShows(third, "选择视频")
        assertEquals(2, ConversionHistory.records.value.size)
    }
}
