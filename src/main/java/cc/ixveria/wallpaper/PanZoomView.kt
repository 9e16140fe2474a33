package cc.ixveria.wallpaper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

/**
 * 预览取景：图片铺满视图（cover），手指拖动平移、双指缩放（1～5 倍）。
 * 取景记为原图上的归一化中心 (cx, cy) 与缩放 zoom，合成原图时按同样的取景画到画布上。
 */
class PanZoomView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    private var bmp: Bitmap? = null
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    @Volatile internal var cx = 0.5f; private set
    @Volatile internal var cy = 0.5f; private set
    @Volatile internal var zoom = 1f; private set
    private var lastX = 0f
    private var lastY = 0f

    private val scaler = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            zoom = (zoom * d.scaleFactor).coerceIn(1f, MAX_ZOOM); clamp(); invalidate(); return true
        }
    })

    /** 显示预览图；focus 为主体焦点（SmartCrop 缓存），没有则居中。 */
    fun setImage(b: Bitmap, focus: Pair<Float, Float>? = null) {
        bmp = b; zoom = 1f
        cx = focus?.first ?: 0.5f; cy = focus?.second ?: 0.5f
        clamp(); invalidate()
    }

    /** 视图坐标里，预览图每个像素的放大倍数（cover × zoom）。 */
    private fun scale(b: Bitmap) = maxOf(width.toFloat() / b.width, height.toFloat() / b.height) * zoom

    /** 中心点不让取景框出界；取景框比图还宽（高）时居中。 */
    private fun clamp() {
        val b = bmp ?: return
        if (width == 0 || height == 0) return
        val s = scale(b)
        cx = centre(cx, width / s / b.width / 2); cy = centre(cy, height / s / b.height / 2)
    }

    /** 半个取景框（归一化）为 half 时，中心 c 的可取范围。 */
    private fun centre(c: Float, half: Float) = if (half >= 0.5f) 0.5f else c.coerceIn(half, 1 - half)

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) { super.onSizeChanged(w, h, ow, oh); clamp() }

    override fun onDraw(canvas: Canvas) {
        val b = bmp ?: return
        canvas.drawBitmap(b, framing(b.width, b.height, width, height), paint)
    }

    /** 把 sw×sh 的图按当前取景画到 w×h 上的矩阵。 */
    private fun framing(sw: Int, sh: Int, w: Int, h: Int) = Matrix().apply {
        val s = maxOf(w.toFloat() / sw, h.toFloat() / sh) * zoom
        // 取景中心同样不出界（画布比例与视图不同时也铺满）
        setTranslate(-centre(cx, w / s / sw / 2) * sw, -centre(cy, h / s / sh / 2) * sh)
        postScale(s, s)
        postTranslate(w / 2f, h / 2f)
    }

    /** 把原图 src 按屏幕上的取景合成到 cw×ch 画布；没有预览（无取景）时返回 null。 */
    fun composeToBitmap(src: Bitmap, cw: Int, ch: Int): Bitmap? {
        if (bmp == null || cw <= 0 || ch <= 0) return null
        val out = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888)
        Canvas(out).drawBitmap(src, framing(src.width, src.height, cw, ch), paint)
        return out
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val b = bmp ?: return false
        scaler.onTouchEvent(e)
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> { lastX = e.x; lastY = e.y }
            MotionEvent.ACTION_MOVE -> if (e.pointerCount == 1 && !scaler.isInProgress) {
                val s = scale(b)
                cx -= (e.x - lastX) / s / b.width; cy -= (e.y - lastY) / s / b.height
                lastX = e.x; lastY = e.y
                clamp(); invalidate()
            }
            // 抬起一根手指后，以剩下那根为起点继续拖
            MotionEvent.ACTION_POINTER_UP -> {
                val k = if (e.actionIndex == 0) 1 else 0
                lastX = e.getX(k); lastY = e.getY(k)
            }
        }
        return true
    }

    companion object {
        private const val MAX_ZOOM = 5f
    }
}
