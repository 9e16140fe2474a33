/*
 * Decides whether to show a privacy consent screen at launch and, if so, builds the whole page in
 * code inside a scrolling column. onCreate first checks a shared-preferences key: if it is
 * present, it forwards straight to MainActivity; otherwise it lays out the views and waits. The
 * agree button proceeds only when agreeBox is checked. It then stores a timestamp and calls
 * goMain, so the next launch takes the early-return path. The helpers dp, title, body and link
 * build the repeated views, and an insets listener pads the column so content clears the system
 * bars.
 */
package cc.ixveria.wallpaper

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** 首次启动：原生深色隐私引导页（Logo / 权限用途 / 链接 / 同意 / 不同意退出）；已同意直达主页。 */
class PrivacyActivity : AppCompatActivity() {

    /**
     * Read by btnGo's click listener. It is assigned in onCreate before the button exists, so the
     * listener always sees an initialized box.
     */
    private lateinit var agreeBox: CheckBox
    private lateinit var btnGo: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // Only the key's presence is tested, not its value, so any stored timestamp counts as
        // consent. The return stops the page from being built for an activity that is already
        // finishing.
        if (prefs.contains(KEY_AGREED)) { goMain(); return }   // 已同意 → 直达主页

        // 整页可滚动
        val root = ScrollView(this).apply {
            setBackgroundColor(Ui.BG)
            // Lets the column stretch to full screen height when its content is shorter than the
            // viewport.
            isFillViewport = true
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(28), dp(0), dp(28), dp(24))
            gravity = Gravity.CENTER_HORIZONTAL
        }
        root.addView(box)

        // Logo（渐变「美」字）
        val logo = TextView(this).apply {
            text = "美"; textSize = 26f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
            background = Ui.grad(context, 14)
            setPadding(0, dp(14), 0, dp(14))
        }
        box.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            setPadding(0, dp(56), 0, dp(10))
            addView(logo, LinearLayout.LayoutParams(dp(56), dp(56)))
        })

        box.addView(title("欢迎使用图美壁纸", 17f, Ui.TEXT1, dp(8)))

        // 权限说明卡
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = Ui.round(Ui.PANEL, 14, context)
            setPadding(dp(14), dp(12), dp(14), dp(12))
        }
        card.addView(body("我们非常重视你的隐私。为提供壁纸浏览与下载服务，我们会在你点击同意后申请以下权限：", Ui.TEXT2))
        card.addView(body("· 网络：加载壁纸内容（必需）", Ui.TEXT1))
        card.addView(body("· 存储：保存壁纸到相册（使用时申请）", Ui.TEXT1))
        card.addView(body("我们不会收集与你身份相关的信息。完整说明见《隐私政策》与《用户协议》。", Ui.TEXT2))
        box.addView(card, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .margins(0, dp(18), 0, 0))

        // 同意行
        agreeBox = CheckBox(this).apply {
            textSize = 12f; setTextColor(Ui.TEXT3)
        }
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(16), 0, 0)
            addView(agreeBox, LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(TextView(context).apply {
                textSize = 12f; setTextColor(Ui.TEXT3); text = "同意并已阅读 "
            })
            // Both links open PolicyActivity and differ only in the "which" extra, "privacy"
            // versus "terms".
            addView(link("《隐私政策》") { startActivity(Intent(this@PrivacyActivity, PolicyActivity::class.java).putExtra("which", "privacy")) })
            addView(link("《用户协议》") { startActivity(Intent(this@PrivacyActivity, PolicyActivity::class.java).putExtra("which", "terms")) })
        }
        box.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // 同意按钮
        btnGo = Button(this).apply {
            text = "同意并进入"
            textSize = 15f
            setTextColor(Color.WHITE)
            isAllCaps = false
            background = Ui.grad(context, 24)
            setPadding(0, dp(13), 0, dp(13))
            setOnClickListener {
                // When unchecked, the user only gets a dialog: nothing is saved and the page stays
                // open.
                if (!agreeBox.isChecked) {
                    AlertDialog.Builder(this@PrivacyActivity)
                        .setMessage("请先勾选同意《隐私政策》与《用户协议》")
                        .setPositiveButton("知道了", null).show()
                } else {
                    // The stored value is the current epoch milliseconds. apply() writes
                    // asynchronously, and goMain runs immediately afterwards.
                    getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                        .putLong(KEY_AGREED, System.currentTimeMillis()).apply()
                    goMain()
                }
            }
        }
        box.addView(btnGo, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .margins(0, dp(18), 0, 0))

        box.addView(link("不同意并退出", Ui.TEXT3) {
            // Only the positive button exits, via finishAffinity. "再想想" just dismisses the dialog
            // and leaves the consent page in place.
            AlertDialog.Builder(this)
                .setMessage("不同意《隐私政策》将无法使用图美壁纸，确定退出吗？")
                .setPositiveButton("退出") { _, _ -> finishAffinity() }
                .setNegativeButton("再想想", null).show()
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .margins(0, dp(14), 0, 0))

        setContentView(root)
        // 让内容避开状态栏/导航栏（边到边）
        val basePT = box.paddingTop; val basePB = box.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(box) { v, ins ->
            val b = ins.getInsets(WindowInsetsCompat.Type.systemBars())
            // The insets are returned unconsumed, so child views still receive them.
            v.setPadding(v.paddingLeft, basePT + b.top, v.paddingRight, basePB + b.bottom); ins
        }
    }

    /**
     * finish() removes this screen, so pressing Back in MainActivity does not return here.
     */
    private fun goMain() { startActivity(Intent(this, MainActivity::class.java)); finish() }

    /**
     * The result is truncated toward zero. For example, at density 2.75, dp(14) = 38.5, which
     * becomes 38 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    /** 标题文字。 */
    private fun title(t: String, size: Float, color: Int, top: Int) = TextView(this).apply {
        text = t; textSize = size; setTextColor(color); gravity = Gravity.CENTER; setPadding(0, top, 0, 0)
    }

    private fun body(t: String, color: Int) = TextView(this).apply {
        // Adds 3 dp of extra space between lines, plus 3 dp of padding above and below each
        // paragraph.
        text = t; textSize = 12f; setTextColor(color); setLineSpacing(dp(3).toFloat(), 1f); setPadding(0, dp(3), 0, dp(3))
    }

    /**
     * Defaults to an amber colour; the "不同意并退出" link passes grey instead.
     */
    private fun link(t: String, color: Int = Ui.BRAND, onClick: () -> Unit) = TextView(this).apply {
        text = t; textSize = 12f; setTextColor(color); setOnClickListener { onClick() }
    }

    companion object {
        /**
         * The read in onCreate and the write in the button listener must use this same file name
         * and key, or consent would never be detected.
         */
        private const val PREF = "privacy"
        private const val KEY_AGREED = "agreed_at"   // 同意后写入同意时间戳
    }
}
