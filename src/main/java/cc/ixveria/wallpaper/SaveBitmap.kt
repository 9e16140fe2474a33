package cc.ixveria.wallpaper

import android.content.Context
import android.graphics.Bitmap

/**
 * 保存位图（PNG）到相册 Pictures/ixveria；成功 true。需要 API 29（RELATIVE_PATH / IS_PENDING），
 * 在后台线程调用。
 */
fun saveBitmap(ctx: Context, bmp: Bitmap): Boolean =
    try {
        val v = android.content.ContentValues().apply {
            put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "ixveria_qr_${System.currentTimeMillis()}.png")
            put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, android.os.Environment.DIRECTORY_PICTURES + "/ixveria")
            // IS_PENDING = 1 hides the entry from other apps until the PNG is fully
            // written. It is cleared once writing ends.
            put(android.provider.MediaStore.Images.Media.IS_PENDING, 1)
        }
        // A null uri means the insert failed, and the user is told to take a
        // screenshot instead.
        val uri = ctx.contentResolver.insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v) ?: return false
        ctx.contentResolver.openOutputStream(uri)?.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        v.clear(); v.put(android.provider.MediaStore.Images.Media.IS_PENDING, 0)
        ctx.contentResolver.update(uri, v, null, null)
        true
    } catch (_: Exception) { false }
