/*
 * Stand-in for ML Kit selfie segmentation, which no registry here serves: only the members
 * SmartCrop calls. No model can be had, so every mask is empty (no person) and SmartCrop falls
 * back on its centre crop.
 */
package com.google.mlkit.vision.segmentation

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** One float of person confidence per pixel of a 256×256 mask. */
class SegmentationMask(val buffer: ByteBuffer, val width: Int, val height: Int)

class Segmenter internal constructor() {
    fun process(image: InputImage): Task<SegmentationMask> =
        Tasks.forResult(SegmentationMask(ByteBuffer.allocate(256 * 256 * 4).order(ByteOrder.nativeOrder()), 256, 256))
}

object Segmentation {
    @JvmStatic
    fun getClient(options: SelfieSegmenterOptions) = Segmenter()
}
