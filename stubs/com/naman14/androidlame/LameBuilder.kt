// Stand-in for the LameBuilder of com.naman14.androidlame (LAME through JNI), which no registry
// serves. It keeps only the members VideoToMp3 calls; AndroidLame hands the encoding to jump3r.
package com.naman14.androidlame

import de.sciss.jump3r.mp3.MPEGMode

class LameBuilder {
    enum class Mode(internal val mpegMode: MPEGMode) { JSTEREO(MPEGMode.JOINT_STEREO) }

    enum class VbrMode(internal val jump3rMode: de.sciss.jump3r.mp3.VbrMode) {
        VBR_OFF(de.sciss.jump3r.mp3.VbrMode.vbr_off),
    }

    internal var inSampleRate = 44_100
    internal var outSampleRate = 44_100
    internal var outBitrate = 128
    internal var outChannels = 2
    internal var mode = Mode.JSTEREO
    internal var quality = 5
    internal var vbrMode = VbrMode.VBR_OFF

    fun setInSampleRate(rate: Int) = apply { inSampleRate = rate }

    fun setOutSampleRate(rate: Int) = apply { outSampleRate = rate }

    fun setOutBitrate(kbps: Int) = apply { outBitrate = kbps }

    fun setOutChannels(channels: Int) = apply { outChannels = channels }

    fun setMode(mode: Mode) = apply { this.mode = mode }

    fun setQuality(quality: Int) = apply { this.quality = quality }

    fun setVbrMode(mode: VbrMode) = apply { vbrMode = mode }

    fun build() = AndroidLame(this)
}
