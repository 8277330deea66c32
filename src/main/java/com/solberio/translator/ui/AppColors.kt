/*
 * Fixed dark palette where text is cream, and the soft and muted variants apply 0.76 and 0.52
 * alpha to it.
 */
package com.solberio.translator.ui

import androidx.compose.ui.graphics.Color

object AppColors {
    val background = Color(0xFF12100D)
    val gold = Color(0xFFF2C66D)
    val goldDim = Color(0xFFD6A94C)
    val cream = Color(0xFFF7F3EA)
    val text = cream
    val textSoft = text.copy(alpha = 0.76f)
    val textMuted = text.copy(alpha = 0.52f)
    val loaderBlue = Color(0xFF5A72FF)
    val scrim = Color(0xFF050505)
    val darkSurface = Color(0xFF141312)
}
