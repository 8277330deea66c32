// Stand-in for the AndroidLame of com.naman14.androidlame (LAME through JNI), which no registry
// serves. The encoding itself is done by jump3r (de.sciss:jump3r), a Java port of LAME: constant
// bitrate MPEG frames, resampled from the input rate to the output rate.
package com.naman14.androidlame

import de.sciss.jump3r.mp3.BitStream
import de.sciss.jump3r.mp3.GainAnalysis
import de.sciss.jump3r.mp3.GetAudio
import de.sciss.jump3r.mp3.ID3Tag
import de.sciss.jump3r.mp3.Lame
import de.sciss.jump3r.mp3.LameGlobalFlags
import de.sciss.jump3r.mp3.Parse
import de.sciss.jump3r.mp3.Presets
import de.sciss.jump3r.mp3.Quantize
import de.sciss.jump3r.mp3.QuantizePVT
import de.sciss.jump3r.mp3.Reservoir
import de.sciss.jump3r.mp3.Takehiro
import de.sciss.jump3r.mp3.VBRTag
import de.sciss.jump3r.mp3.Version
import de.sciss.jump3r.mpg.Common
import de.sciss.jump3r.mpg.Interface
import de.sciss.jump3r.mpg.MPGLib

class AndroidLame(builder: LameBuilder) {
    private val lame = Lame()
    private val flags: LameGlobalFlags

    init {
        // jump3r's modules are wired to each other by hand, as its own encoder does.
        val gainAnalysis = GainAnalysis()
        val bitStream = BitStream()
        val presets = Presets()
        val quantizePvt = QuantizePVT()
        val quantize = Quantize()
        val vbrTag = VBRTag()
        val version = Version()
        val id3 = ID3Tag()
        val reservoir = Reservoir()
        val takehiro = Takehiro()
        val parse = Parse()
        val mpg = MPGLib()
        val mpgInterface = Interface()
        val common = Common()
        lame.setModules(gainAnalysis, bitStream, presets, quantizePvt, quantize, vbrTag, version, id3, mpg)
        bitStream.setModules(gainAnalysis, mpg, version, vbrTag)
        id3.setModules(bitStream, version)
        presets.setModules(lame)
        quantize.setModules(bitStream, reservoir, quantizePvt, takehiro)
        quantizePvt.setModules(takehiro, reservoir, lame.enc.psy)
        reservoir.setModules(bitStream)
        takehiro.setModules(quantizePvt)
        vbrTag.setModules(lame, bitStream, version)
        GetAudio().setModules(parse, mpg)
        parse.setModules(version, id3, presets)
        mpg.setModules(mpgInterface, common)
        mpgInterface.setModules(vbrTag, common)

        flags = lame.lame_init()
        flags.num_channels = builder.outChannels
        flags.in_samplerate = builder.inSampleRate
        flags.out_samplerate = builder.outSampleRate
        flags.mode = builder.mode.mpegMode
        flags.VBR = builder.vbrMode.jump3rMode
        flags.brate = builder.outBitrate
        flags.quality = builder.quality
        flags.bWriteVbrTag = false
        id3.id3tag_init(flags)
        flags.write_id3tag_automatic = false
        check(lame.lame_init_params(flags) >= 0) { "LAME rejected ${builder.inSampleRate} Hz -> ${builder.outSampleRate} Hz at ${builder.outBitrate} kbps" }
    }

    /** Encodes [samples] frames of 16-bit PCM; returns the MP3 bytes written to [mp3buf]. */
    fun encode(left: ShortArray, right: ShortArray, samples: Int, mp3buf: ByteArray): Int {
        val leftInt = IntArray(samples) { left[it].toInt() shl 16 }
        val rightInt = IntArray(samples) { right[it].toInt() shl 16 }
        return lame.lame_encode_buffer_int(flags, leftInt, rightInt, samples, mp3buf, 0, mp3buf.size)
    }

    /** Writes LAME's last buffered frames; returns their byte count. */
    fun flush(mp3buf: ByteArray): Int = lame.lame_encode_flush(flags, mp3buf, 0, mp3buf.size)

    fun close() {
        lame.lame_close(flags)
    }
}
