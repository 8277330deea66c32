/*
 * Closes history when navigation is hidden; never reopens it.
 */
package com.solberio.translator.ui

import androidx.compose.runtime.MutableState

fun syncHistoryOpen(navVisible: Boolean, historyOpen: MutableState<Boolean>) {
    if (!navVisible) historyOpen.value = false
}
