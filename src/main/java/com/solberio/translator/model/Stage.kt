/*
 * Four stages declared in order EMPTY, FILE, WORKING, DONE; each ordinal follows that order.
 */
package com.solberio.translator.model

enum class Stage {
    EMPTY,
    FILE,
    WORKING,
    DONE,
}
