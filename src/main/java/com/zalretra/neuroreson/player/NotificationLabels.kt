package com.zalretra.neuroreson.player

import android.os.Bundle

/**
 * Localised notification texts passed in from JS. Every field is required.
 */
data class NotificationLabels(
    val title: String,
    val subtitle: String,
    val remaining: String,
    val unlimited: String,
    val paused: String,
    val headphonesRequired: String,
) {
    companion object {
        /** Reads every label from [b]; throws `IllegalArgumentException` when one is missing. */
        fun from(b: Bundle): NotificationLabels {
            // getString gives null for both a missing key and a non-string value, so either fails
            // here.
            fun req(key: String) = requireNotNull(b.getString(key)) { "notification label missing: $key" }
            return NotificationLabels(
                req("title"),
                req("subtitle"),
                req("remaining"),
                req("unlimited"),
                req("paused"),
                req("headphonesRequired"),
            )
        }
    }
}
