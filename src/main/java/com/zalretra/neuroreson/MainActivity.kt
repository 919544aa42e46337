/*
 * Renders the JavaScript component registered as "main", then, once ReactActivity has built the
 * window, lets SystemBars draw it edge to edge.
 */
package com.zalretra.neuroreson

import android.os.Bundle
import com.facebook.react.ReactActivity

/** The one screen: React Native's root view, drawn edge to edge. */
class MainActivity : ReactActivity() {

    override fun getMainComponentName() = "main"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.applyEdgeToEdge(this)
    }
}
