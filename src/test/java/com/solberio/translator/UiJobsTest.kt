/*
 * Drives the whole app through AppDriver in three user flows. The first is a quality choice that
 * survives a restart. The second lists, renames and saves history records into the MediaStore
 * audio collection. The third checks that back closes the top layer before a two-press exit. setUp
 * clears in-memory state and registers the test document provider, so picked uris resolve to a
 * name and size.
 */
package com.solberio.translator

import android.app.Application
import android.provider.MediaStore
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UiJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestMedia.forgetMemory()
        TestMedia.setUp()
    }

    @After
    fun tearDown() = AppDriver.closeAll()

    @Test
    fun qualityChoiceShowsAndIsKeptAcrossRestarts() {
        val first = AppDriver.launch()
        TestMedia.pick(first.get(), TestMedia.video(app, "会议.mp4", 1_000, TestMedia.tone(44_100, 0.2)))
        // A 0.2 s, 44.1 kHz tone; the file stage first shows the default 44.1 kHz · 96 kbps.
        AppDriver.waitFor("the file stage") { AppDriver.shows(first.get(), "44.1 kHz · 96 kbps") }
        AppDriver.tap(first.get(), "音质")
        assertTrue(AppDriver.shows(first.get(), "音质设置"))
        AppDriver.tap(first.get(), "48 kHz")
        AppDriver.tap(first.get(), "128 kbps")
        AppDriver.tap(first.get(), "完成")
        assertTrue(AppDriver.shows(first.get(), "48 kHz · 128 kbps"))

        first.pause().stop().destroy()
        // Destroying the activity and forgetting memory acts like a process restart, so the 48 kHz
        // choice seen on the next launch must come from storage.
        TestMedia.forgetMemory()
        val second = AppDriver.launch().get()
        TestMedia.pick(second, TestMedia.video(app, "旅行.mp4", 1_000, TestMedia.tone(44_100, 0.2)))
        AppDriver.waitFor("the file stage") { AppDriver.shows(second, "已选择 1 个视频") }
        AppDriver.assertShows(second, "48 kHz · 128 kbps")
    }

    @Test
    fun historyListsRenamesAndSavesRecords() {
        ConversionHistory.initialize(app)
        val output = File(app.filesDir, "history/1.mp3").apply {
            parentFile!!.mkdirs()
            // 2 + 4,000 = 4,002 bytes. The list shows this as "3 KB", so sizes are whole
            // 1,024-byte units rounded down.
            writeBytes(byteArrayOf(0xFF.toByte(), 0xFB.toByte()) + ByteArray(4_000))
        }
        ConversionHistory.addPending(1, "会议.mp4", 90_000, 44_100, 96)
        ConversionHistory.complete(1, output, 90_000, output.length(), 44_100, 96)
        ConversionHistory.addPending(2, "旅行.mp4", 30_000, 44_100, 96)
        ConversionHistory.incomplete(2)
        val activity = AppDriver.launch().get()

        AppDriver.tap(activity, "记录")
        AppDriver.waitShows(activity, "旅行.mp3")
        AppDriver.assertShows(activity, "会议.mp3")
        // 90,000 ms is shown as 01:30.
        AppDriver.assertShows(activity, "已完成 · 01:30 · 3 KB")
        AppDriver.assertShows(activity, "旅行.mp3")
        AppDriver.assertShows(activity, "未完成")

        // index 0 picks the first edit button, which the assertions below tie to record 1.
        AppDriver.tap(activity, "编辑", index = 0)
        AppDriver.assertShows(activity, "编辑记录")
        AppDriver.type(activity, " ")
        AppDriver.tap(activity, "保存")
        AppDriver.assertShows(activity, "请输入文件名")
        // A blank name is rejected with a prompt and the record keeps its name.
        assertEquals("会议.mp3", ConversionHistory.find(1)!!.fileName)
        AppDriver.type(activity, "周")
        AppDriver.tap(activity, "保存")
        // A name typed without an extension is stored with ".mp3" added.
        assertEquals("周.mp3", ConversionHistory.find(1)!!.fileName)
        AppDriver.tap(activity, "记录")
        AppDriver.waitShows(activity, "周.mp3")

        AppDriver.tap(activity, "保存", index = 0)
        AppDriver.assertShows(activity, "保存为")
        AppDriver.tap(activity, "保存")
        AppDriver.waitFor("the saved toast") { AppDriver.shows(activity, "音乐/微速译") }
        val collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        app.contentResolver.query(collection, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)!!.use { cursor ->
            assertTrue(cursor.moveToFirst())
            // The saved row lands in the primary volume's audio collection, and its display name
            // begins with the renamed title.
            assertTrue(cursor.getString(0).startsWith("周"))
        }
    }

    @Test
    fun backClosesTheTopLayerThenNeedsTwoPressesToExit() {
        ConversionHistory.initialize(app)
        ConversionHistory.addPending(1, "会议.mp4", 90_000, 44_100, 96)
        val activity = AppDriver.launch().get()
        AppDriver.tap(activity, "记录")
        AppDriver.waitShows(activity, "会议.mp3")
        AppDriver.tap(activity, "编辑")
        AppDriver.assertShows(activity, "编辑记录")
        activity.onBackPressedDispatcher.onBackPressed()
        AppDriver.idle(800)
        AppDriver.assertHides(activity, "编辑记录")
        // The first back only closes the edit dialog; the idle gives its closing time to finish.
        assertFalse(activity.isFinishing)

        activity.onBackPressedDispatcher.onBackPressed()
        AppDriver.idle(500)
        // With no layer left, back shows the exit prompt instead of finishing.
        AppDriver.assertShows(activity, "再按一次返回键退出应用")
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        // A second back right after the prompt finishes the activity.
        assertTrue(activity.isFinishing)
    }
}
