/*
 * Stand-in for WebRTC's JNI buffer calls under Robolectric (WebRTC's device library can't load
 * here): frame buffers are plain direct buffers, freed by the garbage collector. Named in
 * robolectric.properties.
 */
package com.tordetro.stubs;

import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.JniCommon;

@Implements(JniCommon.class)
public class ShadowJniCommon {

  @Implementation
  protected static ByteBuffer nativeAllocateByteBuffer(int size) {
    return ByteBuffer.allocateDirect(size);
  }

  @Implementation
  protected static void nativeFreeByteBuffer(ByteBuffer buffer) {}
}
