/*
 * Stand-in for ML Kit selfie segmentation (not served here), with only the members that
 * ZiVideoFrameProcessor and ZiRtmpHostView call. Without ML Kit's model it finds no person: the
 * mask has the input image's size and every foreground confidence is 0.
 */
package com.google.mlkit.vision.segmentation

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.nio.ByteBuffer
import java.nio.ByteOrder

object Segmentation {
  @JvmStatic fun getClient(options: SelfieSegmenterOptions): Segmenter = Segmenter(options)
}

class Segmenter internal constructor(val options: SelfieSegmenterOptions) {
  fun process(image: InputImage): Task<SegmentationMask> {
    val buffer = ByteBuffer.allocateDirect(image.width * image.height * 4).order(ByteOrder.nativeOrder())
    return Tasks.forResult(SegmentationMask(buffer, image.width, image.height))
  }
}

/** One float confidence per pixel, row by row. */
class SegmentationMask(val buffer: ByteBuffer, val width: Int, val height: Int)
