/*
 * Holds an immutable view of one batch, plus counts and progress worked out from the job states
 * each time they are read. Nothing is cached.
 */
package com.solberio.translator

data class BatchSnapshot(
    val id: Long,
    val running: Boolean,
    val cancelled: Boolean,
    val jobs: List<BatchJob>,
) {
    val total: Int get() = jobs.size
    val completedCount: Int get() = jobs.count { it.state == BatchJobState.DONE }
    /**
     * Cancelled jobs are counted as failed here.
     */
    val failedCount: Int get() = jobs.count { it.state == BatchJobState.FAILED || it.state == BatchJobState.CANCELLED }
    val currentJob: BatchJob? get() = jobs.firstOrNull { it.state == BatchJobState.RUNNING } ?: jobs.firstOrNull { it.state == BatchJobState.WAITING }
    /**
     * Equals jobs.size when no job is running or waiting.
     */
    val currentIndex: Int get() = currentJob?.let { jobs.indexOf(it) } ?: jobs.size
    /**
     * Takes the average over all jobs using integer division. Finished, failed and cancelled jobs
     * each count as 100. For example, DONE, RUNNING at 50 and WAITING give (100 + 50 + 0) / 3 =
     * 50.
     */
    val overallProgress: Int get() = if (jobs.isEmpty()) 0 else (jobs.sumOf { job ->
        when (job.state) {
            BatchJobState.DONE, BatchJobState.FAILED, BatchJobState.CANCELLED -> 100
            BatchJobState.RUNNING -> job.progress.coerceIn(0, 100)
            BatchJobState.WAITING -> 0
        }
    } / jobs.size).coerceIn(0, 100)
}
