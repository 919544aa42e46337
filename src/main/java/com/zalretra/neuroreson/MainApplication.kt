/*
 * Creates the React Native host from which the activity, and the tests through packageList, read
 * their packages, and loads the native libraries when the process starts.
 */
package com.zalretra.neuroreson

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

/** The app's process: hosts React Native with its core modules and [NeuroPackage]. */
class MainApplication : Application(), ReactApplication {

    override val reactNativeHost: ReactNativeHost = object : DefaultReactNativeHost(this) {
        // A fresh list on each call; the tests pick NeuroPackage out of it by type.
        override fun getPackages(): List<ReactPackage> = listOf(MainReactPackage(), NeuroPackage())

        // The release bundle ships in the APK; no Metro dev server.
        override fun getUseDeveloperSupport() = false
    }

    /**
     * Runs before any activity or module, so the native libraries are ready when React Native
     * first needs them.
     */
    override fun onCreate() {
        super.onCreate()
        // React Native 0.76 loads its merged native libraries through this mapping.
        SoLoader.init(this, OpenSourceMergedSoMapping)
    }
}
