/*
 * Builds the scrollable "mine" page as one vertical column: an account card, a subscription card,
 * a row of three asset counters, a general-settings group and a security entry, each opening its
 * own activity when tapped. The construction in init runs once, while the account card,
 * subscription card and counters are repainted from Session, FavRepo and HistStore each time
 * onShow runs. onShow first paints from local state right away, then, with a session, refreshes
 * favorites and subscription state on a background coroutine and paints again on the main thread.
 */
package cc.ixveria.wallpaper

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.lifecycle.ViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 🧑 "我的"页
 *
 * 垂直布局:
 *  1. 头部:   账户卡(头像首字/昵称/订阅状态) + 我的订阅卡
 *  2. 我的资产: 收藏/下载/浏览历史
 *  3. 通用 + 安全: 评分 / 关于 / 账户与安全
 */
class MinePage(ctx: Context) : ScrollView(ctx) {

    /**
     * Holder for the account card; paintAcct empties and refills it on every show, so the click
     * listener set on the box itself in init survives each rebuild.
     */
    private val acctBox = LinearLayout(ctx)
    /**
     * Holder for the subscription card; like acctBox, its children are rebuilt by paintSub while
     * its click listener stays.
     */
    private val subBox = LinearLayout(ctx)
    /**
     * Number views returned by statCell; they are assigned once in init, then only their text is
     * rewritten by paintStats.
     */
    private val statFav: TextView
    private val statDl: TextView
    private val statHis: TextView

