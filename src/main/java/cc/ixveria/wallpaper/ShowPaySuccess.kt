/*
 * Marks the session activated and shows a success dialog, with the activation code when the order
 * has one.
 */
package cc.ixveria.wallpaper

import android.app.AlertDialog
import org.json.JSONObject

fun VipActivity.showPaySuccess(order: JSONObject) {
    Session.setActivated(this, true)
    val code = order.optString("code", "")
    val msg = if (code.isNotEmpty()) "支付成功！你的激活码：$code" else "支付成功，订阅已生效"
    val dlg = AlertDialog.Builder(this).setTitle("感谢支持").setMessage(msg).setPositiveButton("好的", null)
    // Direct entry finishes on dismissal; otherwise payment closes and the page refreshes.
    if (directEntry) {
        dlg.setOnDismissListener { finish() }
    } else {
        closePay()
    }
    dlg.show()
    if (!directEntry) refresh()
}
