/*
 * Registers ZiAudioModule with React Native; it adds no views.
 */
package com.tordetro.app.audio

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Each call builds a new ZiAudioModule bound to the given context. ZiAudioModuleTest takes the
 * single list entry and casts it, so the list must hold exactly one module.
 */
class ZiAudioPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(ZiAudioModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()
}
