/*
 * Pairs toast text with an id, so two toasts with identical text still compare unequal.
 */
package com.solberio.translator.model

data class ToastEvent(val id: Long, val text: String)
