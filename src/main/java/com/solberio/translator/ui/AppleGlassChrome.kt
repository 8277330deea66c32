/*
 * Holds measured chrome geometry as Compose snapshot state, so composables that read a property
 * recompose when it is reassigned. The rectangles start at Rect.Zero and navShape starts at null
 * until set.
 */
package com.solberio.translator.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

/** Observable glass chrome geometry state. */
class AppleGlassChrome {
    var navShape: AppleGlassShape? by mutableStateOf(null)
    var aboutCardRect: Rect by mutableStateOf(Rect.Zero)
    var hintRect: Rect by mutableStateOf(Rect.Zero)
    var subpageRect: Rect by mutableStateOf(Rect.Zero)
    var sheetRect: Rect by mutableStateOf(Rect.Zero)
    var toastRect: Rect by mutableStateOf(Rect.Zero)
}
