/*
 * Hands React Native the app's modules each time it asks this package, and contributes no view
 * managers.
 */
package com.zalretra.neuroreson

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.zalretra.neuroreson.player.NeuroPlayerModule

/** Registers the app's native modules, NeuroPlayer and NeuroSystemBars, with React Native. */
class NeuroPackage : ReactPackage {
    /**
     * Makes new instances on every call, both bound to the given context; this order gives the
     * names AppTest expects.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(NeuroPlayerModule(reactContext), SystemBarsModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
