/*
 * Shows the subscription screen: a status card, the purchasable plans and the user's licenses with
 * their bound devices, all built in code and refilled whenever refresh() runs. Buying goes from
 * plan list to channel choice to startPay(), which creates an order, opens a full-screen pay sheet
 * with a QR code of the checkout link, and starts pollPay() until the order reports paid. The
 * activity can also be opened with a "plan_key" extra; that key is held in pendingPlanKey until
 * the plans load and login is done, then maybeAutoBuy() starts the purchase itself. When opened
 * that way, backing out of the pay sheet finishes the activity instead of only hiding the sheet.
 */
package cc.ixveria.wallpaper

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * A single FrameLayout root holds a scrolling page and, above it, the pay sheet, so showing the
 * sheet only toggles its visibility while the page underneath stays built.
 */
class VipActivity : AppCompatActivity() {

    /**
     * Vertical container for every card; refresh() empties and refills it, so nothing kept in it
     * survives a refresh.
     */
    private lateinit var content: LinearLayout

    /**
     * ARGB colour ints shared by all the views built below; changing one recolours every place
     * that uses it.
     */
    private val bg = 0xFF0B0D12.toInt()
    private val panel = 0xFF14161D.toInt()
    private val brand = 0xFF6F8BBE.toInt()
    private val gold = 0xFFF5C76A.toInt()
    private val line = 0xFF262A35.toInt()
    private val text1 = 0xFFF2F3F7.toInt()
    private val text2 = 0xFF9AA0AE.toInt()

