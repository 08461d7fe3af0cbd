/*
 * Robolectric tests of ZiAudioModule's speaker routing. They drive its promise methods through
 * ResultPromise and read the shadowed AudioManager after each call. The first test offers an
 * earpiece and a built-in speaker as communication devices. It follows the speaker state through
 * on, off and reset, and the mode into MODE_IN_COMMUNICATION and back to MODE_NORMAL. The second
 * test offers only the earpiece and expects the speakerphone flag to be set instead.
 */
package com.tordetro.app.audio

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.facebook.react.bridge.BridgeReactContext
import com.tordetro.stubs.ResultPromise
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class ZiAudioModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Takes the module through ZiAudioPackage, so these tests also fail if the package stops
   * returning exactly one ZiAudioModule.
   */
  private val module = ZiAudioPackage().createNativeModules(BridgeReactContext(app)).single() as ZiAudioModule
  private val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  /**
   * Runs the call with a new promise and returns the value that await gives back.
   */
  private fun call(block: (ResultPromise) -> Unit): Any? = ResultPromise().also(block).await()

  private fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()

  @Test fun speakerRoutingThroughTheCommunicationDevice() {
    shadowOf(am).setAvailableCommunicationDevices(
      listOf(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)))
    assertEquals(false, call { module.isSpeakerOn(it) })
    // setSpeakerOn resolves with the state it set: true here, and false on the call below.
    assertEquals(true, call { module.setSpeakerOn(true, it) })
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.mode)
    assertEquals(true, call { module.isSpeakerOn(it) })
    assertEquals(false, call { module.setSpeakerOn(false, it) })
    assertEquals(false, call { module.isSpeakerOn(it) })

    // reset must leave MODE_NORMAL and the speaker off, whatever state came before it.
    assertEquals(true, call { module.reset(it) })
    assertEquals(AudioManager.MODE_NORMAL, am.mode)
    assertEquals(false, call { module.isSpeakerOn(it) })
  }

  @Test fun withoutTheWantedDeviceTheSpeakerphoneFlagIsSet() {
    shadowOf(am).setAvailableCommunicationDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)))
    call { module.setSpeakerOn(true, it) }
    assertEquals(true, am.isSpeakerphoneOn)
  }
}
