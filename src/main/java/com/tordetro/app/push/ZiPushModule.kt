package com.tordetro.app.push

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = ZiPushModule.NAME)
class ZiPushModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  private fun powerManager(): PowerManager =
    reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager

  @ReactMethod
  fun isIgnoringBatteryOptimizations(promise: Promise) {
    try {
      promise.resolve(powerManager().isIgnoringBatteryOptimizations(reactApplicationContext.packageName))
    } catch (e: Exception) {
      promise.reject("ZI_PUSH_ERR", e.message, e)
    }
  }

  @ReactMethod
  fun requestIgnoreBatteryOptimizations(promise: Promise) {
    try {
      val intent =
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
          data = Uri.parse("package:${reactApplicationContext.packageName}")
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
      reactApplicationContext.startActivity(intent)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("ZI_PUSH_ERR", e.message, e)
    }
  }

  @ReactMethod
  fun openBatterySettings(promise: Promise) {
    try {
      val intent =
        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
          addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
      reactApplicationContext.startActivity(intent)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("ZI_PUSH_ERR", e.message, e)
    }
  }

  @ReactMethod
  fun startPushService(topic: String, base: String, promise: Promise) {
    try {
      val intent = Intent(reactApplicationContext, ZiPushService::class.java)
      intent.putExtra(ZiPushService.EXTRA_TOPIC, topic)
      intent.putExtra(ZiPushService.EXTRA_BASE, base.ifBlank { "wss://ntfy.messenger.example" })
      ContextCompat.startForegroundService(reactApplicationContext, intent)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("ZI_PUSH_ERR", e.message, e)
    }
  }

  @ReactMethod
  fun stopPushService(promise: Promise) {
    try {
      reactApplicationContext.stopService(Intent(reactApplicationContext, ZiPushService::class.java))
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("ZI_PUSH_ERR", e.message, e)
    }
  }

  @ReactMethod
  fun setCallAuth(apiBase: String, token: String, promise: Promise) {
    try {
      reactApplicationContext.getSharedPreferences(ZiPushService.PREF, Context.MODE_PRIVATE)
        .edit()
        .putString(ZiPushService.PREF_API, apiBase)
        .putString(ZiPushService.PREF_TOKEN, token)
        .apply()
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("ZI_PUSH_ERR", e.message, e)
    }
  }

  @ReactMethod
  fun cancelCallNotifications(promise: Promise) {
    try {
      val nm =
        reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        for (sbn in nm.activeNotifications) {
          if (sbn.notification?.channelId == ZiPushService.CHANNEL_CALL) nm.cancel(sbn.id)
        }
      }
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("ZI_PUSH_ERR", e.message, e)
    }
  }

  companion object {
    const val NAME = "ZiPushModule"
  }
}
