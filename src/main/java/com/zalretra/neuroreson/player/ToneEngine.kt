package com.zalretra.neuroreson.player

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.SystemClock
import android.util.Log
import kotlin.math.max
import kotlin.math.min

/**
 * Dedicated [Thread] that renders the binaural signal with [ToneSynth] and writes it to a stereo
 * 32-bit float [AudioTrack] in stream mode at the device-native output rate.
 *
 * Public controls run on the caller's thread but only mutate fields read at buffer boundaries under
 * [lock]. Pausing ramps the output down, then pauses and flushes the track until resumed or stopped.
 * Render errors are reported via [onFailure].
 */
class ToneEngine(private val onFailure: (Throwable) -> Unit) {

  private var stopRequested = false
  private var wantPlaying = false
  private var pendingSpec: ToneSpec? = null

  /**
   * [SystemClock.elapsedRealtime] instant at which the timer fade-out reaches silence; the gain ramps
   * 1→0 over the preceding [TIMER_FADE_MS]. [Long.MAX_VALUE] disables the fade.
   */
  @Volatile
  var fadeOutEndRealtime: Long = Long.MAX_VALUE

  private val lock = Object()
  private var thread: Thread? = null
  /** Render thread that [stop] has asked to end; [start] waits for it before resetting the flags. */
  private var stopping: Thread? = null

  fun start(spec: ToneSpec) {
    if (thread != null) throw IllegalStateException("engine already started")
    // A quick restart would otherwise clear stopRequested under a thread still ramping down.
    stopping?.join()
    synchronized(lock) {
      wantPlaying = true
      stopRequested = false
      pendingSpec = null
    }
    val t = Thread({ run(spec) }, "NeuroToneEngine")
    t.start()
    thread = t
  }

  /** Retune the binaural signal; the render thread crossfades to the new spec. */
  fun setSpec(spec: ToneSpec) {
    synchronized(lock) {
      pendingSpec = spec
      lock.notifyAll()
    }
  }

  /** Ramp the output down, then pause the track; the render thread waits until [resume] or [stop]. */
  fun pause() {
    synchronized(lock) {
      wantPlaying = false
      lock.notifyAll()
    }
  }

  /** Resume from [pause]. */
  fun resume() {
    synchronized(lock) {
      wantPlaying = true
      lock.notifyAll()
    }
  }

  /** Request shutdown; the render thread ramps down, then stops and releases the track. */
  fun stop() {
    synchronized(lock) {
      stopRequested = true
      lock.notifyAll()
    }
    // Clearing the thread lets start be called again once stop has been requested; start waits for
    // the old thread to end.
    thread?.let { stopping = it }
    thread = null
  }

  private fun run(initial: ToneSpec) {
    // Audio priority reduces underruns while the loop blocks on write.
    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO)
    var track: AudioTrack? = null
    try {
      val rate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC)
      val t = createTrack(rate)
      track = t
      t.play()

      var synth = ToneSynth(initial, rate)
      var next: ToneSynth? = null
      var tick = 0.0f // crossfade progress
      var gain = 0.0f // envelope gain (0 when stopped/paused, 1 when playing)

      val frames = CHUNK_FRAMES
      // Interleaved stereo: left at even indexes, right at odd.
      val packet = FloatArray(frames * 2)
      val packetB = FloatArray(frames * 2)
      val rampStep = 1.0f / (FADE_IN_S * rate)
      val decayStep = 1.0f / (RAMP_DOWN_S * rate)
      // Duration of one packet, for interpolating the timer gain across it.
      val packetDtMs = frames * 1000L / rate
      val tickStep = 1.0f / (CROSSFADE_S * rate)

