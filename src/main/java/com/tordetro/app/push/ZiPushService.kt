/*
 * Keeps a foreground service alive that holds a WebSocket subscription to an ntfy topic and turns
 * each incoming message event into a system notification. onStartCommand takes the topic and base
 * from the intent or from saved preferences, saves them, creates the channels, enters the
 * foreground and calls connect. connect opens the socket; its listener passes messages to
 * handleNtfy, and failures or closes go through scheduleReconnect with exponential backoff.
 * handleNtfy chooses by the prefix of the click URL: sweep away call notifications, post a
 * full-screen call notification, or post a message notification, where the last two may fetch an
 * avatar through downloadAvatar. onDestroy uses the shared stopped flag and handler to halt any
 * reconnect loop.
 */
package com.tordetro.app.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat

import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/**
 * Servizio in foreground che mantiene viva la connessione WebSocket a ntfy per
 * ricevere le notifiche (messaggi e chiamate) in background.
 */
class ZiPushService : Service() {

    /**
     * Holds the current socket; each connect closes and replaces it, and onDestroy closes it with
     * code 1000. Volatile, as okhttp's callbacks compare against it on their own thread.
     */
    @Volatile private var ws: WebSocket? = null
    /**
     * Built on the first connect and reused for every reconnect; readTimeout 0 turns off the read
     * timeout so an idle subscription is not dropped, while 30 s pings still check the link.
     */
    private var client: OkHttpClient? = null
    private var topic: String = ""
    private var base: String = DEFAULT_BASE
    /**
     * Backoff in milliseconds: reset to 2000 whenever a message arrives, doubled after each
     * scheduled retry and capped at 60000, so successive retries wait 2, 4, 8, 16, 32, 60, 60 s.
     */
    private var reconnectDelay = 2000L
    /**
     * Set in onDestroy so that pending or late reconnects stop; cleared again on every start.
     */
    private var stopped = false
    /**
     * Main-looper handler that runs the delayed reconnects, so onDestroy can remove them all at
     * once.
     */
    private val handler = Handler(Looper.getMainLooper())
    // Client riutilizzato per scaricare gli avatar (notifiche chiamata/messaggi).
    // Gli host consentiti sono verificati in downloadAvatar (SSRF).
    private val imgClient by lazy {
        OkHttpClient.Builder().callTimeout(5, TimeUnit.SECONDS).build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Intent extras take precedence over stored prefs; a sticky restart with a null intent falls
     * back to the saved topic and base. A blank topic stops the service before it enters the
     * foreground.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = prefs()
        topic = intent?.getStringExtra(EXTRA_TOPIC) ?: prefs.getString(PREF_TOPIC, "") ?: ""
        base = intent?.getStringExtra(EXTRA_BASE) ?: prefs.getString(PREF_BASE, DEFAULT_BASE) ?: DEFAULT_BASE
        if (topic.isBlank()) { stopSelf(); return START_NOT_STICKY }
        // Saving the values here lets a later null-intent restart reconnect to the same endpoint.
        prefs.edit().putString(PREF_TOPIC, topic).putString(PREF_BASE, base).apply()
        ensureChannels()
        startForegroundCompat()
        // Companion flag that tells other code the service is active.
        running = true
        stopped = false
        connect()
        return START_STICKY
    }

    private fun prefs() = getSharedPreferences(PREF, Context.MODE_PRIVATE)

