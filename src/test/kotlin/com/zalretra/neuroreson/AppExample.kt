/*
 * Every step ends with deliver or call, so the service has run the command before show prints the
 * state map and the notification's title, status and clock; Host.use closes the host so that no
 * render thread outlives the run.
 */
package com.zalretra.neuroreson

import android.app.Activity
import android.app.NotificationManager
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import com.facebook.react.bridge.JavaOnlyMap
import com.zalretra.neuroreson.Host.Companion.config
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The README's example: does JavaScript's part against the started app, as a JS screen would, and
 * prints each state event and the notification's texts.
 */
@RunWith(RobolectricTestRunner::class)
class AppExample {
    @Test
    fun run() = Host().use { host ->
        val notifications = host.app.getSystemService(NotificationManager::class.java)
        // Inflates the single active notification's custom view; before play and after stop there
        // is none, and "none" is printed.
        fun show(what: String) {
            val shown = notifications.activeNotifications.singleOrNull()?.notification?.contentView
                ?.apply(host.app, FrameLayout(host.app))
            val texts = listOf(R.id.notification_title, R.id.notification_status, R.id.notification_clock)
                .map { shown?.findViewById<TextView>(it)?.text }
            println("after $what: state ${host.state()}\n  notification: ${texts.takeIf { shown != null } ?: "none"}")
        }
        show("start")
        // Resume refuses without headphones, so they are connected before play.
        host.headphones()
        val flavor = JavaOnlyMap.of("harmonic2Db", -12.0, "noise", 0.3)
        println("play: " + host.call { host.player.play(config("flavor" to flavor, "timerMs" to 60000.0), it) })
        // Advances the main looper's clock by five seconds and runs the second ticks, so
        // remainingMs is then 55000 of the 60000 ms timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        show("play and 5 s")
        host.player.pause()
        host.deliver()
        show("pause")
        host.call { host.player.resume(it) }
        // Only beatHz changes; carrier, flavor, labels and timer are kept.
        host.player.update(JavaOnlyMap.of("beatHz", 6.0))
        host.deliver()
        show("resume and update")
        host.player.stop()
        host.deliver()
        show("stop")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Makes the activity current, so the bars module has a window to change.
        host.js.context.onHostResume(activity)
        host.bars.setNavigationBarLight(true)
        shadowOf(Looper.getMainLooper()).idle()
        // Reads one flag bit of the decor view's systemUiVisibility.
        println("navigation bar icons light: " + (activity.window.decorView.systemUiVisibility and 0x10 != 0))
    }
}
