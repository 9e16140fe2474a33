/*
 * Crops bitmaps to a target width-to-height ratio around a detected subject, as a Coil
 * transformation. Crop.transform asks findFace first and then findPerson for a focus point in the
 * 0 to 1 range. It stores any hit in the shared focus map under the url and centres the crop
 * window on that point, or on the middle when both return null. The map is guarded by synchronized
 * on itself, so focusOf can read it while transforms run. Both ML Kit clients are built lazily on
 * first use and reused for every later image.
 */
package cc.ixveria.wallpaper

import android.graphics.Bitmap
import coil.size.Size
import coil.transform.Transformation
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions

/**
 * 「智能剪裁」：把原图裁到手机屏幕比例时，优先把主体（人脸，其次人像）留在画面里，
 * 而不是永远居中裁 —— 自拍 / 半身照不会被砍掉脸。
 *
 * - 人脸：ML Kit Face Detection（高精度 + 最小脸尺寸放宽，能识别更小的脸）；
 * - 无脸 → 降级「人像分割」（Selfie Segmentation）取人物位置当焦点。
 * - 都没有 → 焦点放画面中心。
 *
 * 焦点会按原图缓存（[focusOf]），按「原图主体位置」存，不按裁剪窗口。
 *
 * 检测失败 / 异常一律降级为中心裁，绝不让位图处理挂掉。
 */
object SmartCrop {

    /** 原图 url → 主体焦点 (fx, fy) ∈ [0,1]。 */
    private val focus = HashMap<String, Pair<Float, Float>>()

    /**
     * Returns null both for urls never transformed and for images where nothing was found, since
     * only non-null results are stored; a later miss leaves an earlier hit in place.
     */
    fun focusOf(url: String): Pair<Float, Float>? = synchronized(focus) { focus[url] }

    private val detector by lazy {
        FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE) // 静态图要准
                .setMinFaceSize(0.06f) // 调小才能识别「头占比小」的图
                .build()
        )
    }

    // 单张模式
    private val segmenter by lazy {
        Segmentation.getClient(
            SelfieSegmenterOptions.Builder()
                .setDetectorMode(SelfieSegmenterOptions.SINGLE_IMAGE_MODE)
                .build()
        )
    }

    /** 找最大的脸，返回其中心 (fx, fy)；找不到 / 识别失败 → null。 */
    private suspend fun findFace(src: Bitmap): Pair<Float, Float>? = try {
        val faces = Tasks.await(detector.process(InputImage.fromBitmap(src, 0)))
        // Areas are compared as Long so width times height cannot overflow Int; with several faces
        // the largest box wins, and an empty list gives null through maxByOrNull.
        faces.maxByOrNull { it.boundingBox.width().toLong() * it.boundingBox.height() }?.let { f ->
            val r = f.boundingBox
            (r.centerX().toFloat() / src.width).coerceIn(0.1f, 0.9f) to
                (r.centerY().toFloat() / src.height).coerceIn(0.1f, 0.9f)
        }
    } catch (_: Exception) {
        // A detector failure counts the same as finding no face, so transform falls through to
        // findPerson.
        null
    }

    /**
     * 人像分割兜底：取分割掩码里人物像素的位置当焦点。
     * 判为「无人」的条件（杂物 / 风景）：人物像素太少 → 返回 null，让上层居中裁。
     */
    private suspend fun findPerson(src: Bitmap): Pair<Float, Float>? = try {
        val mask = Tasks.await(segmenter.process(InputImage.fromBitmap(src, 0)))
        // Each float is read at an absolute offset, so the buffer's position is never moved.
        val buf = mask.buffer
        // 掩码按自身宽高扫描（未开原始尺寸时与输入图同大），每像素一个 float（4 字节）
        val mw = mask.width
        val mh = mask.height
        // 全扫一遍求「置信度>0.7」像素的外包矩形 + 水平质心；
        // 垂直取外包矩形上 1/4 处当焦点（头部也能进画面）。
        var minX = mw
        var maxX = -1
        var minY = mh
        var maxY = -1
        var sumX = 0.0
        var n = 0
        var off = 0
        for (y in 0 until mh) for (x in 0 until mw) {
            if (buf.getFloat(off) > 0.7f) {
                if (x < minX) minX = x
                if (x > maxX) maxX = x
                if (y < minY) minY = y
                if (y > maxY) maxY = y
                sumX += x; n++
            }
            off += 4
        }
        // Threshold is 0.3% of the mask's pixels (196 of 256*256); fewer means no person. maxX < 0
        // means no pixel passed 0.7.
        if (n < mw * mh * 3 / 1000 || maxX < 0) null // <0.3% 画面 = 无人像主体
        else {
            // Horizontal focus is the mean x of the counted pixels, e.g. n=4 with sumX=400 on
            // mw=256 gives 100/256, about 0.39, before clamping.
            val fx = (sumX / n / mw).toFloat().coerceIn(0.1f, 0.9f)
            // Worked example: with mh=256, minY=40 and maxY=200, fy = (40 + 160*0.25)/256 = 80/256 ≈ 0.31,
            // which sits in the head area above the body centre.
            val fy = (minY + (maxY - minY) * 0.25f) / mh
            fx to fy.coerceIn(0.1f, 0.9f)
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Coil 裁剪：把原图裁到 targetRatio（宽÷高），焦点对中；同时缓存主体位置。
     */
    class Crop(private val url: String, private val targetRatio: Float) : Transformation {
        override val cacheKey: String = "smartcrop2"

        override suspend fun transform(input: Bitmap, size: Size): Bitmap {
            val srcW = input.width
            val srcH = input.height
            if (srcW < 8 || srcH < 8) return input // 极小图不裁（crop 最小 8px，否则抛错）
            // 优先级：人脸 > 人像分割 > null（没检出主体 → 居中裁）
            val subject = findFace(input) ?: findPerson(input)
            // The focus is stored before cropping, so it is kept even if cutting the bitmap later
            // fails.
            if (subject != null) synchronized(focus) { focus[url] = subject }
            val fx = subject?.first ?: 0.5f
            val fy = subject?.second ?: 0.5f
            val srcRatio = srcW.toFloat() / srcH
            return try {
                // The aspect ratios decide which axis to trim: full height is kept when the source
                // is wider than the target, otherwise full width.
                if (srcRatio > targetRatio) {
                    // 原图更宽 → 按高度取宽，水平以焦点为中心，防出界
                    val cw = (srcH * targetRatio).toInt().coerceAtLeast(8)
                    // For srcW=1000, srcH=800, targetRatio=0.5 and fx=0.9: cw=400, and the centre
                    // 900 minus 200 gives 700, which is clamped to srcW-cw=600, so the window runs
                    // from x=600 to the right edge.
                    val x = (srcW * fx).toInt().let { (it - cw / 2).coerceIn(0, srcW - cw) }
                    Bitmap.createBitmap(input, x, 0, cw, srcH)
                } else {
                    // 原图更高/相近 → 按宽度取高，垂直以焦点为中心，防出界
                    val ch = (srcW / targetRatio).toInt().coerceAtLeast(8)
                    // For srcW=600, srcH=1200, targetRatio=0.75 and fy=0.1: ch=800, and
                    // 120-400=-280 is clamped to 0, so the window starts at the top.
                    val y = (srcH * fy).toInt().let { (it - ch / 2).coerceIn(0, srcH - ch) }
                    Bitmap.createBitmap(input, 0, y, srcW, ch)
                }
            } catch (_: Exception) {
                // Any failure while computing or cutting the window returns the original bitmap
                // uncropped.
                input
            }
        }
    }
}
