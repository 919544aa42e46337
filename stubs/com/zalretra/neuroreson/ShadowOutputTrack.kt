// Stand-in for the audio output device, which Robolectric's AudioTrack lacks: it reports a native
// rate, keeps what ToneEngine writes, and paces blocking writes as a real output plays them.
package com.zalretra.neuroreson

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack
import java.util.concurrent.CopyOnWriteArrayList

@Implements(AudioTrack::class)
class ShadowOutputTrack : ShadowAudioTrack() {

    @Implementation
    protected fun native_write_float(data: FloatArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int {
        // Every write is accepted in full and format is ignored, whereas a real non-blocking
        // AudioTrack write may take fewer samples.
        written += data.copyOfRange(offset, offset + size)
        if (blocking) Thread.sleep(size / 2 * 1000L / RATE)
        return size
    }

    companion object {
        const val RATE = 48000

        /** Every interleaved stereo packet written, oldest first. */
        val written = CopyOnWriteArrayList<FloatArray>()

        @JvmStatic
        @Implementation
        fun getNativeOutputSampleRate(streamType: Int) = RATE
    }
}
