/*
 * Builds Compose text styles from plain float values, converting size, line height and spacing to
 * sp.
 */
package com.solberio.translator.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Line height defaults to 1.35 times the size, so 16 gives 21.6 sp; color defaults to
 * AppColors.text.
 */
fun textStyle(
    fontSize: Float,
    fontWeight: FontWeight = FontWeight.Normal,
    color: Color = AppColors.text,
    lineHeight: Float = (fontSize * 1.35f),
    letterSpacing: Float = 0f,
) = TextStyle(
    color = color,
    fontSize = fontSize.sp,
    fontWeight = fontWeight,
    fontFamily = FontFamily.Default,
    lineHeight = lineHeight.sp,
    letterSpacing = letterSpacing.sp,
)
