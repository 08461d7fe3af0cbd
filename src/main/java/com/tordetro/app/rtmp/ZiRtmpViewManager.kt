/*
 * Connects the native streaming view to React Native. React props are read from JS maps with a
 * default for each missing key and passed to the view's setters. Two direct events are exported to
 * JS, and stream commands arrive by name or number and are passed to the view. The view's
 * lifecycle follows React: it is created per JS element and released when dropped.
 */
package com.tordetro.app.rtmp

import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * Each JS instance of the component gets its own view. All stream state lives in that view, not in
 * the manager.
 */
class ZiRtmpViewManager : SimpleViewManager<ZiRtmpHostView>() {

    companion object {
        /**
         * JS refers to the native component by this name.
         */
        const val REACT_CLASS = "ZiRtmpView"
        /**
         * The command ids below must match the numeric strings "1".."5" in the string form of
         * receiveCommand, so both paths reach the same action.
         */
        private const val CMD_START    = 1
        private const val CMD_STOP     = 2
        private const val CMD_SWITCH   = 3
        private const val CMD_BITRATE  = 4
        private const val CMD_ACTIVE   = 5
    }

    override fun getName() = REACT_CLASS

    override fun createViewInstance(reactContext: ThemedReactContext): ZiRtmpHostView =
        ZiRtmpHostView(reactContext)

    /**
     * The view is released before the base class drops it, so its resources go while the view is
     * still known here.
     */
    override fun onDropViewInstance(view: ZiRtmpHostView) {
        view.release()
        super.onDropViewInstance(view)
    }

    // ── Props ──────────────────────────────────────────────────────────────────

    @ReactProp(name = "video")
    fun setVideo(view: ZiRtmpHostView, config: ReadableMap?) {
        // A null map leaves the current video settings as they are. Keys that are present override
        // the defaults one by one. For example, {bitrate: 1000000} gives 720x1280 at 30 fps, gop
        // 2, with a bitrate of 1000000.
        config ?: return
        view.setVideoConfig(
            width   = if (config.hasKey("width"))   config.getInt("width")   else 720,
            height  = if (config.hasKey("height"))  config.getInt("height")  else 1280,
            fps     = if (config.hasKey("fps"))     config.getInt("fps")     else 30,
            bitrate = if (config.hasKey("bitrate")) config.getInt("bitrate") else 2_500_000,
            gop     = if (config.hasKey("gop"))     config.getInt("gop")     else 2
        )
    }

    @ReactProp(name = "audio")
    fun setAudio(view: ZiRtmpHostView, config: ReadableMap?) {
        // Same rule as video: null is ignored, and absent keys fall back to 44100 Hz, mono and
        // 128000.
        config ?: return
        view.setAudioConfig(
            sampleRate = if (config.hasKey("sampleRate")) config.getInt("sampleRate") else 44100,
            stereo     = if (config.hasKey("stereo"))     config.getBoolean("stereo") else false,
            bitrate    = if (config.hasKey("bitrate"))    config.getInt("bitrate")    else 128_000
        )
    }

    @ReactProp(name = "muted")
    fun setMuted(view: ZiRtmpHostView, muted: Boolean) = view.setMutedProp(muted)

    @ReactProp(name = "adaptive")
    fun setAdaptive(view: ZiRtmpHostView, adaptive: Boolean) = view.setAdaptiveProp(adaptive)

    /**
     * When JS omits or removes the prop, React Native passes this default instead.
     */
    @ReactProp(name = "rotation", defaultInt = 0)
    fun setRotation(view: ZiRtmpHostView, rotation: Int) = view.setRotationProp(rotation)

    /**
     * An unset prop selects the front camera.
     */
    @ReactProp(name = "frontCamera", defaultBoolean = true)
    fun setFrontCamera(view: ZiRtmpHostView, front: Boolean) = view.setFrontCameraProp(front)

    @ReactProp(name = "fxEnabled", defaultBoolean = false)
    fun setFxEnabled(view: ZiRtmpHostView, enabled: Boolean) = view.setFxEnabledProp(enabled)

    @ReactProp(name = "backgroundUri")
    fun setBackgroundUri(view: ZiRtmpHostView, uri: String?) = view.setBackgroundUriProp(uri)

    @ReactProp(name = "maskUri")
    fun setMaskUri(view: ZiRtmpHostView, uri: String?) = view.setMaskUriProp(uri)

    @ReactProp(name = "overlayMode", defaultBoolean = false)
    fun setOverlayMode(view: ZiRtmpHostView, overlay: Boolean) = view.setOverlayModeProp(overlay)

