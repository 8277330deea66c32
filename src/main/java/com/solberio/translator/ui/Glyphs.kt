package com.solberio.translator.ui

// The app's art is missing: each glyph here is a plain placeholder, one solid shape.

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun BrandMark() {
    Box(Modifier.size(22.dp).background(AppColors.gold, CircleShape))
}

@Composable
fun VideoGlyph(modifier: Modifier = Modifier) {
    Box(modifier.background(AppColors.gold, RoundedCornerShape(12.dp)))
}

/** A small right-pointing triangle. */
@Composable
fun ChevronGlyph(color: Color = AppColors.textMuted) {
    Canvas(Modifier.size(8.dp, 12.dp)) {
        drawPath(
            Path().apply {
                moveTo(0f, 0f)
                lineTo(size.width, size.height / 2)
                lineTo(0f, size.height)
                close()
            },
            color,
        )
    }
}

@Composable
fun HomeGlyph(tint: Color) {
    Box(Modifier.size(18.dp).background(tint, RoundedCornerShape(4.dp)))
}

@Composable
fun AboutGlyph(tint: Color) {
    Box(Modifier.size(18.dp).background(tint, CircleShape))
}

/** The back button has no word of its own, so its placeholder is one. */
@Composable
fun BackGlyph() {
    BasicText("返回", style = textStyle(12f, FontWeight.Medium, AppColors.cream, 16f))
}
