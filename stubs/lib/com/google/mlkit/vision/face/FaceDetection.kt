/*
 * Stand-in for ML Kit face detection (not served here), with only the members that
 * ZiVideoFrameProcessor calls. Without ML Kit's model it finds no face: every image gives an empty
 * list.
 */
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

object FaceDetection {
  @JvmStatic fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector(options)
}

class FaceDetector internal constructor(val options: FaceDetectorOptions) {
  fun process(image: InputImage): Task<List<Face>> = Tasks.forResult(emptyList())
}

class Face(val boundingBox: Rect)

class FaceDetectorOptions private constructor(val performanceMode: Int, val trackingEnabled: Boolean) {
  companion object { const val PERFORMANCE_MODE_FAST = 1 }

  class Builder {
    private var performanceMode = PERFORMANCE_MODE_FAST
    private var tracking = false
    fun setPerformanceMode(mode: Int) = apply { performanceMode = mode }
    fun enableTracking() = apply { tracking = true }
    fun build() = FaceDetectorOptions(performanceMode, tracking)
  }
}
