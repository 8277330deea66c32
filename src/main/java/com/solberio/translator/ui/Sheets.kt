/*
 * Builds the bottom-sheet dialogs for a translator app: a modal host plus audio-quality, rename
 * and save-as sheets. ModalLayer hosts any sheet: it fades in a scrim and an optional glass layer,
 * then slides the caller's content up from the bottom edge, and a tap on the scrim calls
 * onDismiss. The three sheets share the same glass, inset and padding chrome. They hold no app
 * state: QualitySheet reports choices through callbacks, while the two name sheets keep only local
 * text and error state and hand a cleaned name to onSave. The caller decides, from those
 * callbacks, when to flip ModalLayer's visible flag.
 */
package com.solberio.translator.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import kotlinx.coroutines.delay

/**
 * Overlays three children in one full-screen Box, stacked in order: scrim, optional glass layer,
 * then the sheet, so later children draw on top. When visible turns false, AnimatedVisibility
 * keeps each child composed until its exit animation ends, so the sheet can animate out after the
 * caller has already closed it.
 */
@Composable
fun ModalLayer(
    visible: Boolean,
    modifier: Modifier = Modifier,
    onDismiss: () -> Unit,
    glassLayer: (@Composable () -> Unit)? = null,
    content: @Composable () -> Unit
) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // The scrim fades in over 220 ms and out over 180 ms. Its clickable makes any tap outside
        // the sheet call onDismiss.
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(tween(220)),
            exit = fadeOut(tween(180))
        ) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Black.copy(alpha = 0.18f),
                                Color.Black.copy(alpha = 0.42f)
                            )
                        )
                    )
                    .clickable { onDismiss() }
            )
        }
        // The glass layer is only added when one is passed. It shares the scrim's fade timings, so
        // the two appear and vanish together.
        glassLayer?.let { layer ->
            AnimatedVisibility(
                visible = visible,
                enter = fadeIn(tween(220)),
                exit = fadeOut(tween(180))
            ) { layer() }
        }
        // The slide lambdas get the sheet's full height in pixels. A 400 px sheet starts 400 / 5 =
        // 80 px below its resting place and leaves toward 400 / 6 = 66 px (integer division) as it
        // fades, while it scales from 0.94 in and to 0.97 out.
        AnimatedVisibility(
            visible = visible,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(),
            enter = fadeIn(tween(220)) +
                slideInVertically(spring(dampingRatio = 0.82f, stiffness = 420f)) { it / 5 } +
                scaleIn(spring(dampingRatio = 0.82f, stiffness = 420f), initialScale = 0.94f),
            exit = fadeOut(tween(170)) +
                slideOutVertically(tween(220)) { it / 6 } +
                scaleOut(tween(200), targetScale = 0.97f)
        ) {
            // Empty click handler keeps taps on the sheet from reaching the scrim.
            Box(Modifier.fillMaxWidth().clickable { }) { content() }
        }
    }
}

/**
 * Shows two segmented pickers, one for sample rate in Hz and one for bitrate in kbps. The sheet
 * only reports taps through onSelectRate and onSelectBitrate, so the highlight moves only after
 * the caller passes back the new sampleRate or bitrate.
 */
@Composable
fun QualitySheet(
    backdrop: Backdrop,
    sampleRate: Int,
    bitrate: Int,
    onSelectRate: (Int) -> Unit,
    onSelectBitrate: (Int) -> Unit,
    onDone: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .liquidGlass(
                backdrop = backdrop,
                shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
                surfaceColor = Color.White.copy(alpha = 0.045f),
                blurRadius = 3.dp,
                lensRefraction = 16.dp,
                curvature = 20.dp
            )
            .border(1.dp, Color.Transparent, RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 20.dp, vertical = 20.dp)
    ) {
        // The weighted Spacer takes all free width, which pushes the done action to the right
        // edge.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            BasicText("音质设置", style = textStyle(20f, FontWeight.SemiBold, lineHeight = 26f))
            Spacer(Modifier.weight(1f))
            TextAction("完成", onDone, color = AppColors.gold)
        }
        Spacer(Modifier.height(20.dp))
        // The Int keys must match the caller's values exactly. If sampleRate is 22050, no option
        // matches, and OptionRow falls back to the first slot.
        OptionRow("采样率", listOf(32000 to "32 kHz", 44100 to "44.1 kHz", 48000 to "48 kHz"), sampleRate, onSelectRate)
        Spacer(Modifier.height(18.dp))
        OptionRow("码率", listOf(64 to "64 kbps", 96 to "96 kbps", 128 to "128 kbps"), bitrate, onSelectBitrate)
    }
}

