package com.solberio.translator

import org.robolectric.RuntimeEnvironment
import android.app.Application
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChooseVideosTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestMedia.forgetMemory()
        TestMedia.setUp()
    }

    @After
    fun tearDown() = AppDriver.closeAll()

    @Test
    fun chosenVideosShowAsNumberedRowsWithTotals() {
        val activity = AppDriver.launch().get()
        val first = TestMedia.video(app, "会议.mp4", 90_000, TestMedia.tone(44_100, 0.2))
        val second = TestMedia.video(app, "旅行.mp4", 30_000, TestMedia.tone(44_100, 0.2), sizeBytes = 1_048_576)
        TestMedia.pick(activity, first, second)
        AppDriver.waitFor("the file stage") { AppDriver.shows(activity, "已选择 2 个视频") }
        AppDriver.assertShows(activity, "会议.mp4")
        AppDriver.assertShows(activity, "5.0 MB · 01:30")
        AppDriver.assertShows(activity, "旅行.mp4")
        AppDriver.assertShows(activity, "1.0 MB · 00:30")
        AppDriver.assertShows(activity, "共 2 个 · 6.0 MB · 02:00")
    }

    @Test
    fun unusableVideosAreLeftOut() {
        val activity = AppDriver.launch().get()
        val silent = TestMedia.video(app, "无声.mp4", 10_000, null)
        TestMedia.pick(activity, silent)
        AppDriver.waitFor("the toast") { AppDriver.shows(activity, "没有可用的视频") }
        AppDriver.assertShows(activity, "选择视频")

        val long = TestMedia.video(app, "长片.mp4", 3_600_001, TestMedia.tone(44_100, 0.2))
        val short = TestMedia.video(app, "短片.mp4", 60_000, TestMedia.tone(44_100, 0.2))
        TestMedia.pick(activity, long, short)
        AppDriver.waitFor("the file stage") { AppDriver.shows(activity, "已选择 1 个视频") }
        AppDriver.assertShows(activity, "短片.mp4")
        AppDriver.assertHides(activity, "长片.mp4")
    }
}
