/*
 * Builds a full-screen subpage out of three layers stacked in one Box. At the bottom is a glass
 * panel that samples the caller's backdrop. Above it sits a scrolling text column, which is also
 * recorded into its own backdrop layer. On top is a round back button. The button's glass samples
 * a merge of the outer backdrop and that recorded layer, so it shows both the scene behind and the
 * page text passing under it. The text appears only once loading is false, and the page value
 * chooses between the program notes and the open-source notes, both built from spacers, dividers
 * and BasicText styled through textStyle and AppColors.
 */
package com.solberio.translator.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberCombinedBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop

@Composable
fun SubpageScreen(
    chrome: AppleGlassChrome,
    modifier: Modifier = Modifier,
    page: Subpage,
    loading: Boolean,
    backdrop: Backdrop,
    onBack: () -> Unit,
) {
    // Read here, outside the remember block, so the back-tap lambda can capture it as a key.
    val feedback = LocalHapticFeedback.current
    // Holds nothing until the content Box applies layerBackdrop to it. After that it carries the
    // drawn page text for the back button to sample.
    val backdropLayer = rememberLayerBackdrop()
    // Only the back orb uses this merge. The big glass panel samples the plain backdrop, so it
    // never refracts the page text.
    val combinedBackdrop = rememberCombinedBackdrop(backdrop, backdropLayer)

    Box(
        modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // The status bar inset plus 4dp makes the panel start just below the status bar. Only the
        // top corners are rounded because the panel runs to the bottom edge.
        Box(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(top = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                Modifier
                    .fillMaxSize()
                    .liquidGlass(
                        backdrop,
                        RoundedCornerShape(30.dp, 30.dp, 0.dp, 0.dp),
                        Color.White.copy(alpha = 0.045f),
                        3.dp,
                        16.dp,
                        20.dp,
                    )
                    .border(1.dp, Color.Transparent, RoundedCornerShape(30.dp, 30.dp, 0.dp, 0.dp)),
            )
        }

        // Whatever this Box draws is recorded into backdropLayer, which is what lets the orb drawn
        // later refract the scrolling text.
        Box(
            Modifier
                .fillMaxSize()
                .layerBackdrop(backdropLayer),
            contentAlignment = Alignment.TopStart,
        ) {
            // verticalScroll comes before the inset and padding modifiers, so the padding and the
            // navigation-bar inset belong to the scrolled content. The 34dp bottom gap therefore
            // scrolls into view at the end instead of staying fixed.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .navigationBarsPadding()
                    .padding(start = 22.dp, top = 68.dp, end = 22.dp, bottom = 34.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The enter animation runs a 320ms fade together with a 500ms slide that starts
                // one twenty-fourth of the content height lower. For example, content 2400px tall
                // starts 100px down. Exit is only a quicker 140ms fade.
                Reveal(
                    visible = !loading,
                    enter = fadeIn(tween(320)) + slideInVertically(tween(500)) { it / 24 },
                    exit = fadeOut(tween(140)),
                ) {
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // Any page value other than PROGRAM falls through to the open-source
                        // notes.
                        if (page == Subpage.PROGRAM) {
                            ProgramDoc()
                        } else {
                            OpenSourceDoc()
                        }
                    }
                }
            }
        }

        // Declared last in the outer Box, so it draws above the panel and the text and receives
        // taps before them.
        Box(
            Modifier
                .statusBarsPadding()
                .padding(start = 18.dp, top = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Keyed on feedback and onBack so the lambda is rebuilt only when either one changes.
            // The haptic tick fires before onBack runs.
            val tapBack = remember(feedback, onBack) {
                {
                    feedback.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                    onBack()
                }
            }
            // clip comes before clickable so the press ripple stays inside the 44dp circle. The
            // glass orb is applied last, over the combined backdrop.
            Box(
                Modifier
                    .size(44.dp)
                    .clip(CircleShape)
                    .clickable(onClick = tapBack)
                    .border(1.dp, Color.Transparent, CircleShape)
                    .liquidGlassOrb(combinedBackdrop),
                contentAlignment = Alignment.Center,
            ) {
                BackGlyph()
            }
        }
    }
}

/**
 * A thin wrapper around AnimatedVisibility. Once the exit animation finishes, the content leaves
 * composition, and it is composed again on the next reveal.
 */
@Composable
private fun Reveal(
    visible: Boolean,
    enter: EnterTransition,
    exit: ExitTransition,
    content: @Composable () -> Unit,
) {
    AnimatedVisibility(visible = visible, enter = enter, exit = exit) { content() }
}

/**
 * Stacks a title, a version line, an author line and a summary, then a changelog heading with a
 * short gold rule, followed by the releases newest first.
 */