/**
 * Draws a label and a track of equal-width segments with a sliding highlight under the chosen one.
 * It emits its children straight into the caller's Column, so the label sits above the track.
 */
@Composable
private fun <T> OptionRow(label: String, values: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) {
    BasicText(label, style = textStyle(12.5f, color = AppColors.textSoft, lineHeight = 17f))
    Spacer(Modifier.height(9.dp))
    // BoxWithConstraints gives maxWidth inside the 3 dp padding, which is the width the segment
    // math below divides up.
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(15.dp))
            .background(Color.White.copy(alpha = 0.065f))
            .padding(3.dp)
    ) {
        val gap = 3.dp
        // The segments share the width left after the gaps. With maxWidth 300 dp and three values:
        // (300 − 2 × 3) / 3 = 98 dp each.
        val itemWidth = (maxWidth - gap * (values.size - 1)) / values.size
        // indexOfFirst returns −1 when selected is not in values. coerceAtLeast turns that into 0,
        // so the highlight rests under the first segment even though no text is styled as
        // selected.
        val targetIndex = values.indexOfFirst { it.first == selected }.coerceAtLeast(0)
        // The left edge of segment i is i widths plus i gaps. For index 2 that is 98 × 2 + 3 × 2 =
        // 202 dp, and the spring animates the highlight there whenever selected changes.
        val indicatorX by animateDpAsState(
            targetValue = itemWidth * targetIndex + gap * targetIndex,
            animationSpec = spring(dampingRatio = 0.72f, stiffness = 460f),
            label = "option-indicator"
        )
        // Declared before the Row, so it draws beneath the labels. It uses the same 40 dp height
        // and 12 dp corners as each segment, so it lines up with them.
        Box(
            Modifier
                .offset(x = indicatorX)
                .width(itemWidth)
                .height(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFFF4EAD9))
        )
        // spacedBy(gap) uses the same 3 dp that the indicator math assumes, and weight(1f) gives
        // each segment the itemWidth computed above.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(gap)) {
            values.forEach { (value, text) ->
                val isSelected = value == selected
                // These animated states are remembered by their place in the loop, so each segment
                // keeps its own color and scale animation as long as the list order stays the
                // same.
                val textColor by animateColorAsState(
                    targetValue = if (isSelected) Color(0xFF211B11) else AppColors.cream.copy(alpha = 0.62f),
                    animationSpec = tween(180),
                    label = "option-text"
                )
                // Unselected segments shrink to 97%. The scale is applied through graphicsLayer,
                // which changes drawing but not layout, so the Row's spacing stays fixed.
                val scale by animateFloatAsState(
                    targetValue = if (isSelected) 1f else 0.97f,
                    animationSpec = spring(dampingRatio = 0.72f, stiffness = 500f),
                    label = "option-scale"
                )
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(40.dp)
                        .graphicsLayer {
                            scaleX = scale
                            scaleY = scale
                        }
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { onSelect(value) },
                    contentAlignment = Alignment.Center
                ) {
                    BasicText(
                        text,
                        style = textStyle(12f, FontWeight.Medium, textColor, 16f)
                    )
                }
            }
        }
    }
}

/**
 * Edits an existing record's file name. It starts with the whole current name selected, focuses
 * the field and opens the keyboard, then passes a trimmed name without the extension to onSave, or
 * shows an inline error if the name is blank.
 */
