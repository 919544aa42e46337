/*
 * Holds one session at a time, all on the main looper. play opens it with focus, the noisy
 * receiver, the device callback and a new ToneEngine; pause and resume move the played-time clock,
 * which is playedMs plus the stretch since playingSince; end tears everything down and stops the
 * service. Every transition goes through changed, which publishes a snapshot and reschedules the
 * per-second notification refresh and the sleep timer from that clock, so pausing freezes the
 * timer.
 */
package com.zalretra.neuroreson.player

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.zalretra.neuroreson.R
import com.zalretra.neuroreson.Api26

/**
 * Foreground service that owns the playback session: the [ToneEngine], audio focus, the sleep timer
 * and the notification. [NeuroPlayerModule] drives it with intents built by [intent]; every state
 * change is published through [PlayerEvents] and kept for [getCurrent]. Runs on the main thread.
 */
class NeuroPlaybackService : Service() {

  /**
   * The timer, the tick, the device callback and the engine's error report all run on this
   * main-looper handler.
   */
  private val handler = Handler(Looper.getMainLooper())
  private val audio by lazy { getSystemService(AudioManager::class.java) }

  /** True while a session holds audio focus and its receivers. */
  private var session = false
  /**
   * Non-null while a session runs; onStartCommand stops the service whenever a command leaves it
   * null.
   */
  private var engine: ToneEngine? = null
  /**
   * Assigned only by play; update reads it only once engine is set, which play does after
   * assigning it.
   */
  private lateinit var spec: ToneSpec
  private var labels: NotificationLabels? = null
  private var presetId: String? = null
  private var timerTotalMs: Long? = null
  /** Playing time at which the timer was armed: it runs down only while playing. */
  private var timerArmedAtMs = 0L
  /** Playing time before the current stretch. */
  private var playedMs = 0L
  /** [SystemClock.elapsedRealtime] at which the current stretch began; null unless playing. */
  private var playingSince: Long? = null
  /** Set when a transient focus loss paused the session, so that the gain resumes it. */
  private var resumeOnGain = false
  /** Set when a resume was refused for lack of headphones. */
  private var headphonesMissing = false
  private var focusRequest: AudioFocusRequest? = null

  /**
   * Posted by changed for the remaining time while playing and removed on every transition, so
   * only uninterrupted playing time can fire it.
   */
  private val timerEnd = Runnable { end(Reason.TIMER) }
  /**
   * Refreshes the notification's clock each second while playing; changed starts it, and changed
   * and end cancel it.
   */
  private val tick = object : Runnable {
    override fun run() {
      notifyPlayer()
      handler.postDelayed(this, 1000)
    }
  }

