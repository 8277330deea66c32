/*
 * Converts the audio track of a video given by a content Uri into an MP3 file in the app cache and
 * returns its duration, encoder settings and a 64-point waveform. readMetadata checks the input
 * first: it gets name and size from the content resolver, duration from MediaMetadataRetriever and
 * audio parameters from the first audio track, and rejects inputs over 60 minutes or 2 GB. convert
 * calls it, decodes that track with MediaCodec, and builds a LAME encoder once the real output
 * format is known. encodePcm turns each decoded buffer into stereo 16-bit arrays, writes MP3 bytes
 * and records one peak per buffer, which normalizePeaks buckets at the end.
 */
package com.solberio.translator.audio

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import com.naman14.androidlame.AndroidLame
import com.naman14.androidlame.LameBuilder
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.ensureActive

object VideoToMp3 {

    private const val TAG = "VideoToMp3"
    /**
     * Each dequeue of a decoder input or output buffer waits at most 10 ms, so the loop rechecks
     * cancellation regularly.
     */
    private const val TIMEOUT_US = 10_000L
    /**
     * Upper clamp on the channel count; encodePcm reads only the first two channels of each frame.
     */
    private const val MAX_DECODER_CHANNELS = 8
    /**
     * 60 minutes in milliseconds.
     */
    private const val MAX_DURATION_MS = 3_600_000L

