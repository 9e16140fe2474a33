/* Stand-in for ML Kit's selfie segmenter options (see Segmentation.kt): only what SmartCrop calls. */
package com.google.mlkit.vision.segmentation.selfie

class SelfieSegmenterOptions private constructor() {
    class Builder {
        fun setDetectorMode(mode: Int) = this
        fun build() = SelfieSegmenterOptions()
    }

    companion object {
        const val SINGLE_IMAGE_MODE = 2
    }
}