@Composable
fun HistoryRenameSheet(
    backdrop: Backdrop,
    initialName: String,
    onCancel: () -> Unit,
    onSave: (String) -> Unit
) {
    // Keyed on initialName, so a different record resets the text. The selection covers the whole
    // name, so the first keystroke replaces it.
    var value by remember(initialName) { mutableStateOf(TextFieldValue(initialName, TextRange(0, initialName.length))) }
    // Set only by a blank submit and cleared on any edit, so the message disappears as soon as the
    // user types.
    var error by remember(initialName) { mutableStateOf<String?>(null) }
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current

    // Runs once each time the sheet enters composition. It waits 220 ms, the same as ModalLayer's
    // fade-in, before asking for focus.
    LaunchedEffect(Unit) {
        delay(220)
        // runCatching keeps a failed focus request from stopping the effect, so the keyboard show
        // on the next line still runs.
        runCatching { focusRequester.requestFocus() }
        keyboard?.show()
    }

    fun submit() {
        // Only one exact ".mp3" or ".MP3" ending is stripped, after trimming. "song.mp3 " gives
        // "song", while "song.Mp3" keeps its extension text.
        val name = value.text.trim().removeSuffix(".mp3").removeSuffix(".MP3").trim()
        // A name made only of spaces or ".mp3" trims to empty and lands here. onSave is not
        // called, so the sheet stays open.
        if (name.isBlank()) {
            error = "请输入文件名"
        } else {
            keyboard?.hide()
            onSave(name)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .liquidGlass(
                backdrop = backdrop,
                shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
                surfaceColor = Color.White.copy(alpha = 0.045f),
                blurRadius = 3.dp,
                lensRefraction = 16.dp,
                curvature = 20.dp
            )
            .border(1.dp, Color.Transparent, RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 20.dp, vertical = 20.dp)
    ) {
        BasicText("编辑记录", style = textStyle(20f, FontWeight.SemiBold, lineHeight = 26f))
        Spacer(Modifier.height(8.dp))
        BasicText("修改这条转换记录的文件名", style = textStyle(12f, color = AppColors.textMuted, lineHeight = 17f))
        Spacer(Modifier.height(18.dp))

        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(15.dp))
                .background(Color.White.copy(alpha = 0.075f))
                .padding(horizontal = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Every edit replaces the whole TextFieldValue, which keeps the cursor and selection.
            // The IME Done key calls the same submit as the save button.
            BasicTextField(
                value = value,
                onValueChange = {
                    value = it
                    error = null
                },
                modifier = Modifier.weight(1f).height(52.dp).focusRequester(focusRequester),
                textStyle = textStyle(15f, color = AppColors.text, lineHeight = 20f),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { submit() }),
                singleLine = true,
                cursorBrush = SolidColor(AppColors.gold),
                decorationBox = { inner ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                        inner()
                    }
                }
            )
            // The extension is only shown after the field, never stored in it; submit removes a
            // typed extension, so "a" and "a.mp3" save the same name.
            BasicText(".mp3", style = textStyle(14f, color = AppColors.textMuted, lineHeight = 18f))
        }

        if (error != null) {
            Spacer(Modifier.height(7.dp))
            // error is a delegated var, so Kotlin cannot smart-cast it after the null check; the
            // elvis operator supplies a non-null String.
            BasicText(error ?: "", style = textStyle(11.5f, color = Color(0xFFF0B58A), lineHeight = 16f))
        }

        Spacer(Modifier.height(20.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Hides the keyboard before onCancel, so it does not stay up while the sheet animates
            // out.
            Box(
                modifier = Modifier
                    .weight(0.8f)
                    .height(50.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.White.copy(alpha = 0.075f))
                    .clickable { keyboard?.hide(); onCancel() },
                contentAlignment = Alignment.Center
            ) { BasicText("取消", style = textStyle(14f, FontWeight.Medium, color = AppColors.textSoft)) }
            // The 0.8 and 1.2 weights split the row 40:60 between cancel and save after the 10 dp
            // gap.
            Box(Modifier.weight(1.2f)) {
                AccentButton(
                    label = "保存",
                    onClick = { submit() },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}

/**
 * Asks for a file name before saving. Its layout and name cleanup match the rename sheet, and
 * saving turns off the save button while the caller's save runs.
 */
@Composable
fun SaveSheet(
    backdrop: Backdrop,
    initialName: String,
    saving: Boolean,
    onCancel: () -> Unit,
    onSave: (String) -> Unit
) {
    // Keyed on initialName like the rename sheet: a new suggested name resets the text and selects
    // all of it.
    var value by remember(initialName) { mutableStateOf(TextFieldValue(initialName, TextRange(0, initialName.length))) }
    var error by remember(initialName) { mutableStateOf<String?>(null) }
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current

    // Waits 280 ms before focusing the field and showing the keyboard. A failed focus request is
    // swallowed by runCatching.
    LaunchedEffect(Unit) {
        delay(280)
        runCatching { focusRequester.requestFocus() }
        keyboard?.show()
    }

    fun submit() {
        // Each removeSuffix strips at most one match, in this order: " a.MP3.mp3 " trims to
        // "a.MP3.mp3", then becomes "a.MP3", then "a", then stays "a" after the last trim.
        val name = value.text.trim().removeSuffix(".mp3").removeSuffix(".MP3").trim()
        if (name.isBlank()) {
            error = "请输入文件名"
        } else {
            // Clears any earlier error before handing the name off, so no stale message shows
            // while the save runs.
            error = null
            keyboard?.hide()
            onSave(name)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .liquidGlass(
                backdrop = backdrop,
                shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
                surfaceColor = Color.White.copy(alpha = 0.045f),
                blurRadius = 3.dp,
                lensRefraction = 16.dp,
                curvature = 20.dp
            )
            .border(1.dp, Color.Transparent, RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 20.dp, vertical = 20.dp)
    ) {
        BasicText("保存为", style = textStyle(20f, FontWeight.SemiBold, lineHeight = 26f))
        Spacer(Modifier.height(8.dp))
        BasicText("保存到「音乐/微速译」", style = textStyle(12f, color = AppColors.textMuted, lineHeight = 17f))
        Spacer(Modifier.height(18.dp))

        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(15.dp))
                .background(Color.White.copy(alpha = 0.075f))
                .padding(horizontal = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BasicTextField(
                value = value,
                onValueChange = {
                    value = it
                    error = null
                },
                modifier = Modifier.weight(1f).height(52.dp).focusRequester(focusRequester),
                textStyle = textStyle(15f, color = AppColors.text, lineHeight = 20f),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { submit() }),
                singleLine = true,
                cursorBrush = SolidColor(AppColors.gold),
                decorationBox = { inner ->
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
                        inner()
                    }
                }
            )
            BasicText(".mp3", style = textStyle(14f, color = AppColors.textMuted, lineHeight = 18f))
        }

        // The fallback to "" is needed because error is a delegated var that cannot be smart-cast.
        if (error != null) {
            Spacer(Modifier.height(7.dp))
            BasicText(error ?: "", style = textStyle(11.5f, color = Color(0xFFF0B58A), lineHeight = 16f))
        }

        Spacer(Modifier.height(20.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Cancel stays clickable while saving is true. Only the save button below is gated.
            Box(
                modifier = Modifier
                    .weight(0.8f)
                    .height(50.dp)
                    .clip(RoundedCornerShape(50))
                    .background(Color.White.copy(alpha = 0.075f))
                    .clickable(enabled = true) { keyboard?.hide(); onCancel() },
                contentAlignment = Alignment.Center
            ) { BasicText("取消", style = textStyle(14f, FontWeight.Medium, color = AppColors.textSoft)) }
            Box(Modifier.weight(1.2f)) {
                // enabled = !saving turns off this button while the caller reports a save in
                // progress. The IME Done action still calls submit on its own path.
                AccentButton(
                    label = "保存",
                    enabled = !saving,
                    onClick = { submit() },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}
