/*
 * Builds an About screen from a title, a fixed-height card of three tappable rows, and a
 * collapsible hint panel that grows in place to show usage tips. Tapping a row calls the matching
 * callback passed in by the caller. The update row shows a loader while checkingUpdate is true and
 * ignores taps during that time. The card's and the hint panel's root-space bounds are written
 * into the shared chrome object on every layout pass. The hint panel animates its width, height,
 * corner radius and content from the single remembered hintOpen flag.
 */
package com.solberio.translator.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import kotlin.comparisons.minOf

/**
 * Holds no update state of its own: checkingUpdate comes from the caller, who must set it to false
 * again for the update row to accept taps.
 */
@Composable
fun AboutPage(
    backdrop: Backdrop,
    chrome: AppleGlassChrome,
    checkingUpdate: Boolean,
    onProgram: () -> Unit,
    onOpenSource: () -> Unit,
    onCheckUpdate: () -> Unit,
) {
    // The only local state: every hint animation below derives its target from this flag, so
    // flipping it is enough to open or close the panel.
    val hintOpen = remember { mutableStateOf(false) }
    val haptic = LocalHapticFeedback.current
    // The spring moves the height between the 46dp collapsed pill and the 300dp expanded panel,
    // and may briefly overshoot because the damping ratio is below 1.
    val hintHeight by animateDpAsState(
        targetValue = if (hintOpen.value) 300.dp else 46.dp,
        animationSpec = spring(dampingRatio = 0.78f, stiffness = 260f),
        label = "hint-height",
    )
    // This is a fraction of the parent width, not a size, and is passed to fillMaxWidth below. For
    // example, 0.54 of a 350dp-wide column gives a collapsed pill about 189dp wide.
    val hintWidth by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (hintOpen.value) 1f else 0.54f,
        animationSpec = spring(dampingRatio = 0.80f, stiffness = 280f),
        label = "hint-width",
    )

    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp)
            .padding(bottom = 78.dp),
    ) {
        Spacer(Modifier.height(24.dp))
        BasicText("关于", style = textStyle(43f, FontWeight.Bold, lineHeight = 50f, letterSpacing = (-0.5f)))
        Spacer(Modifier.height(30.dp))

        // The three rows share the 192dp height equally after the two 1dp dividers: (192 - 2) / 3
        // ≈ 63.3dp each. The bounds are recorded before clipping, in root coordinates.
        Box(
            Modifier.fillMaxWidth().height(192.dp).onGloballyPositioned { chrome.aboutCardRect = it.boundsInRoot() }.clip(RoundedCornerShape(26.dp)),
        ) {
            Column(Modifier.fillMaxSize()) {
                AboutCardRow("程序介绍", false, onProgram)
                CardDivider()
                AboutCardRow("关于开源", false, onOpenSource)
                CardDivider()
                // Taps while a check is running do nothing, so onCheckUpdate cannot be started
                // twice at once.
                AboutCardRow("检查更新", checkingUpdate) {
                    if (!checkingUpdate) onCheckUpdate()
                }
            }
        }

        Spacer(Modifier.height(18.dp))

        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            Box(
                Modifier
                    .fillMaxWidth(hintWidth)
                    .height(hintHeight)
                    .onGloballyPositioned { chrome.hintRect = it.boundsInRoot() }
                    .clip(RoundedCornerShape(minOf(hintHeight / 2f, 26.dp)))
                    .clickable(enabled = !hintOpen.value) {
                        hintOpen.value = true
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    },
            ) {
                // The 180ms content fade runs alongside the slower size springs, so the content
                // can switch while the box is still resizing.
                Crossfade(targetState = hintOpen.value, animationSpec = tween(180), label = "hint-content") { open ->
                    if (!open) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            BasicText("使用提示", style = textStyle(14.5f, FontWeight.Medium, AppColors.cream, lineHeight = 20f))
                        }
                    } else {
                        Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 14.dp)) {
                            Row(
                                Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                BasicText("使用提示", style = textStyle(18f, FontWeight.SemiBold, lineHeight = 24f))
                                Spacer(Modifier.weight(1f))
                                // Sets the flag back to false, which reverses all three animations
                                // and the crossfade.
                                Box(
                                    Modifier
                                        .clip(CircleShape)
                                        .background(Color.Black.copy(alpha = 0.22f))
                                        .clickable {
                                            hintOpen.value = false
                                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        }
                                        .padding(horizontal = 10.dp, vertical = 5.dp),
                                ) {
                                    BasicText("收起", style = textStyle(12.5f, color = AppColors.gold, lineHeight = 18f))
                                }
                            }
                            Spacer(Modifier.height(10.dp))
                            // weight(1f) gives the tips the space left under the header, and the
                            // scroll lets text that is taller than the 300dp panel still be read.
                            BasicText(
                                TIP_TEXT,
                                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                                style = textStyle(12.4f, color = AppColors.text.copy(alpha = 0.92f), lineHeight = 19.5f),
                            )
                        }
                    }
                }
            }
        }

        // Takes up the leftover height so the content stays at the top of the screen.
        Spacer(Modifier.weight(1f))
    }
}

@Composable
private fun ColumnScope.AboutCardRow(
    label: String,
    checking: Boolean,
    onClick: () -> Unit,
) {
    // weight(1f) only works because this is a ColumnScope extension. Each row takes an equal share
    // of the card's column.
    Row(
        Modifier.fillMaxWidth().weight(1f).clickable(onClick = onClick).padding(horizontal = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(label, style = textStyle(16f, FontWeight.Medium, lineHeight = 22f))
        Spacer(Modifier.weight(1f))
        // The loader replaces the chevron only while checking is true. Only the update row ever
        // passes true.
        if (checking) VivoLoader(size = 18.dp) else ChevronGlyph(color = AppColors.text.copy(alpha = 0.72f))
    }
}

@Composable
private fun ColumnScope.CardDivider() {
    // Has no weight, so it keeps exactly 1dp while the rows divide the rest of the height.
    Box(Modifier.fillMaxWidth().padding(horizontal = 20.dp).height(1.dp).background(Color.White.copy(alpha = 0.085f)))
}

/**
 * Each line starts with a dash and ends with a newline except the last, so the text shows as a
 * dash-led list.
 */
private const val TIP_TEXT =
    "-软件可后台运行哦。\n" +
        "-长视频（＞5h）易出现音频损坏/错误慢放，仅建议提取短视频\n" +
        "-支持应用内检查更新，有新版本时会提示下载\n" +
        "-关于音质：本app已做兼容处理，因此建议将音质调至最高（如内存允许）不会影响兼容性。"
