package com.solberio.translator.ui

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

// Forgets the last back press once the double-press window has passed.
suspend fun resetBackExitAfterDelay(lastBackAt: MutableLongState) {
    delay(2200)
    // Rechecks elapsed time so a newer press made during the delay is kept.
    if (System.currentTimeMillis() - lastBackAt.longValue >= 2200) lastBackAt.longValue = 0L
}
