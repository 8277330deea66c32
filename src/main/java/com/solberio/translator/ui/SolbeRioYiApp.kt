/*
 * Builds the app's root screen: two swipeable pages, a morphing history panel, modal sheets, a
 * subpage overlay, toasts and an entry loader, all stacked in one BoxWithConstraints by explicit
 * zIndex values. Screen state lives in local Compose state, while conversion, saving, quality and
 * update data come from MainViewModel through the UiState argument, and history records come from
 * the ConversionHistory flow. The layers are drawn from the bottom up: the blurred background
 * bitmap and about glass, then the pages, bottom bar, history, subpage, sheets, loader, toast and
 * the entry cover. AppleGlassChrome carries measured rectangles between composables, and the glass
 * overlays reshape to follow them.
 */
package com.solberio.translator.ui

import android.app.Activity
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.solberio.translator.ConversionHistory
import com.solberio.translator.HistoryRecord
import com.solberio.translator.MainViewModel
import com.solberio.translator.model.UiState
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun SolbeRioYiApp(vm: MainViewModel, state: UiState) {
    val context = LocalContext.current
    val activity = context as? Activity
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val backdrop = rememberLayerBackdrop()
    // One chrome object is kept for the whole composition; it holds layout rectangles, starting at
    // zero size, that glass overlays read on later recompositions.
    val appleGlassChrome = remember { AppleGlassChrome() }

    LaunchedEffect(Unit) {
        // Runs once when this composable enters composition, before the history records collected
        // below are used.
        ConversionHistory.initialize(context)
    }
    // Only the page index survives configuration changes and process recreation; every other flag
    // here resets on recreation.
    var pageIndex by rememberSaveable { mutableIntStateOf(0) }
    var overlaySubpage by remember { mutableStateOf<Subpage?>(null) }
    // Keeps the last subpage so its content can still be drawn during the fade-out after
    // overlaySubpage is cleared.
    var lastSubpage by remember { mutableStateOf(Subpage.PROGRAM) }
    var subpageLoading by remember { mutableStateOf(false) }
    var qualityOpen by remember { mutableStateOf(false) }
    var resultSheetOpen by remember { mutableStateOf(false) }
    var toastVisible by remember { mutableStateOf(false) }
    var toastMessage by remember { mutableStateOf("") }
    var historyOpen by remember { mutableStateOf(false) }
    var historyRect by remember { mutableStateOf(Rect.Zero) }
    // Runs from 0 (closed) to 1 (open) and drives the history panel size, the scrim, the
    // background blur and the fade of the history button together.
    val historyMorph = remember { Animatable(0f) }
    // Keying on historyOpen restarts the spring from its current value, so a quick toggle reverses
    // smoothly instead of jumping.
    LaunchedEffect(historyOpen) { historyMorph.animateTo(if (historyOpen) 1f else 0f, spring(dampingRatio = 0.76f, stiffness = 250f)) }
    var renameRecord by remember { mutableStateOf<HistoryRecord?>(null) }
    var saveRecord by remember { mutableStateOf<HistoryRecord?>(null) }
    var resultJobId by remember { mutableStateOf<Long?>(null) }
    val historyRecords by ConversionHistory.records.collectAsState()
    // Zero means no pending exit press, so the first back press at the root always fails the 2.2 s
    // test.
    var lastBackPress by remember { mutableLongStateOf(0L) }
    var glassReady by remember { mutableStateOf(false) }
    var entryLoading by remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        // Enable the glass backdrop shortly after start, then end the entry loading state.
        delay(120)
        glassReady = true
        delay(650)
        entryLoading = false
    }
    val selectVideos = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris -> if (uris.isNotEmpty()) vm.selectVideos(uris) }
    // Keyed on the toast id, so a new toast cancels the running timer and starts its own 2450 ms
    // display.
    LaunchedEffect(state.toast?.id) {
        val event = state.toast ?: return@LaunchedEffect
        toastMessage = event.text
        toastVisible = true
        delay(2450)
        toastVisible = false
        // Waits out the exit animation (at most 190 ms) before the event is consumed, so the text
        // does not change while it fades.
        delay(280)
        // Passes the id so the view model can clear only this event and not a newer one.
        vm.consumeToast(event.id)
    }
    // Show the loading overlay for a fixed time whenever a subpage opens.
    LaunchedEffect(overlaySubpage) {
        if (overlaySubpage == null) {
            subpageLoading = false
            return@LaunchedEffect
        }
        // Openers also set this flag themselves, so the loader shows from the first frame; here
        // the 650 ms timer ends it.
        subpageLoading = true
        delay(650)
        subpageLoading = false
    }
    LaunchedEffect(state.converting) {
        if (activity != null) {
            // The screen stays on only while a conversion runs, and the flag is cleared again when
            // it ends.
            if (state.converting) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
    // Clears the flag if this screen leaves composition while a conversion is still running.
    DisposableEffect(Unit) { onDispose { activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) } }
    BackHandler {
        // Close the topmost open layer first; exit only on a second press within 2.2 s.
        when {
            // Rename and save sheets come first because they are opened from the history panel,
            // which they replace.
            renameRecord != null -> renameRecord = null
            saveRecord != null -> saveRecord = null
            historyOpen -> historyOpen = false
            resultSheetOpen -> resultSheetOpen = false
            qualityOpen -> qualityOpen = false
            overlaySubpage != null -> { overlaySubpage = null; subpageLoading = false }
            else -> {
                val now = System.currentTimeMillis()
                // Example: presses at 1000 ms and 2500 ms are 1500 ms apart, under 2200, so the
                // activity finishes.
                if (now - lastBackPress < 2_200) activity?.finish()
                else {
                    lastBackPress = now
                    vm.postToast("再按一次返回键退出应用")
                    // Reset the press window once it has expired.
                    scope.launch {
                        // The stamp check keeps this reset from wiping a newer press time recorded
                        // by a later back press.
                        val stamp = lastBackPress
                        delay(2_200)
                        if (lastBackPress == stamp) lastBackPress = 0L
                    }
                }
            }
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(AppColors.background)) {
        val density = LocalDensity.current
        val containerWidthPx = with(density) { maxWidth.toPx() }
        val containerHeightPx = with(density) { maxHeight.toPx() }
        // Rebuilt only when the container size changes, for example on rotation; below 2 px on
        // either side there is no bitmap and no glass is drawn.
        val systemBackground = remember(containerWidthPx, containerHeightPx) {
            if (containerWidthPx > 2f && containerHeightPx > 2f) {
                createScreenBackgroundBitmap(context, containerWidthPx.toInt(), containerHeightPx.toInt())
            } else null
        }
        // The bottom bar and history are offered only when no subpage, quality sheet or result
        // sheet covers the page.
        val homeVisible = overlaySubpage == null && !qualityOpen && !resultSheetOpen
        // Opening any covering layer also closes history, so the panel does not stay open behind
        // it.
        LaunchedEffect(homeVisible) { if (!homeVisible) historyOpen = false }
        val toastAlpha by animateFloatAsState(if (toastVisible) 1f else 0f, animationSpec = tween(190), label = "toast-glass-alpha")
        // Fades and scales the main content in once entry loading ends.
        val entryRevealAlpha by animateFloatAsState(
            if (entryLoading) 0f else 1f,
            animationSpec = tween(520),
            label = "entry-reveal"
        )
        // The about glass shows only on page 1 with no other layer open and entry loading
        // finished, fading over 240 ms.
        val aboutGlassAlpha by animateFloatAsState(
            if (pageIndex == 1 && overlaySubpage == null && !qualityOpen && !resultSheetOpen && !historyOpen && !entryLoading) 1f else 0f,
            animationSpec = tween(240),
            label = "about-apple-alpha"
        )
        // Glass shapes for the about card and hint bar, built from their measured bounds.
        val aboutShapes = buildList {
            // Rect.Zero fails the 2 px test, so no shape is added until the about card has been
            // measured.
            val aboutCard = appleGlassChrome.aboutCardRect
            if (aboutCard.width > 2f && aboutCard.height > 2f) {
                // Size holds half-extents: a 300×200 px card gives Size(150, 100) around its
                // center.
                add(
                    AppleGlassShape(
                        aboutCard.center,
                        Size(aboutCard.width / 2f, aboutCard.height / 2f),
                        with(density) { 26.dp.toPx() }
                    )
                )
            }
            val hint = appleGlassChrome.hintRect
            if (hint.width > 2f && hint.height > 2f) {
                add(
                    AppleGlassShape(
                        hint.center,
                        Size(hint.width / 2f, hint.height / 2f),
                        minOf(hint.height / 2f, with(density) { 26.dp.toPx() })
                    )
                )
            }
        }
        // The backdrop layer is attached only once glassReady is set. Blur follows the history
        // morph, so 0.5 gives 5 dp and fully open gives 10 dp.
        if (systemBackground != null) Image(systemBackground.asImageBitmap(), null, Modifier.fillMaxSize().then(if (glassReady) Modifier.layerBackdrop(backdrop) else Modifier).blur((historyMorph.value * 10f).dp, BlurredEdgeTreatment.Unbounded), contentScale = ContentScale.FillBounds)
        // The 0.01 alpha floor drops the overlay from composition once it has faded out.
        if (glassReady && systemBackground != null && aboutShapes.isNotEmpty() && aboutGlassAlpha > 0.01f) {
            AppleGlassOverlay(
                systemBackground,
                null,
                0f,
                aboutShapes,
                aboutGlassAlpha,
                0f,
                floatArrayOf(0.035f, 0.042f, 0.05f, 0.40f),
                0.55f,
                Modifier.fillMaxSize().zIndex(1f)
            )
        }
        Box(Modifier.fillMaxSize().zIndex(2f).blur((historyMorph.value * 10f).dp, BlurredEdgeTreatment.Unbounded).graphicsLayer {
            // The pages are hidden entirely while a subpage covers them, not just blended with it.
            val live = if (overlaySubpage == null) 1f else 0f
            alpha = live * entryRevealAlpha
            // Entry reveal scales from 0.985 at alpha 0 up to 1.0 at alpha 1.
            val scale = 0.985f + 0.015f * entryRevealAlpha
            scaleX = scale; scaleY = scale
        }) {
            // Moving forward (0 to 1), the new page slides in from one seventh of its width on the
            // right, and the old one slides out by one ninth to the left; moving back mirrors
            // both.
            AnimatedContent(
                targetState = pageIndex,
                transitionSpec = {
                    val forward = targetState > initialState
                    (fadeIn(tween(230)) + slideInHorizontally(tween(340)) { distance -> if (forward) distance / 7 else -distance / 7 })
                        .togetherWith(fadeOut(tween(170)) + slideOutHorizontally(tween(300)) { distance -> if (forward) -distance / 9 else distance / 9 })
                },
                label = "root-pages"
            ) { page ->
                if (page == 0) HomePage(state, backdrop, { selectVideos.launch(arrayOf("video/*")) }, vm::startConversion, vm::cancelConversion, { qualityOpen = true }, { jobId -> resultJobId = jobId; resultSheetOpen = true }, vm::resetBatch)
                else AboutPage(backdrop, appleGlassChrome, state.update.checking, { lastSubpage = Subpage.PROGRAM; subpageLoading = true; overlaySubpage = Subpage.PROGRAM }, { lastSubpage = Subpage.OPEN_SOURCE; subpageLoading = true; overlaySubpage = Subpage.OPEN_SOURCE }, { vm.checkForUpdates(true) })
            }
        }
        AnimatedVisibility(
            homeVisible,
            Modifier.align(Alignment.BottomCenter).fillMaxWidth().navigationBarsPadding().padding(start = 18.dp, end = 18.dp, bottom = 8.dp).blur((historyMorph.value * 10f).dp, BlurredEdgeTreatment.Unbounded).graphicsLayer { alpha = entryRevealAlpha }.zIndex(5f),
            enter = fadeIn() + slideInVertically { it / 2 },
            exit = fadeOut() + slideOutVertically { it / 2 }
        ) {
            Row(Modifier.fillMaxWidth().height(60.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                GlassBottomBar(backdrop, pageIndex, {
                    pageIndex = it
                    // Switching pages always closes history.
                    historyOpen = false
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                }, Modifier.width(236.dp))
                Spacer(Modifier.weight(1f))
                HistoryGlassButton(backdrop, {
                    historyOpen = !historyOpen
                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                }, Modifier.graphicsLayer { alpha = 1f - historyMorph.value })
            }
        }
        // The panel stays composed until the morph has nearly reached 0, so the closing animation
        // can finish after historyOpen turns false.
        if (historyOpen || historyMorph.value > 0.001f) {
            Box(
                Modifier.fillMaxSize().zIndex(7f)
                    .background(Color.Black.copy(alpha = historyMorph.value * 0.1f))
                    .clickable(interactionSource = null, indication = null) { historyOpen = false }
            )
            val morph = historyMorph.value
            // At morph 0 the panel is 50×50 dp, 13 dp up; at morph 1 it is 312×430 dp, 78 dp up,
            // so it grows out of the button's corner.
            val panelWidth = (262f * morph + 50f).dp
            val panelHeight = (380f * morph + 50f).dp
            val panelBottom = (65f * morph + 13f).dp
            // The bounds used here were measured on an earlier frame, so the glass lags the panel
            // by one layout pass.
            val rect = historyRect
            if (glassReady && systemBackground != null && morph > 0.01f && rect.width > 2f && rect.height > 2f) {
                AppleGlassOverlay(
                    systemBackground,
                    null,
                    0f,
                    listOf(AppleGlassShape(rect.center, Size(rect.width / 2f, rect.height / 2f), with(density) { 28.dp.toPx() })),
                    morph,
                    0f,
                    floatArrayOf(0.03f, 0.036f, 0.046f, 0.48f),
                    0.38f,
                    Modifier.fillMaxSize().zIndex(7.5f)
                )
            }
            Box(
                Modifier.align(Alignment.BottomEnd)
                    .padding(end = 18.dp, bottom = panelBottom)
                    .size(panelWidth, panelHeight)
                    .onGloballyPositioned { historyRect = it.boundsInRoot() }
                    .zIndex(8f)
            ) {
                HistoryMorphSurface(
                    backdrop,
                    morph,
                    historyRecords,
                    { historyOpen = false },
                    { historyOpen = false; renameRecord = it },
                    { historyOpen = false; saveRecord = it },
                    Modifier.fillMaxSize()
                )
            }
        }
        renameRecord?.let { record ->
            ModalLayer(true, Modifier.zIndex(22f), { renameRecord = null }) {
                // The .mp3 suffix is removed for editing; a name without that suffix is shown
                // unchanged.
                HistoryRenameSheet(backdrop, record.fileName.removeSuffix(".mp3"), { renameRecord = null }) { name ->
                    ConversionHistory.rename(record.id, name)
                    renameRecord = null
                }
            }
        }
        saveRecord?.let { record ->
            ModalLayer(true, Modifier.zIndex(23f), { saveRecord = null }) {
                SaveSheet(backdrop, record.fileName.removeSuffix(".mp3"), state.saving, { saveRecord = null }) { name ->
                    saveRecord = null
                    vm.saveHistory(record.id, name) { message -> vm.postToast(message) }
                }
            }
        }
        AnimatedVisibility(
            overlaySubpage != null,
            Modifier.fillMaxSize().zIndex(10f),
            enter = fadeIn(tween(200)),
            exit = fadeOut(tween(160))
        ) {
            // Falls back to lastSubpage while overlaySubpage is null during the exit fade, so the
            // content stays until it vanishes.
            SubpageScreen(appleGlassChrome, Modifier.fillMaxSize(), overlaySubpage ?: lastSubpage, subpageLoading, backdrop) {
                overlaySubpage = null
                subpageLoading = false
            }
        }
        ModalLayer(qualityOpen, Modifier.zIndex(20f), { qualityOpen = false }) {
            QualitySheet(
                backdrop,
                state.quality.sampleRate,
                state.quality.bitrateKbps,
                { vm.setQuality(it, state.quality.bitrateKbps) },
                { vm.setQuality(state.quality.sampleRate, it) },
                { qualityOpen = false }
            )
        }
        // The sheet needs a completed result matching the chosen job id; if none matches, the
        // sheet is not composed even when resultSheetOpen is true.
        val result = state.results.firstOrNull { it.jobId == resultJobId && it.completed }
        if (result != null) {
            ModalLayer(resultSheetOpen, Modifier.zIndex(21f), { resultSheetOpen = false }) {
                SaveSheet(backdrop, result.fileName.removeSuffix(".mp3"), state.saving, { resultSheetOpen = false }) { name ->
                    resultSheetOpen = false
                    vm.saveResult(result.jobId, name) { message -> vm.postToast(message) }
                }
            }
        }
        // With no update info the sheet is absent, and promptVisible alone decides whether it
        // shows.
        if (state.update.info != null) {
            ModalLayer(state.update.promptVisible, Modifier.zIndex(25f), { vm.dismissUpdatePrompt() }) {
                UpdateSheet(
                    backdrop,
                    state.update.info,
                    state.update.downloading,
                    state.update.progress,
                    state.update.downloaded,
                    state.update.error,
                    vm::downloadUpdate,
                    vm::installUpdate,
                    vm::dismissUpdatePrompt
                )
            }
        }
        // Sits above every sheet (z 30) but below the toast and the entry cover.
        if (subpageLoading) {
            Box(Modifier.fillMaxSize().zIndex(30f), contentAlignment = Alignment.Center) {
                VivoLoader(Modifier, 42.dp)
            }
        }
        val toastRect = appleGlassChrome.toastRect
        // The toast glass appears only after the toast box has reported its bounds at least once.
        val toastShape = if (toastRect.width > 2f && toastRect.height > 2f) {
            AppleGlassShape(toastRect.center, Size(toastRect.width / 2f, toastRect.height / 2f), with(density) { 16.dp.toPx() })
        } else null
        if (glassReady && systemBackground != null && toastShape != null && toastAlpha > 0.01f) {
            AppleGlassOverlay(
                systemBackground,
                null,
                0f,
                listOf(toastShape),
                toastAlpha,
                0f,
                floatArrayOf(0.045f, 0.05f, 0.058f, 0.36f),
                0.26f,
                Modifier.fillMaxSize().zIndex(39f)
            )
        }
        AnimatedVisibility(
            toastVisible,
            Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(start = 24.dp, end = 24.dp, bottom = 86.dp).zIndex(40f),
            enter = fadeIn(tween(200)) + scaleIn(spring(dampingRatio = 0.74f, stiffness = 460f), initialScale = 0.92f) +
                slideInVertically(spring(dampingRatio = 0.78f, stiffness = 430f)) { it / 5 },
            exit = fadeOut(tween(170)) + scaleOut(tween(170), targetScale = 0.95f) +
                slideOutVertically(tween(190)) { it / 7 }
        ) {
            // Measured before the inner padding, so the glass covers the padded pill and not just
            // the text.
            Box(Modifier.onGloballyPositioned { appleGlassChrome.toastRect = it.boundsInRoot() }.padding(horizontal = 18.dp, vertical = 12.dp)) {
                BasicText(
                    toastMessage,
                    style = textStyle(12.5f, color = AppColors.text, lineHeight = 18f)
                        .copy(shadow = Shadow(Color.Black.copy(alpha = 0.55f), Offset(0f, 1f), 8f)),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3
                )
            }
        }
        AnimatedVisibility(
            !glassReady || entryLoading,
            Modifier.fillMaxSize().zIndex(50f),
            enter = fadeIn(),
            exit = fadeOut(tween(380))
        ) {
            Box(Modifier.fillMaxSize().background(AppColors.background), contentAlignment = Alignment.Center) {
                VivoLoader(Modifier, 42.dp)
            }
        }
    }
}