  private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
    when (change) {
      AudioManager.AUDIOFOCUS_LOSS -> {
        resumeOnGain = false
        pause(Reason.FOCUS)
      }
      // Only a pause that actually happened arms the resume, so a gain does not restart a session
      // that was already paused when focus left.
      AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ->
        if (pause(Reason.FOCUS_TRANSIENT)) resumeOnGain = true
      AudioManager.AUDIOFOCUS_GAIN -> if (resumeOnGain) resume(Reason.FOCUS_GAIN)
    }
  }

  private val noisy = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      pause(Reason.NOISY)
    }
  }

  private val devices = object : AudioDeviceCallback() {
    override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) {
      // Checks which outputs remain rather than which were removed, so losing one of two headphone
      // devices keeps playing.
      if (!AudioOutputs.hasHeadphones(this@NeuroPlaybackService)) pause(Reason.HEADPHONES)
    }
  }

  override fun onCreate() {
    super.onCreate()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = Api26.notificationChannel(
        CHANNEL_ID,
        getString(R.string.media_playback_channel_name),
        NotificationManager.IMPORTANCE_LOW,
      )
      channel.description = getString(R.string.media_playback_channel_desc)
      getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }
  }

  /**
   * A missing intent or missing extras read as an empty bundle; an unknown action does nothing,
   * and the service may then stop below.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val extras = intent?.extras ?: Bundle.EMPTY
    try {
      when (intent?.action) {
        ACTION_PLAY -> play(extras)
        // An update without a session is dropped, which also keeps update from reading an unset
        // spec.
        ACTION_UPDATE -> if (engine != null) update(extras)
        ACTION_PAUSE -> pause(Reason.USER)
        // Without headphones the session stays paused and only the notification changes.
        ACTION_RESUME -> if (AudioOutputs.hasHeadphones(this)) resume(Reason.USER) else refuseResume()
        ACTION_STOP -> end(Reason.USER)
        ACTION_DISMISS -> end(Reason.DISMISS)
      }
    } catch (e: IllegalArgumentException) {
      // A label missing from the config ends the session instead of crashing the app.
      Log.w(TAG, "bad config", e)
      end(Reason.ERROR)
    }
    // A command that finds no session leaves nothing to run.
    if (engine == null) stopSelf()
    return START_NOT_STICKY
  }

  override fun onBind(intent: Intent?) = null

  override fun onTaskRemoved(rootIntent: Intent?) {
    end(Reason.TASK_REMOVED)
  }

  /** Starts a session from [extras], replacing a running one. */
  private fun play(extras: Bundle) {
    // Started with startForegroundService: the system wants the foreground before anything else.
    startForeground(NOTIFICATION_ID, notification())
    // startForeground above used the previous session's labels, or none; the new ones reach the
    // notification through changed.
    labels = NotificationLabels.from(extras.getBundle("labels") ?: Bundle.EMPTY)
    presetId = extras.getString("presetId")
    spec = ToneSpec(
      extras.number("carrierHz") ?: 0.0,
      extras.number("beatHz") ?: 0.0,
      SoundFlavor.from(extras.getBundle("flavor") ?: Bundle.EMPTY),
    )
    // A replaced session keeps its focus and receivers, so they are taken once per session and
    // released once by end.
    if (!session) {
      if (!requestFocus()) {
        // No engine exists yet, so nothing sounds, and end publishes STOPPED with FOCUS_DENIED.
        end(Reason.FOCUS_DENIED)
        return
      }
      registerReceiver(noisy, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
      // Passing handler runs the device callback on the main thread with the rest of the state.
      audio.registerAudioDeviceCallback(devices, handler)
      session = true
    }
    engine?.stop()
    engine = ToneEngine { t ->
      // Reported on the render thread; the session lives on the main thread.
      handler.post {
        Log.e(TAG, "tone engine failed", t)
        end(Reason.ERROR)
      }
    }.apply { start(spec) }
    playedMs = 0L
    playingSince = SystemClock.elapsedRealtime()
    resumeOnGain = false
    headphonesMissing = false
    armTimer(extras.number("timerMs"))
    changed(PLAYING, Reason.USER)
  }

  /** Applies what [b] holds and keeps the rest. */
  private fun update(b: Bundle) {
    b.getBundle("labels")?.let { labels = NotificationLabels.from(it) }
    if (b.containsKey("presetId")) presetId = b.getString("presetId")
    val old = spec
    spec = ToneSpec(
      b.number("carrierHz") ?: old.carrierHz,
      b.number("beatHz") ?: old.beatHz,
      b.getBundle("flavor")?.let { SoundFlavor.from(it) } ?: old.flavor,
    )
    // The engine crossfades to a new tone.
    if (spec != old) engine?.setSpec(spec)
    if (b.containsKey("timerMs")) armTimer(b.number("timerMs"))
    // Keeps the playing or paused status while re-timing the timer and refreshing the
    // notification.
    changed(if (playingSince != null) PLAYING else PAUSED, Reason.USER)
  }

  /** Pauses a playing session; returns false when there was none. */
  private fun pause(reason: String): Boolean {
    if (playingSince == null) return false
    engine?.pause()
    // Folds the finished stretch into playedMs before clearing playingSince, so elapsedMs stays
    // continuous.
    playedMs = elapsedMs()
    playingSince = null
    changed(PAUSED, reason)
    return true
  }

  /** Resumes a paused session. */
  private fun resume(reason: String) {
    if (!paused) return
    engine?.resume()
    playingSince = SystemClock.elapsedRealtime()
    resumeOnGain = false
    headphonesMissing = false
    changed(PLAYING, reason)
  }

  /**
   * Publishes nothing: the status stays paused and only the notification's status text switches to
   * the headphones label.
   */
  private fun refuseResume() {
    if (!paused) return
    headphonesMissing = true
    notifyPlayer()
  }

  /** Ends the session: engine, focus, receivers and notification go, and the service stops. */
  private fun end(reason: String) {
    engine?.stop()
    engine = null
    handler.removeCallbacks(timerEnd)
    handler.removeCallbacks(tick)
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    stopSelf()
    // Focus and receivers are released only if play took them; unregistering a receiver that was
    // never registered throws.
    if (session) {
      session = false
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        focusRequest?.let { audio.abandonAudioFocusRequest(it) }
      } else {
        @Suppress("DEPRECATION")
        audio.abandonAudioFocus(focusListener)
      }
      unregisterReceiver(noisy)
      audio.unregisterAudioDeviceCallback(devices)
    } else if (reason != Reason.ERROR && reason != Reason.FOCUS_DENIED) {
      // Only a PLAY that failed ends with no session; other commands find nothing to end.
      return
    }
    // The clock is frozen before publishing, so the STOPPED snapshot carries the final played
    // time.
    playedMs = elapsedMs()
    playingSince = null
    publish(STOPPED, reason)
  }

  /**
   * True only for AUDIOFOCUS_REQUEST_GRANTED; the API 26+ request is kept so that end can abandon
   * that same object.
   */
  private fun requestFocus(): Boolean {
    val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val request = Api26.audioFocusRequestBuilder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(ToneEngine.AUDIO_ATTRIBUTES)
        .setOnAudioFocusChangeListener(focusListener)
        .build()
      focusRequest = request
      audio.requestAudioFocus(request)
    } else {
      @Suppress("DEPRECATION")
      audio.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
    }
    return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
  }

  /** Starts a timer of [ms] from now; null disarms it. */
  private fun armTimer(ms: Double?) {
    // Fractions of a ms are dropped. The timer counts from the current played time: armed at 10 s
    // played with 60000 ms, 15 s more of playing leaves 45000.
    timerTotalMs = ms?.toLong()
    timerArmedAtMs = elapsedMs()
  }

  private val paused get() = engine != null && playingSince == null

  private fun elapsedMs() = playedMs + (playingSince?.let { SystemClock.elapsedRealtime() - it } ?: 0L)

  /**
   * Null without a timer and never negative: a 60000 ms timer after 2500 ms of playing gives
   * 57500.
   */
  private fun remainingMs() = timerTotalMs?.let { (it - (elapsedMs() - timerArmedAtMs)).coerceAtLeast(0L) }

  /** Publishes the change and sets the clock, the timer and its fade, and the notification to it. */
  private fun changed(status: String, reason: String) {
    publish(status, reason)
    // Both runnables are cancelled and reposted only while playing, so a pause stops the timer and
    // the clock refresh.
    handler.removeCallbacks(timerEnd)
    handler.removeCallbacks(tick)
    val remaining = remainingMs()
    var fadeEnd = ToneEngine.NO_FADE
    if (playingSince != null) {
      handler.postDelayed(tick, 1000)
      remaining?.let {
        handler.postDelayed(timerEnd, it)
        // The engine fades out towards the moment the timer fires; paused or untimed sessions get
        // NO_FADE.
        fadeEnd = SystemClock.elapsedRealtime() + it
      }
    }
    engine?.fadeOutEndRealtime = fadeEnd
    notifyPlayer()
  }

  private fun publish(status: String, reason: String) {
    // seq continues from the companion's last snapshot, so it keeps rising across sessions and
    // service instances within the process.
    val snapshot = PlayerSnapshot(
      status, presetId, timerTotalMs, remainingMs(), elapsedMs(), System.currentTimeMillis(), reason,
      current.seq + 1,
    )
    current = snapshot
    PlayerEvents.emit(snapshot)
  }

  private fun notifyPlayer() {
    getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification())
  }

  private fun notification(): Notification {
    // Silent, so the refresh every second makes no sound; swiping it away sends ACTION_DISMISS,
    // which ends the session.
    val builder = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.drawable.ic_neuro_notif_play)
      .setOngoing(true)
      .setSilent(true)
      .setDeleteIntent(command(ACTION_DISMISS))
    // Without labels, as on a first play's startForeground, the notification has no custom view.
    labels?.let { builder.setCustomContentView(views(it)) }
    return builder.build()
  }

  private fun views(l: NotificationLabels) = RemoteViews(packageName, R.layout.notification_player).apply {
    val playing = playingSince != null
    setTextViewText(R.id.notification_title, l.title)
    setTextViewText(
      R.id.notification_status,
      when {
        playing -> l.subtitle
        // headphonesMissing lasts until resume or play clears it; a HEADPHONES reason lasts until
        // the next snapshot.
        headphonesMissing || current.reason == Reason.HEADPHONES -> l.headphonesRequired
        else -> l.paused
      },
    )
    // With a timer the clock counts down the remainder; otherwise it counts up the played time.
    val remaining = remainingMs()
    setTextViewText(
      R.id.notification_clock,
      if (remaining != null) "${l.remaining} ${formatClock(remaining, true)}"
      else "${l.unlimited} ${formatClock(elapsedMs(), false)}",
    )
    setImageViewResource(
      R.id.notification_btn_toggle,
      if (playing) R.drawable.ic_neuro_notif_pause else R.drawable.ic_neuro_notif_play,
    )
    setContentDescription(
      R.id.notification_btn_toggle,
      getString(if (playing) R.string.media_action_pause else R.string.media_action_play),
    )
    setOnClickPendingIntent(R.id.notification_btn_toggle, command(if (playing) ACTION_PAUSE else ACTION_RESUME))
    setOnClickPendingIntent(R.id.notification_btn_stop, command(ACTION_STOP))
  }

  /**
   * Request code 0 for every button; the actions differ, so the PendingIntents stay distinct
   * instead of replacing each other.
   */
  private fun command(action: String) =
    PendingIntent.getService(this, 0, intent(this, action), PendingIntent.FLAG_IMMUTABLE)

  companion object {
    private const val TAG = "NeuroPlayer"
    private const val ACTION_PLAY = "com.zalretra.neuroreson.player.PLAY"
    private const val ACTION_PAUSE = "com.zalretra.neuroreson.player.PAUSE"
    private const val ACTION_RESUME = "com.zalretra.neuroreson.player.RESUME"
    private const val ACTION_STOP = "com.zalretra.neuroreson.player.STOP"
    private const val ACTION_UPDATE = "com.zalretra.neuroreson.player.UPDATE"
    /** The notification's delete intent: swiped away. */
    private const val ACTION_DISMISS = "com.zalretra.neuroreson.player.DISMISS"
    private const val CHANNEL_ID = "neuro_playback"
    private const val NOTIFICATION_ID = 1
    private const val PLAYING = "playing"
    private const val PAUSED = "paused"
    private const val STOPPED = "stopped"

    /** Written on the main thread, read by the module on the JS thread. */
    @Volatile
    private var current = PlayerSnapshot.IDLE

    /** An intent that delivers [action] to the service. */
    fun intent(context: Context, action: String): Intent =
      Intent(context, NeuroPlaybackService::class.java).setAction(action)

    /** The latest snapshot: [PlayerSnapshot.IDLE] before any play; readable with no service running. */
    fun getCurrent() = current
  }
}
