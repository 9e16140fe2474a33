/*
 * Exercises MainActivity's tabs against the test server's sample data. On home it covers the chip,
 * sub-chip and search filters; the category tab covers cards that jump back to home with their
 * category chosen, and a failed manifest load. The Mine tab's counters and the silent update check
 * at start are covered too. start waits until the home grid holds all five items, the full list
 * the other counts are filtered from.
 */
package cc.ixveria.wallpaper

import android.view.View
import android.widget.TextView
import com.google.android.material.chip.Chip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : AppTest() {

    private fun start(): MainActivity {
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("the grid") { act.home.grid.adapter!!.itemCount == 5 }
        return act
    }

    private fun chip(group: View, name: String) = find(group, name) as Chip

    @Test
    fun homeFiltersByChipsAndSearchAndShowsTheBanner() {
        val act = start()
        val home = act.home
        assertEquals(listOf("全部", "风景", "人物", "动态壁纸", "收藏"), texts(home.findViewById(R.id.cats)))
        // The featured banner shows on the unfiltered list, and picking a category hides it.
        assertEquals(View.VISIBLE, home.featured.visibility)
        assertEquals("雪山日出", home.findViewById<TextView>(R.id.featured_title).text.toString())
        chip(home, "风景").performClick()
        // The landscape chip leaves 2 of the 5 items, and its seaside sub-chip leaves 1.
        waitUntil("the category") { home.grid.adapter!!.itemCount == 2 }
        assertEquals(View.GONE, home.featured.visibility)
        chip(home.findViewById(R.id.subs), "海边").performClick()
        waitUntil("the sub-category") { home.grid.adapter!!.itemCount == 1 }
        chip(home, "全部").performClick()
        home.findViewById<TextView>(R.id.search).text = "少女"
        // Setting the search text filters after a delay, which waitUntil's fake clock moves past.
        waitUntil("the search") { home.grid.adapter!!.itemCount == 1 }
        // The favourites chip without a session asks to log in.
        home.findViewById<TextView>(R.id.search).text = ""
        chip(home, "收藏").performClick()
        // The favourites chip with no session shows the login message in the home error view
        // instead of a list.
        waitUntil("the login prompt") { home.error.text.toString() == act.getString(R.string.need_login) }
    }

    @Test
    fun categoryCardOpensTheCategoryOnHome() {
        val act = start()
        // Tab index 1 is the category page.
        act.select(1)
        waitUntil("the covers") { find(act.category, "人物") != null }
        assertTrue(texts(act.category).contains("2张"))
        // On a subscription category's card the tag and the count both read: laid out apart.
        waitUntil("the tagged card laid out") { find(act.category, "订阅优先")!!.width > 0 }
        val (tag, count) = listOf("订阅优先", "1张").map { t -> find(act.category, t)!!.let { android.graphics.Rect(it.left, it.top, it.right, it.bottom) } }
        assertFalse("the tag $tag covers the count $count", android.graphics.Rect.intersects(tag, count))
        click(act.category, "人物")
        assertEquals(View.VISIBLE, act.home.visibility)
        waitUntil("the category") { act.home.grid.adapter!!.itemCount == 2 }
        assertTrue(chip(act.home, "人物").isChecked)
        // Asked for with a sub-category once the chips exist, the category keeps that sub-category.
        act.home.selectCategory("风景", "海边")
        // Checked without waiting: when the chips already exist, the sub-category filter applies
        // at once.
        assertEquals(1, act.home.grid.adapter!!.itemCount)
    }

    @Test
    fun aFailedCategoryLoadShowsItsError() {
        // A 500 with an empty body for the manifest makes the category load fail. finally removes
        // the intercept because the server is shared.
        server.intercept = { if (it == "data/manifest.json") standin.StandInServer.Reply(500, "text/plain", ByteArray(0)) else null }
        try {
            val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            act.select(1)
            val error = act.category.error
            // A width and height above zero show the error is actually laid out, not merely marked
            // visible.
            waitUntil("the error") { error.visibility == View.VISIBLE && error.width > 0 }
            assertTrue(error.text.startsWith("加载失败，切一下标签页重试"))
            assertTrue(error.height > 0)
        } finally { server.intercept = null }
    }

    @Test
    fun mineShowsItsCardsAndCounters() {
        // One download is recorded before start, so the Mine counter tagged v_下载 reads 1.
        HistStore.recordDownload(org.robolectric.RuntimeEnvironment.getApplication(), "l1")
        val act = start()
        act.select(2)
        val t = texts(act.mine)
        assertTrue(t.containsAll(listOf("点击登录", "✦ 我的订阅", "未登录", "收藏", "下载", "浏览历史")))
        assertEquals("1", act.mine.findViewWithTag<TextView>("v_下载").text.toString())
    }

    @Test
    fun startChecksForAnUpdateSilently() {
        start()
        waitUntil("the update dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The dialog appears with no tap at all and names version 1.0.1.
        assertTrue(texts(ShadowDialog.getLatestDialog().window!!.decorView).any { it.startsWith("最新版本 v1.0.1") })
    }
}
