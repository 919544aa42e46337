package com.zalretra.neuroreson.player

import kotlin.math.sqrt

/**
 * Pink noise (1/f): xorshift white noise shaped by Paul Kellet's economy filter.
 * [RMS] is the measured RMS of the raw output.
 *
 * This class is not thread-safe.
 * - Synchronization is the responsibility of the caller.
 * - Use [copy] for parallel use.
 */
class PinkNoise(seed: Int) {
    /**
     * Xorshift stays at zero forever from a zero state. Setting the low bit keeps the state
     * nonzero.
     */
    private var rng: Int = seed or 1
    private var b0 = 0.0
    private var b1 = 0.0
    private var b2 = 0.0

    /** Independent clone that continues the same sequence (from the current shaping state). */
    fun copy(): PinkNoise =
        PinkNoise(rng).also { it.rng = rng; it.b0 = b0; it.b1 = b1; it.b2 = b2 }

    /** Next raw pink-noise sample; its RMS is about [RMS]. */
    fun next(): Double {
        val white = white()
        b0 = 0.99765 * b0 + 0.0990460 * white
        b1 = 0.96300 * b1 + 0.2965164 * white
        b2 = 0.57000 * b2 + 1.0526913 * white
        return b0 + b1 + b2 + 0.1848 * white
    }

    private fun white(): Double {
        rng = rng xor (rng shl 13)
        rng = rng xor (rng ushr 17)
        rng = rng xor (rng shl 5)
        // Dividing by 2^31 maps the signed Int into [-1, 1).
        return rng / 2147483648.0
    }

    companion object {
        /**
         * RMS of the raw output, measured once over 131072 samples from a fixed seed
         * after a warm-up.
         */
        val RMS: Double = run {
            // A fixed seed makes RMS identical on every run and every device.
            val n = PinkNoise(0x2545F491)
            repeat(8192) { n.next() } // skip the shaping transient
            var sum = 0.0
            repeat(131072) { n.next().also { s -> sum += s * s } }
            sqrt(sum / 131072)
        }
    }
}
