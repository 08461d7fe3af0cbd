/*
 * Stand-in for MediaPipe's face landmarker (its model is not served here), with only the members
 * that ZiRtmpHostView calls. Without the model it finds no face: every result is empty.
 */
package com.google.mediapipe.tasks.vision.facelandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark

class FaceLandmarker private constructor(val modelPath: String) {
  companion object {
    @JvmStatic fun createFromFile(context: Context, modelPath: String) = FaceLandmarker(modelPath)
  }

  fun detect(image: MPImage): FaceLandmarkerResult = FaceLandmarkerResult(emptyList())

  fun close() {}
}

/** One list of 468 normalized landmarks for each face found. */
class FaceLandmarkerResult(private val landmarks: List<List<NormalizedLandmark>>) {
  fun faceLandmarks(): List<List<NormalizedLandmark>> = landmarks
}
