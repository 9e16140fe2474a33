/*
 * Keeps browse history and download history, each a JSON array of {id,t} stored as a string, plus
 * a download counter, all in one preferences file. record and recordDownload rebuild their array
 * with the new id first, drop older copies of it and cap the length at MAX. Readers skip entries
 * without an id, and stored text that fails to parse counts as an empty list. clear touches only
 * browse history.
 */
package cc.ixveria.wallpaper

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * 浏览历史仓库：本地持久化最近看过的壁纸 id，按时间倒序、去重、上限 [MAX] 条。
 * 每条存 {id,t}。
 */
object HistStore {
    private const val PREF = "hist"
    private const val KEY = "items"
    private const val KEY_DL = "dl_count" // 下载总次数（不去重）
    private const val KEY_DL_ITEMS = "dl_items" // 下载历史（{id,t}，倒序去重）
    /**
     * Includes the new entry, so at most 199 older entries survive each write.
     */
    private const val MAX = 200

    /** 记录一次浏览：去重后置顶，超出上限丢弃最旧 */
    fun record(ctx: Context, id: String) {
        // Empty ids are ignored, just as the readers drop entries whose id is empty.
        if (id.isEmpty()) return
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val arr = read(sp)
        val out = JSONArray()
        out.put(newItem(id))
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // e.g. stored [b, a, c], record(a) gives [a, b, c]: the old a is skipped and order is
            // kept.
            if (o.optString("id") != id && out.length() < MAX) out.put(o)
        }
        sp.edit().putString(KEY, out.toString()).apply()
    }

    /** 历史壁纸 id 列表（最近在前） */
    fun ids(ctx: Context): List<String> {
        val arr = read(ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE))
        val ret = ArrayList<String>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // optString yields "" when id is missing, so such entries are skipped.
            o.optString("id").takeIf { it.isNotEmpty() }?.let { ret.add(it) }
        }
        return ret
    }

    /** 浏览历史条数 */
    fun count(ctx: Context): Int = ids(ctx).size

    /** 累计下载次数 +1（重复下载同一张也计） */
    fun addDownload(ctx: Context) {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        sp.edit().putInt(KEY_DL, sp.getInt(KEY_DL, 0) + 1).apply()
    }

    /** 记录一次下载：总次数 +1，并把壁纸置顶到下载历史（同 [KEY] 的倒序去重） */
    fun recordDownload(ctx: Context, id: String) {
        if (id.isEmpty()) return
        // The counter rises on every call, even for a repeated id, while the list below keeps one
        // entry per id.
        addDownload(ctx)
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // Unparseable text becomes an empty list, which the write below then overwrites.
        val arr = try {
            JSONArray(sp.getString(KEY_DL_ITEMS, "[]") ?: "[]")
        } catch (_: Exception) {
            JSONArray()
        }
        val out = JSONArray()
        out.put(newItem(id))
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.optString("id") != id && out.length() < MAX) out.put(o)
        }
        sp.edit().putString(KEY_DL_ITEMS, out.toString()).apply()
    }

    /** 下载历史 id 列表（最近在前） */
    fun downloadIds(ctx: Context): List<String> {
        val arr = try {
            JSONArray(ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY_DL_ITEMS, "[]") ?: "[]")
        } catch (_: Exception) {
            JSONArray()
        }
        val ret = ArrayList<String>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            o.optString("id").takeIf { it.isNotEmpty() }?.let { ret.add(it) }
        }
        return ret
    }

    /** 累计下载次数 */
    fun downloads(ctx: Context): Int =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getInt(KEY_DL, 0)

    /** 清空浏览历史 */
    fun clear(ctx: Context) {
        // Download count and download history stay.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().remove(KEY).apply()
    }

    /**
     * Order comes from array position; t only stores the time in milliseconds.
     */
    private fun newItem(id: String): JSONObject =
        JSONObject().put("id", id).put("t", System.currentTimeMillis())

    private fun read(sp: SharedPreferences): JSONArray {
        return try {
            JSONArray(sp.getString(KEY, "[]") ?: "[]")
        } catch (_: Exception) {
            JSONArray()
        }
    }
}
