package com.zalretra.neuroreson.player

import android.util.Log
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

/**
 * Bridge to [NeuroPlaybackService]. Every command is translated into an `Intent` for the
 * service; the module holds no player of its own.
 */
@Suppress("unused")
class NeuroPlayerModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx) {

    /**
     * Events reach JS only through the context attached here, so each new module instance takes
     * over delivery.
     */
    init {
        PlayerEvents.attach(ctx)
    }

    /**
     * Detach before super, so emit stops targeting this context once it is torn down.
     */
    override fun invalidate() {
        PlayerEvents.detach(ctx)
        super.invalidate()
    }

    /**
     * Starts playback with [config] as a foreground service. Rejects with `E_NO_HEADPHONES`
     * when no headphones are connected and with `E_START_FAILED` when the service can't start.
     */
    @ReactMethod
    fun play(config: ReadableMap, promise: Promise) {
        // Checked before any intent is built, so no service is started without headphones.
        if (!AudioOutputs.hasHeadphones(ctx)) {
            promise.reject(E_NO_HEADPHONES, "headphones required")
            return
        }
        val intent = NeuroPlaybackService.intent(ctx, "com.zalretra.neuroreson.player.PLAY")
            .putExtras(requireNotNull(Arguments.toBundle(config)) { "play config missing" })
        try {
            // On a foreground start, the service must then call startForeground itself. Without
            // headphones we never get here.
            ContextCompat.startForegroundService(ctx, intent)
            promise.resolve(null)
        } catch (e: IllegalStateException) {
            // The system may refuse to start a foreground service (e.g. from the background);
            // report it to JS instead of crashing.
            promise.reject(E_START_FAILED, e)
        }
    }

    /**
     * Resumes playback. Rejects with `E_NO_HEADPHONES` when none are connected.
     */
    @ReactMethod
    fun resume(promise: Promise) {
        if (!AudioOutputs.hasHeadphones(ctx)) {
            promise.reject(E_NO_HEADPHONES, "headphones required")
            return
        }
        // Resolves even when send drops the command, so success doesn't mean playback resumed.
        send("com.zalretra.neuroreson.player.RESUME", null)
        promise.resolve(null)
    }

    /** Pauses playback. */
    @ReactMethod
    fun pause() = send("com.zalretra.neuroreson.player.PAUSE", null)

    /** Ends the session. */
    @ReactMethod
    fun stop() = send("com.zalretra.neuroreson.player.STOP", null)

    /**
     * Unlike play, no headphone check is made, and a config that yields no bundle sends the action
     * without extras.
     */
    @ReactMethod
    fun update(config: ReadableMap) = send("com.zalretra.neuroreson.player.UPDATE", config)

    /**
     * Resolves with the service's current snapshot.
     */
    @ReactMethod
    fun getState(promise: Promise) {
        // Reads the service's static snapshot, so it works when the service isn't running.
        promise.resolve(NeuroPlaybackService.getCurrent().toWritableMap())
    }

    /**
     * Required stubs for `NativeEventEmitter` — do nothing.
     */
    @ReactMethod
    fun addListener(eventName: String) {}

    override fun getName() = "NeuroPlayer"

    /**
     * JS numbers arrive as Double, hence the parameter type.
     */
    @ReactMethod
    fun removeListeners(count: Double) {}

    /**
     * Delivers [action] to the service, with [config] as extras if given. A command the
     * system refuses to start is dropped with a warning log.
     */
    private fun send(action: String, config: ReadableMap?) {
        val intent = NeuroPlaybackService.intent(ctx, action)
        if (config != null) {
            Arguments.toBundle(config)?.let { intent.putExtras(it) }
        }
        try {
            // On API 26+, this can throw when the app is in the background and the service isn't
            // already running.
            ctx.startService(intent)
        } catch (e: IllegalStateException) {
            Log.w("NeuroPlayer", "command dropped: $action", e)
        }
    }

    private companion object {
        const val E_NO_HEADPHONES = "E_NO_HEADPHONES"
        const val E_START_FAILED = "E_START_FAILED"
    }
}
