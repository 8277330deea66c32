package com.solberio.translator.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.solberio.translator.HistoryRecord
import com.solberio.translator.HistoryStatus

/**
 * The history panel that grows out of the history button; its content fades in over the second
 * half of the morph (0..1).
 */
@Composable
fun HistoryMorphSurface(
    backdrop: Backdrop,
    morph: Float,
    records: List<HistoryRecord>,
    onClose: () -> Unit,
    onEdit: (HistoryRecord) -> Unit,
    onDownload: (HistoryRecord) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier
            .liquidGlass(backdrop, RoundedCornerShape(28.dp), Color.White.copy(alpha = 0.05f), 3.dp, 16.dp, 20.dp)
            .graphicsLayer { alpha = ((morph - 0.5f) * 2f).coerceIn(0f, 1f) }
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            BasicText("转换记录", style = textStyle(18f, FontWeight.SemiBold, lineHeight = 24f))
            Spacer(Modifier.weight(1f))
            TextAction("关闭", onClose, color = AppColors.textSoft)
        }
        Spacer(Modifier.height(8.dp))
        if (records.isEmpty()) {
            BasicText("还没有转换记录", style = textStyle(12.5f, color = AppColors.textMuted, lineHeight = 18f))
        } else {
            LazyColumn(Modifier.fillMaxSize()) { historyItemContent(records, onEdit, onDownload) }
        }
    }
}

@Composable
fun HistoryRow(record: HistoryRecord, onEdit: () -> Unit, onDownload: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            BasicText(
                record.fileName,
                style = textStyle(13.2f, FontWeight.Medium, lineHeight = 18f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            BasicText(
                when (record.status) {
                    HistoryStatus.PENDING -> "转换中"
                    HistoryStatus.COMPLETED -> "已完成 · ${formatMs(record.durationMs)} · ${formatBytes(record.sizeBytes)}"
                    HistoryStatus.INCOMPLETE -> "未完成"
                },
                style = textStyle(10.6f, color = AppColors.textMuted, lineHeight = 15f),
                maxLines = 1,
            )
        }
        TextAction("编辑", onEdit, color = AppColors.textSoft)
        TextAction("保存", onDownload)
    }
}
