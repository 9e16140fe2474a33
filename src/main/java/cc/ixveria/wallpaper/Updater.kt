/*
 * Checks a remote JSON version record against the installed version name and, when the remote one
 * is higher, shows a dialog that opens its download URL. check starts a background thread that
 * calls fetchRemote, then hands the result to the activity's UI thread. There, isNewer compares it
 * with localVersion, and a SharedPreferences entry decides whether an automatic check has already
 * announced that version. Any exception from the fetch becomes a null result, which is handled
 * like an empty version or URL.
 */
package cc.ixveria.wallpaper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * APP 自更新器：检查服务器上的版本信息，发现新版本就提示并引导
 * 打开下载链接。网络/解析异常都被吞掉，不会让 APP 崩溃。
 *
 *   check(act, manual = false)  启动时静默检查，只在有新版本且该版本未提示过时弹窗
 *   check(act, manual = true)   手动“检查更新”，即使同版本也给出 Toast 反馈
 */
object Updater {

    // 同版本号只自动弹一次（存 SP）；新版本号一出现自动重新弹
    private const val PREF = "updater"
    private const val KEY_SHOWN = "shown_ver"
    // The JVM system property ixveria.server replaces the update host (the stand-in server).
    private val VER_URL = (System.getProperty("ixveria.server") ?: "https://updates.example") + "/data/appver.json"

    /**
     * Every field comes from optString, so a missing key gives an empty string rather than null;
     * check rejects an empty version or url.
     */
    data class Remote(
        val version: String,
        val url: String,
        val notes: List<String>,
        val size: String,
        val time: String,
    )

    fun check(act: Activity, manual: Boolean) {
        thread {
            // runCatching turns network errors, a non-JSON body or a null from fetchRemote into
            // null.
            val r = runCatching { fetchRemote() }.getOrNull()
            // Toasts and dialogs have to be created on the UI thread, so the decision is made
            // inside runOnUiThread.
            act.runOnUiThread {
                if (r == null || r.version.isEmpty() || r.url.isEmpty()) {
                    if (manual) toast(act, "检查失败，请稍后再试")
                    return@runOnUiThread
                }
                val local = localVersion(act)
                if (!isNewer(r.version, local)) {
                    if (manual) toast(act, "已是最新版本 v$local")
                    return@runOnUiThread
                }
                val sp = act.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                if (!manual && sp.getString(KEY_SHOWN, "") == r.version) return@runOnUiThread
                // The version is recorded on manual checks too, so a version first seen through a
                // manual check never pops up automatically afterwards.
                sp.edit().putString(KEY_SHOWN, r.version).apply()
                showUpdateDialog(act, r)
            }
        }
    }

    // —— 拉取远端版本信息（后台线程） ——
    private fun fetchRemote(): Remote? {
        val c = (URL(VER_URL).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000
            setRequestProperty("User-Agent", "wallpaper-app")
        }
        var remote: Remote? = null
        try {
            // Any status other than 200 leaves remote null, which check reports as a failed check.
            if (c.responseCode == 200) {
                val json = JSONObject(c.inputStream.bufferedReader().readText())
                val notes = mutableListOf<String>()
                val arr = json.optJSONArray("notes")
                // A missing notes array gives an empty list instead of an error.
                if (arr != null) for (i in 0 until arr.length()) notes.add(arr.getString(i))
                remote = Remote(
                    version = json.optString("version"),
                    url = json.optString("url"),
                    notes = notes,
                    size = json.optString("size"),
                    time = json.optString("time"),
                )
            }
        } finally {
            // On every path, a failed read or bad JSON too, the connection is closed; on success,
            // remote keeps the parsed values after that.
            c.disconnect()
        }
        return remote
    }

    /**
     * A failure or a null versionName gives an empty string, which isNewer parses as version 0.
     */
    fun localVersion(act: Activity): String =
        runCatching { act.packageManager.getPackageInfo(act.packageName, 0).versionName ?: "" }
            .getOrDefault("")

    // 纯数字分段比较：a > b 才算有新版
    fun isNewer(a: String, b: String): Boolean {
        // Segments that are not plain integers, such as "2b", count as 0.
        fun parts(s: String) = s.split('.').map { it.toIntOrNull() ?: 0 }
        val pa = parts(a); val pb = parts(b)
        // The shorter list is padded with zeros: "1.10" against "1.9" reaches 10 > 9 and returns
        // true, while "1.2" against "1.2.0" stays equal to the end and returns false.
        val n = maxOf(pa.size, pb.size)
        for (i in 0 until n) {
            val x = pa.getOrElse(i) { 0 }; val y = pb.getOrElse(i) { 0 }
            if (x != y) return x > y
        }
        return false
    }

    private fun showUpdateDialog(act: Activity, r: Remote) {
        // The size appears in parentheses only when given, and each note becomes a bullet line;
        // trimEnd removes the last newline.
        val msg = buildString {
            append("最新版本 v").append(r.version)
            if (r.size.isNotEmpty()) append("（").append(r.size).append("）")
            if (r.notes.isNotEmpty()) {
                append("\n\n")
                r.notes.forEach { append("· ").append(it).append('\n') }
            }
        }.trimEnd()
        // Choosing the negative button only closes the dialog; the version is already stored, so
        // automatic checks stay quiet until a higher version appears.
        AlertDialog.Builder(act)
            .setTitle("发现新版本")
            .setMessage(msg)
            .setPositiveButton("立即更新") { _, _ ->
                // 用远端 url 打开下载链接
                runCatching { act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(r.url))) }
                    .onFailure { toast(act, "打开下载链接失败") }
            }
            .setNegativeButton("暂不", null)
            .show()
    }

    private fun toast(act: Activity, s: String) {
        Toast.makeText(act, s, Toast.LENGTH_SHORT).show()
    }
}
