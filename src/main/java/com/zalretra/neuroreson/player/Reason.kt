/*
 * Defines the fixed string codes that say why player state changed; as compile-time constants they
 * give every caller the same spelling.
 */
package com.zalretra.neuroreson.player

/** Machine-readable reasons for player state changes. */
object Reason {
  const val FOCUS = "focus"
  const val FOCUS_TRANSIENT = "focus_transient"
  const val FOCUS_GAIN = "focus_gain"
  const val FOCUS_DENIED = "focus_denied"
  const val NOISY = "noisy"
  const val HEADPHONES = "headphones"
  const val USER = "user"
  const val DISMISS = "dismiss"
  const val TIMER = "timer"
  const val TASK_REMOVED = "task_removed"
  const val ERROR = "error"
}
