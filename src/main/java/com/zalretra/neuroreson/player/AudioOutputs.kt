/*
 * Reports whether any connected audio output is headphone-like by checking AudioManager's output
 * device list against a fixed set of device types, which is built once when the object is first
 * used.
 */
package com.zalretra.neuroreson.player

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build

/**
 * Detects whether a headphone-type output device is connected; playback requires one.
 */
object AudioOutputs {
    private val HEADPHONE_TYPES = buildSet {
        add(AudioDeviceInfo.TYPE_WIRED_HEADPHONES)
        add(AudioDeviceInfo.TYPE_WIRED_HEADSET)
        add(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)
        add(AudioDeviceInfo.TYPE_USB_HEADSET)
        // Hearing aid and BLE headset types are added only on API levels that define them (28 and
        // 31 or later).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            add(AudioDeviceInfo.TYPE_HEARING_AID)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            add(AudioDeviceInfo.TYPE_BLE_HEADSET)
        }
    }

    fun hasHeadphones(context: Context): Boolean =
        context.getSystemService(AudioManager::class.java)
            .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .any { it.type in HEADPHONE_TYPES }
}
