/*
 * Builds the account and security screen entirely in code: a profile card, a password card and a
 * WeChat/email binding card, followed by a link to account deletion. load() clears the page and
 * rebuilds it on every refresh. Profile and WeChat status are fetched from Api on the IO
 * dispatcher, then written back on the main thread into rows that already exist. The shared fields
 * emRowSub, pwRowSub, emailCur and pwSetState carry these results from the fetch coroutines to the
 * click handlers. Each dialog calls load() again after a successful change so the page shows the
 * new state.
 */
package cc.ixveria.wallpaper

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 账号与安全 — 个人资料 + 绑定管理。
 *
 *   个人资料  昵称（可改）、账号、注册时间
 *   安全      修改密码（首次设密免输旧码）
 *   绑定      微信（扫码绑）、邮箱（验证码绑）
 *   底部灰字  注销账号
 */
class SecurityActivity : AppCompatActivity() {

    /**
     * Converts dp to pixels, rounding to the nearest pixel: at density 2.75, dp(18) = 18 × 2.75 +
     * 0.5 = 50.0, which gives 50.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density + 0.5f).toInt()

    private lateinit var content: LinearLayout
    /**
     * Colors are packed ARGB ints; toInt() keeps the bit pattern even though the Long value is
     * above Int.MAX_VALUE.
     */
    private val bg = 0xFF0B0D12.toInt()
    private val panel = 0xFF14161D.toInt()
    private val brand = 0xFF6F8BBE.toInt()
    private val gold = 0xFFF5C76A.toInt()
    private val line = 0xFF262A35.toInt()
    private val text1 = 0xFFF2F3F7.toInt()
    private val text2 = 0xFF9AA0AE.toInt()

