package cc.ixveria.wallpaper

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 注销账号：选原因、输密码确认，提交 Api.deleteAccount；成功后清掉会话，回到未登录的主页。 */
class DeleteAccountActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(Ui.dp(context, 20), Ui.dp(context, 8), Ui.dp(context, 20), Ui.dp(context, 24))
        }
        Ui.page(this, "注销账号").addView(ScrollView(this).apply { addView(box) }, LinearLayout.LayoutParams(-1, 0, 1f))
        box.addView(TextView(this).apply {
            text = "注销后订阅权益、激活码、收藏等全部数据将删除且不可恢复。"
            textSize = 13f; setTextColor(0xFFE4695F.toInt()); setLineSpacing(0f, 1.3f)
        })
        box.addView(TextView(this).apply {
            text = "注销原因（可多选）"; textSize = 12f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Ui.TEXT2)
            setPadding(0, Ui.dp(context, 18), 0, Ui.dp(context, 4))
        })
        val reasons = listOf("不再需要壁纸", "找不到喜欢的内容", "担心隐私安全", "其他原因").map { r ->
            CheckBox(this).apply { text = r; textSize = 13f; setTextColor(Ui.TEXT1) }.also { box.addView(it) }
        }
        val pass = EditText(this).apply {
            hint = "输入登录密码确认身份"; textSize = 14f; setTextColor(Ui.TEXT1); setHintTextColor(Ui.TEXT3)
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        box.addView(pass, margins(LinearLayout.LayoutParams(-1, -2), 0, Ui.dp(this, 12), 0, 0))
        val err = TextView(this).apply { textSize = 12f; setTextColor(0xFFE4695F.toInt()); setPadding(0, Ui.dp(context, 6), 0, 0) }
        box.addView(err)
        box.addView(TextView(this).apply {
            text = "确认注销"; textSize = 14f; typeface = Typeface.DEFAULT_BOLD; setTextColor(Color.WHITE)
            gravity = Gravity.CENTER; setPadding(0, Ui.dp(context, 12), 0, Ui.dp(context, 12))
            background = Ui.round(0xFFC0392B.toInt(), 12, context)
            setOnClickListener {
                val pw = pass.text.toString()
                if (pw.isEmpty()) { err.text = "请输入密码确认身份"; return@setOnClickListener }
                val why = reasons.filter { it.isChecked }.joinToString("、") { it.text }
                err.text = "正在提交…"
                lifecycleScope.launch {
                    val e = withContext(Dispatchers.IO) { Api.deleteAccount(this@DeleteAccountActivity, pw, why) }
                    if (e != null) { err.text = e; return@launch }
                    Session.clear(this@DeleteAccountActivity)
                    Toast.makeText(this@DeleteAccountActivity, "账号已注销", Toast.LENGTH_LONG).show()
                    // 清掉账户与安全等旧页面，回到未登录的主页
                    startActivity(Intent(this@DeleteAccountActivity, MainActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                    finish()
                }
            }
        }, margins(LinearLayout.LayoutParams(-1, -2), 0, Ui.dp(this, 18), 0, 0))
    }
}
