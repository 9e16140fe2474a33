/*
 * A live wallpaper service whose engine plays the video at a path stored in SharedPreferences.
 * Playback depends on three pieces of engine state: the MediaPlayer, the visibility flag and the
 * surface flag. Visibility and surface callbacks update the flags and call syncPlayback, which
 * creates, resumes or pauses the player. startPlayer builds a player only when videoPath yields an
 * existing non-empty file. Writing a new path to the preferences releases the current player and,
 * if playback is allowed, starts one on the new file.
 */
package cc.ixveria.wallpaper

import android.content.Context
import android.content.SharedPreferences
import android.media.MediaPlayer
import android.net.Uri
import android.service.wallpaper.WallpaperService
import android.util.Log
import android.view.SurfaceHolder
import java.io.File

/**
 * 动态壁纸：选片变化会热切换播放。
 *
 * 选定视频写入 SP("ixveria").live_video_path（绝对路径），
 * 服务用 MediaPlayer 循环全屏静音播放（裁切填满，无黑边）。
 * 播放器只在壁纸可见时播放，不可见时暂停。
 */
class VideoWallpaperService : WallpaperService() {

    override fun onCreateEngine(): Engine = VideoEngine()

    inner class VideoEngine : Engine(), SharedPreferences.OnSharedPreferenceChangeListener {

        private var player: MediaPlayer? = null
        private var visible = false
        private var surfaceReady = false

        override fun onCreate(h: SurfaceHolder) {
            super.onCreate(h)
            // This listens to the same preferences file that videoPath reads; onDestroy
            // unregisters it.
            getSharedPreferences("ixveria", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(this)
        }

        // 选片立刻热切换：无需取消再设置
        override fun onSharedPreferenceChanged(sp: SharedPreferences, key: String?) {
            // Only a change of the video path causes a switch. Other keys in "ixveria" are ignored.
            if (key != "live_video_path") return
            Log.d(TAG, "选片变化 → 热切换视频")
            runCatching {
                // The old player is released before the new one binds to the surface; if the
                // engine is hidden or has no surface, player stays null and syncPlayback starts
                // the new file later.
                release()
                if (visible && surfaceReady) startPlayer()
            }
        }

        override fun onVisibilityChanged(v: Boolean) {
            visible = v
            syncPlayback()
        }

        override fun onSurfaceCreated(h: SurfaceHolder) {
            surfaceReady = true
            syncPlayback()
        }

        override fun onSurfaceDestroyed(h: SurfaceHolder) {
            surfaceReady = false
            // The surface is gone, so the player is released rather than paused; the next
            // onSurfaceCreated creates a fresh one through syncPlayback.
            release()
        }

        override fun onDestroy() {
            getSharedPreferences("ixveria", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(this)
            release()
            super.onDestroy()
        }

        // 可见且 surface 就绪才播放，否则暂停（省电）
        private fun syncPlayback() {
            val mp = player
            if (visible && surfaceReady) {
                // An existing player is only resumed, so it keeps its position after being hidden.
                if (mp == null) startPlayer()
                else runCatching { if (!mp.isPlaying) mp.start() }
            } else {
                runCatching { if (mp?.isPlaying == true) mp.pause() }
            }
        }

        private fun startPlayer() {
            // With no usable path, player stays null, so each later syncPlayback tries again.
            val path = videoPath(this@VideoWallpaperService) ?: run {
                Log.w(TAG, "没有选定视频，动态壁纸保持静默")
                return
            }
            val mp = MediaPlayer()
            runCatching {
                player = mp.apply {
                    setDataSource(this@VideoWallpaperService, Uri.fromFile(File(path)))
                    // This needs a live surface, which is why callers check surfaceReady first.
                    setSurface(surfaceHolder.surface)
                    setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING)
                    isLooping = true
                    setVolume(0f, 0f)     // 静音
                    // prepare is synchronous and blocks the calling thread until the file is
                    // ready.
                    prepare()
                    if (visible && surfaceReady) start()
                }
                Log.d(TAG, "动态壁纸播放中：$path")
            }.onFailure {
                Log.w(TAG, "视频播放失败（保持静默壁纸）：${it.message}")
                // The failed player is released; clearing player lets the next syncPlayback try again.
                mp.release()
                player = null
            }
        }

        private fun release() {
            // runCatching keeps a player in an error state from breaking teardown, and player is
            // cleared either way.
            runCatching { player?.setSurface(null); player?.release() }
            player = null
        }
    }

    companion object {
        private const val TAG = "VideoLiveWall"

        /** 当前选定的壁纸视频路径（不存在/空文件返回 null） */
        fun videoPath(ctx: Context): String? = ctx
            .getSharedPreferences("ixveria", Context.MODE_PRIVATE)
            .getString("live_video_path", null)
            ?.takeIf { File(it).exists() && File(it).length() > 0 }
    }
}