    /**
     * Converts dp to pixels, rounding to the nearest whole pixel by adding 0.5 before truncating;
     * at density 2.75, dp(18) gives 49.5 + 0.5 = 50.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()

    private lateinit var root: FrameLayout
    /**
     * The pay sheet and its parts are created once in buildPaySheet() and reused for every order,
     * so they must exist before openPayLoading() or showPaySheet() touch them.
     */
    private lateinit var paySheet: LinearLayout
    private lateinit var payTitle: TextView
    private lateinit var payQr: ImageView
    private lateinit var qrWrap: FrameLayout
    private lateinit var qrProgress: View
    /**
     * Checkout link of the current order; empty while the sheet is still loading, which makes
     * copyLinkAndOpenWeChat() do nothing.
     */
    private var payLink = ""
    /**
     * Mirrors whether the pay sheet is visible; back presses and exitDirect() depend on it.
     */
    private var payOpen = false
    /**
     * Plan to buy automatically, taken from the launch intent; maybeAutoBuy() clears it once it
     * has acted, so the automatic purchase happens at most once per entry.
     */
    private var pendingPlanKey: String? = null
    /**
     * True when the activity was launched with a plan key, meaning the user came only to pay, so
     * leaving the pay flow closes the activity.
     */
    internal var directEntry = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The root must exist before buildPaySheet(), which adds the sheet to it as the last child
        // so it draws above the scroll view.
        root = FrameLayout(this)
        root.setBackgroundColor(bg)
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(
            ScrollView(this).apply { addView(content, FrameLayout.LayoutParams(-1, -2)) },
            FrameLayout.LayoutParams(-1, -1)
        )
        buildPaySheet()
        setContentView(root)
        // Pads the root by the system bar insets and returns them unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, i ->
            i.getInsets(WindowInsetsCompat.Type.systemBars()).let { v.setPadding(it.left, it.top, it.right, it.bottom) }
            i
        }
        pendingPlanKey = intent.getStringExtra("plan_key")
        directEntry = pendingPlanKey != null
        // Without a session a login dialog appears first; on success it opens the loading sheet if
        // a plan was requested and rebuilds the page, on cancel a direct entry simply closes.
        if (!Session.has(this)) {
            LoginDialog.show(this, onOk = {
                if (pendingPlanKey != null) openPayLoading()
                refresh()
            }, onCancel = {
                if (directEntry) finish()
            })
        }
        // With a session already present, the loading sheet is shown at once so the user sees
        // progress while plans load and maybeAutoBuy() runs.
        if (pendingPlanKey != null && Session.has(this)) openPayLoading()
        refresh()
    }

    /**
     * While the pay sheet is open, back leaves the pay flow by the same rule as the sheet's back
     * button instead of closing the screen.
     */
    override fun onBackPressed() {
        if (payOpen) exitDirect() else super.onBackPressed()
    }

    /**
     * Direct entries end the activity and stop polling; otherwise the sheet is just hidden.
     */
    internal fun exitDirect() {
        if (directEntry) {
            polling = false
            finish()
        } else {
            closePay()
        }
    }

    /**
     * Rebuilds every card from scratch; each card starts its own coroutine and fills itself in
     * when its request returns, so the order of views is fixed while their content arrives later.
     */
    internal fun refresh() {
        content.removeAllViews()
        content.addView(statusCard())
        content.addView(sectionLabel("订阅套餐"))
        content.addView(plansCard())
        content.addView(sectionLabel("我的授权"))
        content.addView(licensesCard())
        if (Session.has(this)) {
            // Activation state is read before the coroutine starts, so refreshStatus() receives
            // the value as it was at the moment of the refresh.
            val wasOn = Session.activated(this)
            lifecycleScope.launch { refreshStatus(wasOn, this@VipActivity) }
        }
    }

    /**
     * Text and colour depend only on Session.activated() at build time; the card changes only when
     * refresh() builds it again.
     */
    private fun statusCard(): View = card().apply {
        val on = Session.activated(this@VipActivity)
        addView(TextView(context).apply {
            text = if (on) "订阅生效中" else "还没有生效的订阅"
            textSize = 18f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(if (on) gold else text1)
            setPadding(dp(18), dp(18), dp(18), dp(4))
        })
        addView(TextView(context).apply {
            text = if (on) "下载不限次数，感谢支持" else "开通订阅：下载不限次 · 收藏云端同步 · 多设备授权"
            textSize = 12f; setTextColor(text2)
            setPadding(dp(18), 0, dp(18), dp(16))
        })
    }

    /**
     * Shows a loading line; fillPlansCard fetches the plan list on the IO dispatcher, then replaces
     * the line with plans or an error.
     */
    private fun plansCard(): LinearLayout = card().apply {
        val loading = TextView(context).apply {
            text = "加载中…"; textSize = 12f; setTextColor(text2)
            setPadding(dp(18), dp(14), dp(18), dp(14))
        }
        addView(loading)
        lifecycleScope.launch { fillPlansCard(this@apply, loading) }
    }

    /**
     * Decides how an automatic purchase proceeds once plans are known: unknown plan or no channel
     * ends the pay flow with a toast, one channel pays directly, several ask the user to choose.
     */
    internal fun maybeAutoBuy(items: JSONArray, channels: List<Pair<String, String>>) {
        val key = pendingPlanKey ?: return
        var found = false
        for (i in 0 until items.length()) {
            if (items.optJSONObject(i)?.optString("key", "") == key) { found = true; break }
        }
        // The key is cleared before any exit so a later refresh cannot trigger the purchase again.
        pendingPlanKey = null
        // The plan check comes before the login check, so an unknown key ends the flow even for a
        // user who is not logged in.
        if (!found) {
            exitDirect()
            Toast.makeText(this, "该套餐暂时不可用", Toast.LENGTH_SHORT).show(); return
        }
        // Not logged in yet: the key is put back so the refresh after login can retry this method.
        if (!Session.has(this)) { pendingPlanKey = key; return }
        when {
            channels.isEmpty() -> { exitDirect(); Toast.makeText(this, "暂时没有可用的支付渠道", Toast.LENGTH_SHORT).show() }
            channels.size == 1 -> startPay(key, channels[0].first)
            else -> pickChannel(key, channels)
        }
    }

    /**
     * Object form maps each channel key to the label stored under it, with chName(k) as the
     * optString fallback; array form uses each non-empty string as key and chName() as label, so
     * ["wechat", ""] gives one pair, ("wechat", "微信支付").
     */
    internal fun parseChannels(raw: Any?): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        when (raw) {
            is JSONObject -> {
                val it = raw.keys()
                while (it.hasNext()) { val k = it.next(); out += k to raw.optString(k, chName(k)) }
            }
            is JSONArray -> for (i in 0 until raw.length()) raw.optString(i, "").takeIf { it.isNotEmpty() }?.let { out += it to chName(it) }
        }
        return out
    }
    /**
     * Known channel keys get a display label; any other key is shown as is.
     */
    private fun chName(k: String) = when (k) { "wechat" -> "微信支付"; "alipay" -> "支付宝"; else -> k }

    /**
     * One plan row: name and price, rights text, a specs line, an optional description and a buy
     * button bound to this plan's key.
     */
    internal fun planView(p: JSONObject, channels: List<Pair<String, String>>): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18), dp(14), dp(18), dp(14))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply {
                text = p.optString("name", "订阅"); textSize = 15f; typeface = Typeface.DEFAULT_BOLD
                setTextColor(text1)
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            })
            addView(TextView(context).apply {
                text = "¥" + p.optString("price", "--"); textSize = 17f; typeface = Typeface.DEFAULT_BOLD
                setTextColor(gold)
            })
        })
        addView(TextView(context).apply {
            text = p.optString("rights", ""); textSize = 12f; setTextColor(text2)
            setPadding(0, dp(4), 0, 0)
        })
        // Builds the specs line from whichever of days and devices are positive; days 30 and
        // devices 2 give "有效期 30 天 · 绑定 2 台设备", days 0 and devices 2 give only the device part,
        // and both zero add no line.
        val specs = StringBuilder()
        val days = p.optInt("days", 0)
        if (days > 0) specs.append("有效期 ").append(days).append(" 天")
        val devices = p.optInt("devices", 0)
        if (devices > 0) specs.append(if (specs.isNotEmpty()) " · " else "").append("绑定 ").append(devices).append(" 台设备")
        if (specs.isNotEmpty()) addView(TextView(context).apply { text = specs; textSize = 11.5f; setTextColor(text2); setPadding(0, dp(2), 0, 0) })
        p.optString("desc", "").takeIf { it.isNotEmpty() }?.let {
            addView(TextView(context).apply { text = it; textSize = 11.5f; setTextColor(text2); setPadding(0, dp(2), 0, 0) })
        }
        val key = p.optString("key", "")
        addView(TextView(context).apply {
            text = "立即开通"; textSize = 13f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Color.WHITE)
            gravity = Gravity.CENTER; setPadding(0, dp(9), 0, dp(9))
            background = GradientDrawable().apply { setColor(brand); cornerRadius = dp(10).toFloat() }
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) }
            // Not logged in: the login dialog only refreshes the page afterwards and does not
            // resume this purchase; logged in: the channel chooser opens even when there is only
            // one channel.
            setOnClickListener {
                if (!Session.has(this@VipActivity)) {
                    LoginDialog.show(this@VipActivity, onOk = { refresh() })
                } else pickChannel(key, channels)
            }
        })
    }

    /**
     * Shows a list dialog of channel labels; the tapped index picks the matching channel key,
     * since labels and keys share one list.
     */
    private fun pickChannel(planKey: String, channels: List<Pair<String, String>>) {
        if (channels.isEmpty()) { Toast.makeText(this, "暂时没有可用的支付渠道", Toast.LENGTH_SHORT).show(); return }
        AlertDialog.Builder(this).setTitle("选择支付方式")
            .setItems(channels.map { it.second }.toTypedArray()) { _, i -> startPay(planKey, channels[i].first) }
            .show()
    }

    /**
     * Creates the order on the IO dispatcher; any failure ends the pay flow through exitDirect(),
     * which for a direct entry closes the activity.
     */
    private fun startPay(planKey: String, channel: String) {
        lifecycleScope.launch {
            val r = withContext(Dispatchers.IO) { Api.payCreate(Session.token(this@VipActivity) ?: "", planKey, channel) }
            if (r == null) {
                exitDirect()
                Toast.makeText(this@VipActivity, "下单失败，稍后再试", Toast.LENGTH_LONG).show()
                return@launch
            }
            // A reply without an order object is treated like an empty one, so it falls to the
            // missing-data branch below.
            val order: JSONObject = r.optJSONObject("order") ?: JSONObject()
            val no = order.optString("no", "")
            val go = r.optString("go", "")
            // Both the order number, needed for polling, and the checkout link, needed for the QR
            // code, must be present before the sheet shows.
            if (no.isNotEmpty() && go.isNotEmpty()) {
                showPaySheet("${order.optString("plan_name", "订阅")} · ¥${order.optString("amount", "--")}", go)
                pollPay(no)
            } else {
                exitDirect()
                Toast.makeText(this@VipActivity, "下单异常（缺收银台地址）", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Builds the hidden full-screen pay sheet once: a top bar with back button and title, then a
     * scrolling body with the QR code, save button, pay button, instructions and a support contact
     * row.
     */
    private fun buildPaySheet() {
        paySheet = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(bg)
        }
        paySheet.visibility = View.GONE
        paySheet.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(10), dp(10), dp(10), dp(10))
            setBackgroundColor(panel)
            addView(TextView(this@VipActivity).apply {
                text = "‹ 返回"; textSize = 14f; setTextColor(text1)
                setPadding(dp(8), dp(6), dp(8), dp(6))
                setOnClickListener { exitDirect() }
            })
            payTitle = TextView(this@VipActivity).apply {
                text = "收银台"; textSize = 14f; typeface = Typeface.DEFAULT_BOLD
                setTextColor(text1); gravity = Gravity.CENTER; isSingleLine = true
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            }
            addView(payTitle)
            // A blank text of the same size on the right gives the row width opposite the back
            // button so the weighted title sits closer to the middle.
            addView(TextView(this@VipActivity).apply { text = "        "; textSize = 14f })
        }, LinearLayout.LayoutParams(-1, -2))
        paySheet.addView(ScrollView(this).apply {
            addView(LinearLayout(this@VipActivity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(20), dp(18), dp(20), dp(20))
                addView(TextView(this@VipActivity).apply {
                    text = "二维码 5 分钟内有效 · 付款成功自动开通"
                    textSize = 12f; setTextColor(text2); gravity = Gravity.CENTER; isSingleLine = true
                }, LinearLayout.LayoutParams(-1, -2))
                addView(LinearLayout(this@VipActivity).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                    setPadding(dp(10), dp(10), dp(10), dp(10))
                    background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = dp(14).toFloat() }
                    // The spinner and the QR image share one FrameLayout; openPayLoading() and
                    // showPaySheet() switch which one is visible.
                    qrWrap = FrameLayout(this@VipActivity)
                    qrWrap.addView(ProgressBar(this@VipActivity).apply {
                        layoutParams = FrameLayout.LayoutParams(dp(44), dp(44), Gravity.CENTER)
                    }.also { qrProgress = it })
                    // INVISIBLE rather than GONE keeps the 180dp space reserved, so the box does
                    // not change size when the code appears.
                    payQr = ImageView(this@VipActivity).apply { scaleType = ImageView.ScaleType.FIT_CENTER; visibility = View.INVISIBLE }
                    qrWrap.addView(payQr, FrameLayout.LayoutParams(dp(180), dp(180)))
                    addView(qrWrap)
                }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(14); gravity = Gravity.CENTER_HORIZONTAL })
                addView(LinearLayout(this@VipActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    addView(ghostBtn("保存二维码") { saveQr() })
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
                addView(TextView(this@VipActivity).apply {
                    text = "去微信付款"; textSize = 14f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Color.WHITE)
                    gravity = Gravity.CENTER; isSingleLine = true
                    setPadding(0, dp(12), 0, dp(12))
                    background = GradientDrawable().apply { setColor(0xFF07C160.toInt()); cornerRadius = dp(12).toFloat() }
                    // Copies the current checkout link and tries to open the messaging app; does
                    // nothing until an order link is set.
                    setOnClickListener { copyLinkAndOpenWeChat() }
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10) })
                addView(TextView(this@VipActivity).apply {
                    text = "付款方法（共 3 步）"; textSize = 12.5f; typeface = Typeface.DEFAULT_BOLD
                    setTextColor(text1)
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(18) })
                addView(TextView(this@VipActivity).apply {
                    text = "① 点「去微信付款」（链接已复制，并帮你打开了微信）\n② 在微信里把链接发给「文件传输助手」\n③ 在聊天里点开这条链接 → 直接弹出微信付款 → 输密码完成，付完自动返回开通\n· 二维码绑定的是你的账号：不管谁扫这张码付款（发给别人代付也行），订阅都开在你账号上。\n· 链接 5 分钟内有效，超时请返回重新下单。"
                    textSize = 12f; setTextColor(text2); setLineSpacing(0f, 1.35f)
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
                addView(LinearLayout(this@VipActivity).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    setPadding(dp(14), dp(10), dp(10), dp(10))
                    background = GradientDrawable().apply { setColor(panel); cornerRadius = dp(12).toFloat() }
                    addView(TextView(this@VipActivity).apply {
                        text = "支付遇到问题？联系客服微信：cs_example_01"; textSize = 12.5f; setTextColor(text1)
                        isSingleLine = true
                        layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                    })
                    addView(TextView(this@VipActivity).apply {
                        text = "复制"; textSize = 12f; typeface = Typeface.DEFAULT_BOLD; setTextColor(gold)
                        setPadding(dp(12), dp(6), dp(12), dp(6))
                        // Copies the support ID shown in the row next to it.
                        setOnClickListener { copyText("客服微信", "cs_example_01") }
                    })
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16) })
            }, FrameLayout.LayoutParams(-1, -2))
        }, FrameLayout.LayoutParams(-1, -1))
        // The sheet pads itself by the system bar insets too, since it fills the root.
        ViewCompat.setOnApplyWindowInsetsListener(paySheet) { v, i ->
            i.getInsets(WindowInsetsCompat.Type.systemBars()).let { v.setPadding(it.left, it.top, it.right, it.bottom) }
            i
        }
        root.addView(paySheet, FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * Outlined button with width 0 and weight 1, so several in one row split it evenly.
     */
    private fun ghostBtn(text: String, onClick: () -> Unit): View = TextView(this).apply {
        this.text = text; textSize = 13f; setTextColor(text1); gravity = Gravity.CENTER; isSingleLine = true
        setPadding(0, dp(10), 0, dp(10))
        background = GradientDrawable().apply { setColor(Color.TRANSPARENT); cornerRadius = dp(12).toFloat(); setStroke(dp(1), line) }
        layoutParams = LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = dp(5) }
        setOnClickListener { onClick() }
    }

    /**
     * Switches the sheet from loading to ready: sets the title, remembers the link for copying,
     * and renders it as a 420-pixel QR bitmap before swapping spinner for image.
     */
    private fun showPaySheet(title: String, qrContent: String) {
        payTitle.text = title
        payLink = qrContent
        payQr.setImageBitmap(qrBitmap(qrContent, 420))
        qrProgress.visibility = View.GONE
        payQr.visibility = View.VISIBLE
        paySheet.visibility = View.VISIBLE
        payOpen = true
    }

    /**
     * Shows the sheet in its loading state before any order exists; clearing payLink keeps the pay
     * button inactive until showPaySheet() runs.
     */
    private fun openPayLoading() {
        payTitle.text = "正在创建订单…"
        payLink = ""
        qrProgress.visibility = View.VISIBLE
        payQr.visibility = View.INVISIBLE
        paySheet.visibility = View.VISIBLE
        payOpen = true
    }

    /**
     * Hides the sheet and stops polling, so the next order is polled again.
     */
    internal fun closePay() { paySheet.visibility = View.GONE; payOpen = false; polling = false }

    /**
     * Copying happens first, so the link is on the clipboard even if the app cannot be launched;
     * runCatching swallows launch errors, and a null launch intent means nothing is started.
     */
    private fun copyLinkAndOpenWeChat() {
        if (payLink.isEmpty()) return
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("付款链接", payLink))
        Toast.makeText(this, "链接已复制，发给「文件传输助手」后点开它付款", Toast.LENGTH_LONG).show()
        runCatching {
            packageManager.getLaunchIntentForPackage("com.tencent.mm")?.let {
                // NEW_TASK starts the other app in its own task.
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(it)
            }
        }
    }

    /**
     * Puts text on the clipboard under the given label and confirms with a toast naming that
     * label; empty text is ignored.
     */
    private fun copyText(label: String, text: String) {
        if (text.isEmpty()) return
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(label, text))
        Toast.makeText(this, label + "已复制", Toast.LENGTH_SHORT).show()
    }

    /**
     * Saves only when the image currently holds a BitmapDrawable; on API levels below 29 it asks
     * for a screenshot instead.
     */
    private fun saveQr() {
        val bmp = (payQr.drawable as? BitmapDrawable)?.bitmap ?: return
        if (Build.VERSION.SDK_INT < 29) {
            Toast.makeText(this, "系统较旧，请直接截图保存", Toast.LENGTH_LONG).show(); return
        }
        lifecycleScope.launch {
            // Writing happens on the IO dispatcher, and the toast reports saveBitmap's boolean
            // result back on the main thread.
            val ok = withContext(Dispatchers.IO) { saveBitmap(this@VipActivity, bmp) }
            Toast.makeText(this@VipActivity,
                if (ok) "二维码已存到相册 Pictures/ixveria" else "保存失败，请直接截图",
                Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Encodes the text as a UTF-8 QR code with a one-module quiet zone, then copies the BitMatrix
     * pixel by pixel into a square ARGB bitmap; a size of 420 means 176,400 setPixel calls.
     */
    private fun qrBitmap(content: String, size: Int): Bitmap {
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1)
        val m = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size, hints)
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        for (x in 0 until size) for (y in 0 until size) bmp.setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
        return bmp
    }

    /**
     * Shared between the polling coroutine and exitDirect(); clearing it makes the loop stop at
     * its next iteration.
     */
    @Volatile
    private var polling = false

    // Checks the order status every 3 seconds, at most 100 times.
    private fun pollPay(orderNo: String) {
        // A second call while a loop is running is ignored, so at most one poll runs at a time.
        if (polling) return
        polling = true
        val token = Session.token(this) ?: return
        lifecycleScope.launch {
            // Each check waits 3 s first, so the first status read comes 3 s after the sheet opens
            // and 100 rounds cover about 300 s, the five minutes the sheet text gives the code.
            repeat(100) {
                if (!polling) return@launch
                delay(3000)
                val r = withContext(Dispatchers.IO) { loadPayStatus(token, orderNo) }
                val order = r?.optJSONObject("order")
                // Only the "paid" status ends the loop early; failed replies and other statuses
                // just wait for the next round.
                if (order?.optString("status") == "paid") {
                    polling = false
                    withContext(Dispatchers.Main) { showPaySuccess(order) }
                    return@launch
                }
            }
            // After 100 unpaid rounds polling ends without closing the sheet.
            polling = false
        }
    }

    /**
     * Lists the user's licenses; without a token the loading line becomes a login hint and no
     * request is made, and return@apply still returns the card.
     */
    private fun licensesCard(): LinearLayout = card().apply {
        val tip = TextView(context).apply {
            text = "加载中…"; textSize = 12f; setTextColor(text2)
            setPadding(dp(18), dp(14), dp(18), dp(14))
        }
        addView(tip)
        val token = Session.token(this@VipActivity) ?: run {
            tip.text = "登录后这里显示你的授权码与绑定设备"; return@apply
        }
        lifecycleScope.launch { fillLicensesCard(this@apply, tip, token) }
    }

    /**
     * One license: code with status, a plan and time-left line, then one row per active device
     * with an unbind action.
     */
    internal fun licenseView(lic: JSONObject): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18), dp(14), dp(18), dp(14))
        addView(LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply {
                text = lic.optString("code", "—"); textSize = 14f; typeface = Typeface.DEFAULT_BOLD
                setTextColor(gold)
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
            })
            addView(TextView(context).apply {
                // Prefers the readable status text and falls back to the raw status.
                text = lic.optString("status_text", lic.optString("status", ""))
                textSize = 11f; setTextColor(text2)
            })
        })
        val info = StringBuilder()
        // Joins plan name (or plan key) and days-left text with " · ", omitting whichever is
        // empty.
        val planLabel = lic.optString("plan_name", lic.optString("plan", ""))
        if (planLabel.isNotEmpty()) info.append(planLabel)
        val left = lic.optString("days_left_text", "")
        if (left.isNotEmpty()) info.append(if (info.isNotEmpty()) " · " else "").append(left)
        if (info.isNotEmpty()) addView(TextView(context).apply { text = info; textSize = 12f; setTextColor(text2); setPadding(0, dp(4), 0, 0) })
        val devs = lic.optJSONArray("devices") ?: JSONArray()
        for (i in 0 until devs.length()) {
            val d = devs.optJSONObject(i) ?: continue
            // Devices whose status is not "active" are not shown.
            if (d.optString("status") != "active") continue
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(6), 0, 0)
                addView(TextView(context).apply {
                    text = "· " + d.optString("name", "设备") + "（" + d.optString("os", "") + "）"
                    textSize = 12f; setTextColor(text2)
                    layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                })
                addView(TextView(context).apply {
                    text = "解绑"; textSize = 12f; setTextColor(0xFFE4695F.toInt())
                    setPadding(dp(10), dp(4), dp(10), dp(4))
                    setOnClickListener {
                        AlertDialog.Builder(this@VipActivity).setMessage("解绑后这台设备要重新激活才能用，确定解绑？")
                            .setPositiveButton("解绑") { _, _ ->
                                lifecycleScope.launch { unbindLicense(d) }
                            }.setNegativeButton("算了", null).show()
                    }
                })
            })
        }
    }

    /**
     * Rounded panel used by every section; its LinearLayout params fit the vertical content
     * container, with 16dp side and 12dp top margins.
     */
    private fun card() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(16), dp(12), dp(16), 0) }
        background = GradientDrawable().apply { setColor(panel); cornerRadius = dp(16).toFloat() }
    }
    /**
     * 1dp separator indented 18dp at the start to line up with the rows' inner padding.
     */
    internal fun divider() = View(this).apply { setBackgroundColor(line); layoutParams = LinearLayout.LayoutParams(-1, dp(1)).apply { marginStart = dp(18) } }
    /**
     * Small bold grey heading placed between cards.
     */
    private fun sectionLabel(t: String) = TextView(this).apply { text = t; textSize = 12f; typeface = Typeface.DEFAULT_BOLD; setTextColor(text2); setPadding(dp(22), dp(18), dp(8), dp(6)) }
}
