/*
 * Tests the account and security screen for a freshly quick-registered account: nickname, first
 * password, e-mail binding with a code, the WeChat binding dialog, and account deletion. open
 * waits until the profile rows have loaded. dialog, fields and ok act on the latest AlertDialog,
 * and ok runs the looper once after the positive button so its handler does its work. Results are
 * checked on the server's account record as well as on screen.
 */
package cc.ixveria.wallpaper

import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SecurityActivityTest : AppTest() {

    private fun open(): SecurityActivity {
        val act = Robolectric.buildActivity(SecurityActivity::class.java).setup().get()
        waitUntil("the profile") { texts(act.window.decorView).contains("昵称") }
        return act
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun fields(d: AlertDialog) = all(d.window!!.decorView).filterIsInstance<EditText>()
    private fun ok(d: AlertDialog) { d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); waitUntil("the click") { true } }

    @Test
    fun nicknameAndFirstPasswordAndEmail() {
        val (user, _) = signIn()
        val act = open()
        click(act.window.decorView, "改")
        fields(dialog())[0].setText("新昵称")
        ok(dialog())
        waitUntil("the nickname") { server.accounts[user]!!.name == "新昵称" }
        // The new nickname reaches the server and is also copied into the local session.
        assertEquals("新昵称", Session.name(app))
        // A quick-registered account sets its first password without the old one.
        waitUntil("the password row") { texts(act.window.decorView).contains("首次设置密码 · 无需原密码") }
        click(act.window.decorView, "修改密码")
        fields(dialog()).let { it[0].setText("secret1"); it[1].setText("secret1") }
        ok(dialog())
        // The new password is checked on the server account record.
        waitUntil("the password") { server.accounts[user]!!.pass == "secret1" }
        click(act.window.decorView, "绑定邮箱")
        val d = dialog()
        fields(d)[0].setText("me@example.com")
        click(d.window!!.decorView, "获取验证码")
        waitUntil("the code") { server.emailCodes[user] != null }
        // Picks a code that differs from the server's, 000000 unless that happens to be the real
        // one and then 111111, so this first attempt must be refused.
        fields(d)[1].setText("000000".takeIf { it != server.emailCodes[user]!!.second } ?: "111111")
        ok(d)
        waitUntil("the refusal") { ShadowToast.getTextOfLatestToast() == "验证码不对或已过期" }
        click(act.window.decorView, "绑定邮箱")
        // A fresh dialog is opened, and the real code is read from the server's emailCodes entry
        // for this user.
        fields(dialog()).let { it[0].setText("me@example.com"); it[1].setText(server.emailCodes[user]!!.second) }
        ok(dialog())
        waitUntil("the e-mail") { server.accounts[user]!!.email == "me@example.com" }
    }

    @Test
    fun weChatRowOpensTheBindingCode() {
        signIn()
        val act = open()
        // The status line shows that no WeChat account is bound yet.
        waitUntil("the status") { texts(act.window.decorView).contains("绑定后下次可微信一键登录") }
        click(act.window.decorView, "绑定微信")
        val root = ShadowDialog.getLatestDialog().window!!.decorView
        // The dialog opens in bind mode, which ties the scanned WeChat to the signed-in account
        // rather than logging in.
        waitUntil("bind mode") { texts(root).contains("扫码确认后，这个微信就绑到当前账号上") }
    }

    @Test
    fun deleteAccountNeedsThePasswordAndSignsOut() {
        val (user, pass) = signIn()
        val act = open()
        click(act.window.decorView, "注销账号")
        ok(dialog())
        // Confirming the first dialog starts DeleteAccountActivity, which is built here from that
        // started intent.
        val del = Robolectric.buildActivity(DeleteAccountActivity::class.java, shadowOf(act).nextStartedActivity).setup().get()
        val root = del.window.decorView
        click(root, "确认注销")
        // An empty password is refused on screen at once, with no wait for the server.
        assertTrue(texts(root).contains("请输入密码确认身份"))
        first<EditText>(root)!!.setText("wrong")
        click(root, "确认注销")
        // A wrong password is refused by the server, so this one has to wait.
        waitUntil("the refusal") { texts(root).contains("密码不对，无法注销") }
        first<EditText>(root)!!.setText(pass)
        // A reason is chosen before the final confirm.
        click(root, "担心隐私安全")
        click(root, "确认注销")
        waitUntil("the deletion") { del.isFinishing }
        assertNull(server.accounts[user])
        assertFalse(Session.has(app))
        // After deletion, the account is gone from the server, the session is cleared, and
        // MainActivity is started.
        assertEquals(MainActivity::class.java.name, shadowOf(del).nextStartedActivity.component!!.className)
    }
}
