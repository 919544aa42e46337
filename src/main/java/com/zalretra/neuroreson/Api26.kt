/*
 * Both functions only construct the API 26 class; NeuroPlaybackService calls them only inside its
 * SDK_INT >= O branches, for the notification channel and the audio focus request.
 */
package com.zalretra.neuroreson

import android.app.NotificationChannel
import android.media.AudioFocusRequest
import android.os.Build
import androidx.annotation.RequiresApi

/** Out-of-line constructors for API 26+ classes. */
@RequiresApi(Build.VERSION_CODES.O)
object Api26 {
    /**
     * These constructors need API 26+, so callers must check SDK_INT first.
     */
    @JvmStatic
    fun notificationChannel(id: String?, name: CharSequence?, importance: Int): NotificationChannel =
        NotificationChannel(id, name, importance)

    /**
     * The caller adds attributes and a listener to the returned builder before building it.
     */
    @JvmStatic
    fun audioFocusRequestBuilder(focusGain: Int): AudioFocusRequest.Builder =
        AudioFocusRequest.Builder(focusGain)
}
