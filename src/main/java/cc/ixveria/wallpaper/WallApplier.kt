/*
 * Downloads a wallpaper's original file into a versioned cache, decodes it downsampled to the
 * target canvas, optionally composes it through a PanZoomView, then hands the bitmap to
 * WallpaperManager or writes it into the shared gallery. setHome, setLock, setBoth and
 * saveToGallery all go through render, which calls originalFile and then decodeForCompose, and
 * each recycles the returned bitmap itself. The video entries skip decoding and reuse or copy the
 * downloaded file directly. Originals live under cacheDir/origin, and live videos live under
 * filesDir/live.
 */
package cc.ixveria.wallpaper

import android.app.WallpaperManager
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.WindowManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

object WallApplier {
    /** 下载原图(缓存文件复用) */
    suspend fun originalFile(ctx: Context, item: WallItem): File = withContext(Dispatchers.IO) {
        // 缓存版本变化时一次性清掉旧的原图缓存
        val sp = ctx.getSharedPreferences("ixveria", Context.MODE_PRIVATE)
        // The stored version defaults to 0, so a first run also takes this branch. Once it is
        // written, later calls skip the wipe until ORIGIN_DL_VER changes.
        if (sp.getInt("origin_dl_ver", 0) != ORIGIN_DL_VER) {
            File(ctx.cacheDir, "origin").deleteRecursively()
            sp.edit().putInt("origin_dl_ver", ORIGIN_DL_VER).apply()
        }
        // If the name has no dot, the extension falls back to "jpg". For example, "x.png" gives
        // "png".
        val ext = item.file.substringAfterLast('.', "jpg")
        val f = File(File(ctx.cacheDir, "origin"), "${item.id}.$ext")
        // 缓存文件不存在或为空时重新下载
        if (!f.exists() || f.length() == 0L) {
            // Repo.download reports failure as a non-null message, which becomes an exception
            // here, so callers get no file from a reported failed download.
            val err = Repo.download(Repo.fileUrl(item), f)
            if (err != null) throw RuntimeException(err)
        }
        f
    }

    /** 按 2 的幂降采样解码原图,匹配边不小于画布对应边的 1.2 倍(供合成使用) */
    fun decodeForCompose(file: File, viewW: Int, viewH: Int): Bitmap {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        val sw = viewW.toFloat() / bounds.outWidth
        val sh = viewH.toFloat() / bounds.outHeight
        // The edge with the larger scale ratio must be filled when the image covers the canvas, so
        // that edge decides how far it can be shrunk.
        val matchEdge = if (sw > sh) bounds.outWidth else bounds.outHeight
        val needEdge = (if (sw > sh) viewW else viewH) * 1.2f
        var sample = 1
        // This uses integer division and keeps doubling while the halved edge still reaches
        // needEdge. For a 6000-high source on a 2400-high canvas, needEdge is 2880. 6000/2=3000
        // passes and 6000/4=1500 fails, so sample is 2.
        while (matchEdge / (sample * 2) >= needEdge) sample *= 2
        return BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: throw RuntimeException("图片解码失败")
    }

    /** 目标画布像素尺寸。优先用系统给出的壁纸期望尺寸,无效时用最大窗口边界,再退回屏幕尺寸 */
    private fun targetCanvasSize(ctx: Context): Pair<Int, Int> {
        val wpm = WallpaperManager.getInstance(ctx)
        val dw = wpm.desiredMinimumWidth
        val dh = wpm.desiredMinimumHeight
        // The desired size is used only when both sides fall in 100..20000. Zero or other values
        // outside that range go to the fallbacks.
        if (dw in 100..20000 && dh in 100..20000) return dw to dh
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val b = (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                .maximumWindowMetrics.bounds
            if (b.width() > 0 && b.height() > 0) return b.width() to b.height()
        }
        val dm = ctx.resources.displayMetrics
        return dm.widthPixels to dm.heightPixels
    }

    /** 合成最终画布位图。view 为 null 或未合成时直接返回解码后的原图。
     *  画布/原图尺寸写 logcat,并把结果存到 filesDir/compose_sample.jpg */
    private suspend fun render(ctx: Context, item: WallItem, view: PanZoomView?): Bitmap {
        val (cw, ch) = targetCanvasSize(ctx)
        val file = originalFile(ctx, item)
        val src = decodeForCompose(file, cw, ch)
        // A null view or a null compose result both leave out equal to src.
        val out = view?.composeToBitmap(src, cw, ch) ?: src
        Log.d("WallCompose", "canvas=${cw}x$ch src=${src.width}x${src.height}")
        // A failure writing the sample file is swallowed, so it does not stop the wallpaper or
        // save path.
        runCatching {
            FileOutputStream(File(ctx.filesDir, "compose_sample.jpg")).use {
                out.compress(Bitmap.CompressFormat.JPEG, 85, it)
            }
        }
        // src is recycled only when compose produced a separate bitmap. Otherwise the caller owns
        // it and recycles it after use.
        if (out !== src) src.recycle()
        return out
    }

    /** 画布上屏幕可见区域(水平居中、按屏幕宽高比),供 setBitmap 的 crop hint */
    private fun visibleCropHint(ctx: Context, cw: Int, ch: Int): Rect {
        val dm = ctx.resources.displayMetrics
        // The width is the canvas height times the screen aspect, truncated and clamped to 1..cw.
        // A 2160x2400 canvas on a 1080x2400 screen gives visW 1080, left 540, and the rect
        // 540..1620 by 0..2400.
        val visW = (ch.toDouble() * dm.widthPixels / dm.heightPixels).toInt().coerceIn(1, cw)
        val left = (cw - visW) / 2
        return Rect(left, 0, left + visW, ch)
    }

