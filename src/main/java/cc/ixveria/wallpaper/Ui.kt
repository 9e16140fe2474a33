/*
 * Holds the shared dark palette and small builders for rounded or gradient GradientDrawable
 * backgrounds and for common views. Sizes are given in dp and turned into pixels through dp, using
 * whichever Context is passed in. action builds a clickable title row, and card gives that row
 * full width and bottom spacing through the margins helpers. page installs a back-button top bar
 * as the Activity's content and returns the root container that callers fill.
 */
package cc.ixveria.wallpaper

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** 统一深色主题，所有界面共用，改这里全局生效。 */
object Ui {
    /**
     * The 0xFF literals are Long values; toInt keeps their bits, so the alpha byte lands in the
     * sign bit of the ARGB Int.
     */
    const val BG = 0xFF0E0F13.toInt()       // 底色
    const val PANEL = 0xFF1D2029.toInt()    // 面板
    const val LINE = 0xFF2A2E3A.toInt()     // 描边
    const val TEXT1 = 0xFFF2F3F7.toInt()    // 正文
    const val TEXT2 = 0xFF9AA0B0.toInt()    // 次要
    const val TEXT3 = 0xFF5D6373.toInt()    // 弱提示
    const val BRAND = 0xFFF7B733.toInt()    // 主色
    const val BRAND2 = 0xFFE07C0A.toInt()   // 主色 2（渐变用）

    /**
     * Multiplies by screen density and truncates, so 13 at density 2.75 gives 35 rather than 36.
     */
    fun dp(ctx: Context, v: Int): Int = (v * ctx.resources.displayMetrics.density).toInt()

    /** 纯色圆角底 */
    fun round(color: Int, radiusDp: Int, ctx: Context) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(ctx, radiusDp).toFloat()
    }

    /** 带描边的底 */
    fun roundStroke(bgColor: Int, strokeColor: Int, strokeWdp: Float, radiusDp: Int, ctx: Context) =
        GradientDrawable().apply {
            setColor(bgColor); cornerRadius = dp(ctx, radiusDp).toFloat()
            // The stroke width is truncated to pixels but kept at least 1, so a 0.5 dp stroke at
            // density 1.5 still draws one pixel instead of vanishing.
            setStroke((ctx.resources.displayMetrics.density * strokeWdp).toInt().coerceAtLeast(1), strokeColor)
        }

    /** 主 CTA 渐变 */
    fun grad(ctx: Context, radiusDp: Int) = GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        intArrayOf(BRAND, BRAND2)
    ).apply { cornerRadius = dp(ctx, radiusDp).toFloat() }

    /** VIP CTA 金色渐变 */
    fun gradGold(ctx: Context, radiusDp: Int) = GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        intArrayOf(0xFFFFB43C.toInt(), 0xFFFF8A3C.toInt())
    ).apply { cornerRadius = dp(ctx, radiusDp).toFloat() }

    /** VIP 状态卡的深色底（带一点金边） */
    fun gradVipCard(ctx: Context, radiusDp: Int) = GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        intArrayOf(0xFF3A2A10.toInt(), 0xFF1A1A22.toInt())
    ).apply {
        cornerRadius = dp(ctx, radiusDp).toFloat()
        setStroke(dp(ctx, 1), 0x66FFB450)
    }

    /** 一行入口：左标题 + 右侧灰字，整行可点（深色圆角底）。 */
    fun action(ctx: Context, title: String, right: String = "›", onClick: (() -> Unit)? = null): View {
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(ctx, 16), dp(ctx, 13), dp(ctx, 16), dp(ctx, 13))
            setBackground(round(PANEL, 12, ctx))
        }
        val tvT = TextView(ctx).apply { text = title; textSize = 13f; setTextColor(TEXT1) }
        // A width of 0 with weight 1 lets the title take all free width, which pushes the
        // right-hand text to the row's end; -2 is WRAP_CONTENT.
        row.addView(tvT, LinearLayout.LayoutParams(0, -2, 1f))
        // The tag lets the right-hand text be found later with findViewWithTag so it can be
        // changed.
        val tvR = TextView(ctx).apply { text = right; textSize = 12f; setTextColor(TEXT3); tag = "right" }
        row.addView(tvR)
        // With a null onClick the row still takes taps but does nothing.
        row.setOnClickListener { onClick?.invoke() }
        return row
    }

    /**
     * Wraps action and adds an 8-unit bottom margin; the params set here are the ones used when
     * the row is later added with plain addView.
     */
    fun card(ctx: Context, title: String, right: String = "›", onClick: (() -> Unit)? = null): View =
        action(ctx, title, right, onClick).apply {
            // -1 is MATCH_PARENT, so the card spans its parent's width.
            layoutParams = margins(LinearLayout.LayoutParams(-1, -2), 0, 0, 0, dp(ctx, 8))
        }

    /** 子页面骨架：深色底 + 顶栏（‹ 返回 + 标题），按系统栏留白，设为 act 的内容；内容加在返回的竖排容器里。 */
    fun page(act: Activity, title: String): LinearLayout {
        val root = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(BG) }
        root.addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(act, 10), dp(act, 10), dp(act, 10), dp(act, 10))
            addView(TextView(act).apply {
                text = "‹ 返回"; textSize = 14f; setTextColor(TEXT1)
                setPadding(dp(act, 8), dp(act, 6), dp(act, 8), dp(act, 6))
                // Tapping back only finishes the Activity.
                setOnClickListener { act.finish() }
            })
            addView(TextView(act).apply {
                text = title; textSize = 16f; typeface = Typeface.DEFAULT_BOLD; setTextColor(TEXT1)
                setPadding(dp(act, 6), 0, 0, 0)
            })
        })
        // The root replaces whatever content view the Activity had before.
        act.setContentView(root)
        // Pads the root by the system bar insets so the top bar stays clear of the status bar;
        // each dispatch replaces the padding rather than adding to it.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, i ->
            i.getInsets(WindowInsetsCompat.Type.systemBars()).let { v.setPadding(it.left, it.top, it.right, it.bottom) }
            // The insets are returned unconsumed, so child views still receive them.
            i
        }
        // Views the caller adds sit below the top bar, because the bar was added first.
        return root
    }
}

/** 快速设置 margins，减少 apply { } 样板。 */
fun LinearLayout.LayoutParams.margins(l: Int, t: Int, r: Int, b: Int) = apply { setMargins(l, t, r, b) }

/** 同上，写成普通函数：margins(lp, l, t, r, b)。JVM 签名与扩展函数相同，另起名。 */
@JvmName("marginsOf")
fun margins(lp: LinearLayout.LayoutParams, l: Int, t: Int, r: Int, b: Int) = lp.margins(l, t, r, b)
