/*
 * Follows one pointer from press to release and reports each horizontal position to onSeek as a
 * fraction of the component width.
 */
package com.solberio.translator.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUp

internal suspend fun AwaitPointerEventScope.awaitWaveformSeek(onSeek: (Float) -> Unit) {
    // The Initial pass without requiring unconsumed input lets seeking start even when child
    // content has already handled the press.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    // For example, x=150 on width 300 gives 0.5, and a drag past either edge clamps to 0 or 1.
    onSeek((down.position.x / size.width).coerceIn(0f, 1f))
    down.consume()
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (change.changedToUp()) break
        onSeek((change.position.x / size.width).coerceIn(0f, 1f))
        change.consume()
    }
}
