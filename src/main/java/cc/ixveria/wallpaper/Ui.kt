package cc.ixveria.wallpaper

import android.content.Context
import android.graphics.drawable.GradientDrawable

/** 统一深色主题，所有界面共用，改这里全局生效。 */
object Ui {
    /**
     * An ARGB literal with alpha 0xFF exceeds Int.MAX_VALUE, so it is a Long and needs toInt().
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
     * Truncates the result: at density 2.75, 5dp gives 13.75, which becomes 13px.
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
            // A width of at least 1px keeps a thin stroke from rounding down to 0 and vanishing,
            // for example 0.5dp at density 1.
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
        // The 0x66 alpha byte makes the border semi-transparent. The literal fits in Int, so it
        // needs no toInt().
        setStroke(dp(ctx, 1), 0x66FFB450)
    }
}
