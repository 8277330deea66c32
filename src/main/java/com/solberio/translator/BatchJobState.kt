/*
 * Lists the states a batch job can be in; new jobs start as WAITING.
 */
package com.solberio.translator

enum class BatchJobState { WAITING, RUNNING, DONE, FAILED, CANCELLED }
