/*
 * Sets up the React Native host for the whole app: the autolinked packages plus the app's own
 * native modules, a bundle loaded from the index entry module with developer support off, and the
 * new architecture with Hermes. At startup it loads native libraries, registers a video frame
 * processor, and then loads the new architecture entry point.
 */
package com.tordetro.app

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.oney.WebRTCModule.videoEffects.ProcessorProvider
import com.tordetro.app.audio.ZiAudioPackage
import com.tordetro.app.push.ZiPushPackage
import com.tordetro.app.rtmp.ZiRtmpPackage
import com.tordetro.app.update.ZiUpdatePackage
import com.tordetro.app.videofx.ZiVideoFrameProcessorFactory
import com.tordetro.app.videofx.ZiVideoFxPackage

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        // The app's own packages are appended after the autolinked ones from PackageList, so their
        // modules become visible to JavaScript alongside them.
        override fun getPackages(): MutableList<ReactPackage> =
            PackageList(this).packages.apply {
              add(ZiVideoFxPackage())
              add(ZiAudioPackage())
              add(ZiUpdatePackage())
              add(ZiPushPackage())
              add(ZiRtmpPackage())
            }

        override fun getJSMainModuleName(): String = "index"

        // With developer support off, the bundle is read from the app's assets rather than from a
        // packager server.
        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = true
        override val isHermesEnabled: Boolean = true
      }

  /**
   * Computed on every read, and given the same reactNativeHost, so both host paths share one
   * package list and settings.
   */
  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // Native libraries are loaded first, before the processor registration and the entry point
    // below that depend on them.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    // Video FX processor
    try { ProcessorProvider.addProcessor("zi_fx_processor", ZiVideoFrameProcessorFactory()) } catch (_: Throwable) {}
    // Turns on TurboModules and Fabric but leaves bridgeless mode off.
    DefaultNewArchitectureEntryPoint.load(true, true, false)
  }
}
