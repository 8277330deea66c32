/*
 * Exercises BatchSession, ConversionHistory and ConversionSession directly, without any UI. Each
 * test checks state transitions, shared-preference persistence and restoring after memory is
 * cleared. setUp wipes all in-memory state before each test through TestMedia.forgetMemory, so
 * earlier tests cannot leak into later ones. Several tests write malformed JSON straight into the
 * preference files to pin down what restore and initialize keep, skip or default.
 */
package com.solberio.translator

import android.app.Application
import android.content.Context
import android.net.Uri
import com.solberio.translator.audio.ConversionResult
import com.solberio.translator.model.Quality
import com.solberio.translator.model.SelectedVideo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that batches, single conversions and the history rest on. */
@RunWith(RobolectricTestRunner::class)
class SessionRulesTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = TestMedia.forgetMemory()

    private fun videos(count: Int) = List(count) { SelectedVideo(Uri.parse("content://v/$it"), "v$it.mp4", 10, 1_000) }

    @Test
    fun batchIdsGrowAndProgressReachesOnlyRunningJobs() {
        val first = BatchSession.begin(videos(2), Quality(48_000, 128))
        val second = BatchSession.begin(videos(3), Quality())
        assertTrue(second.id > first.id)
        // Job ids are consecutive from the batch id: a batch with id N and three videos gets jobs
        // N, N+1 and N+2.
        assertEquals(listOf(second.id, second.id + 1, second.id + 2), second.jobs.map { it.id })
        // The rate passed in Quality is copied onto each job.
        assertEquals(48_000, first.jobs[0].qualityRate)

        val (a, b, c) = second.jobs
        BatchSession.progress(a.id, 40)
        // Progress for a job that is still waiting is dropped.
        assertEquals(0, BatchSession.current()!!.jobs[0].progress)
        BatchSession.markRunning(a.id)
        BatchSession.progress(a.id, 150)
        // Progress above 100 is clamped: 150 becomes 100.
        assertEquals(100, BatchSession.current()!!.jobs[0].progress)
        BatchSession.complete(a.id, "/a.mp3", 1_000, 10, 48_000, 128)
        BatchSession.markRunning(b.id)
        BatchSession.progress(b.id, 50)
        val snapshot = BatchSession.current()!!
        // One job done, the second at 50 and the third waiting give an overall 50, and
        // currentIndex 1 is the running job's zero-based position.
        assertEquals(50, snapshot.overallProgress)
        assertEquals(1, snapshot.currentIndex)
        assertEquals(b.id, snapshot.currentJob!!.id)

        // An empty error message is replaced by the default text asserted below.
        BatchSession.fail(b.id, "")
        BatchSession.cancelAll()
        val cancelled = BatchSession.current()!!
        // cancelAll leaves the done and failed jobs as they were and turns only the waiting job
        // into CANCELLED.
        assertEquals(listOf(BatchJobState.DONE, BatchJobState.FAILED, BatchJobState.CANCELLED), cancelled.jobs.map { it.state })
        assertEquals("转换没有完成", cancelled.jobs[1].error)
        // failedCount counts both the failed and the cancelled job, giving 2.
        assertEquals(2, cancelled.failedCount)
        // currentIndex equals the job count once nothing is left to run.
        assertEquals(3, cancelled.currentIndex)
        assertTrue(cancelled.cancelled && !cancelled.running)
        assertEquals(c.id, cancelled.jobs[2].id)
    }

    @Test
    fun batchPersistAndRestoreToleratesBadData() {
        BatchSession.initialize(app)
        val started = BatchSession.begin(videos(2), Quality(32_000, 64))
        BatchSession.markRunning(started.jobs[0].id)
        // persist takes no context, so initialize(app) must run before it.
        BatchSession.persist()
        BatchSession.clear()
        // clear drops only memory; restore rebuilds the batch id, the job states and each job's
        // rate from preferences.
        val restored = BatchSession.restore(app)!!
        assertEquals(started.id, restored.id)
        assertEquals(listOf(BatchJobState.RUNNING, BatchJobState.WAITING), restored.jobs.map { it.state })
        assertEquals(32_000, restored.jobs[1].qualityRate)

        val prefs = app.getSharedPreferences("batch_active", Context.MODE_PRIVATE)
        BatchSession.clear()
        // The bare number 1 is skipped. The unknown state "LOST" becomes WAITING. With no stored
        // batch id, the restored batch takes its id from the job, 7.
        prefs.edit().clear().putBoolean("running", true).putString("jobs", "[1, {\"id\": 7, \"state\": \"LOST\"}]").commit()
        val partial = BatchSession.restore(app)!!
        assertEquals(listOf(7L), partial.jobs.map { it.id })
        assertEquals(BatchJobState.WAITING, partial.jobs[0].state)
        assertEquals(7L, partial.id)

        BatchSession.clear()
        prefs.edit().putString("jobs", "not json").commit()
        // Unparseable jobs yield no batch at all.
        assertNull(BatchSession.restore(app))
        prefs.edit().putBoolean("running", false).putString("jobs", "[{\"id\": 8}]").commit()
        // A stored running flag of false yields no batch, even when the jobs are valid.
        assertNull(BatchSession.restore(app))
    }

    @Test
    fun historyNamesRenamesAndLoadsStoredRecords() {
        ConversionHistory.initialize(app)
        ConversionHistory.addPending(1, "a/b:c.wav", 1_000, 44_100, 96)
        ConversionHistory.addPending(2, " .mp4", 1_000, 44_100, 96)
        // The output name drops '/' and ':' and swaps the extension for .mp3: "a/b:c.wav" becomes
        // "abc.mp3". A source whose name is blank once stripped gets a default name.
        assertEquals("abc.mp3", ConversionHistory.find(1)!!.fileName)
        assertEquals("微速译音频.mp3", ConversionHistory.find(2)!!.fileName)
        ConversionHistory.rename(1, "新名字.MP3")
        // rename lowercases the extension.
        assertEquals("新名字.mp3", ConversionHistory.find(1)!!.fileName)
        ConversionHistory.rename(1, " .mp3")
        // A rename that is blank before ".mp3" is ignored, and the previous name stays.
        assertEquals("新名字.mp3", ConversionHistory.find(1)!!.fileName)
        val file = File(app.filesDir, "1.mp3").apply { writeText("mp3") }
        ConversionHistory.complete(1, file, 900, 3, 48_000, 128)
        assertEquals(file, ConversionHistory.find(1)!!.outputFile)
        ConversionHistory.incomplete(1)
        // incomplete clears the output path that complete had set.
        assertNull(ConversionHistory.find(1)!!.filePath)

        val prefs = app.getSharedPreferences("conversion_history", Context.MODE_PRIVATE)
        // The bare 5 is skipped. The unknown status becomes INCOMPLETE, and the missing sample
        // rate defaults to 44,100. Records are ordered newest first: id 4 (createdAt 2) comes
        // before id 3 (createdAt 1).
        prefs.edit().putString("records", "[{\"id\": 3, \"status\": \"ODD\", \"createdAt\": 1}, 5, {\"id\": 4, \"status\": \"COMPLETED\", \"createdAt\": 2}]").commit()
        // Clears the loaded list and the stored context, so what initialize shows next comes from
        // the preference file.
        TestMedia.forgetMemory()
        ConversionHistory.initialize(app)
        val loaded = ConversionHistory.records.value
        assertEquals(listOf(4L, 3L), loaded.map { it.id })
        assertEquals(HistoryStatus.INCOMPLETE, loaded[1].status)
        assertEquals(44_100, loaded[1].sampleRate)

        prefs.edit().putString("records", "{broken").commit()
        TestMedia.forgetMemory()
        ConversionHistory.initialize(app)
        // Malformed JSON leaves an empty history rather than throwing.
        assertTrue(ConversionHistory.records.value.isEmpty())
    }

    @Test
    fun conversionSessionIgnoresStaleIdsAndRestoresARunningOne() {
        val old = ConversionSession.begin("content://v/1", "a.mp4", 10, 1_000, 48_000, 128)
        val current = ConversionSession.begin("content://v/2", "b.mp4", 20, 2_000, 44_100, 96)
        ConversionSession.progress(old, 50)
        ConversionSession.fail(old, "late")
        // A newer begin makes the older id stale: its progress and fail calls leave the current
        // session untouched.
        assertEquals(0, ConversionSession.current()!!.progress)
        ConversionSession.progress(current, 130)
        assertEquals(100, ConversionSession.current()!!.progress)

        ConversionSession.persist(app)
        ConversionSession.clear()
        val restored = ConversionSession.restore(app)!!
        assertEquals(current, restored.id)
        // Restore keeps the id and names, but progress starts again from 0, although it was 100
        // when persisted.
        assertEquals(0, restored.progress)
        assertEquals("b.mp4", restored.sourceName)

        val result = ConversionResult(File("x.mp3"), 2_000, 44_100, 96, FloatArray(0))
        ConversionSession.complete(current, result)
        ConversionSession.cancel(current)
        assertEquals(result, ConversionSession.current()!!.result)
        // Once completed, a cancel with the same id changes nothing.
        assertTrue(!ConversionSession.current()!!.cancelled)
        ConversionSession.persist(app)
        ConversionSession.clear()
        // A completed session is not restored.
        assertNull(ConversionSession.restore(app))

        // After a restart, a conversion begun beside the restored one does not take its id.
        app.getSharedPreferences("conversion_active", Context.MODE_PRIVATE).edit()
            .putBoolean("running", true).putLong("id", current + 1).putString("uri", "content://v/3").commit()
        val resumed = ConversionSession.restore(app)!!.id
        val next = ConversionSession.begin("content://v/4", "d.mp4", 10, 1_000, 48_000, 128)
        ConversionSession.progress(resumed, 40)
        assertTrue(next != resumed)
        // Progress sent under the restored id must not land on the newer conversion, which is now
        // current.
        assertEquals(0, ConversionSession.current()!!.progress)
    }
}
