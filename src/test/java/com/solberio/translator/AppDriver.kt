package com.solberio.translator

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/** Drives the app as a user would: launches MainActivity, reads and taps its Compose UI by text. */
object AppDriver {
    private val launched = mutableListOf<ActivityController<MainActivity>>()

    fun launch(): ActivityController<MainActivity> {
        // Frames come only as the clock moves on, so an endless animation (the loader) cannot
        // keep the looper busy when Robolectric's controllers idle it.
        ShadowChoreographer.setPaused(true)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also {
            launched += it
            // The entry loader's delays run on the wall clock (0.77 s), its reveal on frames.
            val start = System.currentTimeMillis()
            while (System.currentTimeMillis() - start < 1_000) {
                idle(50)
                Thread.sleep(20)
            }
            idle(800)
        }
    }

    /** Moves the main looper's clock on by [millis], a frame at a time. */
    fun idle(millis: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat((millis / 16).toInt().coerceAtLeast(1)) { looper.idleFor(Duration.ofMillis(16)) }
    }

    /**
     * Ends every launched activity and lets the main looper run dry. Compose's main-thread
     * dispatcher outlives a test; a dispatch left pending when the looper is reset would stall
     * the next test's UI.
     */
    fun closeAll() {
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        launched.clear()
        idle(3_000)
    }

    /** Idles the main looper until [condition] holds; work on other threads runs meanwhile. */
    fun waitFor(what: String, timeoutMillis: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            idle(50)
            Thread.sleep(10)
        }
    }

    fun nodes(activity: Activity): List<SemanticsNode> {
        val root = findRoot(activity.window.decorView) ?: return emptyList()
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::walk)
        return walk(root.semanticsOwner.rootSemanticsNode)
    }

    fun texts(activity: Activity): List<String> = nodes(activity).flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }
    }

    fun shows(activity: Activity, text: String): Boolean = texts(activity).any { it == text }

    fun waitShows(activity: Activity, text: String) {
        runCatching { waitFor("\"$text\"") { shows(activity, text) } }.onFailure { assertShows(activity, text) }
    }

    fun assertShows(activity: Activity, text: String) {
        if (!shows(activity, text)) throw AssertionError("\"$text\" not among ${texts(activity)}")
    }

    fun assertHides(activity: Activity, text: String) {
        if (shows(activity, text)) throw AssertionError("\"$text\" still among ${texts(activity)}")
    }

    /**
     * Taps a clickable node whose texts include [text]: the one at [index] in the tree, or the
     * last (the topmost layer) when [index] is null.
     */
    fun tap(activity: Activity, text: String, settleMillis: Long = 800, index: Int? = null) {
        val matches = nodes(activity).filter { node ->
            node.config.getOrNull(SemanticsActions.OnClick) != null &&
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
        }
        val node = (if (index == null) matches.lastOrNull() else matches.getOrNull(index))
            ?: throw AssertionError("no clickable \"$text\" among ${texts(activity)}")
        node.config[SemanticsActions.OnClick].action?.invoke()
        idle(settleMillis)
    }

    /** Replaces the text of the topmost text field. */
    fun type(activity: Activity, text: String) {
        val field = nodes(activity).last { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        idle(300)
    }

    private fun findRoot(view: View): ViewRootForTest? {
        if (view is ViewRootForTest) return view
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) findRoot(view.getChildAt(index))?.let { return it }
        }
        return null
    }
}
