@file:JvmName("ToneSynthKt")

package com.zalretra.neuroreson.player

import kotlin.math.pow

/** Converts a dB value to a linear amplitude factor; a missing value gives 0. */
internal fun linear(db: Double?): Double = if (db == null) 0.0 else 10.0.pow(db / 20)
