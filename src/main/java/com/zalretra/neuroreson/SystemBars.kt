package com.zalretra.neuroreson

import android.app.Activity
import android.graphics.Color
import android.os.Build
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

object SystemBars {
    /**
     * Opts into edge-to-edge with a transparent navigation bar and light navigation bar icons.
     */
    fun applyEdgeToEdge(activity: Activity) {
        val window = activity.window
        // Content now draws behind the system bars, so screens must apply window insets
        // themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Transparent bar background; the system contrast scrim is turned off on API 29+.
        @Suppress("DEPRECATION")
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Without this, API 29+ may draw a translucent scrim behind the transparent bar.
            window.isNavigationBarContrastEnforced = false
        }
        // False selects light icons, which suit dark content behind the bar.
        setNavigationBarLight(activity, false)
    }

    fun setNavigationBarLight(activity: Activity, light: Boolean) {
        WindowInsetsControllerCompat(activity.window, activity.window.decorView)
            .isAppearanceLightNavigationBars = light
    }
}
