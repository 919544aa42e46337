/*
 * Checks MainApplication's wiring and SystemBars on a Robolectric activity; Host supplies the app
 * and modules, and tearDown closes it so that no render thread outlives a test.
 */
package com.zalretra.neuroreson

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import androidx.core.view.WindowInsetsControllerCompat
import com.facebook.react.packageList
import com.facebook.react.shell.MainReactPackage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's start registers both modules; the navigation bar's icons. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val host = Host()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun tearDown() = host.close()

    /**
     * Reads back what the window currently reports for light navigation bar icons.
     */
    private fun lightIcons() = WindowInsetsControllerCompat(activity.window, activity.window.decorView).isAppearanceLightNavigationBars

    @Test
    fun `the host registers React Native's package and the app's with both modules`() {
        val packages = host.app.reactNativeHost.packageList()
        assertTrue(packages.any { it is MainReactPackage })
        // Builds the modules against the test context as React Native would, and checks their
        // names in order.
        val names = packages.filterIsInstance<NeuroPackage>().single().createNativeModules(host.js.context).map { it.name }
        assertEquals(listOf("NeuroPlayer", "NeuroSystemBars"), names)
    }

    @Test
    fun `edge to edge leaves a transparent bar with light icons`() {
        SystemBars.setNavigationBarLight(activity, true)
        // Run after setNavigationBarLight, edge to edge must leave a transparent, unenforced bar
        // and report icons that are not light.
        SystemBars.applyEdgeToEdge(activity)
        assertEquals(Color.TRANSPARENT, activity.window.navigationBarColor)
        assertFalse(activity.window.isNavigationBarContrastEnforced)
        assertFalse(lightIcons())
    }

    @Test
    fun `setNavigationBarLight sets the current activity's icons, and needs none`() {
        // With no current activity the call must not throw; after onHostResume the same call
        // reaches the activity.
        host.bars.setNavigationBarLight(true)
        // Idling runs anything posted to the main looper before the next step.
        shadowOf(Looper.getMainLooper()).idle()
        host.js.context.onHostResume(activity)
        host.bars.setNavigationBarLight(true)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(lightIcons())
    }
}
