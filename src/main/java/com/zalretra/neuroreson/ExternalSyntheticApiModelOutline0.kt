package com.zalretra.neuroreson

import android.app.NotificationChannel
import android.media.AudioFocusRequest
import android.os.Build
import androidx.annotation.RequiresApi

/** Out-of-line constructors for API 26+ classes. */
@RequiresApi(Build.VERSION_CODES.O)
object `SystemBars$$ExternalSyntheticApiModelOutline0` {
    /**
     * These constructors need API 26+, so callers must check SDK_INT first.
     */
    @JvmStatic
    fun m(str: String?, charSequence: CharSequence?, i: Int): NotificationChannel =
        NotificationChannel(str, charSequence, i)

    @JvmStatic
    fun m(i: Int): AudioFocusRequest.Builder = AudioFocusRequest.Builder(i)

    @JvmStatic
    fun m() {}
}
