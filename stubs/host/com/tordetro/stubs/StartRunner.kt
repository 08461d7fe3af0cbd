/*
 * Starts the app in its host's stand-in: Robolectric creates MainApplication from the manifest and
 * runs its onCreate. The runner then prints what the app's React host gives JavaScript (the
 * host's own package list, then each package's native modules and view managers) and whether
 * zi_fx_processor is registered. It opens MainActivity from the launcher intent and prints the main
 * component that the activity asks React Native for and the window's view tree; React Native's
 * JavaScript engine (Hermes, native) then fails on its own thread. Given a topic and a base
 * (-Dzi.topic, -Dzi.base), it starts the push service as JavaScript does, through
 * ZiPushModule.startPushService, and prints each notification that the service posts until it is
 * stopped.
 */
package com.tordetro.stubs

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.ReactRootView
import com.facebook.react.ViewManagerOnDemandReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.NativeModule
import com.oney.WebRTCModule.videoEffects.ProcessorProvider
import com.tordetro.app.MainActivity
import com.tordetro.app.MainApplication
import com.tordetro.app.push.ZiPushModule
import com.tordetro.app.push.ZiPushService
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class StartRunner {

  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    val context = BridgeReactContext(app)
    val modules = ArrayList<NativeModule>()
    println("React host packages:")
    for (pkg in hostPackages(app.reactNativeHost)) {
      println("  ${pkg.javaClass.name}")
      // BaseReactPackage and on-demand packages give their modules and views by name, when asked.
      val moduleNames = if (pkg is BaseReactPackage) pkg.reactModuleInfoProvider.getReactModuleInfos().keys
        else pkg.createNativeModules(context).also { modules += it }.map { it.name }
      val viewNames = if (pkg is ViewManagerOnDemandReactPackage) pkg.getViewManagerNames(context).orEmpty()
        else pkg.createViewManagers(context).map { it.name }
      moduleNames.sorted().forEach { println("    module $it") }
      viewNames.sorted().forEach { println("    view manager $it") }
    }
    println("zi_fx_processor registered: ${ProcessorProvider.getProcessor("zi_fx_processor") != null}")

    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    val root = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ReactRootView
    println("${activity.javaClass.name} opened; main component asked of React Native: ${root.jsModuleName}")
    printTree(activity.window.decorView, "  ")

    val topic = System.getProperty("zi.topic").orEmpty()
    if (topic.isBlank()) return
    val push = modules.filterIsInstance<ZiPushModule>().single()
    val started = ResultPromise()
    push.startPushService(topic, System.getProperty("zi.base").orEmpty(), started)
    println("startPushService: ${started.await()}")
    // The system's part: start the service that the module asked for.
    val intent = shadowOf(app).nextStartedService
    Robolectric.buildService(ZiPushService::class.java, intent).create().startCommand(0, 1)
    val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val seen = HashSet<Notification>()
    while (true) {
      ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)
      for (n in shadowOf(nm).allNotifications) {
        if (!seen.add(n)) continue
        val extras = n.extras
        println("notification [${n.channelId}] ${extras.getCharSequence(Notification.EXTRA_TITLE)}: " +
          "${extras.getCharSequence(Notification.EXTRA_TEXT)}" + if (n.flags and Notification.FLAG_ONGOING_EVENT != 0) " (ongoing)" else "")
      }
      Thread.sleep(200)
    }
  }

  private fun printTree(view: View, indent: String) {
    println(indent + view.javaClass.name)
    if (view is ViewGroup) for (i in 0 until view.childCount) printTree(view.getChildAt(i), "$indent  ")
  }

  /** getPackages is the host's own, protected, list. */
  @Suppress("UNCHECKED_CAST")
  private fun hostPackages(host: ReactNativeHost): List<ReactPackage> =
    ReactNativeHost::class.java.getDeclaredMethod("getPackages").let {
      it.isAccessible = true
      it.invoke(host) as List<ReactPackage>
    }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      val result = JUnitCore.runClasses(StartRunner::class.java)
      result.failures.forEach { println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
  }
}
