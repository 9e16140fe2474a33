package cc.ixveria.wallpaper

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.provider.MediaStore
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class VipActivityTest : AppTest() {

    /**
     * Login of the signed-in account, matched against Order.login to find this test's orders.
     */
    private var user = ""

    private fun open(intent: Intent = Intent(app, VipActivity::class.java)): VipActivity {
        user = signIn().first
        return Robolectric.buildActivity(VipActivity::class.java, intent).setup().get()
    }

    private fun screen(act: VipActivity) = texts(act.window.decorView)

    /** Picks the channel in the chooser and waits for the pay sheet of that order. */
    private fun pay(act: VipActivity, title: String) {
        waitUntil("the channel choice") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        waitUntil("the pay sheet") { screen(act).contains(title) }
    }

    private fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun plansPayStaysUnpaidUntilTheOrderIsPaid() {
        val act = open()
        waitUntil("the plans") { screen(act).containsAll(listOf("月度订阅", "年度订阅", "授权信息加载失败")) }
        assertTrue(screen(act).contains("还没有生效的订阅"))
        click(act.window.decorView, "立即开通")
        pay(act, "月度订阅 · ¥12")
        val qr = all(act.window.decorView).filterIsInstance<ImageView>().first { it.drawable is BitmapDrawable }
        assertTrue((qr.drawable as BitmapDrawable).bitmap.width == 420)
        click(act.window.decorView, "去微信付款")
        // single fails unless this account has exactly one order at this point.
        val order = server.orders.values.single { it.login == user }
        assertTrue(clip().contains("no=${order.no}"))
        click(act.window.decorView, "复制")
        assertEquals("cs_example_01", clip())
        click(act.window.decorView, "保存二维码")
        waitUntil("the saved code") { shadowOf(act.contentResolver).insertStatements.isNotEmpty() }
        assertTrue(shadowOf(act.contentResolver).insertStatements.last().contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME).startsWith("ixveria_qr_"))
        // Polling sees an unpaid order until the test marks it paid.
        repeat(3) { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3)); Thread.sleep(200) }
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing != true)
        assertEquals("pending", order.status)
        // status is @Volatile, so the server's handler threads see this write.
        order.status = "paid"
        waitUntil("the success dialog") { ShadowDialog.getLatestDialog()?.let { texts(it.window!!.decorView).contains("支付成功，订阅已生效") } == true }
        assertTrue(Session.activated(app))
    }

    @Test
    fun directEntryBuysThePlanAndBackLeaves() {
        val act = open(Intent(app, VipActivity::class.java).putExtra("plan_key", "year"))
        pay(act, "年度订阅 · ¥98")
        // For a direct entry, back from the pay sheet finishes the activity; in the next test, "‹
        // 返回" leads back to the plan list instead.
        act.onBackPressed()
        assertTrue(act.isFinishing)
    }

    @Test
    fun aSecondOrderAfterClosingTheSheetIsPolled() {
        val act = open()
        waitUntil("the plans") { screen(act).contains("月度订阅") }
        click(act.window.decorView, "立即开通")
        pay(act, "月度订阅 · ¥12")
        click(act.window.decorView, "‹ 返回")
        click(act.window.decorView, "立即开通")
        pay(act, "月度订阅 · ¥12")
        // Order numbers are "WP" + millis + a running count, so when compared as strings the
        // second order sorts last; marking only that one paid shows that the sheet polls the newer
        // order.
        server.orders.values.filter { it.login == user }.maxByOrNull { it.no }!!.status = "paid"
        waitUntil("the success dialog") { Session.activated(app) }
    }
}
