/*
 * Registers ZiPushModule with React Native; it adds no views.
 */
package com.tordetro.app.push

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Each call builds a new ZiPushModule for the given context. ZiPushTest takes the single list
 * entry and casts it, so the list must hold exactly that one module.
 */
class ZiPushPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(ZiPushModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()
}
