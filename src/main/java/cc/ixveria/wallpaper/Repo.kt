/*
 * Keeps a gallery manifest in memory and downloads its files over one shared OkHttp client. fetch
 * pulls the JSON manifest, and parse replaces name, updated, categories, items and subMap, so
 * these read as empty until a fetch succeeds. The URL helpers join an item's relative paths onto
 * BASE, and download saves one URL to a local file through a temporary copy. Both network methods
 * block the calling thread and report failure as a message string instead of throwing.
 */
package cc.ixveria.wallpaper

import android.net.Uri
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/** 图床仓库：拉 manifest、下载原图。 */
object Repo {
    /**
     * Absolute base that every relative path from the manifest is joined onto in enc. The JVM
     * system property ixveria.server replaces it (the stand-in server).
     */
    val BASE = System.getProperty("ixveria.server") ?: "https://img.gallery.example"
    /**
     * Built once when the object initialises, so it follows whatever BASE resolved to at that
     * moment.
     */
    val MANIFEST = "$BASE/data/manifest.json"

    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    var items: List<WallItem> = emptyList(); private set
    var categories: List<String> = emptyList(); private set
    var subMap: Map<String, List<String>> = emptyMap(); private set  // 主题 -> 二级分类列表
    var name: String = ""; private set
    var updated: String = ""; private set

    /** 把相对路径 URL 化，中文等按段编码（保留 /） */
    fun enc(rel: String): String =
        BASE + "/" + Uri.encode(rel.removePrefix("/"), "/")

    /**
     * Thumbnails and previews sit under data/ while file is joined as given; a thumb of "a b.jpg"
     * becomes BASE + "/data/a%20b.jpg", with slashes kept.
     */
    fun thumbUrl(it: WallItem) = enc("data/" + it.thumb)
    fun previewUrl(it: WallItem) = enc("data/" + it.preview)
    fun fileUrl(it: WallItem) = enc(it.file)

    /** 拉 manifest；成功返回 null，失败返回错误描述 */
    fun fetch(): String? {
        return try {
            val req = Request.Builder().url(MANIFEST)
                .header("User-Agent", "GalleryWall/1.0 (Android)").build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return "服务器返回 ${resp.code}"
                val body = resp.body?.string() ?: return "回应为空"
                parse(body)
            }
            null
        } catch (e: Exception) {
            // Any exception, including a malformed-JSON error from parse, ends here, so a non-null
            // result always means failure.
            e.message ?: e.javaClass.simpleName
        }
    }

    /** 下载单个文件到 dst；成功 null，失败（含网络错/落盘失败）返错误描述。
     *  先写入 .part 临时文件，并校验 Content-Length 与实际写入字节数一致，再改名为 dst。 */
    fun download(url: String, dst: File): String? {
        return try {
            val req = Request.Builder().url(url)
                .header("User-Agent", "GalleryWall/1.0 (Android)").build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return "下载失败 HTTP ${resp.code}"
                // contentLength is -1 when the length is unknown, and values of zero or less skip
                // the size check below.
                val expect = resp.body?.contentLength() ?: -1L
                dst.parentFile?.mkdirs()
                val tmp = File(dst.parentFile, dst.name + ".part")
                val got = resp.body?.byteStream()?.use { input ->
                    FileOutputStream(tmp).use { out -> input.copyTo(out) }
                } ?: return "下载内容为空"
                // With expect 1000 and got 800, the partial file is removed and "800/1000" is
                // reported, leaving dst untouched.
                if (expect > 0 && got != expect) {
                    tmp.delete(); return "下载不完整（$got/$expect 字节）"
                }
                // Clearing dst first means renameTo only has to move the temp file into a free
                // name.
                if (dst.exists()) dst.delete()
                if (!tmp.renameTo(dst)) { tmp.delete(); return "落盘失败" }
                null
            }
        } catch (e: Exception) {
            e.message ?: e.javaClass.simpleName
        }
    }

    private fun parse(body: String) {
        val root = JSONObject(body)
        name = root.optString("name", "")
        updated = root.optString("updated", "")
        val cats = mutableListOf<String>()
        // Category entries may be plain strings or objects with a non-empty name; anything else is
        // dropped.
        root.optJSONArray("categories")?.let { ja ->
            for (i in 0 until ja.length()) {
                val v = ja.get(i)
                if (v is String) cats.add(v)
                else if (v is JSONObject) v.optString("name", "").takeIf { it.isNotEmpty() }?.let(cats::add)
            }
        }
        categories = cats
        // Without an items array, items and subMap keep their values from the previous fetch.
        val arr = root.optJSONArray("items") ?: return
        val out = ArrayList<WallItem>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(
                WallItem(
                    id = o.optString("id"),
                    title = o.optString("title"),
                    type = o.optString("type", "image"),
                    file = o.optString("file"),
                    thumb = o.optString("thumb"),
                    preview = o.optString("preview"),
                    category = o.optString("category"),
                    sub = o.optString("sub"),
                    color = o.optString("color"),
                    w = o.optInt("w"), h = o.optInt("h"),
                    size = o.optLong("size"),
                )
            )
        }
        items = out
        // 主题 -> 去重的二级分类
        val sm = mutableMapOf<String, LinkedHashSet<String>>()
        // Only image items with a sub count; LinkedHashSet drops repeats in first-seen order, so
        // subs a, b, a under one category give [a, b].
        for (it in out) if (it.type == "image" && it.sub.isNotEmpty()) sm.getOrPut(it.category) { LinkedHashSet() }.add(it.sub)
        subMap = sm.mapValues { it.value.toList() }
    }
}
