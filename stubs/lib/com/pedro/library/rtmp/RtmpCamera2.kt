/*
 * Stand-in for RootEncoder's RTMP camera stream (RootEncoder is on JitPack only, not served here),
 * with only the members that ZiRtmpHostView calls.
 * The stream: startStream parses an rtmp:// or rtmps:// URL (host, port 1935 unless given, app and
 * stream name) and opens a TCP connection to it off the caller's thread, reporting started, then
 * success or failure with the reason to the ConnectChecker; a malformed URL fails at once, with no
 * connection. stopStream closes it and reports the disconnect. A bitrate set on the fly while
 * streaming is reported as the stream's new bitrate. No media is encoded or sent.
 * The camera is a device: while the preview runs, frame listeners get one RGBA frame of a solid
 * colour at the prepared size and frame rate.
 */
package com.pedro.library.rtmp

import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.library.view.OpenGlView
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList

class RtmpCamera2(private val glView: OpenGlView, private val checker: ConnectChecker) {

  private var width = 640
  private var height = 480
  private var fps = 30
  var bitrate = 0
    private set
  @Volatile var isStreaming = false
    private set
  @Volatile var isOnPreview = false
    private set
  var isAudioMuted = false
    private set
  var cameraFacing = CameraHelper.Facing.BACK
    private set
  private var socket: Socket? = null
  private var camera: Thread? = null
  private val frameListeners = CopyOnWriteArrayList<(ByteBuffer, Int, Int) -> Unit>()

  fun prepareVideo(width: Int, height: Int, fps: Int, bitrate: Int, iFrameInterval: Int, rotation: Int): Boolean {
    if (width <= 0 || height <= 0 || fps <= 0) return false
    this.width = width
    this.height = height
    this.fps = fps
    this.bitrate = bitrate
    glView.setEncoderSize(width, height)
    return true
  }

  fun prepareAudio(bitrate: Int, sampleRate: Int, isStereo: Boolean): Boolean = bitrate > 0 && sampleRate > 0

  fun disableAudio() { isAudioMuted = true }

  fun enableAudio() { isAudioMuted = false }

  fun addFrameListener(listener: (ByteBuffer, Int, Int) -> Unit) { frameListeners.add(listener) }

  fun removeFrameListener(listener: (ByteBuffer, Int, Int) -> Unit) { frameListeners.remove(listener) }

  fun startPreview(facing: CameraHelper.Facing) {
    cameraFacing = facing
    if (isOnPreview) return
    isOnPreview = true
    val frame = ByteBuffer.allocateDirect(width * height * 4)
    while (frame.hasRemaining()) frame.putInt(0x3366CCFF)  // opaque blue, RGBA
    val w = width; val h = height; val period = 1000L / fps
    camera = Thread({
      try {
        while (isOnPreview) {
          frameListeners.forEach { it(frame.duplicate().also { b -> b.rewind() }, w, h) }
          Thread.sleep(period)
        }
      } catch (_: InterruptedException) {}
    }, "RtmpCamera2").also { it.start() }
  }

  fun stopPreview() {
    isOnPreview = false
    camera?.interrupt()
    camera = null
  }

  fun switchCamera() {
    cameraFacing = if (cameraFacing == CameraHelper.Facing.FRONT) CameraHelper.Facing.BACK else CameraHelper.Facing.FRONT
  }

  fun startStream(url: String) {
    if (isStreaming) return
    isStreaming = true
    checker.onConnectionStarted(url)
    val match = URL_PATTERN.matchEntire(url)
    if (match == null) {
      isStreaming = false
      checker.onConnectionFailed("Endpoint malformed, should be: rtmp://ip:port/appname/streamname")
      return
    }
    val host = match.groupValues[2]
    val port = match.groupValues[3].ifEmpty { "1935" }.toInt()
    Thread({
      val s = Socket()
      try {
        s.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
        socket = s
        if (isStreaming) checker.onConnectionSuccess() else s.close()
      } catch (e: IOException) {
        s.close()
        isStreaming = false
        checker.onConnectionFailed("Connection failed: ${e.message ?: e.javaClass.simpleName}")
      }
    }, "RtmpCamera2-connect").start()
  }

  fun stopStream() {
    if (!isStreaming) return
    isStreaming = false
    socket?.close()
    socket = null
    checker.onDisconnect()
  }

  fun setVideoBitrateOnFly(bitrate: Int) {
    this.bitrate = bitrate
    if (isStreaming && socket != null) checker.onNewBitrate(bitrate.toLong())
  }

  private companion object {
    /** scheme, host, optional port, app, stream name */
    val URL_PATTERN = Regex("^(rtmps?)://([^/:]+)(?::(\\d+))?/([^/]+)/(.+)$")
    const val CONNECT_TIMEOUT_MS = 5000
  }
}
