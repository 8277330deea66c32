/*
 * Enumerates the two subpage choices in order: PROGRAM, then OPEN_SOURCE.
 */
package com.solberio.translator.ui

enum class Subpage { PROGRAM, OPEN_SOURCE }
