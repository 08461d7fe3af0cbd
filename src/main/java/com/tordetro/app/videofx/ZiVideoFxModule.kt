/*
 * Lets JavaScript set the WebRTC video effects: the background and mask images and the mask
 * calibration go to the shared ZiVideoFxConfigStore, which zi_fx_processor reads on every frame.
 * Each call is promise-returning, and any exception rejects the promise with ZI_FX_ERR.
 */
package com.tordetro.app.videofx

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = ZiVideoFxModule.NAME)
class ZiVideoFxModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  companion object { const val NAME = "ZiVideoFxModule" }

  override fun getName(): String = NAME

  /**
   * A null or blank source removes that image. An HTTP source is fetched before the promise
   * resolves.
   */
  @ReactMethod
  fun setFxAssets(bgSource: String?, maskSource: String?, promise: Promise) {
    try {
      ZiVideoFxConfigStore.getInstance().setFxAssets(bgSource, maskSource)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("ZI_FX_ERR", e.message, e)
    }
  }

  @ReactMethod
  fun clear(promise: Promise) {
    try {
      ZiVideoFxConfigStore.getInstance().clear()
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("ZI_FX_ERR", e.message, e)
    }
  }

  @ReactMethod
  fun setMaskCalib(scale: Double, offsetX: Double, offsetY: Double, widthScale: Double, heightScale: Double, promise: Promise) {
    try {
      ZiVideoFxConfigStore.getInstance().setMaskCalib(
          scale.toFloat(), offsetX.toFloat(), offsetY.toFloat(), widthScale.toFloat(), heightScale.toFloat())
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("ZI_FX_ERR", e.message, e)
    }
  }
}
