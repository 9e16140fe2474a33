/*
 * Covers the consent screen in front of MainActivity. Agreeing needs the checkbox, and consent is
 * remembered so the next start goes straight on. The two links open the policy pages, and
 * declining asks for confirmation before finishing.
 */
package cc.ixveria.wallpaper

import android.content.Intent
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PrivacyActivityTest : AppTest() {

    @Test
    fun consentNeedsTheBoxAndIsRemembered() {
        val act = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        val root = act.window.decorView
        click(root, "同意并进入")
        // With the box unticked, agreeing starts nothing.
        assertTrue(shadowOf(act).nextStartedActivity == null)
        first<CheckBox>(root)!!.isChecked = true
        click(root, "同意并进入")
        assertEquals(MainActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        // Agreeing starts MainActivity and finishes the consent screen.
        assertTrue(act.isFinishing)
        // The next start goes straight on.
        val again = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        // A new PrivacyActivity forwards to MainActivity at once, because consent was stored.
        assertEquals(Intent(again, MainActivity::class.java).component, shadowOf(again).nextStartedActivity.component)
    }

    @Test
    fun linksOpenThePoliciesAndDeclineAsksThenExits() {
        val act = Robolectric.buildActivity(PrivacyActivity::class.java).setup().get()
        val root = act.window.decorView
        click(root, "《用户协议》")
        assertEquals("terms", shadowOf(act).nextStartedActivity.getStringExtra("which"))
        click(root, "《隐私政策》")
        assertEquals("privacy", shadowOf(act).nextStartedActivity.getStringExtra("which"))
        click(root, "不同意并退出")
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitUntil("the dialog closes") { !d.isShowing }
        // The negative button only closes the dialog and leaves the activity running. Only the
        // positive button finishes it.
        assertFalse(act.isFinishing)
        click(root, "不同意并退出")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the exit") { act.isFinishing }
    }
}
