package cc.ixveria.wallpaper

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The README's start command (not part of the test run): starts the stand-in server, points the
 * app at it, launches the launcher activity as a phone launches it, prints the texts on the screen
 * and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class LaunchApp : AppTest() {

    @Test
    fun launch() {
        println("stand-in server: ${server.url}")
        val app = RuntimeEnvironment.getApplication()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(main, 0).first().activityInfo
        val cls = Class.forName(info.name).asSubclass(android.app.Activity::class.java)
        val act = Robolectric.buildActivity(cls, main.setClassName(app, info.name)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val root = act.window.decorView
        println("launched ${info.name}:")
        texts(root).filter { it.isNotBlank() }.forEach { println("  $it") }
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val out = File("target/screenshot.png")
        out.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${out.absolutePath}")
    }
}