    /**
     * Reads the input's details without decoding it, and each value falls back on its own. The
     * name defaults to the last path segment and the size to 0. The duration is 0 if the retriever
     * fails. A size of 0 (unknown) passes the size check. Throws ConversionError when there is no
     * audio track or a limit is exceeded.
     */
    fun readMetadata(context: Context, uri: Uri): SelectedMetadata {
        val resolver = context.contentResolver
        var displayName = uri.lastPathSegment?.substringAfterLast('/') ?: "视频"
        var sizeBytes = 0L
        resolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
            null,
            null,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (nameIndex >= 0) {
                    cursor.getString(nameIndex)?.let { displayName = it }
                }
                // Providers may leave SIZE null when they don't know it; sizeBytes then stays 0.
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                    sizeBytes = cursor.getLong(sizeIndex)
                }
            }
        }

        val retriever = MediaMetadataRetriever()
        // A failing retriever yields 0 instead of aborting, so the track-duration fallback below
        // still gets a chance.
        var durationMs = try {
            retriever.setDataSource(context, uri)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        } catch (_: Exception) {
            0L
        } finally {
            runCatching { retriever.release() }
        }

        var mime: String? = null
        var channels = 0
        var sampleRate = 0
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(context, uri, null)
            var audioIndex = -1
            for (index in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(index)
                val trackMime = format.getString(MediaFormat.KEY_MIME)
                if (trackMime != null && trackMime.startsWith("audio/")) {
                    channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, 0)
                    sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE, 0)
                    // Fall back to the track duration when the retriever gave none
                    if (durationMs <= 0L) {
                        // KEY_DURATION is in microseconds, so 90_500_000 becomes 90_500 ms.
                        durationMs = format.getLong(MediaFormat.KEY_DURATION, 0L) / 1_000L
                    }
                    mime = trackMime
                    audioIndex = index
                    break
                }
            }
            // Only the first audio track counts; the exception leaves after the finally block has
            // released the extractor.
            if (audioIndex < 0) throw ConversionError("这个视频里没有可用的音轨")
        } finally {
            runCatching { extractor.release() }
        }

        if (durationMs > MAX_DURATION_MS) throw ConversionError("视频过长，请选择 60 分钟以内的视频")
        // 2_147_483_648 bytes is 2 GiB; the check is strict, so a file of exactly that size is
        // accepted.
        if (sizeBytes > 2_147_483_648L) throw ConversionError("文件过大，请选择 2 GB 以内的视频")
        return SelectedMetadata(displayName, sizeBytes, durationMs, mime ?: "", channels, sampleRate)
    }

    /**
     * Decodes and encodes on the calling coroutine, with cancellation checked on each loop pass.
     * onProgress gets 0–98 while decoding, at most once per 80 ms, then 99 after the flush and 100
     * at the end. outputRate and bitrateKbps go straight to LAME and are echoed in the result.
     */
    suspend fun convert(
        context: Context,
        uri: Uri,
        outputRate: Int,
        bitrateKbps: Int,
        onProgress: (Int) -> Unit
    ): ConversionResult {
        // The metadata limits are enforced before any temp file exists, so a rejected input leaves
        // nothing behind.
        val metadata = readMetadata(context, uri)
        val output = File.createTempFile("weisuyi-", ".mp3", context.cacheDir)
        var encoder: AndroidLame? = null
        var outputStream: FileOutputStream? = null
        var decoder: MediaCodec? = null
        var extractor: MediaExtractor? = null

        try {
            extractor = MediaExtractor()
            extractor.setDataSource(context, uri, null)
            // Scans in index order like readMetadata, so it picks the same track whose parameters
            // the metadata reported.
            val audioTrack = (0 until extractor.trackCount).firstNotNullOfOrNull { index ->
                extractor.getTrackFormat(index).takeIf { format ->
                    format.getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
                }?.let { index to it }
            } ?: throw ConversionError("这个视频里没有可用的音轨")
            val trackIndex = audioTrack.first
            val trackFormat = audioTrack.second
            extractor.selectTrack(trackIndex)

            val mime = trackFormat.getString(MediaFormat.KEY_MIME) ?: throw ConversionError("无法识别视频音轨")
            decoder = try {
                MediaCodec.createDecoderByType(mime)
            } catch (_: Exception) {
                throw ConversionError("当前手机不支持这个视频的音轨格式")
            }
            // No surface is given, so the decoder returns raw PCM in byte buffers.
            decoder.configure(trackFormat, null, null, 0)
            decoder.start()

            // Progress denominator in microseconds; 0 means unknown, and progress callbacks are
            // then skipped during decoding.
            val durationUs = metadata.durationMs.coerceAtLeast(0L) * 1_000L
            outputStream = FileOutputStream(output)

            var encoderReady = false
            // These are guesses from the metadata; ensureEncoder replaces them with the decoder's
            // real output format. A rate outside 8–48 kHz defaults to 44_100.
            var lameSampleRate = metadata.audioSampleRate.takeIf { it in 8_000..48_000 } ?: 44_100
            var inputSampleRate = lameSampleRate
            var channelCount = metadata.audioChannels.coerceIn(1, MAX_DECODER_CHANNELS)
            var pcmEncoding = AudioFormat.ENCODING_PCM_16BIT
            val peaks = ArrayList<Float>(128)
            val bufferInfo = MediaCodec.BufferInfo()
            // Reused for every LAME encode call of up to 4_096 frames and for the final flush.
            val mp3Buffer = ByteArray(128 * 1024)
            var inputDone = false
            var outputDone = false
            // Counts frames (samples per channel) given to LAME; the real duration is computed
            // from it.
            var encodedSamples = 0L
            var lastProgressAt = 0L

            // Builds the encoder only once, from the first format seen, so later format changes
            // are ignored. The rate must be 8–48 kHz, or ConversionError is thrown. Output is
            // always two-channel joint stereo at a constant bitrate, so encodePcm duplicates mono
            // input into both channels.
            fun ensureEncoder(rate: Int, channels: Int, encoding: Int) {
                if (encoderReady) return
                inputSampleRate = rate
                lameSampleRate = rate
                channelCount = channels.coerceIn(1, MAX_DECODER_CHANNELS)
                pcmEncoding = encoding
                if (lameSampleRate !in 8_000..48_000) {
                    throw ConversionError("这个视频的音轨采样率暂不支持")
                }
                encoder = LameBuilder()
                    .setInSampleRate(lameSampleRate)
                    .setOutSampleRate(outputRate)
                    .setOutBitrate(bitrateKbps)
                    .setOutChannels(2)
                    .setMode(LameBuilder.Mode.JSTEREO)
                    .setQuality(3)
                    .setVbrMode(LameBuilder.VbrMode.VBR_OFF)
                    .build()
                encoderReady = true
            }

            while (!outputDone) {
                // A cancelled coroutine throws here; the catch below then deletes the partial MP3
                // before rethrowing.
                coroutineContext.ensureActive()
                if (!inputDone) {
                    val inputIndex = decoder.dequeueInputBuffer(TIMEOUT_US)
                    if (inputIndex >= 0) {
                        val inputBuffer = decoder.getInputBuffer(inputIndex)
                        if (inputBuffer != null) {
                            inputBuffer.clear()
                            val size = extractor.readSampleData(inputBuffer, 0)
                            // A negative size means the extractor is exhausted: one empty buffer
                            // carries the end-of-stream flag, and input feeding stops.
                            if (size < 0) {
                                decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputDone = true
                            } else {
                                // sampleTime is -1 when no sample is available, so it is clamped
                                // to 0.
                                decoder.queueInputBuffer(inputIndex, 0, size, extractor.sampleTime.coerceAtLeast(0L), 0)
                                extractor.advance()
                            }
                        }
                    }
                }

                // Other negative codes, such as try-again-later, reach the else branch and are
                // skipped because index < 0.
                when (val index = decoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_US)) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val format = decoder.outputFormat
                        ensureEncoder(
                            rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE, lameSampleRate),
                            channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount),
                            encoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                        )
                    }
                    else -> if (index >= 0) {
                        if (bufferInfo.size > 0) {
                            val pcmBuffer = decoder.getOutputBuffer(index)
                            if (pcmBuffer != null) {
                                // Some decoders deliver data before any format-change event, so
                                // the current output format is read here so the encoder still gets
                                // real parameters.
                                if (!encoderReady) {
                                    val format = decoder.outputFormat
                                    ensureEncoder(
                                        rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE, lameSampleRate),
                                        channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount),
                                        encoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING, pcmEncoding)
                                    )
                                }
                                // Limits the buffer to the valid bytes named by BufferInfo, which
                                // encodePcm reads through remaining().
                                pcmBuffer.position(bufferInfo.offset)
                                pcmBuffer.limit(bufferInfo.offset + bufferInfo.size)
                                encodedSamples += encodePcm(
                                    buffer = pcmBuffer,
                                    channelCount = channelCount,
                                    pcmEncoding = pcmEncoding,
                                    lame = encoder ?: error("MP3 encoder was not initialized"),
                                    mp3Buffer = mp3Buffer,
                                    outputStream = outputStream,
                                    peaks = peaks
                                )
                            }
                        }
                        // Every output buffer is handed back, empty ones too, or the decoder runs
                        // out of buffers and stalls.
                        decoder.releaseOutputBuffer(index, false)
                        // The end-of-stream flag can arrive on an empty buffer, so it is checked
                        // apart from the size test.
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            outputDone = true
                        }

                        if (durationUs > 0L) {
                            val now = System.currentTimeMillis()
                            if (now - lastProgressAt >= 80L) {
                                // At presentationTimeUs 45_000_000 and durationUs 90_000_000 this
                                // reports 50. The cap of 98 keeps 99 and 100 for finishing.
                                onProgress(((bufferInfo.presentationTimeUs * 100L) / durationUs).coerceIn(0L, 98L).toInt())
                                lastProgressAt = now
                            }
                        }
                    }
                }
            }

            // A null encoder means the decoder never reported a format or data, so there was no
            // audio to convert.
            val flushBytes = encoder?.flush(mp3Buffer) ?: throw ConversionError("没有读取到可转换的音频")
            if (flushBytes > 0) outputStream.write(mp3Buffer, 0, flushBytes)
            outputStream.flush()
            outputStream.close()
            onProgress(99)
            // Files under 128 bytes are rejected; only the first two of the three header bytes
            // read below are checked.
            if (output.length() < 128) throw ConversionError("生成的音频文件为空")
            val header = ByteArray(3)
            output.inputStream().use { it.read(header) }
            // The file must start with an MPEG frame sync (11 set bits)
            val validMpegFrame = header[0] == 0xFF.toByte() && (header[1].toInt() and 0xE0) == 0xE0
            if (!validMpegFrame) throw ConversionError("生成的 MP3 文件校验失败")

            val actualDurationMs = if (encodedSamples > 0L) {
                // Frames are counted at the decoder's rate, before LAME resamples, so 2_646_000
                // frames at 44_100 Hz give 60_000 ms.
                encodedSamples * 1_000L / inputSampleRate
            } else {
                metadata.durationMs
            }
            val waveform = normalizePeaks(peaks, 64)
            onProgress(100)
            return ConversionResult(
                file = output,
                durationMs = actualDurationMs,
                sampleRate = outputRate,
                bitrateKbps = bitrateKbps,
                peaks = waveform
            )
        } catch (error: Throwable) {
            // The stream is closed before the partial file is deleted, and the original error,
            // cancellation included, is rethrown unchanged.
            runCatching { outputStream?.close() }
            runCatching { output.delete() }
            throw error
        } finally {
            // Each release is wrapped on its own so one failure doesn't skip the rest; stop can
            // throw when the codec was never started.
            runCatching { decoder?.stop() }
            runCatching { decoder?.release() }
            runCatching { extractor?.release() }
            runCatching { encoder?.close() }
        }
    }

    /**
     * Splits one buffer of interleaved little-endian PCM into left and right 16-bit arrays,
     * encodes them and writes the MP3 bytes. It also adds one peak in 0..1 to peaks. Channels past
     * the second are dropped and mono is copied into both sides. Any encoding other than float is
     * read as 16-bit. A trailing partial frame is dropped by the integer division. Returns the
     * number of frames.
     */
    private fun encodePcm(
        buffer: ByteBuffer,
        channelCount: Int,
        pcmEncoding: Int,
        lame: AndroidLame,
        mp3Buffer: ByteArray,
        outputStream: FileOutputStream,
        peaks: MutableList<Float>
    ): Long {
        val leftChannel: ShortArray
        val rightChannel: ShortArray
        val frameCount: Int
        if (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT) {
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            // For example, 8_192 bytes of stereo float give 2_048 samples, which is 1_024 frames.
            val samples = FloatArray(buffer.remaining() / Float.SIZE_BYTES)
            buffer.asFloatBuffer().get(samples)
            frameCount = samples.size / channelCount
            leftChannel = ShortArray(frameCount)
            rightChannel = ShortArray(frameCount)
            var peak = 0f
            for (frame in 0 until frameCount) {
                val left = if (channelCount == 1) samples[frame] else samples[frame * channelCount]
                val right = if (channelCount == 1) left else samples[frame * channelCount + 1]
                leftChannel[frame] = floatToShort(left)
                rightChannel[frame] = floatToShort(right)
                peak = max(peak, max(kotlin.math.abs(left), kotlin.math.abs(right)))
            }
            peaks.add(peak.coerceIn(0f, 1f))
        } else {
            buffer.order(ByteOrder.LITTLE_ENDIAN)
            val samples = ShortArray(buffer.remaining() / Short.SIZE_BYTES)
            buffer.asShortBuffer().get(samples)
            frameCount = samples.size / channelCount
            leftChannel = ShortArray(frameCount)
            rightChannel = ShortArray(frameCount)
            var peak = 0f
            for (frame in 0 until frameCount) {
                val left = if (channelCount == 1) samples[frame] else samples[frame * channelCount]
                val right = if (channelCount == 1) left else samples[frame * channelCount + 1]
                leftChannel[frame] = left
                rightChannel[frame] = right
                // Dividing by 32768 maps -32768 to exactly 1.0, so the peak stays within 0..1.
                peak = max(peak, max(kotlin.math.abs(left / 32768f), kotlin.math.abs(right / 32768f)))
            }
            peaks.add(peak.coerceIn(0f, 1f))
        }

        var offset = 0
        while (offset < frameCount) {
            // Chunks of at most 4_096 frames keep each call's output within mp3Buffer; a buffer
            // that fits in one chunk is passed without copying.
            val count = (frameCount - offset).coerceAtMost(4_096)
            val encoded = lame.encode(
                if (offset == 0 && count == frameCount) leftChannel else leftChannel.copyOfRange(offset, offset + count),
                if (offset == 0 && count == frameCount) rightChannel else rightChannel.copyOfRange(offset, offset + count),
                count,
                mp3Buffer
            )
            // LAME can hold samples back and return 0; only positive counts are written.
            if (encoded > 0) outputStream.write(mp3Buffer, 0, encoded)
            offset += count
        }
        return frameCount.toLong()
    }

    private fun floatToShort(value: Float): Short {
        // The value is clamped first and then scaled by 32767, so 1.0 gives 32767, -1.0 gives
        // -32767 and 0.5 rounds 16383.5 up to 16384.
        return (value.coerceIn(-1f, 1f) * Short.MAX_VALUE).roundToInt().toShort()
    }

    /**
     * Maps the per-buffer peaks onto count buckets, taking each bucket's maximum. With 10 peaks
     * and count 4 the buckets cover indices 0–1, 2–4, 5–6 and 7–9. With fewer peaks than buckets,
     * end is raised to start + 1 so every bucket reads one entry. Values are floored at 0.05, and
     * an empty list gives a flat 0.2.
     */
    private fun normalizePeaks(source: List<Float>, count: Int): FloatArray {
        if (source.isEmpty()) return FloatArray(count) { 0.2f }
        return FloatArray(count) { index ->
            val start = index * source.size / count
            val end = ((index + 1) * source.size / count).coerceAtLeast(start + 1)
            var peak = 0f
            for (sourceIndex in start until end) peak = max(peak, source[sourceIndex])
            peak.coerceIn(0.05f, 1f)
        }
    }
}
