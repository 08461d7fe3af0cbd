/*
 * The native view behind each JavaScript ZiRtmpView: RootEncoder's camera preview and an RTMP
 * camera stream, with the live effects. Stream status and bitrate go to JavaScript as the direct
 * events that ZiRtmpViewManager exports. While effects are on, each camera frame reaches
 * FaceTrackingTick and SegmentationTick, which hand it to their runners' threads: the face runner
 * poses the 3D mask from the landmarker and keeps the face box for the 2D mask, and the
 * segmentation runner composes the background and 2D mask into the image filter over the camera.
 * Downloads and decoding run on bgHandler; release() stops everything and quits the threads.
 */
package com.tordetro.app.rtmp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import com.google.android.gms.tasks.Tasks
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.gl.render.filters.SurfaceFilterRender
import com.pedro.encoder.input.gl.render.filters.`object`.ImageObjectFilterRender
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.library.rtmp.RtmpCamera2
import com.pedro.library.view.OpenGlView
import com.tordetro.app.videofx.ZiVideoFrameProcessor
import com.tordetro.app.videofx.ZiVideoFxConfigStore
import com.tordetro.app.videofx.gl.Zi3dMaskRenderer
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlin.math.atan2
import kotlin.math.hypot

class ZiRtmpHostView(private val reactContext: ThemedReactContext) :
    FrameLayout(reactContext), ConnectChecker {

    companion object {
        private const val TAG = "ZiRtmpHostView"
        private const val LANDMARKER_MODEL = "face_landmarker.task"
        private const val LANDMARK_COUNT = 468
    }

    private val openGlView = OpenGlView(reactContext)
    private val rtmp = RtmpCamera2(openGlView, this)
    private val bgThread = BgThreadFactory()
    val bgHandler = Handler(bgThread.looper)
    private val mainHandler = MainHandlerFactory()
    private val faceRunner = FaceTrackingRunner()
    private val segRunner = SegmentationRunner()
    private val fxStore = ZiVideoFxConfigStore.getInstance()
    private val imageFilter = ImageObjectFilterRender()

    private var width = 720; private var height = 1280; private var fps = 30
    private var videoBitrate = 2_500_000; private var gop = 2; private var rotation = 0
    private var sampleRate = 44100; private var stereo = false; private var audioBitrate = 128_000
    private var adaptive = false
    private var frontCamera = true
    private var fxEnabled = false
    private var backgroundUri: String? = null
    private var maskUri: String? = null
    private var overlayMode = false

    var maskUri3d: String? = null
        private set
    private var maskCategory3d: String? = null
    @Volatile var c3dScale = 1f
    @Volatile var c3dOffX = 0f
    @Volatile var c3dOffY = 0f
    @Volatile var c3dOffZ = 0f
    @Volatile var c3dRotOffX = 0f
    @Volatile var c3dRotOffY = 0f
    @Volatile var c3dRotOffZ = 0f
    @Volatile var c3dBaseRotX = 0f
    @Volatile var c3dBaseRotY = 0f
    @Volatile var c3dBaseRotZ = 0f
    @Volatile var c3dLight = 1f
    @Volatile var c3dHelmet = false
    private var c3dRes = 35

    @Volatile private var renderer3d: Zi3dMaskRenderer? = null
    private var surfaceFilter: SurfaceFilterRender? = null
    private var landmarker: FaceLandmarker? = null
    private var faceTick: FaceTrackingTick? = null
    private var segTick: SegmentationTick? = null
    /** The last face box in frame pixels, or null while no face is found. */
    @Volatile private var faceRect: RectF? = null

    init {
        addView(openGlView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        prepareVideo()
        prepareAudio()
    }

    // ── Stream ────────────────────────────────────────────────────────────

    fun setVideoConfig(width: Int, height: Int, fps: Int, bitrate: Int, gop: Int) {
        this.width = width; this.height = height; this.fps = fps; videoBitrate = bitrate; this.gop = gop
        prepareVideo()
    }

    fun setAudioConfig(sampleRate: Int, stereo: Boolean, bitrate: Int) {
        this.sampleRate = sampleRate; this.stereo = stereo; audioBitrate = bitrate
        prepareAudio()
    }

    // A running stream keeps the settings it started with; startStream prepares the next one
    // with the settings held then.
    private fun prepareVideo() {
        if (!rtmp.isStreaming) rtmp.prepareVideo(width, height, fps, videoBitrate, gop, rotation)
    }

    private fun prepareAudio() {
        if (!rtmp.isStreaming) rtmp.prepareAudio(audioBitrate, sampleRate, stereo)
    }

    fun setMutedProp(muted: Boolean) = if (muted) rtmp.disableAudio() else rtmp.enableAudio()

    fun setAdaptiveProp(adaptive: Boolean) { this.adaptive = adaptive }

    fun setRotationProp(rotation: Int) {
        this.rotation = rotation
        prepareVideo()
    }

    fun setFrontCameraProp(front: Boolean) {
        frontCamera = front
        if (rtmp.isOnPreview && (rtmp.cameraFacing == CameraHelper.Facing.FRONT) != front) rtmp.switchCamera()
    }

    fun setActive(active: Boolean) {
        if (active) {
            if (!rtmp.isOnPreview) rtmp.startPreview(if (frontCamera) CameraHelper.Facing.FRONT else CameraHelper.Facing.BACK)
        } else {
            if (rtmp.isStreaming) rtmp.stopStream()
            rtmp.stopPreview()
        }
    }

    fun startStream(url: String) {
        if (!rtmp.isStreaming) { prepareVideo(); prepareAudio(); rtmp.startStream(url) }
    }

    fun stopStream() = rtmp.stopStream()

    fun switchCamera() {
        rtmp.switchCamera()
        frontCamera = rtmp.cameraFacing == CameraHelper.Facing.FRONT
    }

    fun setBitrateOnFly(bitrate: Int) = rtmp.setVideoBitrateOnFly(bitrate)

    // ── 2D effects ────────────────────────────────────────────────────────

    fun setFxEnabledProp(enabled: Boolean) {
        fxEnabled = enabled
        updateEffects()
    }

    fun setBackgroundUriProp(uri: String?) {
        backgroundUri = uri
        loadFxAssets()
    }

    fun setMaskUriProp(uri: String?) {
        maskUri = uri
        loadFxAssets()
    }

    private fun loadFxAssets() {
        val bg = backgroundUri; val mask = maskUri
        bgHandler.post { fxStore.setFxAssets(bg, mask) }
    }

    fun setOverlayModeProp(overlay: Boolean) { overlayMode = overlay }

    fun setMaskCalibProp(scale: Float, offsetX: Float, offsetY: Float, widthScale: Float, heightScale: Float) =
        fxStore.setMaskCalib(scale, offsetX, offsetY, widthScale, heightScale)

    // ── 3D mask ───────────────────────────────────────────────────────────

    fun setMask3dProp(uri: String?) {
        maskUri3d = uri
        val renderer = renderer3d
        if (uri.isNullOrBlank()) {
            renderer?.clearModel()
        } else if (renderer == null) {
            // The model is loaded by Apply3dSurfaceListener once the filter's surface is ready.
            val r = Zi3dMaskRenderer().also { it.init() }
            renderer3d = r
            surfaceFilter = SurfaceFilterRender(Apply3dSurfaceListener(r, this)).also { openGlView.addFilter(it) }
        } else {
            bgHandler.post { download3d(uri)?.let { renderer.loadModel(it) } }
        }
        updateEffects()
    }

    fun setMask3dCategoryProp(category: String?) {
        maskCategory3d = category
        c3dHelmet = category.equals("helmet", ignoreCase = true)
        renderer3d?.setHelmetMode(c3dHelmet)
    }

    fun setMask3dCalibProp(
        scale: Float, offsetX: Float, offsetY: Float, offsetZ: Float,
        rotOffsetX: Float, rotOffsetY: Float, rotOffsetZ: Float,
        baseRotX: Float, baseRotY: Float, baseRotZ: Float
    ) {
        c3dScale = scale; c3dOffX = offsetX; c3dOffY = offsetY; c3dOffZ = offsetZ
        c3dRotOffX = rotOffsetX; c3dRotOffY = rotOffsetY; c3dRotOffZ = rotOffsetZ
        c3dBaseRotX = baseRotX; c3dBaseRotY = baseRotY; c3dBaseRotZ = baseRotZ
        renderer3d?.setCalib3d(scale, offsetX, offsetY, offsetZ, rotOffsetX, rotOffsetY, rotOffsetZ, baseRotX, baseRotY, baseRotZ)
    }

    fun setMask3dLightProp(light: Float) {
        c3dLight = light
        renderer3d?.setLightIntensity(light)
    }

    fun setMask3dResProp(res: Int) { c3dRes = res }

    /**
     * A local path for the model: a file path or file URI as it is, an http(s) URL downloaded into
     * the app's cache; null when the file is missing or the download fails.
     */
    fun download3d(uri: String): String? = try {
        when {
            uri.startsWith("http://") || uri.startsWith("https://") -> {
                val out = File(reactContext.cacheDir, "zi3d_${Integer.toHexString(uri.hashCode())}.glb")
                val conn = URL(uri).openConnection() as HttpURLConnection
                conn.connectTimeout = 4000
                conn.readTimeout = 8000
                try {
                    conn.inputStream.use { input -> out.outputStream().use { input.copyTo(it) } }
                } finally {
                    conn.disconnect()
                }
                out.absolutePath
            }
            else -> (if (uri.startsWith("file://")) Uri.parse(uri).path else uri)?.takeIf { File(it).isFile }
        }
    } catch (e: Exception) {
        Log.w(TAG, "download3d failed for $uri", e)
        null
    }

    /** Frames reach the ticks only while 2D effects are on or a 3D mask is set. */
    private fun updateEffects() {
        val want3d = !maskUri3d.isNullOrBlank()
        if (fxEnabled && segTick == null) {
            segTick = SegmentationTick(segRunner).also { rtmp.addFrameListener(it) }
            openGlView.addFilter(imageFilter)
        } else if (!fxEnabled && segTick != null) {
            rtmp.removeFrameListener(segTick!!)
            segTick = null
            openGlView.removeFilter(imageFilter)
        }
        if ((fxEnabled || want3d) && faceTick == null) {
            val lm = landmarker ?: FaceLandmarker.createFromFile(reactContext, LANDMARKER_MODEL).also { landmarker = it }
            faceTick = FaceTrackingTick(faceRunner, lm).also { rtmp.addFrameListener(it) }
        } else if (!fxEnabled && !want3d && faceTick != null) {
            rtmp.removeFrameListener(faceTick!!)
            faceTick = null
            faceRect = null
        }
    }

    private fun frameBitmap(buf: ByteBuffer, width: Int, height: Int): Bitmap =
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
            copyPixelsFromBuffer(buf.duplicate().also { it.rewind() })
        }

    // ── Events ────────────────────────────────────────────────────────────

    private fun emit(event: String, fill: WritableMap.() -> Unit) {
        mainHandler.post {
            val map = Arguments.createMap().apply(fill)
            reactContext.getJSModule(RCTEventEmitter::class.java).receiveEvent(id, event, map)
        }
    }

    private fun status(word: String, reason: String? = null) = emit("topStatus") {
        putString("status", word)
        if (reason != null) putString("reason", reason)
    }

    override fun onConnectionStarted(url: String) = status("connecting")
    override fun onConnectionSuccess() = status("connected")
    override fun onConnectionFailed(reason: String) = status("failed", reason)
    override fun onDisconnect() = status("disconnected")
    override fun onAuthError() = status("auth_error")
    override fun onAuthSuccess() = status("auth_success")

    override fun onNewBitrate(bitrate: Long) {
        emit("topNewBitrate") { putDouble("bitrate", bitrate.toDouble()) }
        // Adaptive: the video bitrate follows what the connection reports, up to the configured one.
        if (adaptive && bitrate > videoBitrate) rtmp.setVideoBitrateOnFly(videoBitrate)
    }

    fun release() {
        rtmp.stopStream()
        rtmp.stopPreview()
        surfaceFilter?.let { openGlView.removeFilter(it) }
        renderer3d?.destroy()
        renderer3d = null
        landmarker?.close()
        faceRunner.quit()
        segRunner.quit()
        bgThread.quitSafely()
        mainHandler.removeCallbacksAndMessages(null)
    }

    // ── Runners ───────────────────────────────────────────────────────────

    /**
     * Finds the face landmarks in each frame on its own thread. The first face gives the 2D mask's
     * box and, while a 3D mask is set, the renderer's pose and landmarks in its world units: the
     * camera sits 1 unit away with a 53.13° vertical field of view, so the frame is 1 unit high.
     */
    inner class FaceTrackingRunner {
        private val thread = HandlerThread("ZiRtmpFace").also { it.start() }
        val faceHandler = Handler(thread.looper)

        fun sendToLandmarker(buf: ByteBuffer, width: Int, height: Int, landmarker: FaceLandmarker) {
            val result = landmarker.detect(BitmapImageBuilder(frameBitmap(buf, width, height)).build())
            val face = result.faceLandmarks().firstOrNull()
            if (face == null || face.size < LANDMARK_COUNT) {
                faceRect = null
                return
            }
            faceRect = RectF(
                face.minOf { it.x() } * width, face.minOf { it.y() } * height,
                face.maxOf { it.x() } * width, face.maxOf { it.y() } * height)
            val renderer = renderer3d ?: return
            val aspect = width.toFloat() / height
            val pts = FloatArray(LANDMARK_COUNT * 3)
            for (i in 0 until LANDMARK_COUNT) {
                pts[i * 3] = (face[i].x() - 0.5f) * aspect
                pts[i * 3 + 1] = 0.5f - face[i].y()
                pts[i * 3 + 2] = -face[i].z() * aspect
            }
            fun p(i: Int, axis: Int) = pts[i * 3 + axis]
            // Cheeks 234 and 454 give the face's width and centre, eyes 33 and 263 the roll,
            // forehead 10 and chin 152 the pitch.
            val size = hypot(p(454, 0) - p(234, 0), p(454, 1) - p(234, 1))
            val yaw = atan2(p(234, 2) - p(454, 2), p(454, 0) - p(234, 0))
            val pitch = atan2(p(10, 2) - p(152, 2), p(10, 1) - p(152, 1))
            val roll = atan2(p(263, 1) - p(33, 1), p(263, 0) - p(33, 0))
            renderer.setPose(
                (p(234, 0) + p(454, 0)) / 2, (p(234, 1) + p(454, 1)) / 2, (p(234, 2) + p(454, 2)) / 2,
                pitch, yaw, roll, size)
            renderer.setFaceLandmarks(pts)
        }

        fun quit() = thread.quitSafely()
    }

    /**
     * Composes each frame on its own thread: the store's background replaces what the segmenter
     * does not find to be the person, the store's mask is drawn over the last face box, calibrated
     * as ZiVideoFrameProcessor does, and the result becomes the image filter over the camera.
     */
    inner class SegmentationRunner {
        private val thread = HandlerThread("ZiRtmpSeg").also { it.start() }
        val segHandler = Handler(thread.looper)
        private val segmenter = Segmentation.getClient(
            SelfieSegmenterOptions.Builder().setDetectorMode(SelfieSegmenterOptions.STREAM_MODE).build())

        fun processFrame(buf: ByteBuffer, width: Int, height: Int) {
            try {
                val background = fxStore.backgroundBitmap
                val mask = fxStore.maskBitmap
                if (background == null && mask == null) {
                    imageFilter.setImage(null)
                    return
                }
                val frame = frameBitmap(buf, width, height)
                if (background != null) {
                    val seg = Tasks.await(segmenter.process(InputImage.fromBitmap(frame, 0)), 35, TimeUnit.MILLISECONDS)
                    val confidence = seg.buffer.asFloatBuffer()
                    val pixels = IntArray(width * height)
                    val bgPixels = IntArray(width * height)
                    frame.getPixels(pixels, 0, width, 0, 0, width, height)
                    Bitmap.createScaledBitmap(background, width, height, true).getPixels(bgPixels, 0, width, 0, 0, width, height)
                    for (y in 0 until height) {
                        val row = minOf(seg.height - 1, y * seg.height / height) * seg.width
                        for (x in 0 until width) {
                            val i = y * width + x
                            if (confidence.get(row + minOf(seg.width - 1, x * seg.width / width)) < 0.5f) pixels[i] = bgPixels[i]
                        }
                    }
                    frame.setPixels(pixels, 0, width, 0, 0, width, height)
                }
                val face = faceRect
                if (mask != null && face != null) {
                    Canvas(frame).drawBitmap(mask, null, ZiVideoFrameProcessor.faceBoundsToMaskRect(face), null)
                }
                imageFilter.setImage(frame)
            } catch (t: Throwable) {
                Log.e(TAG, "processFrame failed", t)
            }
        }

        fun quit() = thread.quitSafely()
    }
}
