/*
 * Extends a lazy list scope so a caller's list can place history rows alongside its other items.
 */
package com.solberio.translator.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.solberio.translator.HistoryRecord

// 每条记录一行，编辑与下载动作绑定到该条记录
internal fun LazyListScope.historyItemContent(
    records: List<HistoryRecord>,
    onEdit: (HistoryRecord) -> Unit,
    onDownload: (HistoryRecord) -> Unit,
) {
    // These items have no key, so each row is identified by its position.
    items(records) { record ->
        HistoryRow(record, { onEdit(record) }, { onDownload(record) })
    }
}
