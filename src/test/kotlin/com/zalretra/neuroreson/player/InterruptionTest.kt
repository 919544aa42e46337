/*
 * Plays the default config with headphones connected, then sends each interruption the way the
 * platform would and reads status and reason back from the module's state.
 */
package com.zalretra.neuroreson.player

import android.content.Intent
import android.media.AudioManager
import com.zalretra.neuroreson.Host
import com.zalretra.neuroreson.Host.Companion.config
import com.zalretra.neuroreson.ShadowOutputTrack
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** What pauses or stops a session besides the user. */
@RunWith(RobolectricTestRunner::class)
class InterruptionTest {
    private val host = Host()
    private val headphones = host.headphones()

    @After
    fun tearDown() = host.close()

    private fun play() = host.call { host.player.play(config(), it) }

    private fun state() = host.state().let { listOf(it.getString("status"), it.getString("reason")) }

    private fun focus(change: Int) {
        // Calls the listener the service passed with its last focus request, standing in for the
        // system's focus change.
        host.audio.lastAudioFocusRequest.listener.onAudioFocusChange(change)
        host.deliver()
    }

    @Test
    fun `focus lost pauses for good`() {
        play()
        focus(AudioManager.AUDIOFOCUS_LOSS)
        assertEquals(listOf("paused", Reason.FOCUS), state())
        // A full loss clears resumeOnGain, so the later gain leaves the session paused.
        focus(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(listOf("paused", Reason.FOCUS), state())
    }

    @Test
    fun `focus lost for a while pauses, and its gain resumes`() {
        play()
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        assertEquals(listOf("paused", Reason.FOCUS_TRANSIENT), state())
        // The transient pause set resumeOnGain, so this gain resumes with FOCUS_GAIN.
        focus(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(listOf("playing", Reason.FOCUS_GAIN), state())
    }

    @Test
    fun `focus refused at play ends the session without sound`() {
        ShadowOutputTrack.written.clear()
        // Focus fails, so end runs before any engine is created.
        host.audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        play()
        assertEquals(listOf("stopped", Reason.FOCUS_DENIED), state())
        // Gives a render thread time to write before checking that nothing was written.
        Thread.sleep(100)
        assertTrue(ShadowOutputTrack.written.isEmpty())
    }

    @Test
    fun `becoming noisy and headphones removed pause, task removed stops`() {
        play()
        // Reaches the noisy receiver that play registered.
        host.app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        host.deliver()
        assertEquals(listOf("paused", Reason.NOISY), state())
        host.call { host.player.resume(it) }
        // Notifying callbacks makes the service check the outputs, find no headphones and pause.
        host.audio.removeOutputDevice(headphones, true)
        host.deliver()
        assertEquals(listOf("paused", Reason.HEADPHONES), state())
        // Called directly; end publishes synchronously, so no deliver is needed.
        host.service.onTaskRemoved(null)
        assertEquals(listOf("stopped", Reason.TASK_REMOVED), state())
    }
}
