/*
 * Shows a dialog for WeChat quick login or binding, built entirely in code, then drives it from a
 * coroutine. The coroutine asks Api.wxQr for a code image and key, and shows the image. It then
 * polls Api.wxAppoll with that key until the result is success, binding or expiry, the dialog
 * closes, or the try limit runs out. The nullable sessionKey is shared by the loop and the "换个码"
 * button: whenever it is null, the next iteration fetches a fresh code. On success the session is
 * saved, favourites are refreshed, the dialog is dismissed and onOk runs.
 */
package cc.ixveria.wallpaper

import android.app.Activity
import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.util.Base64
import android.view.Gravity
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 微信快捷登录对话框：显示小程序码，用户存图后用微信扫一扫确认，
 * App 轮询扫码结果后自动登录（或绑定到当前账号）。
 */
object WxLoginDialog {

    /**
     * ARGB literals like 0xFF0B0D12 exceed Int range and are Long, so toInt() keeps the bit
     * pattern as a colour Int.
     */
    private const val BG = 0xFF0B0D12.toInt()
    private const val PANEL = 0xFF14161D.toInt()
    private const val LINE = 0xFF262A35.toInt()
    private const val GOLD = 0xFFF5C76A.toInt()
    private const val TEXT1 = 0xFFF2F3F7.toInt()
    private const val TEXT2 = 0xFF9AA0AE.toInt()

