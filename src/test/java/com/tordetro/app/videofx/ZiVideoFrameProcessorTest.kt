package com.tordetro.app.videofx

import android.graphics.Bitmap
import android.graphics.Color
import com.facebook.react.bridge.BridgeReactContext
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.oney.WebRTCModule.videoEffects.ProcessorProvider
import com.oney.WebRTCModule.videoEffects.VideoEffectProcessor
import com.tordetro.stubs.ResultPromise
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoFrame
import java.io.File
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZiVideoFrameProcessorTest {
  private val app = RuntimeEnvironment.getApplication()
  private val module = ZiVideoFxPackage().createNativeModules(BridgeReactContext(app)).single() as ZiVideoFxModule
  private val outputs = ArrayList<VideoFrame>()
  private val effect = VideoEffectProcessor(ProcessorProvider.getProcessor("zi_fx_processor"), null).apply {
    setSink { frame -> frame.retain(); outputs.add(frame) }
  }
  private val capture = Executors.newSingleThreadExecutor()

  init {
    // The system creates the manifest's providers as the app starts; ML Kit's sets up its context.
    if (runCatching { MlKitContext.getInstance() }.isFailure) {
      Robolectric.setupContentProvider(MlKitInitProvider::class.java, "com.tordetro.app.mlkitinitprovider")
    }
  }

  @After fun tearDown() {
    ResultPromise().also { module.clear(it) }.await()
    capture.shutdown()
  }

  /** A frame whose left half has lumaLeft and right half lumaRight, with grey chroma. */
  private fun frame(width: Int, height: Int, rotation: Int = 0, lumaLeft: Int = 128, lumaRight: Int = 128): VideoFrame {
    val buf = JavaI420Buffer.allocate(width, height)
    for (y in 0 until height) for (x in 0 until width) {
      buf.dataY.put(y * buf.strideY + x, (if (x < width / 2) lumaLeft else lumaRight).toByte())
    }
    for (i in 0 until buf.strideU * ((height + 1) / 2)) { buf.dataU.put(i, 128.toByte()); buf.dataV.put(i, 128.toByte()) }
    return VideoFrame(buf, rotation, 1234L)
  }

  /** Runs the frame on a capture thread, as WebRTC does, and gives what reached the sink. */
  private fun process(input: VideoFrame): VideoFrame {
    capture.submit { effect.onFrameCaptured(input) }.get()
    return outputs.removeAt(0)
  }

  private fun png(name: String, width: Int, height: Int, color: (Int) -> Int): String {
    val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    for (y in 0 until height) for (x in 0 until width) bmp.setPixel(x, y, color(x))
    val file = File(app.cacheDir, name)
    file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file.absolutePath
  }

  private fun VideoFrame.luma(x: Int, y: Int) = buffer.toI420()!!.let { it.dataY.get(y * it.strideY + x).toInt() and 0xFF }
  private fun VideoFrame.chroma() = buffer.toI420()!!.let { (it.dataU.get(0).toInt() and 0xFF) to (it.dataV.get(0).toInt() and 0xFF) }

  @Test fun backgroundReplacesTheFrameCentreCroppedAndUpright() {
    val input = frame(4, 4)
    assertSame(input, process(input))

    // 16x8: red left of x=8, blue from it; the centre 8x8 crop, scaled to 4x4, is half and half.
    val bg = png("bg.png", 16, 8) { x -> if (x < 8) Color.RED else Color.BLUE }
    assertEquals(true, ResultPromise().also { module.setFxAssets("file://$bg", null, it) }.await())
    val out = process(frame(4, 4))
    assertEquals(4, out.buffer.width); assertEquals(4, out.buffer.height)
    assertEquals(1234L, out.timestampNs)
    val red = 82; val blue = 41
    for (y in 0 until 4) {
      assertEquals(listOf(red, red, blue, blue), (0 until 4).map { out.luma(it, y) })
    }
    // A second background of the same size replaces the first on the next frame.
    val blueBg = png("bg2.png", 16, 8) { Color.BLUE }
    ResultPromise().also { module.setFxAssets("file://$blueBg", null, it) }.await()
    val next = process(frame(4, 4))
    assertEquals(List(4) { blue }, (0 until 4).map { next.luma(it, 0) })

    val rotated = process(frame(4, 2, rotation = 90))
    assertEquals(0, rotated.rotation)
    assertEquals(2, rotated.buffer.width); assertEquals(4, rotated.buffer.height)

    ResultPromise().also { module.clear(it) }.await()
    val plain = frame(4, 4)
    assertSame(plain, process(plain))
  }

  @Test fun conversionsKeepBlackWhiteAndGrey() {
    // A mask alone runs the frame through both conversions; no face is found, so nothing is drawn.
    val mask = png("mask.png", 2, 2) { Color.GREEN }
    ResultPromise().also { module.setFxAssets(null, mask, it) }.await()
    val input = frame(4, 2, lumaLeft = 16, lumaRight = 235)
    val out = process(input)
    assertNotSame(input, out)
    assertEquals(listOf(16, 16, 235, 235), (0 until 4).map { out.luma(it, 1) })
    assertEquals(128 to 128, out.chroma())
  }
}
