/*
 * Checks that the wallpaper engine plays the video whose path is stored under "live_video_path" in
 * the "ixveria" preferences, builds a new player when that path changes, stops playing when
 * hidden, and keeps no player after a file that fails to load. The helpers write a file and
 * register it with Robolectric's ShadowMediaPlayer, store its path, and read the engine's private
 * player field by reflection. Each test calls onCreate, onSurfaceCreated and then
 * onVisibilityChanged on the engine, in that order, before it looks at the player.
 */
package cc.ixveria.wallpaper

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class VideoWallpaperServiceTest : AppTest() {

    /** A video file the device (Robolectric's media player) knows how to play. */
    private fun video(name: String): File = File(app.filesDir, name).apply {
        writeBytes(ByteArray(64) { 1 })
        // MediaInfo(1000, 0) describes a 1000 ms clip with no preparation delay; the shadow player
        // plays only data sources that are registered this way.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(this)), ShadowMediaPlayer.MediaInfo(1000, 0))
    }

    private fun choose(f: File) =
        app.getSharedPreferences("ixveria", Context.MODE_PRIVATE).edit().putString("live_video_path", f.absolutePath).apply()

    /**
     * Reads the field named "player" by reflection, so renaming that field breaks both tests; an
     * empty field comes back as null instead of failing.
     */
    private fun player(engine: Any) = engine.javaClass.getDeclaredField("player").apply { isAccessible = true }.get(engine) as MediaPlayer?

    @Test
    fun playsTheChosenVideoAndSwitchesWhenTheChoiceChanges() {
        val a = video("a.mp4"); val b = video("b.mp4")
        choose(a)
        val service = Robolectric.setupService(VideoWallpaperService::class.java)
        val engine = service.onCreateEngine()
        engine.onCreate(engine.surfaceHolder)
        engine.onSurfaceCreated(engine.surfaceHolder)
        engine.onVisibilityChanged(true)
        val first = player(engine)!!
        assertEquals(DataSource.toDataSource(app, Uri.fromFile(a)), shadowOf(first).dataSource)
        assertTrue(first.isPlaying)
        choose(b)
        // This is read right after choose(b) with no looper idling, so the test expects the switch
        // to happen during the preference write itself.
        val second = player(engine)!!
        assertNotSame(first, second)
        assertEquals(DataSource.toDataSource(app, Uri.fromFile(b)), shadowOf(second).dataSource)
        assertTrue(second.isPlaying)
        engine.onVisibilityChanged(false)
        assertTrue(!second.isPlaying)
    }

    @Test
    fun aVideoThatCannotPlayLeavesNoPlayerBehind() {
        val bad = File(app.filesDir, "bad.mp4").apply { writeBytes(ByteArray(64)) }
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.fromFile(bad)), IOException("corrupt"))
        val made = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { mp, _ -> made += mp }
        choose(bad)
        val engine = Robolectric.setupService(VideoWallpaperService::class.java).onCreateEngine()
        engine.onCreate(engine.surfaceHolder)
        engine.onSurfaceCreated(engine.surfaceHolder)
        // Each time the wallpaper shows it tries again; every failed player is released.
        engine.onVisibilityChanged(true); engine.onVisibilityChanged(false); engine.onVisibilityChanged(true)
        assertNull(player(engine))
        // The two showings give two attempts, and the hide between them creates no player, so the
        // count is exactly two.
        assertEquals(2, made.size)
        // END is the state the shadow player reaches after release().
        made.forEach { assertEquals(ShadowMediaPlayer.State.END, shadowOf(it).state) }
    }
}