    init {
        setBackgroundColor(Ui.BG)
        val box = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

        // 1) 账户卡 — 点进 ProfileActivity
        acctBox.setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 18), Ui.dp(ctx, 16), Ui.dp(ctx, 14))
        // The listener sits on the outer box rather than on the rebuilt row, so every child row,
        // including the arrow, opens the profile screen.
        acctBox.setOnClickListener { ctx.startActivity(Intent(ctx, ProfileActivity::class.java)) }
        box.addView(acctBox, FrameLayout.LayoutParams(-1, -2))

        // 1.5) 我的订阅卡 — 状态 + CTA(点击跳 VipActivity)
        subBox.setPadding(Ui.dp(ctx, 16), 0, Ui.dp(ctx, 16), 0)
        subBox.setOnClickListener { ctx.startActivity(Intent(ctx, VipActivity::class.java)) }
        box.addView(subBox, FrameLayout.LayoutParams(-1, -2))

        // 2) 我的资产
        box.addView(listTitle(ctx, "我的资产"))
        // Each statCell adds a column with weight 1 and zero width, so the three counters share
        // the row equally.
        val stats = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackground(Ui.round(Ui.PANEL, 12, ctx))
            setPadding(0, Ui.dp(ctx, 14), 0, Ui.dp(ctx, 14))
        }
        // Columns appear in call order: favorites, downloads, history; each shows "0" until the
        // first paintStats.
        statFav = statCell(stats, "0", "收藏") { ctx.startActivity(Intent(ctx, FavActivity::class.java)) }
        statDl  = statCell(stats, "0", "下载") { ctx.startActivity(Intent(ctx, DownloadsActivity::class.java)) }
        statHis = statCell(stats, "0", "浏览历史") { ctx.startActivity(Intent(ctx, HistoryActivity::class.java)) }
        box.addView(stats, margins(LinearLayout.LayoutParams(-1, -2), Ui.dp(ctx, 16), 0, Ui.dp(ctx, 16), 0))

        // 3) 通用
        box.addView(listTitle(ctx, "通用"))
        val common = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        common.addView(Ui.card(ctx, "⭐ 给我们评分", "去商店") { goStore(ctx) })
        // versionName falls back to an empty string, so the label can read just "v".
        common.addView(Ui.card(ctx, "ℹ️ 关于我们", "v" + versionName(ctx)) { ctx.startActivity(Intent(ctx, AboutActivity::class.java)) })
        box.addView(common, boxParams(ctx))

        // 4) 安全(单入口 → SecurityActivity 改密+绑定)
        val sec = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL
            setBackground(Ui.round(Ui.PANEL, 12, ctx)) }
        sec.addView(Ui.action(ctx, "🛡 账户与安全", "密码 · 绑定 ›") { ctx.startActivity(Intent(ctx, SecurityActivity::class.java)) })
        box.addView(sec, margins(LinearLayout.LayoutParams(-1, -2), Ui.dp(ctx, 16), Ui.dp(ctx, 12), Ui.dp(ctx, 16), Ui.dp(ctx, 16)))

        // In layout params, -1 is MATCH_PARENT and -2 is WRAP_CONTENT: the column fills the width
        // and grows with its content so the ScrollView can scroll it.
        addView(box, FrameLayout.LayoutParams(-1, -2))
    }

    fun onShow() {
        // Painting from locally stored state first means the page is filled at once, without
        // waiting for the network.
        paintAcct(); paintSub(); paintStats()
        // 有 token 时后台拉云端最新 + 同步订阅状态,刷新收藏计数 + 订阅卡
        val ctx = context
        if (Session.has(ctx)) {
            // 用 ViewTree owner 的 lifecycleScope 启动;
            // 拿不到 owner 不启动后台刷新
            ViewTreeLifecycleOwner.get(this)?.lifecycleScope?.launch(Dispatchers.IO) {
                // Both calls finish before the repaint, so the favorites count and the activated
                // flag read by paintSub and paintAcct reflect the refreshed data.
                FavRepo.refresh(ctx); Api.syncActivated(ctx)
                // The views are changed only after switching back to Main, because Android views
                // may be touched only from the main thread.
                withContext(Dispatchers.Main) { paintStats(); paintSub(); paintAcct() }
            }
        }
    }

    /** View 变 VISIBLE 且已 attach 时自动 onShow */
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // This fires each time the window becomes visible again, so every return to the page
        // repaints and, with a session, starts another refresh.
        if (visibility == View.VISIBLE && isAttachedToWindow) onShow()
    }

    // ───────────────────────────────────────────────────────────────────
    // 账户卡 — 点击进 ProfileActivity
    // ───────────────────────────────────────────────────────────────────
    private fun paintAcct() {
        val ctx = context
        // Clearing first keeps repeated calls from stacking duplicate rows inside the box.
        acctBox.removeAllViews()
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        }
        // 头像圆(首字)
        val avatar = TextView(ctx).apply {
            // Shows the first character of the nickname, for example a name "Lin" gives "L"; an
            // empty name takes the first character of the fallback name, and with no session a
            // fixed guest character is used.
            text = if (Session.has(ctx)) Session.name(ctx).ifEmpty { "图美用户" }.take(1) else "客"
            textSize = 20f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
            background = Ui.grad(ctx, 26)
        }
        row.addView(avatar, LinearLayout.LayoutParams(Ui.dp(ctx, 52), Ui.dp(ctx, 52)))

        val mid = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(ctx, 12), 0, 0, 0) }
        // 昵称行:昵称本身 + 右侧「订阅」徽标(订阅生效时,金色 pill)
        val nameRow = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL }
        nameRow.addView(TextView(ctx).apply {
            text = if (Session.has(ctx)) Session.name(ctx).ifEmpty { "图美用户" } else "点击登录"
            textSize = 16f; setTextColor(Ui.TEXT1); setTypeface(null, Typeface.BOLD)
        })
        // The badge needs both a session and the activated flag, so an activated flag without a
        // session shows no badge.
        if (Session.has(ctx) && Session.activated(ctx)) {
            nameRow.addView(TextView(ctx).apply {
                text = "订阅"; textSize = 9f; setTextColor(Color.WHITE)
                setBackground(Ui.gradGold(ctx, 8))
                setPadding(Ui.dp(ctx, 7), Ui.dp(ctx, 2), Ui.dp(ctx, 7), Ui.dp(ctx, 2))
            }, margins(LinearLayout.LayoutParams(-2, -2), Ui.dp(ctx, 8), 0, 0, 0))
        }
        mid.addView(nameRow)
        // 副标题:订阅状态
        mid.addView(TextView(ctx).apply {
            // The session check comes first, so when logged out the activated flag is never
            // consulted.
            text = when {
                !Session.has(ctx) -> "登录后收藏云端同步"
                Session.activated(ctx) -> "订阅生效中"
                else -> "开通订阅享全站无限制"
            }
            textSize = 11f; setTextColor(Ui.TEXT2); setPadding(0, Ui.dp(ctx, 3), 0, 0)
        })
        // Zero width with weight 1 lets the text column take all leftover space, which pushes the
        // arrow to the right edge.
        row.addView(mid, LinearLayout.LayoutParams(0, -2, 1f))

        val arrow = TextView(ctx).apply { text = "›"; textSize = 16f; setTextColor(Ui.TEXT3) }
        row.addView(arrow)
        acctBox.addView(row, LinearLayout.LayoutParams(-1, -2))
    }

    // ───────────────────────────────────────────────────────────────────
    // 我的订阅卡 — "我的" 一级页入口(点击进 VipActivity 管理)
    //   状态徽标三态: 未登录 / 未订阅 / 订阅生效中
    // ───────────────────────────────────────────────────────────────────
    private fun paintSub() {
        // The card is rebuilt from scratch on each call, just like the account card.
        val ctx = context; subBox.removeAllViews()
        val card = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            background = Ui.gradVipCard(ctx, 16)
            setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 14), Ui.dp(ctx, 16), Ui.dp(ctx, 14))
        }
        // 标题行:「✦ 我的订阅」 + 右侧状态徽标
        val head = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        head.addView(TextView(ctx).apply {
            text = "✦ 我的订阅"; textSize = 14f; setTextColor(0xFFFFCF8A.toInt()); setTypeface(null, Typeface.BOLD)
        }, LinearLayout.LayoutParams(0, -2, 1f))
        // Reading the flag once keeps the badge text, badge background and subtitle in agreement
        // within one paint.
        val on = Session.has(ctx) && Session.activated(ctx)
        head.addView(TextView(ctx).apply {
            text = when {
                !Session.has(ctx) -> "未登录"
                on -> "订阅生效中"
                else -> "未订阅"
            }
            textSize = 10f; setTextColor(Color.WHITE)
            // An active subscription gets the gold gradient and any other state a plain rounded
            // background.
            background = if (on) Ui.gradGold(ctx, 8) else Ui.round(Ui.LINE, 8, ctx)
            setPadding(Ui.dp(ctx, 8), Ui.dp(ctx, 3), Ui.dp(ctx, 8), Ui.dp(ctx, 3))
        })
        card.addView(head)
        // 子标题(一句话描述)
        card.addView(TextView(ctx).apply {
            text = when {
                !Session.has(ctx) -> "登录后开通，权益跟随账号"
                on -> "全站高清无限制 · 管理订阅与授权 ›"
                else -> "全站高清原图 · 动态壁纸 · 点此开通 ›"
            }
            textSize = 11f; setTextColor(Ui.TEXT2); setPadding(0, Ui.dp(ctx, 5), 0, 0)
        })
        subBox.addView(card, FrameLayout.LayoutParams(-1, -2))
    }

    private fun paintStats() {
        val ctx = context
        // Favorites are counted from the size of FavRepo's id collection; downloads and history
        // come as counts from HistStore.
        statFav.text = FavRepo.ids(ctx).size.toString()
        statDl.text = HistStore.downloads(ctx).toString()
        statHis.text = HistStore.count(ctx).toString()
    }

    /**
     * Builds one clickable column (a number over a label), appends it to parent and returns the
     * number view so its text can be updated later.
     */
    private fun statCell(parent: LinearLayout, num: String, lab: String, onClick: () -> Unit): TextView {
        val ctx = context
        val wrap = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            setOnClickListener { onClick() }
        }
        val tvNum = TextView(ctx).apply {
            text = num; textSize = 17f; setTextColor(Ui.TEXT1); setTypeface(null, Typeface.BOLD); gravity = Gravity.CENTER
            this.tag = "v_$lab"
        }
        wrap.addView(tvNum, LinearLayout.LayoutParams(-1, -2))
        val tvLab = TextView(ctx).apply {
            text = lab; textSize = 10f; setTextColor(Ui.TEXT3); gravity = Gravity.CENTER; setPadding(0, Ui.dp(ctx, 2), 0, 0)
        }
        wrap.addView(tvLab, LinearLayout.LayoutParams(-1, -2))
        // Zero width with weight 1 gives each cell an equal share of the parent row.
        parent.addView(wrap, LinearLayout.LayoutParams(0, -2, 1f))
        return tvNum
    }

    private fun listTitle(ctx: Context, txt: String): TextView = TextView(ctx).apply {
        text = txt; textSize = 13f; setTextColor(Ui.TEXT1)
        setPadding(Ui.dp(ctx, 16), Ui.dp(ctx, 12), Ui.dp(ctx, 16), Ui.dp(ctx, 8))
    }

    private fun goStore(ctx: Context) {
        val pkg = ctx.packageName
        // Builds a market-scheme link to this app's own package name so that a store app can open
        // its details page.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$pkg"))
        // If starting the store activity throws, for example when no app handles the market
        // scheme, a web page is opened instead.
        try { ctx.startActivity(intent) } catch (e: Exception) {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.wallpaper-app.example"))) }
    }

    private fun versionName(ctx: Context): String = try {
        // versionName can be null, and failures are caught, so callers always get a string, which
        // may be empty.
        ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: ""
    } catch (e: Exception) { "" }

    /**
     * Shared params for grouped blocks: full width, wrap height, side margins only.
     */
    private fun boxParams(ctx: Context) = margins(LinearLayout.LayoutParams(-1, -2), Ui.dp(ctx, 16), 0, Ui.dp(ctx, 16), 0)
}