      while (true) {
        var paused = false
        var exit = false
        synchronized(lock) {
          pendingSpec?.let { incoming ->
            next?.let { synth = it }
            next = ToneSynth(incoming, rate, synth)
            tick = 0.0f
            pendingSpec = null
            logSwitch(incoming, "crossfade")
          }
          // Stopping or pausing waits until gain has ramped to 0, so the track is never halted
          // mid-signal.
          if (gain == 0.0f && stopRequested) exit = true
          if (!exit && gain == 0.0f && !wantPlaying) paused = true
        }

        if (exit) break

        if (paused) {
          t.pause()
          // Flush drops queued, unplayed samples so resume starts with fresh audio rather than
          // stale buffer contents.
          t.flush()
          synchronized(lock) {
            while (!wantPlaying && !stopRequested) lock.wait()
            if (stopRequested) {
              exit = true
              return@synchronized
            }
            // Output was silent, so an unfinished crossfade is completed instantly instead of
            // resumed.
            next?.let { synth = it }
            next = null
            // Pick up any spec that was set while paused.
            pendingSpec?.let { incoming ->
              synth = ToneSynth(incoming, rate, synth)
              logSwitch(incoming, "resume")
            }
            pendingSpec = null
            t.play()
          }
          if (exit) break
        }
        val target = synchronized(lock) { if (wantPlaying && !stopRequested) 1.0f else 0.0f }

        synth.render(packet, frames)
        next?.render(packetB, frames)

        // gain rises to `target` over FADE_IN_S on play/resume and falls over RAMP_DOWN_S on
        // stop/pause. With a timer armed, the timer gain is interpolated linearly across the packet.
        val nowRt = SystemClock.elapsedRealtime()
        val gNow = timerGain(nowRt)
        val gNext = timerGain(nowRt + packetDtMs)
        for (i in 0 until frames) {
          // Per-frame ramp; at 48000 Hz fade-in takes 38400 frames and ramp-down 3840 frames,
          // about 3.75 packets.
          gain = if (gain < target) min(target, gain + rampStep) else max(target, gain - decayStep)
          var o0 = packet[2 * i]
          var o1 = packet[2 * i + 1]
          if (next != null) {
            tick = min(1.0f, tick + tickStep)
            val a = 1.0f - tick
            o0 = a * o0 + tick * packetB[2 * i]
            o1 = a * o1 + tick * packetB[2 * i + 1]
          }
          // Interpolating across the packet avoids a gain step every packet; at i = frames/2 this
          // gives the midpoint.
          val app = gain * (gNow + (gNext - gNow) * i / frames)
          packet[2 * i] = o0 * app
          packet[2 * i + 1] = o1 * app
        }
        // Crossfade of 0.4 s at 48000 Hz spans 19200 frames, roughly 19 packets.
        if (next != null && tick >= 1.0f) {
          synth = next!!
          next = null
        }

        // Blocking write paces the loop to playback speed; negative results are error codes.
        val written = t.write(packet, 0, packet.size, AudioTrack.WRITE_BLOCKING)
        if (written < 0) throw IllegalStateException("AudioTrack.write failed: $written")
      }
    } catch (t: Throwable) {
      // The finally block releases the track even if onFailure throws; stop may throw on a track
      // that never played.
      try {
        onFailure(t)
      } finally {
        track?.let {
          try {
            it.stop()
          } catch (_: IllegalStateException) {
          }
          it.release()
        }
      }
      return
    }
    track?.let {
      it.stop()
      it.release()
    }
  }

  private fun logSwitch(spec: ToneSpec, how: String) {
    Log.i("NeuroPlayer", "tone ${spec.carrierHz}+${spec.beatHz}Hz ${spec.flavor} ($how)")
  }

  /** Instantaneous linear 1→0 gain for the timer fade at [atRealtime] (1 with no timer / before the fade). */
  private fun timerGain(atRealtime: Long): Float {
    val end = fadeOutEndRealtime
    if (end == Long.MAX_VALUE) return 1.0f
    val rem = (end - atRealtime).toFloat()
    // Example: 4000 ms before the end gives 0.4; past the end it stays 0.
    return (rem / TIMER_FADE_MS).coerceIn(0.0f, 1.0f)
  }

  private fun createTrack(sampleRate: Int): AudioTrack {
    val minBytes = AudioTrack.getMinBufferSize(
      sampleRate,
      AudioFormat.CHANNEL_OUT_STEREO,
      AudioFormat.ENCODING_PCM_FLOAT,
    )
    // At least twice the minimum, never below 32 KiB, which is 4096 stereo float frames or four
    // packets.
    val bufferBytes = max(minBytes * 2, 32 * 1024)
    return AudioTrack.Builder()
      .setAudioAttributes(AUDIO_ATTRIBUTES)
      .setAudioFormat(
        AudioFormat.Builder()
          .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
          .setSampleRate(sampleRate)
          .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
          .build(),
      )
      .setTransferMode(AudioTrack.MODE_STREAM)
      .setBufferSizeInBytes(bufferBytes)
      .build()
  }

  companion object {
    private const val CHUNK_FRAMES = 1024
    private const val CROSSFADE_S = 0.4f
    private const val FADE_IN_S = 0.8f
    private const val RAMP_DOWN_S = 0.08f
    /** Length of the timer fade-out. */
    const val TIMER_FADE_MS = 10_000L
    /** Value of [fadeOutEndRealtime] meaning no timer fade-out. */
    const val NO_FADE = Long.MAX_VALUE

    val AUDIO_ATTRIBUTES: AudioAttributes =
      AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA)
        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
        .build()
  }
}
