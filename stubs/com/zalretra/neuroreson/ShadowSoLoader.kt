// Stand-in for SoLoader's start-up under Robolectric, which has no native libraries to load (and
// leaves nativeLibraryDir null): MainApplication's SoLoader.init puts SoLoader in its test mode.
package com.zalretra.neuroreson

import android.content.Context
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SoLoader::class)
class ShadowSoLoader {
    companion object {
        @JvmStatic
        @Implementation
        fun init(context: Context, mapping: ExternalSoMapping?) {
            // Ignores the context and mapping and loads nothing, unlike SoLoader's real init.
            SoLoader.setInTestMode()
        }
    }
}
