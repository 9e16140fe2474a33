/*
 * Checks the Mine tab and the screens behind it. Each row must start its activity, and the rating
 * row opens the store listing. The profile shows the signed-in account and signs out. Favourites
 * come from the server account, downloads and history list newest first, and About checks for
 * updates and opens the policies. mine builds MainActivity on tab 2, and opened reads the class of
 * the last started activity. click climbs from a label to its nearest clickable ancestor, so rows
 * are tapped by their text.
 */
package cc.ixveria.wallpaper

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The Mine page and the screens behind it. */
@RunWith(RobolectricTestRunner::class)
class MineTest : AppTest() {

    private fun mine(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { it.select(2) }

    private fun opened(act: android.app.Activity) = shadowOf(act).nextStartedActivity.component!!.className

    @Test
    fun minePageOpensItsScreens() {
        val act = mine()
        val page = act.mine
        for ((label, screen) in listOf("点击登录" to ProfileActivity::class, "✦ 我的订阅" to VipActivity::class,
            "收藏" to FavActivity::class, "下载" to DownloadsActivity::class, "浏览历史" to HistoryActivity::class,
            "ℹ️ 关于我们" to AboutActivity::class, "🛡 账户与安全" to SecurityActivity::class)) {
            click(page, label)
            // The label is the assertion message, so a failure names the row that opened the wrong
            // screen.
            assertEquals(label, screen.java.name, opened(act))
        }
        click(page, "⭐ 给我们评分")
        // Rating opens a market: URI with the app's package id.
        assertEquals("market://details?id=cc.ixveria.wallpaper", shadowOf(act).nextStartedActivity.dataString)
        // The account row spans the card, so its arrow sits at the right edge.
        val row = find(page, "点击登录")!!.parent.parent.parent as View
        val box = row.parent as View
        waitUntil("the layout") { box.width > 0 }
        // The row must fill the card's width less its horizontal padding.
        assertEquals(box.width - box.paddingLeft - box.paddingRight, row.width)
    }

    @Test
    fun profileShowsTheAccountAndSignsOut() {
        signIn()
        val act = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        val root = act.window.decorView
        // The profile shows the session's name and, with no subscription, the not-subscribed line.
        assertTrue(texts(root).containsAll(listOf(Session.name(app), "未订阅 · 开通订阅享全站无限制")))
        click(root, "🛡 账户与安全")
        assertEquals(SecurityActivity::class.java.name, opened(act))
        click(root, "✦ 我的订阅")
        assertEquals(VipActivity::class.java.name, opened(act))
        click(root, "退出登录")
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("signed out") { texts(root).contains("点击登录") }
        assertFalse(Session.has(app))
    }

    @Test
    fun favouritesShowTheSignedInUsersOnes() {
        val (user, _) = signIn()
        // The favourite is added straight to the server account, so the list on screen can only
        // come from the server.
        server.accounts[user]!!.favs += "p1"
        val act = Robolectric.buildActivity(FavActivity::class.java).setup().get()
        waitUntil("the favourites") { act.page.grid.adapter!!.itemCount == 1 }
        assertEquals("街头少女", (act.page.grid.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.title)).text.toString())
    }

    @Test
    fun downloadsAndHistoryListNewestFirst() {
        val empty = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get()
        // The empty message has to be both in the texts and visible.
        waitUntil("the empty list") { texts(empty.window.decorView).contains("还没有下载记录") && all(empty.window.decorView).any { it is TextView && it.text == "还没有下载记录" && it.visibility == View.VISIBLE } }
        // p2 is recorded after l1, so it leads the history. The first cell shows its title, and
        // tapping it opens p2.
        HistStore.record(app, "l1"); HistStore.record(app, "p2")
        val act = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val grid = first<androidx.recyclerview.widget.RecyclerView>(act.window.decorView)!!
        waitUntil("the history") { grid.childCount == 2 }
        assertEquals(listOf("夜色剪影", "雪山日出"), (0 until 2).map { grid.getChildAt(it).findViewById<TextView>(R.id.title).text.toString() })
        grid.getChildAt(0).performClick()
        assertEquals("p2", shadowOf(act).nextStartedActivity.getStringExtra("id"))
    }

    @Test
    fun aboutChecksForUpdatesAndOpensThePolicies() {
        val act = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val root = act.window.decorView
        assertTrue(texts(root).containsAll(listOf("图美壁纸", "v1.0.0")))
        click(root, "检查更新")
        // The update check answers with a dialog.
        waitUntil("the update dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        click(root, "用户协议")
        val terms = shadowOf(act).nextStartedActivity
        // The terms link passes which=terms to PolicyActivity, which shows the terms title and
        // text; which=privacy shows the privacy title.
        assertEquals("terms", terms.getStringExtra("which"))
        val page = Robolectric.buildActivity(PolicyActivity::class.java, terms).setup().get()
        assertTrue(texts(page.window.decorView).containsAll(listOf("用户协议", page.getString(R.string.policy_terms))))
        val privacy = Robolectric.buildActivity(PolicyActivity::class.java, Intent(app, PolicyActivity::class.java).putExtra("which", "privacy")).setup().get()
        assertTrue(texts(privacy.window.decorView).contains("隐私政策"))
    }
}
