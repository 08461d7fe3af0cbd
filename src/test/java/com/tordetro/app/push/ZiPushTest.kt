package com.tordetro.app.push

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import androidx.core.app.NotificationCompat
import org.robolectric.RuntimeEnvironment
import com.facebook.react.bridge.BridgeReactContext
import com.tordetro.stubs.CallApiStandIn
import com.tordetro.stubs.NtfyStandIn
import com.tordetro.stubs.ResultPromise
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ZiPushTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = ZiPushPackage().createNativeModules(BridgeReactContext(app)).single() as ZiPushModule
  private val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  private val ntfy = NtfyStandIn()
  /**
   * Set by startService, and cleared by a test that destroys the service itself, so tearDown never
   * destroys it a second time.
   */
  private var service: ServiceController<ZiPushService>? = null

  @After fun tearDown() {
    service?.destroy()
    ntfy.close()
  }

  private fun call(block: (ResultPromise) -> Unit): Any? = ResultPromise().also(block).await()

  /** Starts the service as JavaScript does, and runs what the system would start. */
  private fun startService(topic: String) {
    assertEquals(true, call { module.startPushService(topic, ntfy.base, it) })
    val intent = shadowOf(app).nextStartedService
    // Calls create() and then onStartCommand with flags 0 and start id 1.
    service = Robolectric.buildService(ZiPushService::class.java, intent).create().startCommand(0, 1)
    // The subscription opens asynchronously. Waiting for exactly one subscriber keeps later
    // publishes from arriving before it.
    waitFor { ntfy.subscriberCount(topic) == 1 }
  }

  private fun publish(topic: String, text: String, vararg headers: Pair<String, String>) {
    val req = Request.Builder().url(ntfy.base.replace("ws://", "http://") + "/" + topic)
      .apply { headers.forEach { (k, v) -> header(k, v) } }.post(text.toRequestBody()).build()
    OkHttpClient().newCall(req).execute().use { assertTrue(it.isSuccessful) }
  }

  /**
   * Polls every 20 ms and idles the main looper on each turn. It fails with "timed out" once the
   * deadline of the given seconds has passed.
   */
  private fun waitFor(seconds: Long = 10, check: () -> Boolean) {
    val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
    while (!check()) {
      assertTrue("timed out", System.nanoTime() < end)
      ShadowLooper.idleMainLooper()
      Thread.sleep(20)
    }
  }

  /** Advances the main looper's clock until the topic has a subscriber again; returns how long that took. */
  private fun resubscribeTime(topic: String): Long {
    // Under Robolectric, uptimeMillis follows the main looper's clock. The result is therefore
    // time the test advanced, not wall time.
    val dropped = SystemClock.uptimeMillis()
    while (ntfy.subscriberCount(topic) == 0) {
      // Each turn moves the looper's clock 100 ms and runs whatever falls due. The sleep lets work
      // off the main thread progress in real time.
      ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
      Thread.sleep(20)
      // Caps the wait at 60 s of looper time, so a service that never resubscribes fails instead
      // of looping forever.
      assertTrue(SystemClock.uptimeMillis() - dropped < 60_000)
    }
    return SystemClock.uptimeMillis() - dropped
  }

  private fun notifications(channel: String) = shadowOf(nm).allNotifications.filter { it.channelId == channel }

  /**
   * True when the notification carries FLAG_ONGOING_EVENT.
   */
  private fun ongoing(n: Notification) = n.flags and Notification.FLAG_ONGOING_EVENT != 0

  @Test fun messageIsPostedWhileTheServiceRunsInTheForeground() {
    startService("alice")
    assertNotNull(shadowOf(service!!.get()).lastForegroundNotification)
    // The Title header must become the notification's title and the body its text, on channel
    // zi_push_msg.
    publish("alice", "See you at 8", "Title" to "Bob")
    waitFor { notifications("zi_push_msg").isNotEmpty() }
    val n = notifications("zi_push_msg").single()
    assertEquals("Bob", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    assertEquals("See you at 8", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

    // A new topic replaces the subscription, twice over the same topic too.
    repeat(2) {
      assertEquals(true, call { module.startPushService("alice2", ntfy.base, it) })
      // Delivers the next queued start intent to the same running service, under a new start id.
      service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    }
    waitFor { ntfy.subscriberCount("alice") == 0 && ntfy.subscriberCount("alice2") == 1 }
    // The pause gives a duplicate subscription time to appear. A count of one then shows that
    // restarting on the same topic added no second subscriber.
    Thread.sleep(200)
    assertEquals(1, ntfy.subscriberCount("alice2"))

    assertEquals(true, call { module.stopPushService(it) })
    // Robolectric only records the stop request, so the test destroys the service itself below.
    assertEquals(ZiPushService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
    service!!.destroy()
    service = null
    waitFor { ntfy.subscriberCount("alice2") == 0 }
    assertFalse(ZiPushService.running)
  }

  @Test fun callDeclineReachesTheCallApiAndCancelsSweepCalls() {
    CallApiStandIn("tok").use { api ->
      call { module.setCallAuth(api.base, "tok", it) }
      startService("bob")
      publish("bob", "Carla", "Title" to "Incoming call", "Click" to "tordetro://call?room=r42")
      waitFor { notifications("zi_call").isNotEmpty() }
      val n = notifications("zi_call").single()
      assertTrue(ongoing(n))
      assertEquals(NotificationCompat.CATEGORY_CALL, n.category)
      assertNotNull(n.fullScreenIntent)

      // Fires the decline action and idles the looper so the receiver runs. The call API must then
      // record a refusal for room r42, and the call notification must be gone.
      n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!.send()
      ShadowLooper.idleMainLooper()
      assertEquals(CallApiStandIn.Answer("r42", false), api.nextAnswer())
      assertTrue(notifications("zi_call").isEmpty())

      publish("bob", "Carla", "Click" to "tordetro://call?room=r43")
      waitFor { notifications("zi_call").isNotEmpty() }
      // A call-cancel link for the same room, with an empty body, must remove the ringing call
      // notification.
      publish("bob", "", "Click" to "tordetro://call-cancel?room=r43")
      waitFor { notifications("zi_call").isEmpty() }

      publish("bob", "Dan", "Click" to "tordetro://call?room=r44")
      waitFor { notifications("zi_call").isNotEmpty() }
      // cancelCallNotifications clears a ringing call from JavaScript without any push.
      assertEquals(true, call { module.cancelCallNotifications(it) })
      assertTrue(notifications("zi_call").isEmpty())
    }
  }

  @Test fun declineWithoutATokenOnlyDismisses() {
    CallApiStandIn("").use { api ->
      call { module.setCallAuth(api.base, "", it) }
      // Posts notification 7 on the call channel by hand, and sends the receiver that id and a
      // room directly, without a ringing push.
      nm.notify(7, NotificationCompat.Builder(app, ZiPushService.CHANNEL_CALL).setSmallIcon(app.applicationInfo.icon).build())
      app.sendBroadcast(Intent(app, ZiCallActionReceiver::class.java)
        .putExtra(ZiCallActionReceiver.EXTRA_ROOM, "r1").putExtra(ZiCallActionReceiver.EXTRA_NOTIF_ID, 7))
      ShadowLooper.idleMainLooper()
      assertTrue(shadowOf(nm).allNotifications.isEmpty())
      // With an empty token the notification is still dismissed, but nextAnswer(1) must find no
      // answer sent to the call API.
      assertNull(api.nextAnswer(1))
    }
  }

  @Test fun reconnectsAfterBackoffAndFetchesNoAvatarFromAnotherHost() {
    startService("carol")
    // The first retry waits 2 s of the main looper's clock, after a dropped connection or a
    // server's clean close; the open event that follows starts the backoff again.
    ntfy.restart()
    // restart drops the server's connections, and the first resubscribe must wait at least 2000
    // ms.
    assertTrue(resubscribeTime("carol") >= 2000)
    ntfy.closeAll()
    // The upper bound fails the test if the wait carried over from the restart instead of starting
    // again.
    assertTrue(resubscribeTime("carol") in 2000 until 4000)

    MockWebServer().use { images ->
      images.enqueue(MockResponse().setBody("not fetched"))
      // The Icon URL points at a server other than the ntfy base. The notification must have no
      // large icon, and the image server must get no requests.
      publish("carol", "Hi", "Title" to "Eve", "Icon" to images.url("/eve.png").toString())
      waitFor { notifications("zi_push_msg").isNotEmpty() }
      assertNull(notifications("zi_push_msg").single().getLargeIcon())
      assertEquals(0, images.requestCount)
    }
  }

  @Test fun bootRestartsTheServiceOnTheSavedTopic() {
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    ShadowLooper.idleMainLooper()
    // With no saved topic, the boot broadcast starts nothing.
    assertNull(shadowOf(app).nextStartedService)

    // commit writes synchronously, so the receiver below reads the saved topic and base.
    app.getSharedPreferences(ZiPushService.PREF, Context.MODE_PRIVATE).edit()
      .putString(ZiPushService.PREF_TOPIC, "dave").putString(ZiPushService.PREF_BASE, ntfy.base).commit()
    app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
    ShadowLooper.idleMainLooper()
    val intent = shadowOf(app).nextStartedService
    assertEquals(ZiPushService::class.java.name, intent.component?.className)
    assertEquals("dave", intent.getStringExtra(ZiPushService.EXTRA_TOPIC))
    assertEquals(ntfy.base, intent.getStringExtra(ZiPushService.EXTRA_BASE))
  }

  @Test fun batteryOptimisationCalls() {
    val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
    shadowOf(pm).setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(true, call { module.isIgnoringBatteryOptimizations(it) })
    shadowOf(pm).setIgnoringBatteryOptimizations(app.packageName, false)
    assertEquals(false, call { module.isIgnoringBatteryOptimizations(it) })

    // The request must target this package through a package: URI.
    call { module.requestIgnoreBatteryOptimizations(it) }
    val request = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, request.action)
    assertEquals("package:${app.packageName}", request.dataString)
    call { module.openBatterySettings(it) }
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }
}
