/*
 * Runs one segmentation step per camera frame. It posts the frame to the runner's segmentation
 * handler instead of processing it inline.
 */
package com.tordetro.app.rtmp

import java.nio.ByteBuffer

internal class SegmentationTick(
    private val runner: ZiRtmpHostView.SegmentationRunner
) : Function3<ByteBuffer, Int, Int, Unit> {
    override fun invoke(buf: ByteBuffer, width: Int, height: Int) {
        runner.segHandler.post { runner.processFrame(buf, width, height) }
    }
}
