/*
 * Stand-in for React Native's native library loader under Robolectric: React Native's native
 * libraries are built for Android devices only, so init loads nothing and every library counts as
 * loaded. The app's init also points React Native's feature flags at their Java accessor, as the
 * C++ one is native. Named in robolectric.properties.
 */
package com.tordetro.stubs;

import android.content.Context;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {

  @Implementation
  protected static void init(Context context, ExternalSoMapping mapping) {
    ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
  }

  @Implementation
  protected static void init(Context context, boolean nativeExopackage) {}

  @Implementation
  protected static boolean loadLibrary(String name) {
    return true;
  }
}
