package cc.ixveria.wallpaper

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** 关于我们：名称与版本、手动检查更新、隐私政策与用户协议。 */
class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(Ui.dp(context, 16), Ui.dp(context, 24), Ui.dp(context, 16), Ui.dp(context, 16))
        }
        Ui.page(this, "关于我们").addView(box, LinearLayout.LayoutParams(-1, 0, 1f))
        box.addView(TextView(this).apply {
            text = "美"; textSize = 26f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
            background = Ui.grad(context, 14)
        }, LinearLayout.LayoutParams(Ui.dp(this, 56), Ui.dp(this, 56)))
        box.addView(TextView(this).apply {
            text = getString(R.string.app_name); textSize = 17f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Ui.TEXT1)
            setPadding(0, Ui.dp(context, 10), 0, 0)
        })
        box.addView(TextView(this).apply {
            text = "v" + Updater.localVersion(this@AboutActivity); textSize = 12f; setTextColor(Ui.TEXT2)
            setPadding(0, Ui.dp(context, 4), 0, Ui.dp(context, 20))
        })
        box.addView(Ui.card(this, "检查更新") { Updater.check(this, true) })
        box.addView(Ui.card(this, "隐私政策") { startActivity(Intent(this, PolicyActivity::class.java).putExtra("which", "privacy")) })
        box.addView(Ui.card(this, "用户协议") { startActivity(Intent(this, PolicyActivity::class.java).putExtra("which", "terms")) })
    }
}
