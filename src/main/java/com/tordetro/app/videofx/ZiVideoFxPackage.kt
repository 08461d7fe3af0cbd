/*
 * Registers ZiVideoFxModule with React Native; it adds no views.
 */
package com.tordetro.app.videofx

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class ZiVideoFxPackage : ReactPackage {
  /**
   * A new ZiVideoFxModule on each call. MainApplicationTest expects its name first among the app's
   * own module names, so this package's place in the host's list matters.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(ZiVideoFxModule(reactContext))

  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()
}
