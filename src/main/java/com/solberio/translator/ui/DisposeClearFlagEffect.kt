/*
 * Cleanup handle that drops the keep-screen-on flag from an activity's window when disposed.
 */
package com.solberio.translator.ui

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class DisposeClearFlagEffect(private val activity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        // If the activity or its window is null, nothing happens.
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
