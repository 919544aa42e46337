/*
 * Tests construct one Host per case; player and bars are the real modules, and js is the context
 * they were built with. Methods that start service work return only after deliver has run every
 * started intent and idled the main looper, so assertions see settled state.
 */
package com.zalretra.neuroreson

import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.packageList
import com.zalretra.neuroreson.player.NeuroPlaybackService
import com.zalretra.neuroreson.player.NeuroPlayerModule
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.AudioDeviceInfoBuilder

/**
 * Plays React Native's and Android's part around the app: makes its modules from MainApplication's
 * packages as React Native does, and runs each service intent the app starts through one
 * NeuroPlaybackService, which Robolectric leaves to the test.
 */
class Host : AutoCloseable {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val js = JsSide()
    val audio = shadowOf(app.getSystemService(AudioManager::class.java))
    /**
     * Found by type in the host's real package list, then indexed by each module's name.
     */
    private val modules = app.reactNativeHost.packageList().filterIsInstance<NeuroPackage>().single()
        .createNativeModules(js.context).associateBy { it.name }
    val player = modules["NeuroPlayer"] as NeuroPlayerModule
    val bars = modules["NeuroSystemBars"] as SystemBarsModule
    private var controller: ServiceController<NeuroPlaybackService>? = null
    /**
     * Incremented per command, so every onStartCommand gets a new start id.
     */
    private var startId = 0

    val service get() = controller!!.get()

    /** Connects wired headphones. */
    fun headphones(): AudioDeviceInfo =
        AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()
            .also { audio.addOutputDevice(it, true) }

    /** Starts each intent sent to the service, then runs what the main thread has due. */
    fun deliver() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // The service is created on the first intent only and reused afterwards, even after it
            // has called stopSelf, so its fields carry over between sessions.
            val c = controller ?: Robolectric.buildService(NeuroPlaybackService::class.java).create()
            controller = c
            c.withIntent(intent).startCommand(0, ++startId)
        }
        // Runs what the commands posted, including any timer and second ticks already due.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Calls a promise-taking method; returns what it resolved with, or the rejection's code. */
    fun call(method: (Promise) -> Unit): Any? {
        val promise = Mockito.mock(Promise::class.java)
        var result: Any? = null
        // Resolve and reject both record their first argument, so a rejection returns its code.
        Mockito.doAnswer { result = it.arguments[0] }.`when`(promise).resolve(Mockito.any())
        Mockito.doAnswer { result = it.arguments[0] }.`when`(promise).reject(Mockito.anyString(), Mockito.anyString())
        method(promise)
        // Delivers whatever intents the method started before the result is read.
        deliver()
        return result
    }

    fun state() = call(player::getState) as JavaOnlyMap

    /** Ends any session and waits for its render thread, so that none outlives the test. */
    override fun close() {
        // Stop is sent whether or not a session runs; with none, the service only stops itself.
        player.stop()
        deliver()
        js.close()
        // The engine's thread ends asynchronously after stop, so the count is polled until it
        // reaches zero.
        await { engineThreads() == 0 }
    }

    /**
     * config gives the defaults every test plays; extra pairs are appended after them as further
     * key-value arguments, for example "timerMs" to 60000.0.
     */
    companion object {
        /** Waits for what the render thread brings about; fails after 5 s. */
        fun await(done: () -> Boolean) {
            val deadline = System.nanoTime() + 5_000_000_000
            while (!done()) check(System.nanoTime() < deadline) { "timed out" }.also { Thread.sleep(5) }
        }

        fun engineThreads() = Thread.getAllStackTraces().keys.count { it.name == "NeuroToneEngine" && it.isAlive }

        /** A play config as JavaScript sends it. */
        fun config(vararg extra: Pair<String, Any?>): JavaOnlyMap = JavaOnlyMap.of(
            "presetId", "focus",
            "carrierHz", 200.0,
            "beatHz", 10.0,
            "flavor", JavaOnlyMap(),
            "labels", JavaOnlyMap.of(
                "title", "Focus", "subtitle", "Beta 10 Hz", "remaining", "Left", "unlimited", "Played",
                "paused", "Paused", "headphonesRequired", "Plug in headphones",
            ),
            *extra.flatMap { it.toList() }.toTypedArray(),
        )
    }
}
