/*
 * Exposes one JS-callable method, registered as NeuroSystemBars, that passes the light or dark
 * navigation bar icon choice to SystemBars on the UI thread.
 */
package com.zalretra.neuroreson

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.UiThreadUtil

/**
 * Lets JS toggle the navigation bar icon style.
 */
class SystemBarsModule(private val ctx: ReactApplicationContext) :
    ReactContextBaseJavaModule(ctx) {

    override fun getName() = "NeuroSystemBars"

    @ReactMethod
    fun setNavigationBarLight(light: Boolean) {
        UiThreadUtil.runOnUiThread {
            // If no activity is current, the call is skipped without error.
            ctx.currentActivity?.let { SystemBars.setNavigationBarLight(it, light) }
        }
    }
}
