package cc.ixveria.wallpaper

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import coil.size.Size
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The framing of pictures: the grid's smart crop and the detail preview's pan and zoom. */
@RunWith(RobolectricTestRunner::class)
class FramingTest : AppTest() {

    /** 400×200: red on the left quarter, green in the middle, blue on the right quarter. */
    private fun bands(): Bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).also {
        Canvas(it).apply {
            drawColor(Color.GREEN)
            drawRect(0f, 0f, 100f, 200f, Paint().apply { color = Color.RED })
            drawRect(300f, 0f, 400f, 200f, Paint().apply { color = Color.BLUE })
        }
    }

    @Test
    fun smartCropWithoutASubjectCropsTheCentre() {
        val out = runBlocking { SmartCrop.Crop("u1", 0.5f).transform(bands(), Size.ORIGINAL) }
        assertEquals(100, out.width); assertEquals(200, out.height)
        assertEquals(Color.GREEN, out.getPixel(50, 100))
        assertNull(SmartCrop.focusOf("u1"))
    }

    @Test
    fun previewComposesTheFramingTheUserChose() {
        val v = PanZoomView(app)
        assertNull(v.composeToBitmap(bands(), 10, 20))
        v.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 100, 200)
        v.setImage(bands(), 0.1f to 0.5f)
        // The focus sits near the left edge: the framing stops at the edge and shows red.
        assertEquals(Color.RED, v.composeToBitmap(bands(), 50, 100)!!.getPixel(25, 50))
        // Dragging 250 px to the left moves the frame to the right edge.
        val t = SystemClock.uptimeMillis()
        v.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 90f, 100f, 0))
        v.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, -160f, 100f, 0))
        val out = v.composeToBitmap(bands(), 50, 100)!!
        assertEquals(Color.BLUE, out.getPixel(25, 50))
        assertTrue(out.width == 50 && out.height == 100)
    }

    @Test
    fun versionsCompareByNumber() {
        assertTrue(Updater.isNewer("1.10", "1.9"))
        assertFalse(Updater.isNewer("1.2", "1.2.0"))
        assertTrue(Updater.isNewer("1.0.1", ""))
    }
}
