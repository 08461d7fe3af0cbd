/*
 * Stand-in for RootEncoder's camera helper (RootEncoder is not served here): the camera facings.
 */
package com.pedro.encoder.input.video

object CameraHelper {
  enum class Facing { BACK, FRONT }
}