    /**
     * onOk runs only after an "ok" result with a non-empty token, or a "bound" result.
     */
    fun show(activity: Activity, onOk: () -> Unit = {}) {
        // Converts dp to pixels rounded to nearest, e.g. 22 dp at density 2.75 gives 60.5 + 0.5,
        // which truncates to 61 px.
        val dp = { v: Int -> (v * activity.resources.displayMetrics.density + 0.5f).toInt() }
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(18), dp(22), dp(20))
            setBackgroundColor(BG)
        }
        val title = TextView(activity).apply {
            text = "微信快捷登录"; textSize = 16f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(TEXT1); gravity = Gravity.CENTER
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        box.addView(title, LinearLayout.LayoutParams(-1, -2))
        val hint = TextView(activity).apply {
            text = "首次扫码自动创建账号，无需注册"; textSize = 12f
            setTextColor(TEXT2); gravity = Gravity.CENTER
            setPadding(0, dp(4), 0, 0)
        }
        box.addView(hint, LinearLayout.LayoutParams(-1, -2))

        // 小程序码区（白底圆角方框）
        val qr = ImageView(activity).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        val qrCard = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(dp(8), dp(8), dp(8), dp(8))
            background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = dp(14).toFloat() }
            addView(qr, LinearLayout.LayoutParams(dp(200), dp(200)))
        }
        // The card wraps the 200 dp image plus 8 dp padding per side, so it is 216 dp square.
        box.addView(qrCard, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(16); gravity = Gravity.CENTER_HORIZONTAL })

        val status = TextView(activity).apply {
            text = "正在获取登录码…"; textSize = 12.5f; setTextColor(GOLD); gravity = Gravity.CENTER
            setPadding(0, dp(12), 0, 0)
        }
        box.addView(status, LinearLayout.LayoutParams(-1, -2))

        val help = TextView(activity).apply {
            text = "① 点「保存二维码」把图存进相册\n" +
                "② 打开微信 → 我 → 扫一扫 → 右上角相册\n" +
                "③ 选中刚存的这张码 → 进入小程序点「确认登录」\n" +
                "④ 回到这里就自动登录了"
            textSize = 12f; setTextColor(TEXT2); setLineSpacing(0f, 1.35f)
            setPadding(0, dp(12), 0, 0)
        }
        box.addView(help, LinearLayout.LayoutParams(-1, -2))

        // Null means "need a new code"; the polling branch below relies on this being set only
        // after a successful fetch.
        var sessionKey: String? = null

        val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        // Reads the bitmap back from the ImageView, so before the first code arrives the drawable
        // is null and the toast shows instead.
        row.addView(ghostBtn(activity, dp, "保存二维码") {
            (qr.drawable as? BitmapDrawable)?.bitmap?.let { saveQr(activity, it, dp) }
                ?: Toast.makeText(activity, "登录码还没就绪", Toast.LENGTH_SHORT).show()
        })
        // Does not interrupt a running delay or request; the new code is fetched on the loop's
        // next iteration.
        row.addView(ghostBtn(activity, dp, "换个码") { sessionKey = null; status.text = "正在换个码…" })
        box.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })

        val dlg = Dialog(activity).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE); setContentView(box)
            // A transparent window background lets the box's own BG colour fill the dialog.
            window?.setBackgroundDrawableResource(android.R.color.transparent)
        }
        dlg.show()

        // Without an AppCompatActivity the dialog still shows, but no code is ever fetched or
        // polled.
        val scope = (activity as? AppCompatActivity)?.lifecycleScope ?: return
        scope.launch {
            var tries = 0
            // The cap is 150 iterations; at 2 s per waiting poll that is roughly five minutes plus
            // request time. isShowing is checked only here, so a dismissed dialog stops the loop
            // after its current step.
            while (tries < 150 && dlg.isShowing) {
                // Every iteration counts, including failed fetches and expired codes.
                tries++
                if (sessionKey == null) {
                    // 还没有登录码：申请一个新码
                    val d = withContext(Dispatchers.IO) { Api.wxQr(Session.token(activity)) }
                    // The key stays null, so the next iteration retries the fetch after 2.5 s.
                    if (d == null) { status.text = "登录码获取失败，点「换个码」重试"; delay(2500); continue }
                    sessionKey = d.optString("key", "")
                    val bmp = withContext(Dispatchers.IO) { decodeDataUri(d.optString("img", "")) }
                    // Both the image and a non-empty key are required; the key is reset so a
                    // half-valid response is refetched.
                    if (bmp == null || sessionKey.isNullOrEmpty()) {
                        status.text = "登录码解析失败，点「换个码」重试"; sessionKey = null; delay(2500); continue
                    }
                    // In bind mode the texts switch to binding wording before the image appears.
                    if (d.optBoolean("bind", false)) {
                        title.text = "绑定微信"
                        hint.text = "扫码确认后，这个微信就绑到当前账号上"
                        status.text = "用微信扫一扫选中这张码，小程序里点「确认登录」"
                    }
                    qr.setImageBitmap(bmp)
                    if (!d.optBoolean("bind", false)) status.text = "用微信扫一扫选中这张码，小程序里点「确认登录」"
                    // Gives the user 2 s before the first poll.
                    delay(2000); continue
                }
                // 轮询扫到结果
                val d = withContext(Dispatchers.IO) { Api.wxAppoll(sessionKey!!) }
                // A failed poll is treated like "waiting" and retried with the same key.
                if (d == null) { delay(2000); continue }
                // A missing "st" field defaults to "waiting", which just delays.
                when (d.optString("st", "waiting")) {
                    "ok" -> {
                        val t = d.optString("token", "")
                        if (t.isNotEmpty()) {
                            val name = d.optString("name", "微信用户")
                            // Falls back to "微信用户" if no name is returned; the activated flag
                            // defaults to false.
                            Session.save(activity, t, name, d.optBoolean("activated", false))
                            FavRepo.refresh(activity)
                            dlg.dismiss(); Toast.makeText(activity, "微信登录成功", Toast.LENGTH_SHORT).show(); onOk(); return@launch
                        }
                        return@launch
                    }
                    "bound" -> { dlg.dismiss(); Toast.makeText(activity, "微信绑定成功", Toast.LENGTH_SHORT).show(); onOk(); return@launch }
                    "expired" -> { sessionKey = null; status.text = "二维码过期了，自动换新的…" }
                    else -> delay(2000)
                }
            }
        }
    }

    private fun ghostBtn(activity: Activity, dp: (Int) -> Int, text: String, onClick: () -> Unit) = TextView(activity).apply {
        this.text = text; textSize = 13f; setTextColor(TEXT1); gravity = Gravity.CENTER; isSingleLine = true
        setPadding(0, dp(10), 0, dp(10))
        background = GradientDrawable().apply {
            setColor(Color.TRANSPARENT); cornerRadius = dp(12).toFloat(); setStroke(dp(1), LINE)
        }
        // Width 0 with weight 1 makes both buttons share the row equally; addView without params
        // uses these.
        layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(5) }
        setOnClickListener { onClick() }
    }

    /** "data:image/png;base64,xxxx" → Bitmap */
    private fun decodeDataUri(uri: String): Bitmap? = try {
        // A string lacking "base64," yields the "" default, so the function returns null rather
        // than decoding.
        val b64 = uri.substringAfter("base64,", "")
        // Invalid Base64 throws and is caught below; bytes that are not an image make
        // decodeByteArray return null.
        if (b64.isEmpty()) null else Base64.decode(b64, Base64.DEFAULT).let { android.graphics.BitmapFactory.decodeByteArray(it, 0, it.size) }
    } catch (_: Exception) { null }

    /** 保存二维码到相册 Pictures/ixveria，存进去后让用户微信"扫一扫"从相册选。 */
    private fun saveQr(activity: Activity, bmp: Bitmap, dp: (Int) -> Int) {
        // Saving is only attempted on API 29 and above; older systems get a hint to take a
        // screenshot.
        if (android.os.Build.VERSION.SDK_INT < 29) {
            Toast.makeText(activity, "系统较旧，请直接截图保存", Toast.LENGTH_LONG).show(); return
        }
        val scope = (activity as? AppCompatActivity)?.lifecycleScope ?: return
        scope.launch {
            // The boolean from saveBitmap, run on the IO dispatcher, picks which toast to show.
            val ok = withContext(Dispatchers.IO) { saveBitmap(activity, bmp) }
            Toast.makeText(activity, if (ok) "已存到相册 Pictures/ixveria，去微信扫一扫选它" else "保存失败，请直接截图", Toast.LENGTH_LONG).show()
        }
    }
}
