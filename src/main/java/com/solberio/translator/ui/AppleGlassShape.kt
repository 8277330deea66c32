package com.solberio.translator.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

/** Immutable glass shape geometry. */
data class AppleGlassShape(
    val center: Offset,
    val half: Size,
    val radius: Float,
)