    // 改绑完成后需要回填到这些行（load → 异步拿到数据 → 刷新）
    private var emRowSub: TextView? = null
    /**
     * The subtitle TextViews are reassigned on each load(), so they always point at the rows
     * currently on screen.
     */
    private var pwRowSub: TextView? = null
    private var emailCur = ""
    /**
     * Defaults to true, so if the password row is tapped before the profile arrives, the dialog
     * asks for the old password.
     */
    private var pwSetState = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val scroll = ScrollView(this).apply {
            addView(content, LinearLayout.LayoutParams(-1, -2))
            background = GradientDrawable().apply { setColor(bg) }
        }
        setContentView(scroll)
        // Pads the scroll view by the system bar insets so the content stays clear of the status
        // and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { v, insets ->
            val s = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(s.left, s.top, s.right, s.bottom); insets
        }
        // Without a session, the page is built only through LoginDialog's first callback; its
        // second callback closes the activity.
        if (!Session.has(this)) {
            LoginDialog.show(this, { load() }, { finish() }); return
        }
        load()
    }

    /** 重建整页：资料、安全、绑定、注销入口；资料和微信状态异步拉取后回填。 */
    private fun load() {
        content.removeAllViews()

        // —— 个人资料：从后端拉取 ——
        content.addView(sectionLabel("资料"))
        val profile = card().also { content.addView(it) }
        // 占位：异步拉到新数据再覆盖
        val placeholder = TextView(this).apply {
            text = "加载中…"; textSize = 12f; setTextColor(text2)
            setPadding(dp(18), dp(14), dp(18), dp(14))
        }
        profile.addView(placeholder)
        // With no token, the activity finishes and returns, leaving only the profile card with its
        // loading text.
        val token = Session.token(this) ?: run { finish(); return }
        // lifecycleScope runs on the main thread and suspends at the IO call, so the rest of
        // load() creates pwRowSub and emRowSub before this block resumes and fills them in.
        lifecycleScope.launch {
            val me = withContext(Dispatchers.IO) { Api.me(token) }
            profile.removeAllViews()
            if (me == null) {
                placeholder.text = "资料加载失败"
                // On failure, the same placeholder view is reused with an error message. No
                // profile rows are added.
                profile.addView(placeholder); return@launch
            }
            // If the response has no "name" key, the name stored in Session is used.
            val name = me.optString("name", Session.name(this@SecurityActivity))
            val login = me.optString("login", "")
            val email = me.optString("email", "")
            // Keeps at most the first 10 characters of the "since" value.
            val since = me.optString("since", "").take(10)
            pwSetState = me.optBoolean("pw_set", true)
            pwRowSub?.text = if (!pwSetState) "首次设置密码 · 无需原密码" else "定期换密码更安全"
            profile.addView(infoRow("昵称", name, "改", onAction = { editName(token, name) }))
            profile.addView(divider())
            profile.addView(infoRow("账号", login, action = null))
            profile.addView(divider())
            profile.addView(infoRow("注册时间", since, action = null))
            // 邮箱行：占位邮箱视为未绑定
            emailCur = email
            // An address containing this domain counts as unbound, so the subtitle invites binding
            // instead of showing the address.
            val isPlaceholder = email.contains("@users.app.example")
            emRowSub?.text = if (email.isNotEmpty() && !isPlaceholder) "已绑定 $email（点按换绑）" else "绑定自己的邮箱，用于找回密码和接收通知"
        }

        // —— 安全：修改密码 ——
        content.addView(sectionLabel("安全"))
        val pw = card().also { content.addView(it) }
        // Index 1 is the grey subtitle TextView that actionRow adds after the title. The click
        // reads pwSetState at tap time, not at build time.
        pw.addView(actionRow("修改密码", "查询中…") { changePasswordDialog(token, pwSetState) }.also {
            pwRowSub = it.getChildAt(1) as TextView
        })
        val tip = TextView(this).apply {
            text = "改密码后其它设备会被登出，需要重新登录。"
            textSize = 11f; setTextColor(text2); layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(22), dp(8), dp(22), dp(12)) }
        }
        content.addView(tip)

        // —— 绑定：微信 / 邮箱 ——
        content.addView(sectionLabel("绑定"))
        val bindCard = card().also { content.addView(it) }
        // Captured by the click handler and set by the status coroutine below. Until that reply
        // arrives, a tap starts the bind flow.
        var wxBound = false
        val wxRow = actionRow("绑定微信", "查询中…") {
            if (wxBound) {
                AlertDialog.Builder(this).setMessage("解绑后这个微信再扫码会自动创建新账号，确定解绑？")
                    .setPositiveButton("解绑") { _, _ ->
                        lifecycleScope.launch {
                            val ok = withContext(Dispatchers.IO) { Api.wxUnbind(token) }
                            // A null reply or a missing "ok" both count as failure. The page
                            // reloads either way.
                            Toast.makeText(this@SecurityActivity, if (ok?.optBoolean("ok") == true) "已解绑" else "解绑失败，稍后再试", Toast.LENGTH_SHORT).show()
                            load()
                        }
                    }
                    .setNegativeButton("算了", null).show()
            } else {
                WxLoginDialog.show(this@SecurityActivity) { load() }
            }
        }
        bindCard.addView(wxRow)
        bindCard.addView(divider())
        val emRow = actionRow("绑定邮箱", "查询中…") { emailBindDialog(token, emailCur) }
        bindCard.addView(emRow)
        emRowSub = emRow.getChildAt(1) as TextView

        // 把微信绑定状态异步拉来落到这一行
        lifecycleScope.launch {
            val ws = withContext(Dispatchers.IO) { Api.wxStatus(token) }
            if (ws?.optBoolean("bound", false) == true) {
                wxBound = true
                val oid = ws.optString("oid", "")
                val since = ws.optString("since", "")
                (wxRow.getChildAt(1) as TextView).text = "已绑定 " + listOf(since, if (oid.isNotEmpty()) "尾号 $oid" else "").filter { it.isNotEmpty() }.joinToString(" · ") + "（点按管理）"
            } else {
                (wxRow.getChildAt(1) as TextView).text = "绑定后下次可微信一键登录"
            }
        }

        // —— 底部：注销账号 · 危险
        val del = TextView(this).apply {
            // The grey styling and the confirmation dialog both stand before DeleteAccountActivity
            // is opened.
            text = "注销账号"; textSize = 11f; setTextColor(0xFF6A6F7D.toInt())
            gravity = Gravity.CENTER; setPadding(0, dp(30), 0, dp(24))
            setOnClickListener {
                AlertDialog.Builder(this@SecurityActivity)
                    .setMessage("注销后订阅权益、激活码、收藏等全部数据将删除且不可恢复。确定继续？")
                    .setPositiveButton("继续") { _, _ ->
                        startActivity(Intent(this@SecurityActivity, DeleteAccountActivity::class.java))
                    }
                    .setNegativeButton("取消", null).show()
            }
        }
        content.addView(del)
    }

    /** 一行：label + value，右侧可选操作按钮 */
    private fun infoRow(label: String, value: String, action: String?, onAction: (() -> Unit)? = null): View =
        LinearLayout(this).apply {
            // The value view has weight 1 and END gravity, so it fills the middle and pushes the
            // optional action to the right edge.
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(18), dp(14), dp(14), dp(14))
            addView(TextView(this@SecurityActivity).apply { text = label; textSize = 14f; setTextColor(text2) })
            addView(TextView(this@SecurityActivity).apply {
                text = value; textSize = 14f; setTextColor(text1); gravity = Gravity.END
                layoutParams = LinearLayout.LayoutParams(0, -2, 1f)
                setPadding(dp(12), 0, 0, 0)
            })
            // The action button is added only when both the label and the handler are given.
            // Passing action = null gives a read-only row.
            if (action != null && onAction != null) {
                addView(TextView(this@SecurityActivity).apply {
                    text = action; textSize = 13f; typeface = Typeface.DEFAULT_BOLD; setTextColor(brand)
                    setPadding(dp(10), dp(4), dp(2), dp(4))
                    setOnClickListener { onAction() }
                })
            }
        }

    /** 带字幕的操作行：title + 灰色副标题 */
    private fun actionRow(title: String, hint: String, onClick: () -> Unit): LinearLayout =
        LinearLayout(this).apply {
            // Child order matters: callers read getChildAt(1) as the subtitle. The whole row is
            // the click target.
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(13), dp(18), dp(13))
            setOnClickListener { onClick() }
            addView(TextView(this@SecurityActivity).apply { text = title; textSize = 14f; setTextColor(text1) })
            addView(TextView(this@SecurityActivity).apply { text = hint; textSize = 11.5f; setTextColor(text2) })
        }

    private fun divider(): View = View(this).apply {
        // 1 dp tall, inset 18 dp at the start to line up with the rows' left padding.
        setBackgroundColor(line); layoutParams = LinearLayout.LayoutParams(-1, dp(1)).apply { marginStart = dp(18) }
    }

    private fun editName(token: String, cur: String) {
        val et = EditText(this).apply { setText(cur); textSize = 14f }
        val pad = dp(20)
        val box = LinearLayout(this).apply {
            setPadding(pad, dp(8), pad, 0)
            addView(et, LinearLayout.LayoutParams(-1, -2))
        }
        AlertDialog.Builder(this).setTitle("改昵称").setView(box)
            .setPositiveButton("保存") { _, _ ->
                val v = et.text.toString().trim(); if (v.isEmpty()) return@setPositiveButton
                lifecycleScope.launch {
                    val r = withContext(Dispatchers.IO) { Api.meSave(token, v) }
                    // Api.meSave yields null on success; any other value is shown as the message.
                    Toast.makeText(this@SecurityActivity, r ?: "已保存", Toast.LENGTH_SHORT).show()
                    // On success, the new name is stored in Session with the existing activated
                    // flag kept, then the page is rebuilt.
                    if (r == null) { Session.save(this@SecurityActivity, token, v, Session.activated(this@SecurityActivity)); load() }
                }
            }
            .setNegativeButton("算了", null).show()
    }

    /** needOld=false：首次设密，提示 + 新密码 / 确认。true：旧、新1、新2 三行。 */
    private fun changePasswordDialog(token: String, needOld: Boolean) {
        val pad = dp(20)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, dp(8), pad, 0)
        }
        // 首次设密的提示
        if (!needOld) {
            box.addView(TextView(this).apply {
                text = "你的账号是快捷注册的，第一次设置密码不用输原密码。\n建议绑定微信或邮箱，以后找回账号更方便。"
                textSize = 11.5f; setTextColor(gold); setLineSpacing(0f, 1.25f); setPadding(0, 0, 0, dp(6))
            })
        }
        // The passwordField calls add fields to box in call order, which sets their order in the
        // dialog.
        val oldPw: EditText? = if (needOld) passwordField(box, "当前密码") else null
        val newPw = passwordField(box, "新密码（至少 6 位）")
        val newPw2 = passwordField(box, "再输一遍新密码")

        AlertDialog.Builder(this).setTitle(if (needOld) "修改密码" else "设置密码").setView(box)
            .setPositiveButton(if (needOld) "确认修改" else "设置密码") { _, _ ->
                val o = oldPw?.text?.toString() ?: ""; val n = newPw.text.toString(); val n2 = newPw2.text.toString()
                // && binds tighter than ||: the old password is required only when needOld is
                // true. For example, needOld = false with "abc123" typed twice passes; "abc12"
                // fails because it has fewer than 6 characters.
                if (needOld && o.isEmpty() || n.length < 6 || n != n2) {
                    Toast.makeText(this, if (needOld) "检查一下：旧密码要填，新密码至少 6 位且两次一致" else "新密码至少 6 位，且两次输入要一致", Toast.LENGTH_LONG).show()
                    return@setPositiveButton
                }
                lifecycleScope.launch {
                    // A null result means success; otherwise the returned text is the error shown.
                    val err = withContext(Dispatchers.IO) { Api.mePassword(token, o, n, n2) }
                    Toast.makeText(this@SecurityActivity, err ?: "密码已设置", Toast.LENGTH_LONG).show()
                    if (err == null) load()
                }
            }
            .setNegativeButton("算了", null).show()
    }

    /**
     * Adds the field to box as a side effect. isPass = false would leave the text visible.
     */
    private fun passwordField(box: LinearLayout, hint: String, isPass: Boolean = true): EditText =
        EditText(this).apply {
            this.hint = hint; textSize = 14f
            if (isPass) transformationMethod = PasswordTransformationMethod.getInstance()
            box.addView(this, LinearLayout.LayoutParams(-1, -2))
        }

    /** 绑定邮箱 — 输邮箱 → 要验证码（60s 后可重发）→ 验证码绑 */
    private fun emailBindDialog(token: String, current: String) {
        val pad = dp(20)
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, dp(8), pad, 0) }
        val email = EditText(this).apply { hint = "邮箱地址（如 you@qq.com）"; textSize = 14f; inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS }
        // An existing real address is prefilled so it can be edited; an address with the
        // placeholder domain leaves the field empty.
        if (current.isNotEmpty() && !current.contains("@users.app.example")) email.setText(current)
        box.addView(email, LinearLayout.LayoutParams(-1, -2))
        val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        val code = EditText(this).apply { hint = "6 位验证码"; textSize = 14f; inputType = android.text.InputType.TYPE_CLASS_NUMBER }
        row.addView(code, LinearLayout.LayoutParams(0, -2, 1f))
        val send = TextView(this).apply {
            text = "获取验证码"; textSize = 13f; typeface = Typeface.DEFAULT_BOLD; setTextColor(brand)
            setPadding(dp(12), dp(8), 0, dp(8))
        }
        row.addView(send); box.addView(row, LinearLayout.LayoutParams(-1, -2))
        box.addView(TextView(this).apply {
            text = "① 填你的邮箱　② 点「获取验证码」去邮箱收信　③ 回来填码点「确认绑定」\n收不到的话翻一下垃圾邮件；验证码 10 分钟内有效。"
            textSize = 11f; setTextColor(text2); setLineSpacing(0f, 1.25f); setPadding(0, dp(10), 0, 0)
        })
        // 60s 倒计时按钮
        var left = 0; lateinit var timer: Runnable
        // Each tick shows the count, disables the button, decrements, and reschedules itself one
        // second later. Starting from left = 60, it shows 60s down to 1s over 60 ticks, then the
        // next tick re-enables the button.
        val tick: () -> Unit = {
            if (left > 0) { send.text = "${left}s 后重发"; send.setTextColor(text2); send.isEnabled = false; left--; send.postDelayed(timer, 1000) }
            else { send.text = "获取验证码"; send.setTextColor(brand); send.isEnabled = true }
        }
        timer = Runnable { tick() }
        send.setOnClickListener {
            val em = email.text.toString().trim()
            // Needs a well-formed address and also rejects the placeholder domain before any code
            // is requested.
            if (!Patterns.EMAIL_ADDRESS.matcher(em).matches() || em.endsWith("@users.app.example")) {
                Toast.makeText(this, "先填一个正确的邮箱地址", Toast.LENGTH_SHORT).show(); return@setOnClickListener
            }
            lifecycleScope.launch {
                val err = withContext(Dispatchers.IO) { Api.emailCode(token, em) }
                if (err == null) {
                    Toast.makeText(this@SecurityActivity, "验证码已发到 $em，去邮箱查收（垃圾邮件也看看）", Toast.LENGTH_LONG).show()
                    // The countdown starts only after the server accepts the request, so a failed
                    // send can be retried at once.
                    left = 60; tick()
                } else Toast.makeText(this@SecurityActivity, err, Toast.LENGTH_LONG).show()
            }
        }

        // "换绑" (rebind) is chosen only when the current address is real; an empty address or the
        // placeholder domain gives "绑定" (bind).
        AlertDialog.Builder(this).setTitle(if (current.isNotEmpty() && !current.contains("@users.app.example")) "换绑邮箱" else "绑定邮箱").setView(box)
            .setPositiveButton("确认绑定") { _, _ ->
                val em = email.text.toString().trim(); val cd = code.text.toString().trim()
                // Binding needs a well-formed address and exactly 6 characters of code; the
                // numeric input type limits what can be typed.
                if (em.isEmpty() || cd.length != 6 || !Patterns.EMAIL_ADDRESS.matcher(em).matches()) {
                    Toast.makeText(this, "邮箱要填对，验证码是 6 位数字", Toast.LENGTH_LONG).show(); return@setPositiveButton
                }
                lifecycleScope.launch {
                    // A null result from Api.emailBind means the email was bound, and the page
                    // reloads to show it.
                    val err = withContext(Dispatchers.IO) { Api.emailBind(token, em, cd) }
                    Toast.makeText(this@SecurityActivity, err ?: "邮箱绑定成功", Toast.LENGTH_LONG).show()
                    if (err == null) load()
                }
            }
            .setNegativeButton("算了", null).show()
    }

    /**
     * A rounded panel with 16 dp side margins. Rows and dividers are stacked inside it.
     */
    private fun card(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(16), dp(12), dp(16), 0) }
        background = GradientDrawable().apply { setColor(panel); cornerRadius = dp(16).toFloat() }
    }

    /**
     * A small bold grey heading placed above each card.
     */
    private fun sectionLabel(t: String): TextView = TextView(this).apply {
        text = t; textSize = 12f; typeface = Typeface.DEFAULT_BOLD; setTextColor(text2)
        setPadding(dp(22), dp(18), dp(8), dp(6))
    }
}
