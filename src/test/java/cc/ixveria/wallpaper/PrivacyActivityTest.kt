package cc.ixveria.wallpaper

import android.content.Intent
import android.widget.CheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrivacyActivityTest : AppTest() {

    @Test
    fun consentNeedsTheBoxAndIsRemembered() {
        val act = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        val root = act.window.decorView
        click(root, "同意并进入")
        assertTrue(shadowOf(act).nextStartedActivity == null)
        first<CheckBox>(root)!!.isChecked = true
        click(root, "同意并进入")
        assertEquals(MainActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        assertTrue(act.isFinishing)
        // The next start goes straight on.
        val again = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        assertEquals(Intent(again, MainActivity::class.java).component, shadowOf(again).nextStartedActivity.component)
    }
}
