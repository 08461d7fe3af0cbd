/*
 * Stand-in for React Native's native library loader under Robolectric: React Native's native
 * libraries are built for Android devices only, so init loads nothing and every library counts as
 * loaded. Named in robolectric.properties.
 */
package com.tordetro.stubs;

import android.content.Context;
import com.facebook.soloader.ExternalSoMapping;
import com.facebook.soloader.SoLoader;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SoLoader.class)
public class ShadowSoLoader {

  @Implementation
  protected static void init(Context context, ExternalSoMapping mapping) {}

  @Implementation
  protected static boolean loadLibrary(String name) {
    return true;
  }
}
