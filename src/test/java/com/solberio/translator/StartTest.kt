/*
 * Launches the app and checks that the Home page appears, first through its visible labels and
 * then through rendered pixels. Native graphics mode is used so the window actually draws. The
 * test copies the window into a bitmap and polls until enough gold pixels show up. tearDown closes
 * whatever launch opened.
 */
package com.solberio.translator

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @After
    fun tearDown() = AppDriver.closeAll()

    /** The start: after the entry loader the Home page shows. Also writes target/start-screen.png. */
    @Test
    fun launchShowsHomePage() {
        val activity = AppDriver.launch().get()
        AppDriver.assertShows(activity, "选择视频")
        AppDriver.assertShows(activity, "首页")
        AppDriver.assertShows(activity, "关于")

        // The screen shows the Home page once the loader has gone: its gold brand mark and
        // video glyph are drawn.
        val view = activity.window.decorView
        // Sized to the decor view, so it matches the window that PixelCopy copies into it.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        AppDriver.waitFor("the Home page on screen") {
            var result = -1
            // The callback is posted to the main looper. idle(50) lets it run before the result is
            // checked, and the initial -1 only passes once a real result has been delivered.
            PixelCopy.request(activity.window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
            AppDriver.idle(50)
            assertEquals(PixelCopy.SUCCESS, result)
            goldPixels(bitmap) > 1_000
        }
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun goldPixels(bitmap: Bitmap): Int {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Gold means red above 200, green 170–220 and blue below 140: (230, 190, 60) counts, while
        // (255, 255, 0) does not because its green is too high.
        return pixels.count { Color.red(it) > 200 && Color.green(it) in 170..220 && Color.blue(it) < 140 }
    }
}
