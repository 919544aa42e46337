/*
 * Built from the config's flavor bundle: dB fields pass through linear, while pulse depth and
 * noise are taken as given, 0 when absent; ToneSpec carries the result.
 */
package com.zalretra.neuroreson.player

import android.os.Bundle

/**
 * How a [ToneSpec] is coloured; [ToneSynth] reads the levels as linear amplitude factors.
 */
data class SoundFlavor(
  val harmonic2: Double,
  val harmonic3: Double,
  val pulseDepth: Double,
  val noise: Double,
  val loudnessGain: Double,
) {
  /**
   * An empty bundle, which play passes when the config has no flavor, yields the all-default
   * flavor.
   */
  companion object {
    /**
     * Reads the config's `flavor` bundle. Harmonics and loudness come in dB: an absent harmonic is
     * off, absent loudness is 0 dB.
     */
    fun from(b: Bundle) = SoundFlavor(
      linear(b.number("harmonic2Db")),
      linear(b.number("harmonic3Db")),
      b.number("pulseDepth") ?: 0.0,
      b.number("noise") ?: 0.0,
      linear(b.number("loudnessDb") ?: 0.0),
    )
  }
}

/** A JS number from [key]; null when absent or JS null (stored by the bridge as a null string). */
@Suppress("DEPRECATION")
internal fun Bundle.number(key: String): Double? = (get(key) as? Number)?.toDouble()
