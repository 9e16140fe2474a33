/*
 * Rebuilds the licence card from the token's licence list: a tip on failure (null) or an empty
 * list, otherwise one row per entry.
 */
package cc.ixveria.wallpaper

import android.widget.LinearLayout
import android.widget.TextView

suspend fun VipActivity.fillLicensesCard(card: LinearLayout, tip: TextView, token: String) {
    val arr = loadLicenses(token)
    card.removeAllViews()
    when {
        arr == null -> { tip.text = "授权信息加载失败"; card.addView(tip) }
        arr.length() == 0 ->
            { tip.text = "还没有授权码 · 开通订阅后自动生成"; card.addView(tip) }
        else -> for (i in 0 until arr.length()) {
            arr.optJSONObject(i)?.let {
                // Divider only between rows; null entries are skipped.
                if (i > 0) card.addView(divider())
                card.addView(licenseView(it))
            }
        }
    }
}
