/*
 * Runs one face-tracking step per camera frame. It queues the frame on the runner's face handler,
 * so landmark detection happens off the calling thread.
 */
package com.tordetro.app.rtmp

import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import java.nio.ByteBuffer

internal class FaceTrackingTick(
    private val runner: ZiRtmpHostView.FaceTrackingRunner,
    private val landmarker: FaceLandmarker
) : Function3<ByteBuffer, Int, Int, Unit> {
    override fun invoke(buf: ByteBuffer, width: Int, height: Int) {
        runner.faceHandler.post { runner.sendToLandmarker(buf, width, height, landmarker) }
    }
}
