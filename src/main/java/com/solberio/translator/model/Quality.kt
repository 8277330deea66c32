/*
 * Holds sample rate and bitrate, which default to 44,100 and 96 when omitted.
 */
package com.solberio.translator.model

data class Quality(
    val sampleRate: Int = 44_100,
    val bitrateKbps: Int = 96,
)
