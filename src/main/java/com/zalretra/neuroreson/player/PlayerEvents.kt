package com.zalretra.neuroreson.player

import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Delivers player snapshots to JS as [EVENT_STATE] events.
 *
 * [NeuroPlayerModule] attaches its React context and detaches it when invalidated; snapshots
 * emitted while no React instance is active are only logged.
 */
object PlayerEvents {
    const val EVENT_STATE = "NeuroPlayerState"
    private const val LOG_TAG = "NeuroPlayer"

    /**
     * emit may run on a different thread from attach/detach. Volatile makes the latest context
     * visible there.
     */
    @Volatile
    private var context: ReactApplicationContext? = null

    fun attach(ctx: ReactApplicationContext) {
        context = ctx
    }

    /**
     * Clears only if [ctx] is the current instance (a superseded instance's cleanup
     * must not erase the next one's reference).
     */
    fun detach(ctx: ReactApplicationContext) {
        // Reference equality, so an equal but different instance is not cleared.
        if (context === ctx) context = null
    }

    /**
     * Sends [snapshot] to JS, or logs it when there is no active React instance.
     */
    fun emit(snapshot: PlayerSnapshot) {
        // Read once, so a concurrent detach can't null it between the check and the use.
        val ctx = context
        if (ctx == null || !ctx.hasActiveReactInstance()) {
            Log.i(LOG_TAG, "state ${snapshot.status}#${snapshot.seq} not delivered (no React instance)")
            return
        }
        ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(EVENT_STATE, snapshot.toWritableMap())
    }
}
