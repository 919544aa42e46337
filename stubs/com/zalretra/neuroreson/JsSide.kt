// Stand-in for the JavaScript side of React Native, which can't run on the JVM: a
// BridgeReactContext whose CatalystInstance (a mock) prints each event and keeps it in [events], and
// Arguments.createMap routed to JavaOnlyMap, as the real one needs React Native's native library.
// Close it on the thread that made it.
package com.zalretra.neuroreson

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.mockito.Mockito
import org.robolectric.RuntimeEnvironment

class JsSide : AutoCloseable {
    val events = mutableListOf<JavaOnlyMap>()
    private val arguments = Mockito.mockStatic(Arguments::class.java, Mockito.CALLS_REAL_METHODS)
    private val catalyst = Mockito.mock(CatalystInstance::class.java, Mockito.RETURNS_DEEP_STUBS)
    val context = BridgeReactContext(RuntimeEnvironment.getApplication())

    init {
        arguments.`when`<WritableMap> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
        Mockito.`when`(catalyst.getJSModule(RCTDeviceEventEmitter::class.java)).thenReturn(
            object : RCTDeviceEventEmitter {
                override fun emit(eventName: String, data: Any?) {
                    println("JS got $eventName $data")
                    // Unlike React Native's emitter, which passes any payload on to JavaScript,
                    // this one throws ClassCastException for anything but a JavaOnlyMap.
                    events += data as JavaOnlyMap
                }
            },
        )
        context.initializeWithInstance(catalyst)
    }

    override fun close() = arguments.close()
}
