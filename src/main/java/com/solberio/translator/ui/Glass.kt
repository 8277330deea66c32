package com.solberio.translator.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy
import com.kyant.backdrop.shadow.Shadow

/**
 * The Home page's glass card: the backdrop seen through blur and lens, under the tint.
 */
@Composable
fun GlassSurface(
    backdrop: Backdrop,
    modifier: Modifier = Modifier,
    tint: Color,
    blurRadius: Dp,
    lensRadius: Dp,
    shadowRadius: Dp,
    content: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(26.dp)
    Box(
        modifier.drawBackdrop(
            backdrop = backdrop,
            shape = { shape },
            effects = {
                vibrancy()
                blur(blurRadius.toPx())
                lens(lensRadius.toPx(), lensRadius.toPx())
            },
            shadow = { Shadow(radius = shadowRadius) },
            onDrawSurface = { drawRect(tint) },
        ),
    ) {
        content()
    }
}

/**
 * The glass of the sheets and the subpage: blur, then a lens whose edge band is curvature wide
 * and bends the backdrop by lensRefraction, under surfaceColor.
 */
fun Modifier.liquidGlass(
    backdrop: Backdrop,
    shape: Shape,
    surfaceColor: Color,
    blurRadius: Dp,
    lensRefraction: Dp,
    curvature: Dp,
): Modifier = drawBackdrop(
    backdrop = backdrop,
    shape = { shape },
    effects = {
        vibrancy()
        blur(blurRadius.toPx())
        lens(curvature.toPx(), lensRefraction.toPx())
    },
    onDrawSurface = { drawRect(surfaceColor) },
)

/** Round glass, as on the subpage's back button. */
fun Modifier.liquidGlassOrb(backdrop: Backdrop): Modifier =
    liquidGlass(backdrop, CircleShape, Color.White.copy(alpha = 0.06f), 2.dp, 12.dp, 14.dp)

/** The round glass button beside the tabs that opens the history. */
@Composable
fun HistoryGlassButton(backdrop: Backdrop, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier
            .size(50.dp)
            .clip(CircleShape)
            .liquidGlassOrb(backdrop)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        BasicText("记录", style = textStyle(11.5f, FontWeight.Medium, AppColors.cream.copy(alpha = 0.82f), 14f))
    }
}
