/*
 * Draws the home card of a batch video converter, and the card's content follows `state.stage`. An
 * empty prompt leads to picking videos. The file list with a quality row leads to conversion. A
 * progress view then runs until the results list with per-file save actions appears. Every user
 * action goes out through the callbacks that `HomePage` receives, and nothing here changes
 * `UiState` directly. The formatting helpers at the bottom turn raw byte counts, millisecond
 * durations and sample rates into the short labels the stages show.
 */
package com.solberio.translator.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.solberio.translator.model.BatchResultUi
import com.solberio.translator.model.Stage
import com.solberio.translator.model.UiState

/**
 * Stateless entry point: it reads only `state` and hands each callback to the stage that uses it,
 * so the caller must supply a new `UiState` for anything on screen to change.
 */
@Composable
fun HomePage(
    state: UiState,
    backdrop: Backdrop,
    onPick: () -> Unit,
    onConvert: () -> Unit,
    onCancel: () -> Unit,
    onOpenQuality: () -> Unit,
    onSaveResult: (Long) -> Unit,
    onAgain: () -> Unit,
) {
    // The bottom padding of 86dp is added on top of the navigation-bar inset because the modifiers
    // stack in order, so content stays that far above the system bar.
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 20.dp)
            .padding(bottom = 86.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BrandMark()
            BasicText("微速译", style = textStyle(fontSize = 16f, fontWeight = FontWeight.SemiBold, lineHeight = 22f))
        }
        Spacer(Modifier.height(64.dp))
        // `animateContentSize` springs the card between stage heights (damping ratio 0.88,
        // stiffness 380), so a switch from the short empty prompt to the taller file list grows
        // smoothly instead of jumping.
        GlassSurface(
            backdrop,
            Modifier
                .fillMaxWidth()
                .animateContentSize(spring(0.88f, 380f))
                .border(1.dp, Color.Transparent, RoundedCornerShape(26.dp)),
            tint = Color.White.copy(alpha = 0.028f),
            blurRadius = 3.dp,
            lensRadius = 16.dp,
            shadowRadius = 20.dp,
        ) {
            // Keyed only on `state.stage`, so progress ticks inside WORKING recompose in place
            // without a fade. Only a stage switch cross-fades, with the new content fading in over
            // 220 ms while the old one fades out over 140 ms.
            AnimatedContent(
                state.stage,
                transitionSpec = { fadeIn(tween(220)) togetherWith fadeOut(tween(140)) },
                label = "home-stage",
            ) {
                // Each `Stage` value needs its own branch here, and callbacks are split so each
                // stage sees only the actions it offers.
                when (it) {
                    Stage.EMPTY   -> EmptyStage(onPick)
                    Stage.FILE    -> FileStage(state, onPick, onOpenQuality, onConvert)
                    Stage.WORKING -> WorkingStage(state, onCancel)
                    Stage.DONE    -> DoneStage(state, onSaveResult, onAgain)
                }
            }
        }
        Spacer(Modifier.height(13.dp))
        BasicText(
            "适用于 vivo、iQOO 手表",
            style = textStyle(fontSize = 11.5f, color = AppColors.textSoft.copy(alpha = 0.66f), lineHeight = 16f),
            modifier = Modifier.fillMaxWidth(),
        )
        // This is the only weighted child of the column, so it takes all leftover height and
        // pushes the header and card toward the top; its 0.85 value only matters next to other
        // weighted siblings.
        Spacer(Modifier.weight(0.85f))
    }
}

/**
 * The whole padded prompt area is one tap target that opens the picker.
 */
