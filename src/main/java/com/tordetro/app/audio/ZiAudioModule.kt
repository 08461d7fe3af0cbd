/*
 * Exposes speaker routing to JavaScript as promise-returning calls: switch between loudspeaker and
 * earpiece, ask which one is active, and restore normal audio. On Android 12 (API level S) and
 * newer it picks a communication device, and on older versions it uses the speakerphone flag. Any
 * exception rejects the promise with ZI_AUDIO_ERR.
 */
package com.tordetro.app.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = ZiAudioModule.NAME)
class ZiAudioModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  companion object { const val NAME = "ZiAudioModule" }

  override fun getName(): String = NAME

  private fun audioManager(): AudioManager =
      reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  @ReactMethod
  fun setSpeakerOn(on: Boolean, promise: Promise) {
    try {
      val am = audioManager()
      // Ensure communication mode for consistent routing
      if (am.mode != AudioManager.MODE_IN_COMMUNICATION) {
        am.mode = AudioManager.MODE_IN_COMMUNICATION
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        val targetType = if (on) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        val devices = am.availableCommunicationDevices
        // If no device of the wanted type is listed, for example no earpiece when asked for off,
        // the speakerphone flag is set instead.
        val target = devices.firstOrNull { it.type == targetType }
        if (target != null) {
          am.setCommunicationDevice(target)
        } else {
          // Fallback to legacy toggle if device not found
          am.isSpeakerphoneOn = on
        }
      } else {
        am.isSpeakerphoneOn = on
      }
      // Resolves with the requested value, not a read-back of the routing that took effect.
      promise.resolve(on)
    } catch (e: Exception) {
      promise.reject("ZI_AUDIO_ERR", e.message, e)
    }
  }

  @ReactMethod
  fun isSpeakerOn(promise: Promise) {
    try {
      val am = audioManager()
      // On S and newer, a cleared device or any non-speaker device, such as a headset, counts as
      // off.
      val out = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (am.communicationDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
      } else {
        am.isSpeakerphoneOn
      }
      promise.resolve(out)
    } catch (e: Exception) {
      promise.reject("ZI_AUDIO_ERR", e.message, e)
    }
  }

  @ReactMethod
  fun reset(promise: Promise) {
    try {
      val am = audioManager()
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        am.clearCommunicationDevice()
      } else {
        am.isSpeakerphoneOn = false
      }
      // Mode goes back to normal last, after routing is cleared, undoing the communication mode
      // that setSpeakerOn set.
      am.mode = AudioManager.MODE_NORMAL
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("ZI_AUDIO_ERR", e.message, e)
    }
  }
}
