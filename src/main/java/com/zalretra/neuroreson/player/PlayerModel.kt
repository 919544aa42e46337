package com.zalretra.neuroreson.player

import java.util.Locale

/** Formats milliseconds as a clock display: `0:07`/`12:34` or `1:02:03` with one hour or more. */
fun formatClock(
    ms: Long,
    roundUp: Boolean,
): String {
    // With roundUp, partial seconds count up: 1001 ms gives 0:02 instead of 0:01. Negatives clamp
    // to 0:00.
    val whole = (if (roundUp) ms.coerceAtLeast(0) + 999 else ms.coerceAtLeast(0)) / 1000
    return if (whole >= 3600) {
        "%d:%02d:%02d".format(Locale.US, whole / 3600, whole % 3600 / 60, whole % 60)
    } else {
        "%d:%02d".format(Locale.US, whole / 60, whole % 60)
    }
}
