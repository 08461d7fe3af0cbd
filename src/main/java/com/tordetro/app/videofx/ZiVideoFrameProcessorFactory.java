/*
 * Creates a new ZiVideoFrameProcessor each time the WebRTC video-effects module calls build.
 */
package com.tordetro.app.videofx;

import com.oney.WebRTCModule.videoEffects.VideoFrameProcessor;
import com.oney.WebRTCModule.videoEffects.VideoFrameProcessorFactoryInterface;

public class ZiVideoFrameProcessorFactory implements VideoFrameProcessorFactoryInterface {

  @Override
  public VideoFrameProcessor build() {
    return new ZiVideoFrameProcessor();
  }
}
