package com.zalretra.neuroreson.player

/** Immutable description of one binaural tone. */
data class ToneSpec(
  val carrierHz: Double,
  val beatHz: Double,
  val flavor: SoundFlavor,
)
