/*
 * Stand-in for ML Kit's selfie segmenter options (not served here): the detector mode only.
 */
package com.google.mlkit.vision.segmentation.selfie

class SelfieSegmenterOptions private constructor(val detectorMode: Int) {
  companion object { const val STREAM_MODE = 1 }

  class Builder {
    private var detectorMode = STREAM_MODE
    fun setDetectorMode(mode: Int) = apply { detectorMode = mode }
    fun build() = SelfieSegmenterOptions(detectorMode)
  }
}
