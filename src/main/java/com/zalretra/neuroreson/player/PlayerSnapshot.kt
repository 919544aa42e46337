/*
 * Packages one view of player state and copies it into a React Native bridge map; the Long
 * millisecond fields are sent as doubles, which JavaScript numbers are.
 */
package com.zalretra.neuroreson.player

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

/**
 * Snapshot of the player state for the JS bridge; absent values map to JS null.
 */
data class PlayerSnapshot(
  val status: String,
  val presetId: String?,
  val timerTotalMs: Long?,
  val remainingMs: Long?,
  val elapsedMs: Long,
  val atWallMs: Long,
  val reason: String?,
  val seq: Int,
) {
  fun toWritableMap(): WritableMap =
    Arguments.createMap().apply {
      putString("status", status)
      putString("presetId", presetId)
      // When there is no timer the key is still written, as an explicit JS null.
      timerTotalMs?.let { putDouble("timerTotalMs", it.toDouble()) } ?: putNull("timerTotalMs")
      remainingMs?.let { putDouble("remainingMs", it.toDouble()) } ?: putNull("remainingMs")
      putDouble("elapsedMs", elapsedMs.toDouble())
      putDouble("atWallMs", atWallMs.toDouble())
      putString("reason", reason)
      putInt("seq", seq)
    }

  companion object {
    /**
     * Starting state: idle, with no preset or timer, zero times and seq 0.
     */
    val IDLE = PlayerSnapshot("idle", null, null, null, 0L, 0L, null, 0)
  }
}
