package com.tordetro.app.push

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Receives the "Decline" tap on the incoming‑call notification and reports
 * the declined call to the call‑signalling API.
 */
class ZiCallActionReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_DECLINE = "com.tordetro.app.CALL_DECLINE"
        const val EXTRA_ROOM = "room"
        const val EXTRA_NOTIF_ID = "notif_id"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val room = intent.getStringExtra(EXTRA_ROOM) ?: ""
        val notifId = intent.getIntExtra(EXTRA_NOTIF_ID, 0)

        // Dismiss the notification immediately.
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(notifId)
        } catch (_: Throwable) { }

        if (room.isBlank()) return

        val prefs = context.getSharedPreferences(ZiPushService.PREF, Context.MODE_PRIVATE)
        val apiBase = prefs.getString(ZiPushService.PREF_API, "") ?: ""
        val token = prefs.getString(ZiPushService.PREF_TOKEN, "") ?: ""
        if (apiBase.isBlank() || token.isBlank()) return

        val pending = goAsync()
        Thread {
            try {
                val url = "${apiBase.trimEnd('/')}/live/ApiVideoCall.php?action=answer_call"
                val body = JSONObject().put("room", room).put("accept", false).toString()
                val req = Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer $token")
                    .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                    .build()
                val client = OkHttpClient.Builder()
                    .callTimeout(8, TimeUnit.SECONDS)
                    .build()
                client.newCall(req).execute().use { /* fire & forget */ }
            } catch (_: Throwable) { }
            try { pending.finish() } catch (_: Throwable) { }
        }.start()
    }
}