    private fun startForegroundCompat() {
        val notif = fgNotification()
        // From API 34 the foreground service type must be passed explicitly; dataSync is the type
        // declared here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(FG_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(FG_ID, notif)
        }
    }

    private fun connect() {
        // Guards against a reconnect callback that fires after onDestroy.
        if (stopped) return
        if (client == null) {
            client = OkHttpClient.Builder()
                .pingInterval(30, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .build()
        }
        val wsUrl = base.trimEnd('/') + "/" + topic + "/ws"
        val req = Request.Builder().url(wsUrl).build()
        // OkHttp runs listener callbacks on its own thread, so handleNtfy, and with it any avatar
        // download, runs off the main thread.
        ws?.close(1000, "replaced")
        ws = client!!.newWebSocket(req, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Any received message shows the connection is healthy, so the backoff starts
                // again from 2 s.
                reconnectDelay = 2000L
                handleNtfy(text)
            }
            // A failure or a clean close of the current socket schedules a reconnect unless the
            // service is stopped; a replaced socket's close schedules nothing. A server's close
            // frame is answered, so that onClosed follows at once.
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { if (webSocket === ws) scheduleReconnect() }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { if (webSocket === ws) scheduleReconnect() }
        })
    }

    private fun scheduleReconnect() {
        if (stopped) return
        // This retry uses the current delay; the doubled value applies only to the next one.
        handler.postDelayed({ connect() }, reconnectDelay)
        reconnectDelay = (reconnectDelay * 2).coerceAtMost(60000L)
    }

    private fun handleNtfy(text: String) {
        try {
            val obj = JSONObject(text)
            // Only ntfy "message" events produce notifications; every other event type is dropped.
            if (obj.optString("event") != "message") return
            val title = obj.optString("title", "Zi-Chat")
            val body = obj.optString("message", "")
            val click = obj.optString("click", "")
            // URL dell'avatar del contatto. Scaricato più sotto.
            val icon = obj.optString("icon", "")
            // The ntfy id keys the notification and PendingIntent ids, so a repeated id updates a
            // notification instead of adding one; the current time is the fallback.
            val id = obj.optString("id", System.currentTimeMillis().toString())
            when {
                // tordetro://call-cancel = la CHIAMANTE ha riattaccato: zittisci/rimuovi
                // subito l'overlay di chiamata ENTRANTE su questo dispositivo.
                click.startsWith("tordetro://call-cancel") -> {
                    cancelCallNotifications()
                }
                click.startsWith("tordetro://call") -> postCallNotification(title, body, click, icon, id)
                else -> postMessageNotification(title, body, click, icon, id)
            }
        } catch (_: Throwable) { /* payload non valido: ignora */ }
    }

    private fun postMessageNotification(title: String, body: String, click: String, iconUrl: String, id: String) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // In-app deep links open directly as VIEW intents limited to this package; any other click
        // value launches the app's entry activity and carries that value in the zi_click extra.
        val openIntent = if (click.startsWith("tordetro://")) {
            Intent(Intent.ACTION_VIEW, Uri.parse(click)).apply {
                setPackage(packageName)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        } else {
            (packageManager.getLaunchIntentForPackage(packageName) ?: Intent()).apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                if (click.isNotBlank()) putExtra("zi_click", click)
            }
        }
        val piFlags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // Using id.hashCode() as the request code keeps PendingIntents for different messages
        // apart, since with FLAG_UPDATE_CURRENT a shared one would have its extras overwritten.
        val pi = PendingIntent.getActivity(this, id.hashCode(), openIntent, piFlags)
        val builder = NotificationCompat.Builder(this, CHANNEL_MSG)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)
        if (iconUrl.isNotBlank()) {
            // If the download fails or is refused, the notification is posted without a large
            // icon.
            downloadAvatar(iconUrl)?.let { builder.setLargeIcon(it) }
        }
        nm.notify(id.hashCode(), builder.build())
    }

    // Rimuove dalla tendina TUTTE le notifiche del canale chiamate = l'overlay
    // di chiamata entrante scompare (la chiamante ha riattaccato).
    private fun cancelCallNotifications() {
        try {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Reading channelId needs API 26, so below that nothing is cancelled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                for (sbn in nm.activeNotifications) {
                    if (sbn.notification?.channelId == CHANNEL_CALL) nm.cancel(sbn.id)
                }
            }
        } catch (_: Throwable) {}
    }

    private fun postCallNotification(title: String, body: String, click: String, iconUrl: String, id: String) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The "call", "acc" and "dec" prefixes give the notification and its PendingIntents
        // different request codes, all derived from the same message id.
        val notifId = ("call$id").hashCode()
        val piFlags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        val answerIntent = Intent(Intent.ACTION_VIEW, Uri.parse(click)).apply {
            setPackage(packageName)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val answerPi = PendingIntent.getActivity(this, notifId, answerIntent, piFlags)
        val separator = if (click.contains("?")) "&" else "?"
        val acceptUri = Uri.parse(click + separator + "cta=accept")
        val acceptIntent = Intent(Intent.ACTION_VIEW, acceptUri).apply {
            setPackage(packageName)
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val acceptPi = PendingIntent.getActivity(this, ("acc$id").hashCode(), acceptIntent, piFlags)
        // La stanza arriva nel click URL come ?room=…
        val room = try { Uri.parse(click).getQueryParameter("room") ?: "" } catch (_: Throwable) { "" }
        // notif_id lets the receiver dismiss this exact notification.
        val declineIntent = Intent(this, ZiCallActionReceiver::class.java).apply {
            action = ZiCallActionReceiver.ACTION_DECLINE
            putExtra(ZiCallActionReceiver.EXTRA_ROOM, room)
            putExtra(ZiCallActionReceiver.EXTRA_NOTIF_ID, notifId)
        }
        val declinePi = PendingIntent.getBroadcast(this, ("dec$id").hashCode(), declineIntent, piFlags)

        // The avatar is fetched synchronously so the caller icon is set before the notification is
        // posted.
        val avatar = if (iconUrl.isNotBlank()) downloadAvatar(iconUrl) else null
        val caller = Person.Builder()
            .setName(if (body.isNotBlank()) body else title)
            .apply { if (avatar != null) setIcon(IconCompat.createWithBitmap(avatar)) }
            .build()
        // The caller's name is the body when present, otherwise the title; CallStyle takes the
        // decline intent first, then the accept intent.
        val builder = NotificationCompat.Builder(this, CHANNEL_CALL)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, declinePi, acceptPi))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setFullScreenIntent(answerPi, true)
        // Because the notification is ongoing and cannot be swiped away, it stays until cancelled
        // by notifId or by cancelCallNotifications.
        nm.notify(notifId, builder.build())
    }

    // Scarica l'avatar inserito dal server nella notifica (messaggi e chiamate).
    // Solo host consentiti (SSRF), limite 3 MB, timeout totale 5 s; qualunque
    // errore -> null = nessun avatar.
    private fun downloadAvatar(url: String): Bitmap? {
        // An unparsable URL or one without a host returns null before any network access.
        val host = try { Uri.parse(url).host } catch (_: Throwable) { null } ?: return null
        if (host != "www.pushnode.example" && host != "pushnode.example") return null
        return try {
            imgClient.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val body = resp.body ?: return@use null
                val bytes = body.bytes()
                // Bodies over 3,000,000 bytes are discarded, and decodeByteArray yields null for
                // bytes that are not an image.
                if (bytes.size > 3_000_000) return@use null
                android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        } catch (_: Throwable) { null }
    }

    private fun fgNotification(): Notification {
        val b = NotificationCompat.Builder(this, CHANNEL_FG)
            .setSmallIcon(applicationInfo.icon)
            .setContentTitle(fgText())
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setOngoing(true)
            .setShowWhen(false)
            .setSilent(true)
        return b.build()
    }

    /**
     * The label follows the device language; any language not listed falls back to English.
     */
    private fun fgText(): String = when (Locale.getDefault().language) {
        "it" -> "Notifiche attive"; "fr" -> "Notifications activées"
        "es" -> "Notificaciones activas"; "de" -> "Benachrichtigungen aktiv"
        else -> "Notifications on"
    }

    private fun ensureChannels() {
        // Notification channels exist only on API 26 and later; creating them again on every start
        // is allowed, and an existing channel keeps the importance the user set.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        val fg = NotificationChannel(CHANNEL_FG, "Servizio Zi-Chat", NotificationManager.IMPORTANCE_MIN)
        nm.createNotificationChannel(fg)
        val msg = NotificationChannel(CHANNEL_MSG, "Messaggi", NotificationManager.IMPORTANCE_HIGH)
        nm.createNotificationChannel(msg)
        val call = NotificationChannel(CHANNEL_CALL, "Chiamate", NotificationManager.IMPORTANCE_HIGH).apply {
            setShowBadge(true)
            // Public visibility shows the full call details on the lock screen.
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(call)
    }

    override fun onDestroy() {
        // Set before closing, so the onClosed callback that close triggers does not schedule
        // another connect.
        stopped = true
        running = false
        try { ws?.close(1000, "stop") } catch (_: Throwable) {}
        // Drops any reconnect that is already queued.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    companion object {
        /**
         * The same id on every start updates the ongoing notification instead of adding a second
         * one.
         */
        private const val FG_ID = 4201
        const val DEFAULT_BASE = "wss://ntfy.pushnode.example"

        const val EXTRA_TOPIC = "topic"
        const val EXTRA_BASE = "base"

        const val PREF = "zi_push_prefs"
        const val PREF_TOPIC = "topic"
        const val PREF_BASE = "base"

        const val PREF_TOKEN = "auth_token"
        const val PREF_API = "api_base"

        const val CHANNEL_FG = "zi_push_fg"
        const val CHANNEL_MSG = "zi_push_msg"
        const val CHANNEL_CALL = "zi_call"

        /**
         * Volatile because it is written by the service and may be read from other threads.
         */
        @Volatile var running = false
    }
}
