package com.solberio.translator

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.MutableStateFlow
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import kotlin.math.PI
import kotlin.math.sin

/** The device's side of the media jobs: videos the document picker can hand back. */
object TestMedia {
    private const val AUTHORITY = "test.documents"
    private val sizes = mutableMapOf<String, Long>()

    /** The document provider the picker's Uris point at: it answers name and size. */
    class Documents : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
                addRow(arrayOf(uri.lastPathSegment, sizes[uri.toString()]))
            }
        override fun getType(uri: Uri): String = "video/mp4"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    fun setUp() {
        Robolectric.setupContentProvider(Documents::class.java, AUTHORITY)
    }

    /** 16-bit little-endian stereo PCM: a 440 Hz tone of [seconds] at [rate]. */
    fun tone(rate: Int, seconds: Double): ByteArray {
        val frames = (rate * seconds).toInt()
        val bytes = ByteArray(frames * 4)
        for (frame in 0 until frames) {
            val sample = (sin(2 * PI * 440 * frame / rate) * 12_000).toInt()
            for (channel in 0..1) {
                bytes[frame * 4 + channel * 2] = sample.toByte()
                bytes[frame * 4 + channel * 2 + 1] = (sample shr 8).toByte()
            }
        }
        return bytes
    }

    /**
     * A video with [durationMs] and, unless [pcm] is null, an audio track of that PCM at [rate];
     * the pass-through decoder hands the PCM back as decoded audio.
     */
    fun video(context: Context, name: String, durationMs: Long, pcm: ByteArray?, rate: Int = 44_100, sizeBytes: Long = 5_242_880): Uri {
        val uri = Uri.parse("content://$AUTHORITY/videos/$name")
        sizes[uri.toString()] = sizeBytes
        val source = DataSource.toDataSource(context, uri)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs.toString())
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 640, 360), ByteArray(16))
        if (pcm != null) {
            ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", rate, 2), pcm)
        }
        return uri
    }

    /** Taps 选择视频 and hands the picker's result back to the activity. */
    fun pick(activity: Activity, vararg uris: Uri) {
        AppDriver.tap(activity, "选择视频", 100)
        val request = shadowOf(activity).nextStartedActivityForResult
        val clip = ClipData.newRawUri("", uris.first())
        uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    /** Forgets what the process held in memory, as a restart does; stored data stays. */
    @Suppress("UNCHECKED_CAST")
    fun forgetMemory() {
        BatchSession.clear()
        ConversionSession.clear()
        ConversionHistory::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(null, null)
        (ConversionHistory::class.java.getDeclaredField("_records").apply { isAccessible = true }.get(null) as MutableStateFlow<List<HistoryRecord>>)
            .value = emptyList()
        // The view-model factory keeps the Application it was first given.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
}
