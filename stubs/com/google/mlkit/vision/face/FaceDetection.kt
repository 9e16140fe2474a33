/*
 * Stand-in for ML Kit face detection, which no registry here serves: only the members SmartCrop
 * calls. No model can be had, so the detector finds no face and SmartCrop falls back on its own.
 */
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

class Face(val boundingBox: Rect)

class FaceDetectorOptions private constructor() {
    class Builder {
        fun setPerformanceMode(mode: Int) = this
        fun setMinFaceSize(size: Float) = this
        fun build() = FaceDetectorOptions()
    }

    companion object {
        const val PERFORMANCE_MODE_ACCURATE = 2
    }
}

class FaceDetector internal constructor() {
    fun process(image: InputImage): Task<List<Face>> = Tasks.forResult(emptyList())
}

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions) = FaceDetector()
}
