package com.zalretra.neuroreson.player

import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Synthesizes the binaural stereo mix for one [ToneSpec].
 *
 * Left ear = carrier; right ear = carrier + beat. The beat is the frequency
 * difference between the channels; the *flavor* shapes the rest:
 *  - harmonics at 2f and 3f add body/timbre and enrich the spectrum;
 *  - an AM pulse at the beat frequency (gain between 1 - depth and 1)
 *    gives the tone a breathing rhythm instead of a flat drone;
 *  - optional pink noise is mixed in when the flavor asks for it.
 *
 * Tone and noise levels are scaled by [SoundFlavor.loudnessGain].
 *
 * A new instance can continue from another one: pass the outgoing synth via
 * [continueFrom] and it continues the phase and noise-color state so the join
 * has no click.
 */
class ToneSynth(
    spec: ToneSpec,
    sampleRate: Int,
    continueFrom: ToneSynth? = null,
) {

    private val flavor = spec.flavor

    private val incL = TWO_PI * spec.carrierHz / sampleRate
    private val incR = TWO_PI * (spec.carrierHz + spec.beatHz) / sampleRate
    private val incH2L = TWO_PI * 2.0 * spec.carrierHz / sampleRate
    /**
     * Right harmonics add beatHz once rather than 2× or 3×, so each harmonic pair also beats at
     * beatHz: carrier 200, beat 10 gives 400 vs 410.
     */
    private val incH2R = TWO_PI * (2.0 * spec.carrierHz + spec.beatHz) / sampleRate
    private val incH3L = TWO_PI * 3.0 * spec.carrierHz / sampleRate
    private val incH3R = TWO_PI * (3.0 * spec.carrierHz + spec.beatHz) / sampleRate
    private val incPulse = TWO_PI * spec.beatHz / sampleRate

    // Tone amplitude per channel (before noise), and the noise amplitude scaled
    // by the flavor's noise amount and normalized by the pink noise RMS.
    private val toneAmp: Double = BASE_AMP * flavor.loudnessGain
    /**
     * With noise = 1 this matches the RMS of the bare carrier sine (toneAmp / √2).
     */
    private val noiseAmp: Double =
        (BASE_AMP / sqrt(2.0)) * flavor.noise * flavor.loudnessGain / PinkNoise.RMS

    // Phase accumulators, carried over from the previous synth when continuing.
    private var phaseL: Double = continueFrom?.phaseL ?: 0.0
    private var phaseR: Double = continueFrom?.phaseR ?: 0.0
    private var phaseH2L: Double = continueFrom?.phaseH2L ?: 0.0
    private var phaseH2R: Double = continueFrom?.phaseH2R ?: 0.0
    private var phaseH3L: Double = continueFrom?.phaseH3L ?: 0.0
    private var phaseH3R: Double = continueFrom?.phaseH3R ?: 0.0
    private var phasePulse: Double = continueFrom?.phasePulse ?: 0.0

    private val noiseL: PinkNoise = continueFrom?.noiseL?.copy() ?: PinkNoise(System.nanoTime().toInt())
    /**
     * The xor gives the right channel a different seed even when both clock reads match, so the
     * ears get different noise.
     */
    private val noiseR: PinkNoise = continueFrom?.noiseR?.copy() ?: PinkNoise(System.nanoTime().toInt() xor 0x5bd1e995)

    /**
     * Fills [out] with [frames] stereo frames (`out[2i]` = L, `out[2i+1]` = R).
     * [out] must have capacity for `frames * 2`.
     */
    fun render(out: FloatArray, frames: Int) {
        val h2 = flavor.harmonic2
        val h3 = flavor.harmonic3
        val pulse = flavor.pulseDepth
        val noiseAmount = flavor.noise
        val hasNoise = noiseAmount > 0.0

        repeat(frames) { i ->
            var l = sin(phaseL)
            var r = sin(phaseR)
            if (h2 > 0.0) {
                l += h2 * sin(phaseH2L)
                r += h2 * sin(phaseH2R)
            }
            if (h3 > 0.0) {
                l += h3 * sin(phaseH3L)
                r += h3 * sin(phaseH3R)
            }

            if (pulse > 0.0) {
                // Sine amplitude envelope that breathes at the beat rate.
                val gain = 1.0 - pulse / 2 + pulse / 2 * sin(phasePulse)
                l *= gain
                r *= gain
            }

            l *= toneAmp
            r *= toneAmp

            // Both generators advance every frame even when no noise is mixed in, so the noise
            // state a continuing synth copies stays current.
            val nL = noiseL.next()
            val nR = noiseR.next()
            if (hasNoise) {
                l += noiseAmp * nL
                r += noiseAmp * nR
            }

            out[i * 2] = l.toFloat()
            out[i * 2 + 1] = r.toFloat()

            advance()
        }
    }

    private fun advance() {
        phaseL = wrap(phaseL + incL)
        phaseR = wrap(phaseR + incR)
        phaseH2L = wrap(phaseH2L + incH2L)
        phaseH2R = wrap(phaseH2R + incH2R)
        phaseH3L = wrap(phaseH3L + incH3L)
        phaseH3R = wrap(phaseH3R + incH3R)
        phasePulse = wrap(phasePulse + incPulse)
    }

    private companion object {
        const val TWO_PI = 2.0 * PI

        /** Base amplitude of the raw tone. */
        const val BASE_AMP = 0.15

        /**
         * Subtracts 2π only once, so phases stay in [0, 2π) only while each increment is below 2π,
         * i.e. every tone frequency is below the sample rate; 440 Hz at 48000 Hz steps about
         * 0.0576 rad.
         */
        fun wrap(phase: Double): Double = if (phase >= TWO_PI) phase - TWO_PI else phase
    }
}

/** Converts a dB value to a linear amplitude factor; a missing value gives 0. */
internal fun linear(db: Double?): Double = if (db == null) 0.0 else 10.0.pow(db / 20)
