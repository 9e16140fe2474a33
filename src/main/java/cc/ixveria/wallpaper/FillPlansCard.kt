/*
 * Rebuilds the plans card from the plan list and offers automatic purchase once rows exist. On a
 * failed load or no items it shows a tip, calls exitDirect and a toast, then returns before
 * maybeAutoBuy.
 */
package cc.ixveria.wallpaper

import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import org.json.JSONArray

suspend fun VipActivity.fillPlansCard(card: LinearLayout, tip: TextView) {
    val data = loadPlans()
    card.removeAllViews()
    if (data == null) {
        tip.text = "套餐加载失败，下拉重进再试"
        card.addView(tip)
        exitDirect()
        Toast.makeText(this, "套餐加载失败，请重试", Toast.LENGTH_SHORT).show()
        return
    }
    // A missing items array counts as empty.
    val items = data.optJSONArray("items") ?: JSONArray()
    // Shared by every plan row.
    val channels = parseChannels(data.opt("channels"))
    if (items.length() == 0) {
        tip.text = "暂时没有在售套餐"
        card.addView(tip)
        exitDirect()
        Toast.makeText(this, "暂时没有在售套餐", Toast.LENGTH_SHORT).show()
        return
    }
    for (i in 0 until items.length()) {
        items.optJSONObject(i)?.let {
            if (i > 0) card.addView(divider())
            card.addView(planView(it, channels))
        }
    }
    maybeAutoBuy(items, channels)
}
