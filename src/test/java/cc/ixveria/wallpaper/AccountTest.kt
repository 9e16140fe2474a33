package cc.ixveria.wallpaper

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The login dialog, one-tap registration and the WeChat QR sign-in, opened from the profile page. */
@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTest() {

    @After fun reset() { server.wxTtlMs = 5 * 60 * 1000L }

    private fun profile() = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    @Test
    fun oneTapRegistrationSignsInAndCopiesTheCredentials() {
        val act = profile()
        click(act.window.decorView, "账号密码登录")
        val login = dialog()
        login.findViewById<TextView>(R.id.dlg_reg).performClick()
        waitUntil("the credentials card") { dialog() !== login && dialog().isShowing }
        assertTrue(Session.has(app))
        val card = dialog().window!!.decorView
        click(card, "一键复制账号和密码")
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.startsWith("账号：" + server.accounts.values.last { it.name == Session.name(app) }.login))
        assertTrue(texts(act.window.decorView).contains(Session.name(app)))
    }

    @Test
    fun aFailedSignInAfterRegistrationKeepsTheNewAccount() {
        val act = profile()
        click(act.window.decorView, "账号密码登录")
        val d = dialog() as AlertDialog
        server.intercept = { if (it == "app/login") standin.StandInServer.Reply(503, "text/plain", ByteArray(0)) else null }
        try {
            d.findViewById<TextView>(R.id.dlg_reg)!!.performClick()
            waitUntil("the failed sign-in") { d.findViewById<TextView>(R.id.dlg_err)!!.text.toString() == "登录失败（HTTP 503）" }
        } finally { server.intercept = null }
        // The registered account is still in the fields: logging in again reaches it.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the sign-in") { !d.isShowing }
        assertTrue(Session.has(app))
    }

    @Test
    fun passwordLoginRefusesAWrongPassword() {
        val (user, pass) = signIn()
        Session.clear(app)
        val act = profile()
        click(act.window.decorView, "账号密码登录")
        val d = dialog() as AlertDialog
        d.findViewById<EditText>(R.id.dlg_user)!!.setText(user)
        d.findViewById<EditText>(R.id.dlg_pass)!!.setText("wrong")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the refusal") { d.findViewById<TextView>(R.id.dlg_err)!!.text.toString() == "用户名或密码不对" }
        d.findViewById<EditText>(R.id.dlg_pass)!!.setText(pass)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the login") { !d.isShowing }
        assertTrue(Session.has(app))
    }

    @Test
    fun weChatLoginShowsACodeSavesItPollsAndRenewsIt() {
        val act = profile()
        click(act.window.decorView, "微信快捷登录")
        val root = dialog().window!!.decorView
        fun qr() = first<ImageView>(root)
        waitUntil("the code") { (qr()?.drawable as? BitmapDrawable)?.bitmap != null }
        assertTrue(texts(root).contains("微信快捷登录"))
        val first = qr()!!.drawable
        click(root, "保存二维码")
        waitUntil("the saved code") { shadowOf(act.contentResolver).insertStatements.isNotEmpty() }
        assertTrue(shadowOf(act.contentResolver).insertStatements.last().contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME).startsWith("ixveria_qr_"))
        // Polling keeps waiting; an expired code is replaced by a new one.
        server.wxTtlMs = 0
        waitUntil("a new code", 20_000) { qr()!!.drawable !== first }
        click(root, "换个码")
        waitUntil("the renewal") { find(root, "正在换个码…") == null }
        assertTrue(dialog().isShowing)
        assertNotEquals(first, qr()!!.drawable)
    }
}