@Composable
private fun EmptyStage(onPick: () -> Unit) {
    val haptic = LocalHapticFeedback.current
    Column(
        Modifier
            .fillMaxWidth()
            .clickable(interactionSource = null, indication = null) {
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                onPick()
            }
            .padding(horizontal = 20.dp, vertical = 34.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        VideoGlyph(Modifier.size(46.dp))
        Spacer(Modifier.height(9.dp))
        BasicText("选择视频", style = textStyle(fontSize = 17f, fontWeight = FontWeight.SemiBold, lineHeight = 24f))
        Spacer(Modifier.height(5.dp))
        BasicText(
            "支持一次选择多条，批量转换",
            style = textStyle(fontSize = 12f, color = AppColors.textSoft, lineHeight = 18f),
        )
    }
}

/**
 * `onChange` is wired to the caller's pick callback, so the change action simply reopens the
 * picker.
 */
@Composable
private fun FileStage(
    state: UiState,
    onChange: () -> Unit,
    onQuality: () -> Unit,
    onConvert: () -> Unit,
) {
    val videos = state.selectedVideos
    // If the stage is FILE but no videos are selected, nothing is drawn and the card collapses to
    // its padding-free minimum via the parent's size animation.
    if (videos.isEmpty()) return
    Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 16.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicText(
                if (videos.size == 1) "已选择 1 个视频" else "已选择 ${videos.size} 个视频",
                style = textStyle(fontSize = 13f, fontWeight = FontWeight.Medium, lineHeight = 18f),
            )
            Spacer(Modifier.weight(1f))
            TextAction("更换", onChange, color = AppColors.textSoft)
        }
        Spacer(Modifier.height(10.dp))
        // The list grows with its rows until it reaches 206dp and then scrolls, so a long
        // selection cannot push the quality row and button off the card.
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 206.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // Row numbers are 1-based (index 0 shows 1), and a hairline divider goes between rows
            // but not after the last one.
            videos.forEachIndexed { index, video ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier
                            .size(30.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color.White.copy(alpha = 0.06f)),
                        Alignment.Center,
                    ) {
                        BasicText(
                            "${index + 1}",
                            style = textStyle(fontSize = 11.5f, fontWeight = FontWeight.Medium, color = AppColors.gold, lineHeight = 14f),
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        BasicText(
                            video.displayName,
                            style = textStyle(fontSize = 13.5f, fontWeight = FontWeight.Medium, lineHeight = 18f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(2.dp))
                        // Unknown size or duration parts are dropped rather than shown as zero;
                        // see `fileDescription`.
                        BasicText(
                            fileDescription(video.sizeBytes, video.durationMs),
                            style = textStyle(fontSize = 10.8f, color = AppColors.textMuted, lineHeight = 15f),
                        )
                    }
                }
                if (index != videos.lastIndex) {
                    Box(Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.045f)))
                }
            }
        }
        Spacer(Modifier.height(9.dp))
        // Totals for the batch; for example, two videos of 2 MiB and 3 MiB lasting 60 s and 90 s
        // read as a count of 2, "5.0 MB" and "02:30".
        BasicText(
            totalDescription(videos.map { it.sizeBytes }, videos.map { it.durationMs }),
            style = textStyle(fontSize = 10.8f, color = AppColors.textMuted, lineHeight = 15f),
        )
        Spacer(Modifier.height(10.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(Color.Transparent))
        // The whole 44dp row opens the quality picker, again without ripple.
        Row(
            Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clickable(interactionSource = null, indication = null) { onQuality() },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicText("音质", style = textStyle(fontSize = 13f, color = AppColors.textSoft))
            Spacer(Modifier.weight(1f))
            // Combines the sample-rate label with the bitrate; sample rate 48000 and 192 kbps
            // gives "48 kHz · 192 kbps".
            BasicText(
                "${qualityRateLabel(state.quality.sampleRate)} · ${state.quality.bitrateKbps} kbps",
                style = textStyle(fontSize = 12.5f, color = AppColors.text.copy(alpha = 0.9f)),
            )
            Spacer(Modifier.width(7.dp))
            ChevronGlyph()
        }
        Spacer(Modifier.height(8.dp))
        // The count is added to the label only for more than one video.
        AccentButton(
            if (videos.size > 1) "开始转换 ${videos.size} 个视频" else "开始转换",
            onConvert,
            Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun WorkingStage(state: UiState, onCancel: () -> Unit) {
    // Clamped to at least 1, so a total of 0 still shows the plain single-file heading instead of
    // a "1/0" counter.
    val total = state.total.coerceAtLeast(1)
    // `getOrNull` turns an `currentIndex` outside `selectedVideos` into null. The name line then
    // stays empty instead of throwing.
    val currentVideo = state.selectedVideos.getOrNull(state.currentIndex)
    Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 20.dp)) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            VivoLoader(size = 24.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // `currentIndex` is 0-based, so index 2 in a batch of 5 reads "3/5".
                BasicText(
                    if (total > 1) "正在转换 ${state.currentIndex + 1}/$total" else "正在转换",
                    style = textStyle(fontSize = 15f, fontWeight = FontWeight.SemiBold, lineHeight = 20f),
                )
                Spacer(Modifier.height(2.dp))
                BasicText(
                    currentVideo?.displayName.orEmpty(),
                    style = textStyle(fontSize = 11.5f, color = AppColors.textMuted, lineHeight = 16f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // This percentage is `state.progress`, separate from the batch-wide `overallProgress`
            // that drives the bar below.
            BasicText("${state.progress}", style = textStyle(21f, FontWeight.Medium, AppColors.gold, 22f))
            BasicText("%", style = textStyle(11f, color = AppColors.gold.copy(alpha = 0.7f), lineHeight = 14f))
        }
        Spacer(Modifier.height(15.dp))
        Box(
            Modifier.fillMaxWidth().height(3.dp).clip(RoundedCornerShape(2.dp)).background(Color.White.copy(alpha = 0.1f)),
            contentAlignment = Alignment.TopStart,
        ) {
            // The inner bar's width fraction is `overallProgress / 100`, so 37 fills 37% of the
            // track; values are expected in 0..100.
            Box(Modifier.fillMaxHeight().fillMaxWidth(state.overallProgress / 100f).background(AppColors.gold))
        }
        Spacer(Modifier.height(6.dp))
        // The completed count falls back to 0 while `snapshot` is null, such as before the first
        // progress update.
        BasicText(
            if (total > 1) "整批进度 ${state.overallProgress}% · 已完成 ${state.snapshot?.completedCount ?: 0}/$total"
            else "整批进度 ${state.overallProgress}%",
            style = textStyle(fontSize = 10.8f, color = AppColors.textMuted, lineHeight = 15f),
        )
        Spacer(Modifier.height(5.dp))
        TextAction("取消转换", onCancel, Modifier.align(Alignment.CenterHorizontally), color = AppColors.textSoft)
    }
}

@Composable
private fun DoneStage(
    state: UiState,
    onSaveResult: (Long) -> Unit,
    onAgain: () -> Unit,
) {
    val results = state.results
    // Every result lands in exactly one of the two counts, so `success + failed` equals
    // `results.size`.
    val success = results.count { it.completed }
    val failed = results.count { !it.completed }
    Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 17.dp)) {
        BasicText(
            "转换完成",
            style = textStyle(fontSize = 11.5f, fontWeight = FontWeight.Medium, color = AppColors.gold, lineHeight = 16f, letterSpacing = 0.3f),
        )
        Spacer(Modifier.height(3.dp))
        // The single-file wording is used only when exactly one result succeeded and none failed.
        // Otherwise the count form is used, with a failure suffix added only when `failed > 0`.
        // For example, 3 successes and 1 failure give the count sentence plus ", 1" not completed,
        // and an empty list shows 0 generated.
        BasicText(
            if (success == 1 && failed == 0) "MP3 已生成"
            else "$success 个文件已生成" + if (failed > 0) "，$failed 个未完成" else "",
            style = textStyle(fontSize = 17.5f, fontWeight = FontWeight.SemiBold, lineHeight = 23f),
        )
        Spacer(Modifier.height(10.dp))
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(max = 268.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            results.forEachIndexed { index, result ->
                val saved = result.jobId in state.savedJobIds
                // The lambda captures this row's `jobId`, so each save action reports its own job
                // even though all rows share one callback.
                ResultRow(result, saved) { onSaveResult(result.jobId) }
                if (index != results.lastIndex) {
                    Box(Modifier.fillMaxWidth().height(1.dp).background(Color.White.copy(alpha = 0.045f)))
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        TextAction("再传一批视频", onAgain, Modifier.align(Alignment.CenterHorizontally), color = AppColors.textSoft)
    }
}

/**
 * A row shows a gold check for a completed job and a muted "!" on a transparent badge for a failed
 * one.
 */
@Composable
private fun ResultRow(result: BatchResultUi, saved: Boolean, onSave: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 9.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(30.dp)
                .clip(CircleShape)
                .background(if (result.completed) AppColors.gold.copy(alpha = 0.16f) else Color.Transparent),
            Alignment.Center,
        ) {
            BasicText(
                if (result.completed) "✓" else "!",
                style = textStyle(fontSize = 13f, fontWeight = FontWeight.Medium, color = if (result.completed) AppColors.gold else AppColors.textMuted, lineHeight = 16f),
            )
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            BasicText(
                result.fileName,
                style = textStyle(fontSize = 13.2f, fontWeight = FontWeight.Medium, lineHeight = 18f),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            // A completed row shows duration and size; a failed one shows its `error` text, or the
            // generic unfinished label when `error` is null.
            BasicText(
                if (result.completed) "${formatMs(result.durationMs)} · ${formatBytes(result.sizeBytes)}"
                else result.error ?: "未完成",
                style = textStyle(fontSize = 10.6f, color = AppColors.textMuted, lineHeight = 15f),
                maxLines = 1,
            )
        }
        // Only completed results get a save action, and once the job is saved the label and color
        // switch to the muted saved state.
        if (result.completed) {
            TextAction(if (saved) "已保存" else "保存", onSave, color = if (saved) AppColors.textMuted else AppColors.gold)
        } else {
            BasicText("未完成", style = textStyle(fontSize = 10.5f, color = AppColors.textMuted, lineHeight = 15f))
        }
    }
}

/**
 * Only 32000 and 48000 get their own labels, and every other rate, 44100 or any unexpected value,
 * is shown as 44.1 kHz.
 */
private fun qualityRateLabel(rate: Int): String = when (rate) {
    32_000 -> "32 kHz"
    48_000 -> "48 kHz"
    else -> "44.1 kHz"
}

/**
 * Uses 1024-based units, and zero or negative sizes show "0 KB". Below 1024 KB the kilobyte value
 * is truncated, so 1536 bytes gives "1 KB" and 500 bytes gives "0 KB". From 1024 KB up it shows
 * one decimal in MB, so 5,242,880 bytes gives "5.0 MB", with the decimal separator taken from the
 * default locale.
 */
internal fun formatBytes(bytes: Long): String {
    if (bytes <= 0) return "0 KB"
    val kb = bytes / 1024.0
    if (kb >= 1024) return "%.1f MB".format(kb / 1024.0)
    return "${kb.toInt()} KB"
}

/**
 * A size or duration of zero or less is treated as unknown and left out. With both unknown the
 * result is an empty string, and with one part there is no separator.
 */
private fun fileDescription(sizeBytes: Long, durationMs: Long): String = buildList {
    if (sizeBytes > 0) add(formatBytes(sizeBytes))
    if (durationMs > 0) add(formatMs(durationMs))
}.joinToString(" · ")

/**
 * The count comes from `sizes`, so both lists are expected to have one entry per video; both sums
 * go through the same formatters, which clamp non-positive totals.
 */
private fun totalDescription(sizes: List<Long>, durations: List<Long>): String =
    "共 ${sizes.size} 个 · ${formatBytes(sizes.sum())} · ${formatMs(durations.sum())}"

/**
 * Milliseconds are truncated to whole seconds and negatives clamp to 00:00. Minutes never roll
 * into hours, so 3,725,000 ms gives 3725 s and shows "62:05".
 */
internal fun formatMs(ms: Long): String {
    val totalSeconds = (ms / 1000).coerceAtLeast(0)
    val min = totalSeconds / 60
    val sec = totalSeconds % 60
    return "%02d:%02d".format(min, sec)
}
