/*
 * Drives the player module against a Robolectric host whose audio output records every packet,
 * checking session state, audio focus, the foreground service and the rendered tones. Each test
 * starts a session with play, then moves the main looper's clock with idleFor for timer and
 * elapsed-time checks. It uses Thread.sleep where it waits on the engine's render thread, which
 * runs on wall-clock time rather than the looper's. Tone checks take the newest written packet and
 * estimate each channel's sine frequency from it.
 */
package com.zalretra.neuroreson.player

import android.os.Looper
import com.facebook.react.bridge.JavaOnlyMap
import com.zalretra.neuroreson.Host
import com.zalretra.neuroreson.Host.Companion.config
import com.zalretra.neuroreson.ShadowOutputTrack
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos

/**
 * Play, pause, resume, stop, update, state, events and the sleep timer through NeuroPlayerModule
 * and NeuroPlaybackService.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val host = Host()
    private val headphones = host.headphones()
    /**
     * JUnit builds a new instance for each test, so this empties the shared static list of packets
     * left by the previous test.
     */
    private val written = ShadowOutputTrack.written.apply { clear() }

    @After
    fun tearDown() = host.close()

    /**
     * The tests expect null here on success and the rejection code, such as E_NO_HEADPHONES, on
     * refusal.
     */
    private fun play(config: JavaOnlyMap = config()) = host.call { host.player.play(config, it) }

    private fun JavaOnlyMap.check(status: String, reason: String) {
        assertEquals(status, getString("status"))
        assertEquals(reason, getString("reason"))
    }

    /** The newest packet once [n] more have been written. */
    private fun packetAfter(n: Int): FloatArray {
        // Counts from the current size, so earlier packets don't count: with 10 already written
        // and n = 5 it waits until there are 15.
        val until = written.size + n
        Host.await { written.size >= until }
        return written.last()
    }

    /** The sine's frequency on [channel], from x[n-1] + x[n+1] = 2 cos(w) x[n]; a linear ramp keeps it. */
    private fun frequency(p: FloatArray, channel: Int): Double {
        var num = 0.0
        var den = 0.0
        // Frame n of a channel sits at index 2n + channel; the range skips the first and last
        // frame so both neighbours exist.
        for (n in 1 until p.size / 2 - 1) {
            val x = p[2 * n + channel].toDouble()
            num += x * (p[2 * n - 2 + channel] + p[2 * n + 2 + channel])
            den += 2 * x * x
        }
        // num/den is the least-squares estimate of cos(w). For 200 Hz at 48000 Hz, w =
        // 2π·200/48000 ≈ 0.0262 rad per sample, and acos(cos w)·48000/2π gives back 200.
        return acos(num / den) * ShadowOutputTrack.RATE / (2 * PI)
    }

    @Test
    fun `play goes foreground, takes focus and renders the carrier left and carrier plus beat right`() {
        assertNull(play())
        assertTrue(shadowOf(host.service).lastForegroundNotification != null)
        assertEquals(ToneEngine.AUDIO_ATTRIBUTES, host.audio.lastAudioFocusRequest.audioFocusRequest.audioAttributes)
        val state = host.state()
        state.check("playing", Reason.USER)
        assertEquals("focus", state.getString("presetId"))
        val p = packetAfter(5)
        // The default config's 10 Hz beat puts 200 Hz on the left and 210 Hz on the right.
        assertEquals(200.0, frequency(p, 0), 0.2)
        assertEquals(210.0, frequency(p, 1), 0.2)
    }

    @Test
    fun `pause ramps the engine down and freezes the clock`() {
        play()
        // idleFor advances only the looper's clock, so elapsedMs reads exactly 3000 even though
        // little real time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        host.player.pause()
        host.deliver()
        val state = host.state()
        state.check("paused", Reason.USER)
        assertEquals(3000.0, state.getDouble("elapsedMs"), 0.0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(3000.0, host.state().getDouble("elapsedMs"), 0.0)
        // The ramp-down happens on the render thread in real time, so the test sleeps. After 500
        // ms the last sample is silent, and no packet arrives in the next 200 ms.
        Thread.sleep(500)
        val count = written.size
        assertEquals(0f, abs(written.last().last()))
        Thread.sleep(200)
        assertEquals(count, written.size)
    }

    @Test
    fun `resume plays on after a pause`() {
        play()
        host.player.pause()
        host.deliver()
        Thread.sleep(300)
        assertNull(host.call { host.player.resume(it) })
        host.state().check("playing", Reason.USER)
        assertEquals(200.0, frequency(packetAfter(5), 0), 0.2)
    }

    @Test
    fun `stop ends the engine, gives focus back and stops the service`() {
        play()
        val service = host.service
        host.player.stop()
        host.deliver()
        host.state().check("stopped", Reason.USER)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(host.audio.lastAbandonedAudioFocusRequest != null)
        Thread.sleep(500)
        val count = written.size
        Thread.sleep(200)
        assertEquals(count, written.size)
    }

    @Test
    fun `update retunes the tone and takes a new timer and preset`() {
        play()
        packetAfter(3)
        // Only the beat changes, so the left stays at 200 Hz while the right moves from 210 to 220
        // Hz, and the new timer starts full.
        host.player.update(JavaOnlyMap.of("beatHz", 20.0, "timerMs", 30000.0, "presetId", "sleep"))
        host.deliver()
        val state = host.state()
        state.check("playing", Reason.USER)
        assertEquals("sleep", state.getString("presetId"))
        assertEquals(30000.0, state.getDouble("timerTotalMs"), 0.0)
        assertEquals(30000.0, state.getDouble("remainingMs"), 0.0)
        // past the 0.4 s crossfade
        val p = packetAfter(25)
        assertEquals(200.0, frequency(p, 0), 0.2)
        assertEquals(220.0, frequency(p, 1), 0.2)
    }

    @Test
    fun `getState resolves the service's current snapshot`() {
        play()
        val state = host.state()
        assertEquals(NeuroPlaybackService.getCurrent().toWritableMap(), state)
        // The default config sets no timer, so both timer fields are null.
        assertTrue(state.isNull("timerTotalMs") && state.isNull("remainingMs"))
    }

    @Test
    fun `each change reaches JavaScript with seq rising by one, or is logged without React`() {
        play()
        host.player.pause()
        host.deliver()
        assertNull(host.call { host.player.resume(it) })
        val events = host.js.events
        assertEquals(listOf("playing", "paused", "playing"), events.map { it.getString("status") })
        // The differences between consecutive seq values must each be exactly 1.
        assertEquals(listOf(1, 1), events.zipWithNext { a, b -> b.getInt("seq") - a.getInt("seq") })
        // With React detached, the stop event is only logged, so the list stays at three events.
        host.player.invalidate()
        host.player.stop()
        host.deliver()
        assertEquals(3, events.size)
        assertTrue(ShadowLog.getLogsForTag("NeuroPlayer").any { "stopped" in it.msg && "not delivered" in it.msg })
    }

    @Test
    fun `the timer counts down while playing, fades out its last seconds and stops`() {
        play(config("timerMs" to 60000.0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        host.player.pause()
        host.deliver()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // The countdown froze during the pause: 60000 − 30000 = 30000 ms remain, although the
        // looper moved on another 10 s.
        assertEquals(30000.0, host.state().getDouble("remainingMs"), 0.0)
        host.call { host.player.resume(it) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25))
        // 5 s before the end the fade is half way down, once the resume's 0.8 s fade-in is done
        assertEquals(0.075, packetAfter(45).maxOf { abs(it) }.toDouble(), 0.005)
        // These last 5 s reach the timer's end, so the session stops with reason TIMER.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        host.state().check("stopped", Reason.TIMER)
    }

    @Test
    fun `play and resume are refused without headphones, and no service starts`() {
        host.audio.removeOutputDevice(headphones, false)
        assertEquals("E_NO_HEADPHONES", play())
        assertEquals("E_NO_HEADPHONES", host.call { host.player.resume(it) })
        // A refusal starts no service and the engine writes nothing.
        assertNull(shadowOf(host.app).peekNextStartedService())
        assertTrue(written.isEmpty())
    }

    @Test
    fun `a config with a missing label ends the session with an error`() {
        // The labels map carries only a title, so the session ends with reason ERROR and the
        // service stops itself.
        play(config("labels" to JavaOnlyMap.of("title", "Focus")))
        host.state().check("stopped", Reason.ERROR)
        assertTrue(shadowOf(host.service).isStoppedBySelf)
    }

    @Test
    fun `a second play replaces the running session`() {
        play()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val seq = host.state().getInt("seq")
        play(config("presetId" to "sleep"))
        val state = host.state()
        state.check("playing", Reason.USER)
        assertEquals("sleep", state.getString("presetId"))
        // Replacement restarts the clock at zero, while seq continues from the old session and
        // rises by one.
        assertEquals(0.0, state.getDouble("elapsedMs"), 0.0)
        assertEquals(seq + 1, state.getInt("seq"))
        Thread.sleep(500)
        // The sleep gives the replaced engine's ramp-down time to end its thread.
        assertEquals(1, Host.engineThreads())
    }

    @Test
    fun `an engine started again during its ramp-down leaves one render thread`() {
        // The error callback rethrows whatever it is given.
        val engine = ToneEngine { throw it }
        val spec = ToneSpec(200.0, 10.0, SoundFlavor(0.0, 0.0, 0.0, 0.0, 1.0))
        engine.start(spec)
        packetAfter(2)
        engine.stop()
        // This start comes while the first stop's ramp-down is still running.
        engine.start(spec)
        Thread.sleep(300)
        assertEquals(1, Host.engineThreads())
        engine.stop()
    }
}
