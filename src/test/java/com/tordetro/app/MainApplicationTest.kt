/*
 * Boots MainApplication under Robolectric and checks its wiring in one pass. It checks that
 * zi_fx_processor is registered with ProcessorProvider and that Fabric is on. It checks the
 * modules and view managers of the packages the ReactNativeHost reports, and that the launch
 * activity shows a ReactRootView. getPackages is protected on ReactNativeHost, so the test reaches
 * it through reflection.
 */
package com.tordetro.app

import android.view.ViewGroup
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactRootView
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.oney.WebRTCModule.videoEffects.ProcessorProvider
import com.tordetro.app.videofx.ZiVideoFrameProcessor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {

  @Test fun startRegistersTheProcessorAndTheHostGivesTheAppsModulesAndView() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    assertTrue(ProcessorProvider.getProcessor("zi_fx_processor") is ZiVideoFrameProcessor)
    assertTrue(DefaultNewArchitectureEntryPoint.fabricEnabled)

    val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST")
    val packages = getPackages.invoke(app.reactNativeHost) as List<ReactPackage>
    val context = BridgeReactContext(app)
    // The first entry is taken as the core package, leaving only the app's own packages. Their
    // order fixes the order of the expected module names.
    val own = packages.drop(1)
    assertEquals(listOf("ZiVideoFxModule", "ZiAudioModule", "ZiPushModule"),
      own.flatMap { it.createNativeModules(context) }.map { it.name })
    // Across all of the app's packages there must be exactly one view manager, named ZiRtmpView.
    assertEquals(listOf("ZiRtmpView"), own.flatMap { it.createViewManagers(context) }.map { it.name })

    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
    // setup() takes the activity through create, start and resume, so its content view is in place
    // when checked.
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    assertTrue(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) is ReactRootView)
  }
}
