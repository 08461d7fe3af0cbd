/*
 * Stand-in for MediaPipe's landmark (not served here): x and y as fractions of the image's width
 * and height, z as depth on about the same scale as x.
 */
package com.google.mediapipe.tasks.components.containers

class NormalizedLandmark(private val x: Float, private val y: Float, private val z: Float) {
  fun x() = x
  fun y() = y
  fun z() = z
}