@Composable
private fun ProgramDoc() {
    // 页眉
    BasicText(
        "程序介绍",
        style = textStyle(fontSize = 30f, fontWeight = FontWeight.SemiBold, lineHeight = 37f),
    )
    Spacer(Modifier.height(8.dp))
    BasicText(
        "微速译　版本 1.4.1",
        style = textStyle(
            fontSize = 12.5f,
            fontWeight = FontWeight.Medium,
            color = AppColors.gold,
            lineHeight = 18f,
        ),
    )
    BasicText(
        "作者 林晓",
        style = textStyle(fontSize = 12f, color = AppColors.textMuted, lineHeight = 17f),
    )

    Spacer(Modifier.height(22.dp))
    BasicText(
        "微速译可以提取视频里的音轨，并转成手表能播放的 MP3。转换只在手机本地完成，文件不会上传。",
        style = textStyle(fontSize = 14.5f, color = AppColors.textSoft, lineHeight = 26f),
    )

    // —— 更新日志
    Spacer(Modifier.height(30.dp))
    BasicText("更新日志", style = textStyle(fontSize = 18f, fontWeight = FontWeight.SemiBold, lineHeight = 24f))
    Spacer(Modifier.height(9.dp))
    // Fills 16% of the column width with a 2dp gold gradient that fades to fully transparent from
    // left to right.
    Box(
        Modifier
            .fillMaxWidth(0.16f)
            .height(2.dp)
            .clip(RoundedCornerShape(1.dp))
            .background(Brush.horizontalGradient(listOf(AppColors.gold, AppColors.gold.copy(alpha = 0f)))),
    )
    Spacer(Modifier.height(8.dp))

    // Each Release call adds its own top gap and divider, so this block needs no spacers between
    // entries.
    Release("v1.4", listOf(
        "升级全局液态玻璃3.0并迭代了渲染引擎",
        "支持通知中心显示进度，后台转换",
        "新增视频格式自动校验",
        "修复视频权限读取失败",
        "修复首次导入时卡顿",
        "优化工程结构与编写效率",
        "修复偶发闪退",
    ))
    Release("v1.3", listOf(
        "全局界面改为液态玻璃2.0",
        "更换全新的渲染引擎",
        "移除 vsir 语音助手，降低性能开销",
        "修复检查更新失败",
        "修复闪退",
    ))
    Release("v1.2", listOf(
        "新增 vsir 语音 AI 助手，可对话、写代码，也能检查视频格式",
        "导航栏改为液态玻璃2.0",
        "优化启动速度",
        "修复卡顿",
    ))
    Release("v1.1", listOf(
        "接入原生液态玻璃与 CSS 融合动画",
        "重做界面与交互",
        "重写转换模块，速度提升约10倍",
        "修复黑屏",
    ))
    Release("v1.0", listOf(
        "轻量、好用、公益、高效",
        "支持 vivo / iQOO Watch、GT 系列的 MP3 转换",
    ))
}

/**
 * Draws a 20dp gap, a faint 1dp divider, the gold version label, and then one BasicText per line
 * in list order. An empty list leaves just the divider and the label.
 */
@Composable
private fun Release(version: String, lines: List<String>) {
    Spacer(Modifier.height(20.dp))
    Box(Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.08f)))
    Spacer(Modifier.height(14.dp))
    BasicText(
        version,
        style = textStyle(fontSize = 13f, fontWeight = FontWeight.SemiBold, color = AppColors.gold, lineHeight = 18f),
    )
    Spacer(Modifier.height(8.dp))
    lines.forEach { line ->
        BasicText(line, style = textStyle(fontSize = 13.2f, color = AppColors.textSoft, lineHeight = 23f))
    }
}

/**
 * Shows a title and an intro sentence, then one SourceItem per component group, and ends with a
 * muted closing note.
 */
@Composable
private fun OpenSourceDoc() {
    BasicText(
        "关于开源",
        style = textStyle(fontSize = 30f, fontWeight = FontWeight.SemiBold, lineHeight = 37f),
    )

    Spacer(Modifier.height(20.dp))
    BasicText(
        "本 app 的 Glass / Rendering / Audio Stack 基于以下 Open-Source Components 与公开 Research：",
        style = textStyle(fontSize = 14.5f, color = AppColors.textSoft, lineHeight = 25f),
    )

    // 源码分节
    Spacer(Modifier.height(8.dp))
    // The four entries are written out by hand in the order shown, each with its own name,
    // description and licence text.
    SourceItem(
        name = "Liquid Glass Optical Stack",
        description = "AGSL / RuntimeShader · Refraction · Chromatic Dispersion · Edge Capture · Frost · Rim · Specular · SDF Union",
        license = "MIT / Apache-2.0",
    )
    SourceItem(
        name = "Backdrop Compositor",
        description = "Layer / Combined Backdrop · Vibrancy · Gaussian Blur · Lens · Inner / Outer Shadow · Interactive Highlight",
        license = "Apache-2.0",
    )
    SourceItem(
        name = "Audio Core",
        description = "MediaCodec · PCM DSP · LAME / MP3 Encoder · MediaStore",
        license = "LGPL / GPL",
    )
    SourceItem(
        name = "UI Runtime",
        description = "Kotlin · Jetpack Compose · AndroidX · Coroutines",
        license = "Apache-2.0",
    )

    Spacer(Modifier.height(24.dp))
    BasicText(
        "部分 Glass materials / optical parameters 参考公开的 Liquid Glass research 与 sample implementations；本项目进行 native port、adaptive tuning 与 AGSL / SDF optimization。Runtime rendering path is native — no WebView / WebGL canvas.",
        style = textStyle(fontSize = 12.5f, color = AppColors.textMuted, lineHeight = 20f),
    )
}

/**
 * Follows the same divider pattern as Release, but with an 18dp lead gap. The name, the
 * description and the licence are drawn one under another, in that order.
 */
@Composable
private fun SourceItem(name: String, description: String, license: String) {
    Spacer(Modifier.height(18.dp))
    Box(Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.08f)))
    Spacer(Modifier.height(14.dp))
    BasicText(
        name,
        style = textStyle(fontSize = 15.5f, fontWeight = FontWeight.Medium, lineHeight = 21f),
    )
    Spacer(Modifier.height(4.dp))
    BasicText(
        description,
        style = textStyle(fontSize = 12.5f, color = AppColors.textSoft, lineHeight = 18f),
    )
    // A 2dp gap keeps the licence line close under the description, and the licence is drawn in
    // gold at 82% alpha.
    Spacer(Modifier.height(2.dp))
    BasicText(
        license,
        style = textStyle(fontSize = 11.5f, color = AppColors.gold.copy(alpha = 0.82f), lineHeight = 16f),
    )
}