    @ReactProp(name = "maskCalib")
    fun setMaskCalib(view: ZiRtmpHostView, config: ReadableMap?) {
        // Unlike video and audio, a null map resets the 2D calibration to scale 1, no offset, and
        // width and height scale 1.
        config ?: return view.setMaskCalibProp(1f, 0f, 0f, 1f, 1f)
        view.setMaskCalibProp(
            scale       = if (config.hasKey("scale"))       config.getDouble("scale").toFloat()       else 1f,
            offsetX     = if (config.hasKey("offsetX"))     config.getDouble("offsetX").toFloat()     else 0f,
            offsetY     = if (config.hasKey("offsetY"))     config.getDouble("offsetY").toFloat()     else 0f,
            widthScale  = if (config.hasKey("widthScale"))  config.getDouble("widthScale").toFloat()  else 1f,
            heightScale = if (config.hasKey("heightScale")) config.getDouble("heightScale").toFloat() else 1f
        )
    }

    @ReactProp(name = "maskUri3d")
    fun setMaskUri3d(view: ZiRtmpHostView, uri: String?) = view.setMask3dProp(uri)

    @ReactProp(name = "maskCategory3d")
    fun setMaskCategory3d(view: ZiRtmpHostView, cat: String?) = view.setMask3dCategoryProp(cat)

    @ReactProp(name = "maskCalib3d")
    fun setMaskCalib3d(view: ZiRtmpHostView, config: ReadableMap?) {
        // A null map resets only the ten calibration values. Light and res keep their previous
        // values, because the two setters below run only when a map is given.
        config ?: return view.setMask3dCalibProp(1f, 0f,0f,0f, 0f,0f,0f, 0f,0f,0f)
        // JS numbers arrive as doubles, so each is narrowed to Float, with a per-key default.
        fun f(key: String, def: Float) = if (config.hasKey(key)) config.getDouble(key).toFloat() else def
        view.setMask3dCalibProp(
            scale       = f("scale", 1f),
            offsetX     = f("offsetX", 0f),
            offsetY     = f("offsetY", 0f),
            offsetZ     = f("offsetZ", 0f),
            rotOffsetX  = f("rotOffsetX", 0f),
            rotOffsetY  = f("rotOffsetY", 0f),
            rotOffsetZ  = f("rotOffsetZ", 0f),
            baseRotX    = f("baseRotX", 0f),
            baseRotY    = f("baseRotY", 0f),
            baseRotZ    = f("baseRotZ", 0f)
        )
        // Light and res are set separately from the calibration, with defaults 1 and 35 when their
        // keys are absent.
        view.setMask3dLightProp(f("light", 1f))
        view.setMask3dResProp(if (config.hasKey("res")) config.getInt("res") else 35)
    }

    // ── Direct Events ──────────────────────────────────────────────────────────

    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> =
        MapBuilder.builder<String, Any>()
            .put("topStatus", MapBuilder.of("registrationName", "onStatus"))
            .put("topNewBitrate", MapBuilder.of("registrationName", "onNewBitrate"))
            .build()

    // ── Commands ───────────────────────────────────────────────────────────────

    override fun getCommandsMap(): MutableMap<String, Int>? =
        MapBuilder.of(
            "startStream", CMD_START,
            "stopStream", CMD_STOP,
            "switchCamera", CMD_SWITCH,
            "setBitrate", CMD_BITRATE,
            "setActive", CMD_ACTIVE
        )

    /**
     * This overload gets the command as a string, so it accepts both the command name and the
     * numeric id as text. Unknown ids do nothing. With null args, the stream starts with an empty
     * URL, the bitrate is 0 and active is false.
     */
    override fun receiveCommand(view: ZiRtmpHostView, commandId: String?, args: ReadableArray?) {
        when (commandId) {
            "startStream", "1" -> view.startStream(args?.getString(0) ?: "")
            "stopStream",  "2" -> view.stopStream()
            "switchCamera","3" -> view.switchCamera()
            "setBitrate",  "4" -> view.setBitrateOnFly(args?.getInt(0) ?: 0)
            "setActive",   "5" -> view.setActive(args?.getBoolean(0) ?: false)
        }
    }

    /**
     * This numeric overload does the same actions as the string form, keyed by the CMD constants
     * from getCommandsMap.
     */
    override fun receiveCommand(view: ZiRtmpHostView, commandId: Int, args: ReadableArray?) {
        when (commandId) {
            CMD_START   -> view.startStream(args?.getString(0) ?: "")
            CMD_STOP    -> view.stopStream()
            CMD_SWITCH  -> view.switchCamera()
            CMD_BITRATE -> view.setBitrateOnFly(args?.getInt(0) ?: 0)
            CMD_ACTIVE  -> view.setActive(args?.getBoolean(0) ?: false)
        }
    }
}
