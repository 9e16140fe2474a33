/*
 * Shows a login dialog that can also create an account in one tap, and reports the outcome through
 * the caller's callbacks. show() builds the dialog. The register link and the login button each
 * start a coroutine that calls Api off the main thread. On success, each handler refreshes
 * FavRepo, dismisses the dialog and calls onOk. Both handlers share one job, so while either
 * request runs, further taps on either are ignored. After a quick registration, showRegResult
 * opens a separate card dialog that shows the generated credentials once and copies them to the
 * clipboard.
 */
package cc.ixveria.wallpaper

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object LoginDialog {

    fun show(activity: Activity, onOk: () -> Unit = {}, onCancel: () -> Unit = {}) {
        // Each dialog keeps its own, so the object holds no finished activity's dialog.
        var dlg: AlertDialog? = null
        // Shared by the register and login handlers, so an active job from either one blocks new
        // requests from both.
        var job: Job? = null
        val root = LayoutInflater.from(activity).inflate(R.layout.dialog_login, null)
        val user = root.findViewById<EditText>(R.id.dlg_user)
        val pass = root.findViewById<EditText>(R.id.dlg_pass)
        val err = root.findViewById<TextView>(R.id.dlg_err)

        // 一键注册：自动生成账号+密码 → 自动登录 → 弹层一键复制保存
        // 注册 + 自动登录 + 拉收藏，进行中忽略重复点击
        root.findViewById<TextView>(R.id.dlg_reg).setOnClickListener {
            if (job?.isActive == true) return@setOnClickListener
            err.text = "正在快速注册…"
            // The launch happens only when the activity is an AppCompatActivity; otherwise job
            // stays null, the status text stays shown and no request is sent. Running in the
            // lifecycle scope cancels the request when the activity is destroyed.
            job = (activity as? AppCompatActivity)?.lifecycleScope?.launch {
                // quickReg yields a pair: the credentials (account first, password second), or
                // null with an optional error message.
                val (cred, e) = withContext(Dispatchers.IO) { Api.quickReg() }
                if (cred == null) { err.text = e ?: "注册失败，稍后再试"; return@launch }
                val le = withContext(Dispatchers.IO) { Api.login(activity, cred.first, cred.second) }
                // The new account's credentials stay in the fields, so a tap on login retries it.
                if (le != null) { err.text = le; user.setText(cred.first); pass.setText(cred.second); return@launch }
                // Favorites are refreshed only after a successful login, before the dialog closes.
                FavRepo.refresh(activity)
                // dlg is this show() call's own dialog.
                dlg?.dismiss()
                showRegResult(activity, cred.first, cred.second)
                onOk()
            }
        }

        // The positive button gets a null listener here and its real listener after show(),
        // because getButton returns the button only once the dialog is shown.
        dlg = AlertDialog.Builder(activity)
            .setTitle(R.string.login_title)
            .setView(root)
            .setPositiveButton(R.string.login_btn, null)
            .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel() }
            .show()
        // Back press or an outside touch cancels the dialog without going through the negative
        // button, so this listener reports those as onCancel as well.
        dlg?.setOnCancelListener { onCancel() }
        // 点掉登录框不关闭，失败时留在原地重试
        dlg?.getButton(android.app.AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
            // Only the user name is trimmed; the password is sent exactly as typed.
            val u = user.text.toString().trim()
            val p = pass.text.toString()
            // The empty check comes before the busy check, so this message appears even while a
            // request is still running.
            if (u.isEmpty() || p.isEmpty()) {
                err.text = "用户名和密码都填一下"; return@setOnClickListener
            }
            // 防重复点击：上一次请求还没回来就忽略新的点击
            if (job?.isActive == true) return@setOnClickListener
            err.text = "正在登录…"
            job = (activity as? AppCompatActivity)?.lifecycleScope?.launch {
                val e = withContext(Dispatchers.IO) { Api.login(activity, u, p) }
                if (e != null) { err.text = e; return@launch }
                FavRepo.refresh(activity)
                dlg?.dismiss()
                onOk()
            }
        }
    }

    /** 注册成功后把随机凭证一次性给用户，一键复制保存 */
    private fun showRegResult(activity: Activity, user: String, pass: String) {
        // Converts dp to pixels, rounded to the nearest pixel: at density 2.75, d(22) gives 22 *
        // 2.75 + 0.5 = 61.0, so 61 px.
        val d = { v: Int -> (v * activity.resources.displayMetrics.density + 0.5f).toInt() }
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(d(22), d(14), d(22), d(8))
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the text spans the box width and wraps
        // to its own height.
        box.addView(TextView(activity).apply {
            text = "注册成功，已自动登录。账号密码自动生成，密码只显示这一次，请一键复制保存："
            textSize = 13f; setTextColor(Ui.TEXT1); setLineSpacing(0f, 1.3f)
        }, LinearLayout.LayoutParams(-1, -2))

        // The value view has width 0 and weight 1, so it takes whatever row width the label leaves
        // and stays on one line.
        fun credRow(label: String, value: String): View =
            LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, d(10), 0, 0)
                addView(TextView(activity).apply { text = label; textSize = 13f; setTextColor(0xFF9AA0AE.toInt()) })
                addView(TextView(activity).apply {
                    text = value; textSize = 15f; typeface = Typeface.DEFAULT_BOLD
                    setTextColor(0xFFF5C76A.toInt()); isSingleLine = true
                }, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = d(12) })
            }
        box.addView(credRow("账号", user))
        box.addView(credRow("密码", pass))
        box.addView(TextView(activity).apply {
            text = "一键复制账号和密码"; textSize = 14f; typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.WHITE); gravity = Gravity.CENTER
            setPadding(0, d(11), 0, d(11))
            background = GradientDrawable().apply {
                setColor(0xFF6F8BBE.toInt()); cornerRadius = d(12).toFloat()
            }
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = d(14) }
            setOnClickListener {
                val cm = activity.getSystemService(Activity.CLIPBOARD_SERVICE) as ClipboardManager
                // The account and password go onto the clipboard together, as one plain-text clip
                // on two labelled lines.
                cm.setPrimaryClip(ClipData.newPlainText("图美壁纸账号", "账号：$user\n密码：$pass"))
                Toast.makeText(activity, "已复制，粘贴到备忘录保存即可", Toast.LENGTH_LONG).show()
            }
        })
        box.addView(TextView(activity).apply {
            text = "提示：去「个人中心 → 账户与安全 → 绑定微信」后，下次可以直接微信一键登录，不用记密码。"
            textSize = 12f; setTextColor(0xFF9AA0AE.toInt()); setLineSpacing(0f, 1.3f)
            setPadding(0, d(14), 0, 0)
        }, LinearLayout.LayoutParams(-1, -2))

        // 卡片弹层：不用 AlertDialog，把操作按钮放卡片内
        val dlg = android.app.Dialog(activity).apply { requestWindowFeature(android.view.Window.FEATURE_NO_TITLE) }
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF14161D.toInt())
            setPadding(d(6), d(6), d(6), d(6))
            addView(box, ViewGroup.LayoutParams(-1, -2))
            addView(TextView(activity).apply {
                text = "我记好了"; textSize = 14f; typeface = Typeface.DEFAULT_BOLD
                setTextColor(Color.WHITE); gravity = Gravity.CENTER
                setPadding(0, d(12), 0, d(12))
                background = GradientDrawable().apply { setColor(0xFF6F8BBE.toInt()); cornerRadius = d(12).toFloat() }
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { setMargins(d(16), d(8), d(16), d(16)) }
                // This only closes the card; the login dialog was already dismissed before the
                // card opened.
                setOnClickListener { dlg.dismiss() }
            })
        }
        dlg.setContentView(card)
        // The transparent window background leaves only the card's own background color visible
        // around the content.
        dlg.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dlg.show()
    }
}
