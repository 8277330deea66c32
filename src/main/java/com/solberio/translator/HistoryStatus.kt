/*
 * Lifecycle states of a history entry; HistoryRecord.completed checks for COMPLETED.
 */
package com.solberio.translator

enum class HistoryStatus { PENDING, COMPLETED, INCOMPLETE }