    /** 应用到主屏 */
    suspend fun setHome(ctx: Context, item: WallItem, view: PanZoomView? = null) = withContext(Dispatchers.IO) {
        val wpm = WallpaperManager.getInstance(ctx)
        val bitmap = render(ctx, item, view)
        // The boolean is setBitmap's allowBackup argument. FLAG_SYSTEM limits the call to the home
        // screen.
        wpm.setBitmap(bitmap, visibleCropHint(ctx, bitmap.width, bitmap.height), true, WallpaperManager.FLAG_SYSTEM)
        bitmap.recycle()
    }

    suspend fun setLock(ctx: Context, item: WallItem, view: PanZoomView? = null) = withContext(Dispatchers.IO) {
        val wpm = WallpaperManager.getInstance(ctx)
        val bitmap = render(ctx, item, view)
        // This is the same flow as setHome, with FLAG_LOCK targeting the lock screen.
        wpm.setBitmap(bitmap, visibleCropHint(ctx, bitmap.width, bitmap.height), true, WallpaperManager.FLAG_LOCK)
        bitmap.recycle()
    }

    suspend fun setBoth(ctx: Context, item: WallItem, view: PanZoomView? = null) = withContext(Dispatchers.IO) {
        val wpm = WallpaperManager.getInstance(ctx)
        // One render serves both setBitmap calls, so download, decode and compose run only once.
        val bitmap = render(ctx, item, view)
        val hint = visibleCropHint(ctx, bitmap.width, bitmap.height)
        wpm.setBitmap(bitmap, hint, true)
        wpm.setBitmap(bitmap, hint, true, WallpaperManager.FLAG_LOCK)
        bitmap.recycle()
    }

    /** 把合成后的画布保存到相册(Pictures/图美壁纸) */
    suspend fun saveToGallery(ctx: Context, item: WallItem, view: PanZoomView? = null) {
        // The title becomes the display name, and galleryFile later strips any directory part for
        // the legacy path.
        val name = "${item.title}.jpg"
        withContext(Dispatchers.IO) {
            val bmp = render(ctx, item, view)
            try {
                if (Build.VERSION.SDK_INT >= 29) {
                    val values = ContentValues().apply {
                        put(MediaStore.Images.Media.DISPLAY_NAME, name)
                        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/图美壁纸")
                        // IS_PENDING=1 keeps the entry hidden from other apps until the JPEG is
                        // fully written. It is cleared again after the stream closes.
                        put(MediaStore.Images.Media.IS_PENDING, 1)
                    }
                    val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                        ?: throw RuntimeException("相册插入失败")
                    val stream = ctx.contentResolver.openOutputStream(uri)
                        ?: throw RuntimeException("相册写入失败")
                    stream.use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
                    values.clear()
                    values.put(MediaStore.Images.Media.IS_PENDING, 0)
                    ctx.contentResolver.update(uri, values, null, null)
                } else {
                    // Before API 29 the file is written straight into the public Pictures
                    // directory instead of going through MediaStore.
                    val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "图美壁纸")
                    dir.mkdirs()
                    FileOutputStream(galleryFile(dir, name)).use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
                }
            } finally {
                // finally recycles the bitmap whether or not the insert or write threw.
                bmp.recycle()
            }
        }
    }

    /** 把当前壁纸的视频保存到相册(Movies/图美壁纸) */
    suspend fun saveVideoToGallery(ctx: Context, item: WallItem): Unit = withContext(Dispatchers.IO) {
        val name = "${item.title}.mp4"
        // The video is copied byte-for-byte from the cached original, with no decoding or
        // re-encoding.
        val src = originalFile(ctx, item)
        if (Build.VERSION.SDK_INT >= 29) {
            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, name)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/图美壁纸")
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
            val uri = ctx.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                ?: throw RuntimeException("相册插入失败")
            // A null stream falls through to the throw. Otherwise the cached file is streamed into
            // the new entry before pending is cleared.
            ctx.contentResolver.openOutputStream(uri)?.use { out -> src.inputStream().use { it.copyTo(out) } }
                ?: throw RuntimeException("相册写入失败")
            values.clear()
            values.put(MediaStore.Video.Media.IS_PENDING, 0)
            ctx.contentResolver.update(uri, values, null, null)
        } else {
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "图美壁纸")
            dir.mkdirs()
            galleryFile(dir, name).outputStream().use { out -> src.inputStream().use { it.copyTo(out) } }
        }
    }

    /**
     * 实况视频下载到 filesDir/live/{id}.ext;已有非空文件时直接复用,不重复下载。
     * 只保留当前这一份,目录中其余旧视频删除
     */
    suspend fun liveVideoFile(ctx: Context, item: WallItem): File = withContext(Dispatchers.IO) {
        val ext = item.file.substringAfterLast('.', "mp4")
        val dir = File(ctx.filesDir, "live").apply { mkdirs() }
        // 清掉与当前无关的旧实况视频
        dir.listFiles()?.forEach { if (it.name != "${item.id}.$ext") it.delete() }
        val f = File(dir, "${item.id}.$ext")
        // 文件不存在或为空时重新下载
        if (!f.exists() || f.length() == 0L) {
            val err = Repo.download(Repo.fileUrl(item), f)
            if (err != null) throw RuntimeException(err)
        }
        f
    }

    /** 相册目录下的目标文件,只取名称的最后一段,不含目录部分 */
    private fun galleryFile(dir: File, name: String): File = File(dir, File(name).name)

    /** 原图缓存格式版本:变更即一次性清空 cacheDir/origin */
    private const val ORIGIN_DL_VER = 2
}
