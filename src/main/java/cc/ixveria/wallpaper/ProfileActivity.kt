package cc.ixveria.wallpaper

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/** 个人中心：未登录时给账号登录 / 微信快捷登录；已登录显示昵称与订阅状态，进安全、订阅，或退出登录。 */
class ProfileActivity : AppCompatActivity() {
    private lateinit var box: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(context, 16), Ui.dp(context, 8), Ui.dp(context, 16), Ui.dp(context, 16))
        }
        Ui.page(this, "个人中心").addView(ScrollView(this).apply { addView(box) }, LinearLayout.LayoutParams(-1, 0, 1f))
    }

    /** 每次回到页面按当前会话重画（登录、改名、开通后都会变）。 */
    override fun onResume() { super.onResume(); paint() }

    private fun paint() {
        box.removeAllViews()
        val on = Session.has(this)
        box.addView(TextView(this).apply {
            text = if (on) Session.name(context).ifEmpty { "图美用户" } else "点击登录"
            textSize = 20f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Ui.TEXT1)
        })
        box.addView(TextView(this).apply {
            text = when {
                !on -> "登录后收藏云端同步，订阅权益跟随账号"
                Session.activated(context) -> "订阅生效中"
                else -> "未订阅 · 开通订阅享全站无限制"
            }
            textSize = 12f; setTextColor(Ui.TEXT2); setPadding(0, Ui.dp(context, 4), 0, Ui.dp(context, 16))
        })
        if (!on) {
            box.addView(Ui.card(this, "账号密码登录") { LoginDialog.show(this, { paint() }) })
            box.addView(Ui.card(this, "微信快捷登录") { WxLoginDialog.show(this) { paint() } })
            return
        }
        box.addView(Ui.card(this, "🛡 账户与安全") { startActivity(Intent(this, SecurityActivity::class.java)) })
        box.addView(Ui.card(this, "✦ 我的订阅", if (Session.activated(this)) "管理 ›" else "去开通 ›") { startActivity(Intent(this, VipActivity::class.java)) })
        box.addView(Ui.card(this, "退出登录", "") {
            AlertDialog.Builder(this).setMessage("确定退出登录？")
                .setPositiveButton("退出") { _, _ -> Session.clear(this); paint() }
                .setNegativeButton("取消", null).show()
        })
    }
}
