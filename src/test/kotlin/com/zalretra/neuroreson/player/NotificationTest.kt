/*
 * Renders the service's custom notification with the test labels and checks it through real views:
 * RemoteViews are applied into a FrameLayout, and clicking a button fires its PendingIntent, which
 * Host.deliver then runs as a service command.
 */
package com.zalretra.neuroreson.player

import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import com.zalretra.neuroreson.Host
import com.zalretra.neuroreson.Host.Companion.config
import com.zalretra.neuroreson.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The notification's texts and buttons. */
@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val host = Host()
    /**
     * Connected first, so the toggle's resume is accepted.
     */
    private val headphones = host.headphones()
    private val notifications = shadowOf(host.app.getSystemService(NotificationManager::class.java))

    @After
    fun tearDown() = host.close()

    private fun play(vararg extra: Pair<String, Any?>) = host.call { host.player.play(config(*extra), it) }

    /**
     * Id 1 is the service's NOTIFICATION_ID; the view is inflated fresh on each call.
     */
    private fun views(): View = notifications.getNotification(1).contentView.apply(host.app, FrameLayout(host.app))

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The status text, and the toggle's image and description. */
    private fun View.controls(): List<Any> {
        val toggle = findViewById<ImageButton>(R.id.notification_btn_toggle)
        // The resource the toggle's drawable was made from tells play and pause apart.
        return listOf(text(R.id.notification_status), shadowOf(toggle.drawable).createdFromResId, toggle.contentDescription)
    }

    private fun click(id: Int) {
        views().findViewById<View>(id).performClick()
        host.deliver()
    }

    @Test
    fun `playing shows the subtitle, the elapsed clock and pause, refreshed each second`() {
        play()
        // Three seconds of playing: elapsedMs is 3000 and the tick has refreshed the clock, giving
        // Played 0:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val v = views()
        assertEquals("Focus", v.text(R.id.notification_title))
        assertEquals(listOf("Beta 10 Hz", R.drawable.ic_neuro_notif_pause, "Pause"), v.controls())
        assertEquals("Played 0:03", v.text(R.id.notification_clock))
    }

    @Test
    fun `paused shows paused, the remaining time and play`() {
        play("timerMs" to 60000.0)
        // 2500 ms of playing leave 57500 of the 60000 ms timer, shown after the pause as Left
        // 0:58.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        host.player.pause()
        host.deliver()
        val v = views()
        assertEquals(listOf("Paused", R.drawable.ic_neuro_notif_play, "Play"), v.controls())
        assertEquals("Left 0:58", v.text(R.id.notification_clock))
    }

    @Test
    fun `the buttons pause, resume and stop`() {
        play()
        // Each click starts the service with the toggle's current action: pause while playing,
        // then resume.
        click(R.id.notification_btn_toggle)
        assertEquals("paused", host.state().getString("status"))
        click(R.id.notification_btn_toggle)
        assertEquals("playing", host.state().getString("status"))
        click(R.id.notification_btn_stop)
        assertEquals(listOf("stopped", Reason.USER), host.state().let { listOf(it.getString("status"), it.getString("reason")) })
        // Stop removes the foreground notification, so none is left.
        assertEquals(0, notifications.size())
    }

    @Test
    fun `swiping the notification away stops with dismiss`() {
        play()
        // Fires the delete intent as swiping would, which sends ACTION_DISMISS.
        notifications.getNotification(1).deleteIntent.send()
        host.deliver()
        assertEquals(listOf("stopped", Reason.DISMISS), host.state().let { listOf(it.getString("status"), it.getString("reason")) })
    }

    @Test
    fun `headphones required when paused for them or when a resume is refused`() {
        play()
        // With callbacks notified, the service pauses with reason HEADPHONES, which alone selects
        // the headphones text.
        host.audio.removeOutputDevice(headphones, true)
        host.deliver()
        assertEquals("Plug in headphones", views().text(R.id.notification_status))
        host.headphones()
        // Headphones are back, so the toggle resumes, and resume clears headphonesMissing.
        click(R.id.notification_btn_toggle)
        host.player.pause()
        host.deliver()
        // The new pause replaces the HEADPHONES reason, so plain Paused shows.
        assertEquals("Paused", views().text(R.id.notification_status))
        // Removed without notifying callbacks, so the status does not change and the label below
        // can come only from the refused resume.
        host.audio.removeOutputDevice(headphones, false)
        click(R.id.notification_btn_toggle)
        assertEquals("paused", host.state().getString("status"))
        assertEquals("Plug in headphones", views().text(R.id.notification_status))
    }
}
