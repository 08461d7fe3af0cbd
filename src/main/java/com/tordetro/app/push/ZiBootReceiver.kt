package com.tordetro.app.push

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat

class ZiBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED) return
        val prefs = context.getSharedPreferences(ZiPushService.PREF, Context.MODE_PRIVATE)
        val topic = prefs.getString(ZiPushService.PREF_TOPIC, "") ?: ""
        if (topic.isBlank()) return
        val serviceIntent = Intent(context, ZiPushService::class.java)
        serviceIntent.putExtra(ZiPushService.EXTRA_TOPIC, topic)
        serviceIntent.putExtra(ZiPushService.EXTRA_BASE, prefs.getString(ZiPushService.PREF_BASE, "wss://ntfy.messenger.example"))
        try {
            ContextCompat.startForegroundService(context, serviceIntent)
        } catch (_: Throwable) {
        }
    }
}
