/*
 * Drives DetailActivity against the shared test server: opening an item from the home grid,
 * setting home, lock or both wallpapers, saving a picture or video, setting a live wallpaper,
 * favourites, running out of free daily uses, and a failed download. open starts the activity with
 * an id extra and waits for the title to fill. tap clicks a button and waits until the state text
 * equals a string resource. freePerDay is raised to 1000 before each open and restored after each
 * test, so earlier downloads in the run do not use up the quota.
 */
package cc.ixveria.wallpaper

import android.app.WallpaperManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class DetailActivityTest : AppTest() {

    /**
     * This also clears the 404 intercept that aFailedDownloadShowsItsMessage installs, since the
     * server is shared.
     */
    @After fun reset() { server.freePerDay = 1000; server.intercept = null }

    private fun open(id: String): DetailActivity {
        server.freePerDay = 1000
        val act = Robolectric.buildActivity(DetailActivity::class.java, Intent(app, DetailActivity::class.java).putExtra("id", id)).setup().get()
        waitUntil("the item") { act.findViewById<TextView>(R.id.title).text.isNotEmpty() }
        return act
    }

    private fun tap(act: DetailActivity, btn: Int, done: Int) {
        act.findViewById<android.view.View>(btn).performClick()
        // On a timeout, the rethrown error adds the current state text, so the failure shows what
        // the screen said and not only the awaited resource name.
        try { waitUntil("${act.resources.getResourceEntryName(done)}") { state(act) == act.getString(done) } }
        catch (e: AssertionError) { throw AssertionError("${e.message}; the screen says ${state(act)}") }
    }

    private fun state(act: DetailActivity) = act.findViewById<TextView>(R.id.state).text.toString()

    @Test
    fun homeTapOpensTheDetail() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val grid = main.home.grid
        waitUntil("the grid") { grid.childCount > 0 }
        grid.getChildAt(0).performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, next.component!!.className)
        val act = Robolectric.buildActivity(DetailActivity::class.java, next).setup().get()
        waitUntil("the preview") { act.findViewById<TextView>(R.id.title).text.toString() == Repo.items[0].title }
        // Opening the detail records the item in the browse history.
        assertEquals(Repo.items[0].id, HistStore.ids(app).first())
    }

    @Test
    fun setsHomeLockAndBothOnTheirScreensOnly() {
        val act = open("l2")
        val wpm = shadowOf(WallpaperManager.getInstance(app))
        tap(act, R.id.btn_home, R.string.done_home)
        assertNotNull(wpm.getBitmap(WallpaperManager.FLAG_SYSTEM))
        // Each button sets only its own screen: after home, the lock bitmap is still null.
        assertNull(wpm.getBitmap(WallpaperManager.FLAG_LOCK))
        tap(act, R.id.btn_lock, R.string.done_lock)
        assertNotNull(wpm.getBitmap(WallpaperManager.FLAG_LOCK))
        tap(act, R.id.btn_both, R.string.done_both)
        // Three applies of the same item leave one id in the download list but count three
        // downloads.
        assertEquals(listOf("l2"), HistStore.downloadIds(app))
        assertEquals(3, HistStore.downloads(app))
    }

    @Test
    fun savesThePictureToTheGallery() {
        val act = open("p1")
        val resolver = shadowOf(act.contentResolver)
        val out = ByteArrayOutputStream()
        // Registers the stream behind the first inserted image row (id 1), so the bytes the save
        // writes can be measured.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), out)
        tap(act, R.id.btn_save, R.string.done_save)
        val row = resolver.insertStatements.last().contentValues
        // The file name is the item's title plus .jpg, and the row goes under the app's folder in
        // Pictures.
        assertEquals("街头少女.jpg", row.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("Pictures/图美壁纸", row.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        // More than 1000 bytes shows that real image data was written.
        assertTrue(out.size() > 1000)
    }

    @Test
    fun videoSavesAndBecomesTheLiveWallpaper() {
        val act = open("v1")
        val resolver = shadowOf(app.contentResolver)
        tap(act, R.id.btn_save, R.string.done_save_video)
        assertEquals("流光.mp4", resolver.insertStatements.last().contentValues.getAsString(MediaStore.Video.Media.DISPLAY_NAME))
        tap(act, R.id.btn_live, R.string.done_live)
        // The live-wallpaper path is kept in the ixveria preferences under live_video_path, and
        // VideoWallpaperService reads back the same path.
        val path = app.getSharedPreferences("ixveria", Context.MODE_PRIVATE).getString("live_video_path", null)!!
        assertEquals(path, VideoWallpaperService.videoPath(app))
        val pick = shadowOf(act).nextStartedActivity
        // After storing the path, the activity opens the system's live wallpaper picker.
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, pick.action)
    }

    @Test
    fun favouriteNeedsASessionAndReachesTheServer() {
        val act = open("p2")
        act.findViewById<android.view.View>(R.id.btn_fav).performClick()
        // Without a session, the favourite button shows the login dialog instead of reaching the
        // server.
        assertEquals(act.getString(R.string.login_title), shadowOf(ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).let { ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString() })
        ShadowDialog.getLatestDialog().dismiss()
        val (user, _) = signIn()
        act.findViewById<android.view.View>(R.id.btn_fav).performClick()
        waitUntil("the favourite") { act.findViewById<TextView>(R.id.fav_label).text.toString() == act.getString(R.string.fav_on) }
        // The server's account record holds the favourite, so the toggle went over the network and
        // not only into the label.
        assertEquals(setOf("p2"), server.accounts[user]!!.favs)
        act.findViewById<android.view.View>(R.id.btn_fav).performClick()
        waitUntil("the favourite off") { act.findViewById<TextView>(R.id.fav_label).text.toString() == act.getString(R.string.fav) }
        assertTrue(server.accounts[user]!!.favs.isEmpty())
    }

    @Test
    fun freeUsesRunOutAndOfferTheSubscription() {
        signIn()
        val act = open("l1")
        // This is set after open, because open raises the quota back to 1000. With one free use,
        // the home set succeeds and the lock set is refused.
        server.freePerDay = 1
        tap(act, R.id.btn_home, R.string.done_home)
        act.findViewById<android.view.View>(R.id.btn_lock).performClick()
        waitUntil("the refusal") { state(act) == "今日免费次数已用完，开通订阅不限次数" }
        // The refused attempt records no download.
        assertEquals(1, HistStore.downloads(app))
        ShadowDialog.getLatestDialog().let { it as androidx.appcompat.app.AlertDialog }.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // A condition that is always true just runs the main looper once, so the click's work is
        // handled before the started activity is read.
        waitUntil("the click") { true }
        assertEquals(VipActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        // A subscriber goes straight on.
        Session.setActivated(app, true)
        // Once activated, the same refused button now succeeds even though the free use is spent.
        tap(act, R.id.btn_lock, R.string.done_lock)
    }

    @Test
    fun aFailedDownloadShowsItsMessage() {
        val act = open("l2")
        // Every file download now answers 404. The cached originals are deleted so the image has
        // to be fetched again and meets that 404.
        server.intercept = { if (it.startsWith("files/")) StandInServer.Reply(404, "text/plain", "gone".toByteArray()) else null }
        app.cacheDir.resolve("origin").deleteRecursively()
        act.findViewById<android.view.View>(R.id.btn_home).performClick()
        waitUntil("the message") { state(act) == "下载失败 HTTP 404" }
        // The failure leaves the activity open and records no download.
        assertFalse(act.isFinishing)
        assertTrue(HistStore.downloadIds(app).isEmpty())
    }
}
