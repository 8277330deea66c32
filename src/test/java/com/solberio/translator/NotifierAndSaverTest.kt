/*
 * Checks two things: the texts and progress value that ConversionNotifier builds from a batch
 * snapshot, and how MediaStoreSaver behaves when the audio collection rejects an insert. The
 * notifier test feeds hand-built BatchSnapshot objects to buildProgress and buildCompleted. It
 * reads the results back through Robolectric's notification shadow. The saver test registers a
 * fake provider under the MediaStore authority and saves a 600,000-byte file. It then compares the
 * stored bytes and the progress values reported along the way.
 */
package com.solberio.translator

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import com.solberio.translator.storage.MediaStoreSaver
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotifierAndSaverTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun job(id: Long, state: BatchJobState, progress: Int = 0) =
        BatchJob(id, "content://v/$id", "v$id.mp4", 10, 1_000, 44_100, 96, state, progress)

    @Test
    fun notificationTextsFollowTheBatch() {
        // With a single running job, the expected title has no counter, and the bar shows that
        // job's own 40.
        val one = BatchSnapshot(1, true, false, listOf(job(1, BatchJobState.RUNNING, 40)))
        val progress = shadowOf(ConversionNotifier.buildProgress(app, one))
        assertEquals("正在转换 · v1.mp4", progress.contentTitle)
        assertEquals("40% · 正在转换音频…", progress.contentText)
        assertEquals(40, progress.progress)

        val five = BatchSnapshot(1, true, false, listOf(
            job(1, BatchJobState.DONE), job(2, BatchJobState.DONE), job(3, BatchJobState.FAILED),
            job(4, BatchJobState.RUNNING), job(5, BatchJobState.WAITING),
        ))
        // The running job is the fourth of five, and the title reads 4/5 with that job's name.
        // Done and failed jobs ahead of it are counted in its position.
        assertEquals("正在转换 4/5 · v4.mp4", shadowOf(ConversionNotifier.buildProgress(app, five)).contentTitle)
        // A null snapshot still yields a notification, at 0%.
        assertEquals("0% · 正在转换音频…", shadowOf(ConversionNotifier.buildProgress(app, null)).contentText)

        // Builds a finished snapshot (second flag false) with one job per given state, ids
        // counting from 0, and returns only the body text.
        fun completed(vararg states: BatchJobState) = shadowOf(
            ConversionNotifier.buildCompleted(app, BatchSnapshot(1, false, false, states.mapIndexed { i, s -> job(i.toLong(), s) })),
        ).contentText
        assertEquals("视频已转换为 MP3", completed(BatchJobState.DONE))
        assertEquals("这条视频没有转换完成", completed(BatchJobState.CANCELLED))
        assertEquals("共 2 条视频，已全部转换完成", completed(BatchJobState.DONE, BatchJobState.DONE))
        // FAILED and CANCELLED both count as not finished here, giving 1 done and 2 not done out
        // of 3.
        assertEquals("共 3 条，1 条完成，2 条未完成", completed(BatchJobState.DONE, BatchJobState.FAILED, BatchJobState.CANCELLED))
    }

    /** A media library whose audio collection refuses inserts; its Downloads take them. */
    class NoAudioMedia : ContentProvider() {
        /**
         * Maps each row uri handed out by insert to its backing cache file, so openFile can serve
         * it; getValue throws for a uri that was never inserted.
         */
        val files = mutableMapOf<String, File>()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri? {
            // Any uri with an "audio" path segment is refused with null, which pushes the saver
            // onto the Downloads collection.
            if ("audio" in uri.pathSegments) return null
            // Row ids count up from 1: the first accepted insert yields "<collection>/1", backed
            // by the cache file "download-1".
            val row = Uri.withAppendedPath(uri, "${files.size + 1}")
            files[row.toString()] = File(context!!.cacheDir, "download-${files.size + 1}")
            return row
        }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(files.getValue(uri.toString()), ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_CREATE)
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor? = null
        override fun getType(uri: Uri): String = "audio/mpeg"
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun saverFallsBackToDownloadsWhenTheAudioCollectionRefuses() {
        // Registers the fake under the real MediaStore authority, so the saver's resolver calls
        // reach it.
        val media = Robolectric.setupContentProvider(NoAudioMedia::class.java, MediaStore.AUTHORITY)
        // A ramp of 0..255 that wraps, so the byte-for-byte compare catches dropped or reordered
        // chunks.
        val source = File(app.cacheDir, "song.mp3").apply { writeBytes(ByteArray(600_000) { it.toByte() }) }
        val progress = mutableListOf<Int>()
        val saved = MediaStoreSaver.save(app, source, "歌.mp3") { progress += it }
        assertEquals("下载/微速译", saved.displayPath)
        assertArrayEquals(source.readBytes(), media.files.getValue(saved.uri.toString()).readBytes())
        assertEquals(100, progress.last())
        // Every report before the last stays below 100; 100 arrives only as the final value.
        assertEquals(listOf(43, 87, 99), progress.dropLast(1))
    }
}
