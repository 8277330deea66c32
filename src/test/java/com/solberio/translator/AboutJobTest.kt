package com.solberio.translator

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Alone in its class (and so in its own test JVM): tests after it in the same JVM lose frames. */
@RunWith(RobolectricTestRunner::class)
class AboutJobTest {
    @After
    fun tearDown() = AppDriver.closeAll()

    @Test
    fun aboutPageOpensItsSubpagesAndTips() {
        val activity = AppDriver.launch().get()
        AppDriver.tap(activity, "关于")
        AppDriver.assertShows(activity, "检查更新")

        AppDriver.tap(activity, "程序介绍")
        AppDriver.waitShows(activity, "更新日志")
        AppDriver.tap(activity, "返回")
        AppDriver.assertHides(activity, "更新日志")

        AppDriver.tap(activity, "关于开源")
        AppDriver.waitShows(activity, "Backdrop Compositor")
        AppDriver.tap(activity, "返回")
        AppDriver.assertHides(activity, "Backdrop Compositor")

        AppDriver.tap(activity, "使用提示")
        AppDriver.assertShows(activity, "收起")
        AppDriver.tap(activity, "收起")
        AppDriver.assertHides(activity, "收起")
        AppDriver.assertShows(activity, "使用提示")
    }
}
