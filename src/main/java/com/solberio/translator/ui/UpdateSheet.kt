/*
 * Shows an update prompt sheet on a glass background over the backdrop, listing the version, the
 * release notes, an optional error and a primary action. All state comes from the caller: the
 * sheet only reads downloading, progress, downloaded and error, and reports taps through
 * onDownload, onInstall and onDismiss. The primary button installs once downloaded is true;
 * otherwise it starts the download and, while downloading, shows the progress percentage. Both the
 * round close button and the bottom text row call onDismiss.
 */
package com.solberio.translator.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.solberio.translator.model.UpdateInfo

/**
 * progress is put into the label as given with no clamping, so 42 shows as 42%.
 */
@Composable
fun UpdateSheet(
    backdrop: Backdrop,
    info: UpdateInfo,
    downloading: Boolean,
    progress: Int,
    downloaded: Boolean,
    error: String?,
    onDownload: () -> Unit,
    onInstall: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The insets and padding come after liquidGlass, so the glass fills the area under the
    // navigation bar and keyboard while the content is pushed inward.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .liquidGlass(
                backdrop,
                RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
                Color.White.copy(alpha = 0.035f),
                3.dp,
                16.dp,
                20.dp,
            )
            .navigationBarsPadding()
            .imePadding()
            .padding(horizontal = 20.dp, vertical = 20.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title column all width not used by the 30dp close button,
            // keeping that button at the end of the row.
            Column(Modifier.weight(1f)) {
                BasicText(
                    "发现更新 ${info.versionName}",
                    style = textStyle(20f, FontWeight.SemiBold, lineHeight = 26f),
                )
                Spacer(Modifier.height(3.dp))
                BasicText(
                    "版本 ${info.versionName} · 小版本更新",
                    style = textStyle(11.5f, color = AppColors.textMuted, lineHeight = 16f),
                )
            }
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.05f))
                    .clickableNoRipple(onDismiss),
                contentAlignment = Alignment.Center,
            ) {
                BasicText("×", style = textStyle(20f, color = AppColors.textSoft, lineHeight = 24f))
            }
        }

        Spacer(Modifier.height(18.dp))
        BasicText("本次小版本更新：", style = textStyle(13f, color = AppColors.textSoft, lineHeight = 19f))
        Spacer(Modifier.height(8.dp))
        // Each note becomes one bulleted row; with an empty list only the header line above is
        // shown.
        for (note in info.notes) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The 8dp top offset puts the 4dp dot near the middle of the first line of a note,
                // whose line height is 21.
                Box(
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .size(4.dp)
                        .clip(CircleShape)
                        .background(AppColors.gold.copy(alpha = 0.72f)),
                )
                Spacer(Modifier.width(9.dp))
                // Only one leading dash is removed, and trimming happens afterwards, so "- Fix
                // crash" becomes "Fix crash", but " - Fix" keeps its dash.
                BasicText(
                    note.removePrefix("-").trim(),
                    style = textStyle(13.2f, color = AppColors.text.copy(alpha = 0.92f), lineHeight = 21f),
                )
            }
        }

        // Any non-null error is shown, even an empty one, which still adds the 8dp gap.
        if (error != null) {
            Spacer(Modifier.height(8.dp))
            BasicText(error, style = textStyle(11.5f, color = Color(0xFFF0B58A), lineHeight = 16f))
        }

        Spacer(Modifier.height(20.dp))
        // downloaded is checked first, so the install button replaces the download button even if
        // downloading is still true.
        if (downloaded) {
            AccentButton("安装更新", onInstall, Modifier.fillMaxWidth())
        } else {
            // Every value passed here except the callback and modifier depends on downloading;
            // with progress 42 both text arguments read 正在下载 42%.
            AccentButton(
                if (downloading) "正在下载 $progress%" else "立即下载",
                onDownload,
                Modifier.fillMaxWidth(),
                !downloading,
                downloading,
                "正在下载 $progress%",
            )
        }
        Spacer(Modifier.height(4.dp))
        // The dismiss row is a full-width, 44dp-tall tap area rather than just the bounds of its
        // text.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
                .clickableNoRipple(onDismiss),
            contentAlignment = Alignment.Center,
        ) {
            BasicText(
                "暂不更新",
                style = textStyle(13.5f, FontWeight.Medium, AppColors.textSoft, 18f),
            )
        }
    }
}

// Clickable without interaction source or ripple indication.
private fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier =
    clickable(interactionSource = null, indication = null, onClick = onClick)
