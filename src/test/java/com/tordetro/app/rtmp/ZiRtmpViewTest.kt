/*
 * Drives the RTMP view through its view manager under Robolectric, the way React Native would.
 * Properties go in through updateProperties, and commands through receiveCommand by name, by
 * number or as a numeric string. Each direct event the view emits is queued for the tests to read
 * in order. A loopback ServerSocket plays the RTMP endpoint. nextEvent and waitFor idle the main
 * looper between polls, so work queued on it can run before each check.
 */
package com.tordetro.app.rtmp

import android.os.HandlerThread
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.google.android.filament.Engine
import com.google.android.filament.gltfio.FilamentAsset
import com.pedro.library.rtmp.RtmpCamera2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ZiRtmpViewTest {
  private val app = RuntimeEnvironment.getApplication()
  /** JavaScript's side: each direct event that reaches the emitter. */
  private val events = LinkedBlockingQueue<Pair<String, ReadableMap>>()
  /**
   * Any event sent to a tag other than VIEW_TAG fails the assertion, and a null payload fails the
   * !! check.
   */
  private val emitter = object : RCTEventEmitter {
    override fun receiveEvent(targetTag: Int, eventName: String, event: WritableMap?) {
      assertEquals(VIEW_TAG, targetTag)
      events.add(eventName to event!!)
    }
    override fun receiveTouches(eventName: String, touches: WritableArray, changedIndices: WritableArray) {}
  }
  /**
   * Every JavaScript module asked for resolves to the emitter, so events from the view reach the
   * queue.
   */
  private val reactContext = object : BridgeReactContext(app) {
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = emitter as T
  }
  /**
   * single() requires the package to give exactly one view manager.
   */
  private val manager = ZiRtmpPackage().createViewManagers(reactContext).single() as ZiRtmpViewManager
  private val view = manager.createView(VIEW_TAG, ThemedReactContext(reactContext, app), null, null, null)
  /**
   * Port 0 takes a free port. With a backlog of 50, the system completes a client's connection
   * before accept is called, so the view can report connected first.
   */
  private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))

  @After fun tearDown() {
    manager.onDropViewInstance(view)
    server.close()
  }

  /**
   * The arguments alternate key and value, and are applied as one property update.
   */
  private fun props(vararg pairs: Any) = manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of(*pairs)))

  /**
   * Each round idles the main looper for 40 ms and then waits 20 ms for an event, for up to 10
   * seconds in all.
   */
  private fun nextEvent(): Pair<String, ReadableMap> {
    val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
    while (System.nanoTime() < end) {
      ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS)
      events.poll(20, TimeUnit.MILLISECONDS)?.let { return it }
    }
    throw AssertionError("no event")
  }

  private fun nextStatus() = nextEvent().let { (name, map) -> assertEquals("topStatus", name); map }

  private fun nextBitrate() = nextEvent().let { (name, map) -> assertEquals("topNewBitrate", name); map.getDouble("bitrate").toInt() }

  @Suppress("UNCHECKED_CAST")
  private fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).let { it.isAccessible = true; it.get(this) as T }

  @Test fun streamReportsItsConnectionAndBitrate() {
    manager.receiveCommand(view, "startStream", JavaOnlyArray.of("rtmp://127.0.0.1:${server.localPort}/live/key"))
    assertEquals("connecting", nextStatus().getString("status"))
    assertEquals("connected", nextStatus().getString("status"))
    // The connection is accepted only to close it at once.
    server.accept().close()

    // An integer command with one argument: the bitrate event that follows carries that same
    // value.
    manager.receiveCommand(view, 4, JavaOnlyArray.of(1_000_000))
    assertEquals(1_000_000, nextBitrate())
    // Adaptive: a bitrate over the configured one is brought back to it.
    props("adaptive", true, "video", JavaOnlyMap.of("bitrate", 1_500_000))
    manager.receiveCommand(view, "setBitrate", JavaOnlyArray.of(3_000_000))
    assertEquals(3_000_000, nextBitrate())
    // With adaptive on, a request for 3,000,000 gives two events: first the requested value, then
    // the configured 1,500,000.
    assertEquals(1_500_000, nextBitrate())

    // Settings changed during a stream are the ones the next stream uses.
    props("video", JavaOnlyMap.of("width", 1280, "height", 720, "fps", 24, "bitrate", 1_200_000))
    // A command given as the string "2" ends the stream, reported as disconnected.
    manager.receiveCommand(view, "2", null)
    assertEquals("disconnected", nextStatus().getString("status"))

    // The socket is bound and then closed, so this port refuses connections and the next start
    // fails.
    val closedPort = ServerSocket(0).use { it.localPort }
    manager.receiveCommand(view, CMD_START, JavaOnlyArray.of("rtmp://127.0.0.1:$closedPort/live/key"))
    assertEquals("connecting", nextStatus().getString("status"))
    val failed = nextStatus()
    // The bitrate set during the previous stream, 1,200,000, is the one the new stream was given.
    assertEquals(1_200_000, view.field<RtmpCamera2>("rtmp").bitrate)
    assertEquals("failed", failed.getString("status"))
    assertTrue(failed.getString("reason")!!.isNotBlank())

    // A URL with neither a port nor a stream name still reports connecting before it fails.
    manager.receiveCommand(view, "startStream", JavaOnlyArray.of("rtmp://127.0.0.1/no-stream-name"))
    assertEquals("connecting", nextStatus().getString("status"))
    assertEquals("failed", nextStatus().getString("status"))
  }

  @Test fun threeDimensionalMaskIsLoadedAndPlacedFromTheCalibration() {
    // The model's extents are 0.1 by 0.15 by 0.12.
    val glb = File(app.cacheDir, "mask.glb").apply { writeBytes(glb(floatArrayOf(-0.05f, -0.075f, -0.06f), floatArrayOf(0.05f, 0.075f, 0.06f))) }
    props("video", JavaOnlyMap.of("width", 64, "height", 96), "maskCalib3d", JavaOnlyMap.of("scale", 1.5, "light", 2.0))
    props("maskUri3d", "file://${glb.absolutePath}")
    val renderer = view.field<Any>("renderer3d")
    // The engine is usable only once it has a swap chain, so the wait holds until one exists.
    val engine = waitFor { renderer.field<Engine?>("engine")?.takeIf { it.swapChain != null } }
    val asset = waitFor { renderer.field<FilamentAsset?>("asset") }
    // No face yet: centred, sized as a 0.3 face; the model is 0.15 across, so 2 x scale 1.5 = 3.
    val transform = waitFor {
      // The wait holds until the root's scale leaves 1. Indices 0, 5, 10 and 15 are the diagonal
      // of the 4x4 matrix.
      engine.transformManager.getTransform(engine.transformManager.getInstance(asset.root), null).takeIf { it[0] != 1f }
    }
    assertEquals(listOf(3f, 3f, 3f, 1f), listOf(transform[0], transform[5], transform[10], transform[15]))
    val key = engine.lightManager.getInstance(renderer.field("lightEntity"))
    assertEquals(220000f, engine.lightManager.getIntensity(key))

    // putNull sends maskUri3d as an explicit null, after which the renderer's asset becomes null.
    manager.updateProperties(view, ReactStylesDiffMap(JavaOnlyMap().apply { putNull("maskUri3d") }))
    waitFor { (renderer.field<FilamentAsset?>("asset") == null).takeIf { it } }
  }

  @Test fun releaseStopsTheStreamAndQuitsTheThreads() {
    props("frontCamera", false, "video", JavaOnlyMap.of("width", 32, "height", 32, "fps", 10), "fxEnabled", true)
    manager.receiveCommand(view, CMD_ACTIVE, JavaOnlyArray.of(true))
    manager.receiveCommand(view, CMD_START, JavaOnlyArray.of("rtmp://127.0.0.1:${server.localPort}/live/key"))
    assertEquals("connecting", nextStatus().getString("status"))
    assertEquals("connected", nextStatus().getString("status"))
    val connection = server.accept()

    view.release()
    // If the peer has not closed within 2 seconds, read throws. A read of -1 means the stream
    // closed the connection.
    connection.soTimeout = 2000
    assertEquals(-1, connection.getInputStream().read())
    val threads = listOf(
      view.bgHandler.looper.thread,
      view.field<ZiRtmpHostView.FaceTrackingRunner>("faceRunner").faceHandler.looper.thread,
      view.field<ZiRtmpHostView.SegmentationRunner>("segRunner").segHandler.looper.thread)
    // Each thread gets up to 2 seconds to end, and its name becomes the failure message.
    threads.forEach { it.join(2000); assertFalse(it.name, it.isAlive) }
  }

  /**
   * Like nextEvent, it polls for up to 10 seconds, sleeping 10 ms after each failed check.
   */
  private fun <T : Any> waitFor(check: () -> T?): T {
    val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10)
    while (System.nanoTime() < end) {
      ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS)
      check()?.let { return it }
      Thread.sleep(10)
    }
    throw AssertionError("timed out")
  }

  /** A binary glTF holding one mesh whose POSITION accessor spans min to max. */
  private fun glb(min: FloatArray, max: FloatArray): ByteArray {
    var json = """{"asset":{"version":"2.0"},"meshes":[{"primitives":[{"attributes":{"POSITION":0}}]}],""" +
      """"accessors":[{"componentType":5126,"count":8,"type":"VEC3","min":${min.toList()},"max":${max.toList()}}]}"""
    // Chunks in a binary glTF must be 4-byte aligned, so the JSON is padded with spaces.
    while (json.length % 4 != 0) json += " "
    // The 20 bytes are a 12-byte file header (magic, version 2, total length) followed by an
    // 8-byte chunk header (chunk length, chunk type).
    return ByteBuffer.allocate(20 + json.length).order(ByteOrder.LITTLE_ENDIAN)
      .putInt(0x46546C67).putInt(2).putInt(20 + json.length)
      .putInt(json.length).putInt(0x4E4F534A).put(json.toByteArray()).array()
  }

  /**
   * Commands given as plain numbers: 1 starts a stream, as the connecting status that follows it
   * shows.
   */
  private companion object {
    const val VIEW_TAG = 11
    const val CMD_START = 1
    const val CMD_ACTIVE = 5
  }
}
