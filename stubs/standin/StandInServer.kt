/*
 * Stand-in server for the three hosts the app talks to and that can't be had here: the site's REST
 * API (the wpl/v1 routes, in the pretty /wp-json/ form and the ?rest_route= form), the gallery host
 * (data/manifest.json, thumbnails, previews, files) and the update host (data/appver.json). It runs on
 * a loopback port; the JVM system property ixveria.server points the app at it.
 *
 * It does the real work on the data it holds: accounts, tokens, favourites, the daily free-download
 * count, e-mail codes (written to its log, as no mail can be sent), nickname, password, account
 * deletion, and sample pictures drawn at start. The billing part answers unpaid: an order never
 * becomes paid by itself. The licence part always refuses. The WeChat sign-in part gives a real QR
 * image and then keeps answering "waiting" until the code expires.
 */
package standin

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.LocalDate
import java.util.Base64
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class StandInServer(port: Int = 0) {

    class Account(val login: String, var name: String, var pass: String, var pwSet: Boolean) {
        var email = ""
        val since = LocalDate.now().toString()
        val favs = LinkedHashSet<String>()
    }

    class Order(val no: String, val login: String, val planName: String, val amount: String) {
        /** "pending" until paid; the billing stand-in itself never changes it. */
        @Volatile var status = "pending"
    }

    class Reply(val code: Int, val type: String, val body: ByteArray)

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val rnd = SecureRandom()
    val accounts = HashMap<String, Account>()
    private val tokens = HashMap<String, String>()
    private val uses = HashMap<String, Int>()
    /** login → (e-mail, code) of the codes sent; as no mail can be sent, they go to the log. */
    val emailCodes = HashMap<String, Pair<String, String>>()
    val orders = HashMap<String, Order>()
    private val wxKeys = HashMap<String, Long>()
    private val files = HashMap<String, Pair<String, ByteArray>>()

    /** Free downloads per caller per day. */
    var freePerDay = 3
    /** How long a WeChat code stays valid. */
    var wxTtlMs = 5 * 60 * 1000L
    /** When false, the pretty /wp-json/ form answers 404, as on a site without pretty permalinks. */
    var prettyRoutes = true
    /** Lets a caller answer a route or gallery path itself (a broken or unusual reply); null goes on as usual. */
    var intercept: ((String) -> Reply?)? = null

    val url: String get() = "http://127.0.0.1:${http.address.port}"

    private val plans = listOf(
        JSONObject().put("key", "month").put("name", "月度订阅").put("price", "12").put("days", 30).put("devices", 2)
            .put("rights", "全站高清原图 · 动态壁纸 · 下载不限次").put("desc", ""),
        JSONObject().put("key", "year").put("name", "年度订阅").put("price", "98").put("days", 365).put("devices", 3)
            .put("rights", "全站高清原图 · 动态壁纸 · 下载不限次").put("desc", "折合每月约 8 元"),
    )

    private data class Sample(val id: String, val title: String, val type: String, val cat: String, val sub: String,
                              val w: Int, val h: Int, val color: Int)

    /** The sample gallery: l1 is wide enough for the home banner; v1's file is a real 72×128 video. */
    private val samples = listOf(
        Sample("l1", "雪山日出", "image", "风景", "山川", 1920, 800, 0xF7B733),
        Sample("l2", "海边黄昏", "image", "风景", "海边", 1080, 1920, 0x3A7BD5),
        Sample("p1", "街头少女", "image", "人物", "插画", 1080, 1920, 0xE4695F),
        Sample("p2", "夜色剪影", "image", "人物", "摄影", 900, 1600, 0x6F8BBE),
        Sample("v1", "流光", "video", "动态壁纸", "抽象", 72, 128, 0xF7B733),
    )

    init {
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
        http.createContext("/") { ex ->
            val r = try { synchronized(this) { route(ex) } } catch (e: Exception) {
                json(500, JSONObject().put("ok", false).put("message", "服务器出错：${e.message}"))
            }
            ex.responseHeaders.add("Content-Type", r.type)
            ex.sendResponseHeaders(r.code, if (r.body.isEmpty()) -1 else r.body.size.toLong())
            if (r.body.isNotEmpty()) ex.responseBody.use { it.write(r.body) }
            ex.close()
        }
        buildGallery()
    }

    fun start() = apply { http.start() }
    fun stop() = http.stop(0)

    private fun log(s: String) = println("[stand-in] $s")

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.rawPath
        val query = parse(ex.requestURI.rawQuery)
        val form = if (ex.requestMethod == "POST") parse(ex.requestBody.readBytes().toString(Charsets.UTF_8)) else emptyMap()
        val restRoute = query["rest_route"]
        val route = when {
            path.startsWith("/wp-json/wpl/v1/") && prettyRoutes -> path.removePrefix("/wp-json/wpl/v1/")
            path == "/" && restRoute != null && restRoute.startsWith("/wpl/v1/") -> restRoute.removePrefix("/wpl/v1/")
            else -> URLDecoder.decode(path, "UTF-8").removePrefix("/").let { return intercept?.invoke(it) ?: gallery(it) }
        }
        intercept?.invoke(route)?.let { return it }
        val token = ex.requestHeaders.getFirst("X-Ixveria-Token")
        val args = query + form
        log("${ex.requestMethod} $route")
        return api(ex.requestMethod, route, args, token, ex.remoteAddress.address.hostAddress)
    }

    private fun api(method: String, route: String, a: Map<String, String>, token: String?, caller: String): Reply {
        when (route) {
            "app/login" -> {
                val acc = accounts[a["username"].orEmpty()]
                if (acc == null || acc.pass != a["password"]) return fail(403, "用户名或密码不对")
                // activated is false for every account here, and the licence routes below always
                // refuse as well.
                return ok().put("token", newToken(acc)).put("user", JSONObject().put("name", acc.name).put("login", acc.login))
                    .put("activated", false).reply()
            }
            "app/quickreg" -> {
                var login: String
                do { login = "u" + (100000 + rnd.nextInt(900000)) } while (login in accounts)
                val pass = randomText(10)
                accounts[login] = Account(login, "图美用户" + login.takeLast(4), pass, pwSet = false)
                return ok().put("user", login).put("pass", pass).reply()
            }
            "plans" -> return ok().put("items", JSONArray(plans)).put("channels", JSONArray(listOf("wechat", "alipay"))).reply()
            "wx/qr" -> {
                val key = randomText(16)
                wxKeys[key] = System.currentTimeMillis()
                val bind = token != null && token in tokens
                return ok().put("key", key).put("img", "data:image/png;base64," + Base64.getEncoder().encodeToString(qrPng("$url/wx/scan?key=$key")))
                    .put("bind", bind).put("expires_in", wxTtlMs / 1000).reply()
            }
            "wx/appoll" -> {
                val t = wxKeys[a["key"].orEmpty()] ?: return fail(404, "登录码不存在")
                // A key answers "waiting" until more than wxTtlMs has passed since wx/qr created
                // it, and "expired" after that; with the default of 300000 ms, a poll 301 s after
                // creation gets "expired". No scanned or confirmed state exists here.
                return ok().put("st", if (System.currentTimeMillis() - t > wxTtlMs) "expired" else "waiting").reply()
            }
            "dl/use" -> {
                val who = if (token == null) "anon:$caller" else tokens[token] ?: return lost()
                val k = who + "@" + LocalDate.now()
                val used = uses[k] ?: 0
                if (used >= freePerDay) return fail(429, "今日免费次数已用完，开通订阅不限次数")
                uses[k] = used + 1
                return ok().put("remaining", freePerDay - used - 1).reply()
            }
        }
        // Everything below belongs to a signed-in account.
        val acc = token?.let { tokens[it] }?.let { accounts[it] } ?: return lost()
        return when (route) {
            "app/weblink" -> ok().put("url", "$url/?wl=$token").reply()
            "fav" -> ok().put("ids", JSONArray(acc.favs.toList())).reply()
            "fav/toggle" -> {
                val id = a["wall_id"].orEmpty()
                if (id.isEmpty()) return fail(400, "缺少壁纸 id")
                val on = if (id in acc.favs) { acc.favs.remove(id); false } else { acc.favs.add(id); true }
                ok().put("fav", on).reply()
            }
            "me" -> if (method == "POST") {
                val name = a["name"].orEmpty().trim()
                if (name.isEmpty()) fail(400, "昵称不能为空") else { acc.name = name; ok().reply() }
            } else ok().put("name", acc.name).put("login", acc.login).put("email", acc.email).put("since", acc.since)
                .put("pw_set", acc.pwSet).reply()
            "me/password" -> {
                val new = a["new"].orEmpty()
                when {
                    acc.pwSet && a["old"] != acc.pass -> fail(403, "原密码不对")
                    new.length < 6 -> fail(400, "新密码至少 6 位")
                    new != a["new2"] -> fail(400, "两次输入的新密码不一致")
                    else -> {
                        acc.pass = new; acc.pwSet = true
                        // Other devices are signed out.
                        tokens.entries.removeIf { it.value == acc.login && it.key != token }
                        ok().reply()
                    }
                }
            }
            "me/email/code" -> {
                val email = a["email"].orEmpty().trim()
                if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) return fail(400, "邮箱格式不对")
                val code = (100000 + rnd.nextInt(900000)).toString()
                emailCodes[acc.login] = email to code
                log("e-mail code for ${acc.login} <$email>: $code")
                ok().reply()
            }
            "me/email/bind" -> {
                val email = a["email"].orEmpty().trim()
                if (emailCodes[acc.login] != (email to a["code"].orEmpty().trim())) return fail(400, "验证码不对或已过期")
                emailCodes.remove(acc.login)
                acc.email = email
                ok().reply()
            }
            "me/delete" -> {
                if (a["password"] != acc.pass) return fail(403, "密码不对，无法注销")
                accounts.remove(acc.login)
                tokens.entries.removeIf { it.value == acc.login }
                log("account ${acc.login} deleted; reasons: ${a["reasons"].orEmpty()}")
                ok().reply()
            }
            "pay/create" -> {
                val plan = plans.firstOrNull { it.optString("key") == a["plan"] } ?: return fail(400, "套餐不存在")
                val no = "WP" + System.currentTimeMillis() + (orders.size + 1)
                val o = Order(no, acc.login, plan.optString("name"), plan.optString("price"))
                orders[no] = o
                ok().put("order", orderJson(o)).put("go", "$url/pay/go?no=$no&channel=${a["channel"].orEmpty()}").reply()
            }
            "pay/status" -> {
                val o = orders[a["order_no"].orEmpty()]?.takeIf { it.login == acc.login } ?: return fail(404, "订单不存在")
                ok().put("order", orderJson(o)).reply()
            }
            "license/mine" -> fail(403, "授权服务暂不可用")
            "license/unbind" -> fail(403, "授权服务暂不可用，解绑失败")
            "wx/status" -> ok().put("bound", false).reply()
            "wx/unbind" -> fail(400, "还没有绑定微信")
            else -> fail(404, "没有这个接口")
        }
    }

    private fun orderJson(o: Order) =
        JSONObject().put("no", o.no).put("plan_name", o.planName).put("amount", o.amount).put("status", o.status)

    private fun gallery(path: String): Reply {
        val f = files[path] ?: return Reply(404, "text/plain", "not found".toByteArray())
        return Reply(200, f.first, f.second)
    }

    private fun buildGallery() {
        val items = JSONArray()
        for ((id, title, type, cat, sub, w, h, color) in samples) {
            val file = if (type == "video") "files/$cat/$id.mp4" else "files/$cat/$id.jpg"
            files["data/thumbs/$id.jpg"] = "image/jpeg" to jpeg(w / 4, h / 4, color)
            files["data/previews/$id.jpg"] = "image/jpeg" to jpeg(w / 2, h / 2, color)
            val bytes = if (type == "video") javaClass.getResourceAsStream("sample.mp4")!!.readBytes() else jpeg(w, h, color)
            files[file] = (if (type == "video") "video/mp4" else "image/jpeg") to bytes
            items.put(JSONObject().put("id", id).put("title", title).put("type", type).put("file", file)
                .put("thumb", "thumbs/$id.jpg").put("preview", "previews/$id.jpg").put("category", cat).put("sub", sub)
                .put("color", String.format("#%06X", color)).put("w", w).put("h", h).put("size", bytes.size))
        }
        val manifest = JSONObject().put("name", "图美壁纸").put("updated", LocalDate.now().toString())
            .put("categories", JSONArray(samples.map { it.cat }.distinct())).put("items", items)
        files["data/manifest.json"] = "application/json" to manifest.toString().toByteArray()
        files["data/appver.json"] = "application/json" to JSONObject().put("version", "1.0.1")
            .put("url", "$url/files/app-1.0.1.apk").put("notes", JSONArray(listOf("新增动态壁纸", "修复若干问题")))
            .put("size", "12.3MB").put("time", LocalDate.now().toString()).toString().toByteArray()
    }


    /** A w×h JPEG: a vertical gradient of the colour with a bright disc a third of the way down. */
    private fun jpeg(w: Int, h: Int, color: Int): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.paint = GradientPaint(0f, 0f, Color(color), 0f, h.toFloat(), Color(color).darker().darker())
        g.fillRect(0, 0, w, h)
        g.color = Color(255, 255, 255, 160)
        val d = minOf(w, h) / 3
        g.fillOval(w / 2 - d / 2, h / 3 - d / 2, d, d)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }

    private fun qrPng(text: String): ByteArray {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until m.width) for (y in 0 until m.height) img.setRGB(x, y, if (m[x, y]) 0 else 0xFFFFFF)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun newToken(acc: Account) = randomText(32).also { tokens[it] = acc.login }

    private fun randomText(n: Int): String {
        val abc = "abcdefghijkmnpqrstuvwxyz23456789"
        return String(CharArray(n) { abc[rnd.nextInt(abc.length)] })
    }

    private fun parse(s: String?): Map<String, String> = s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun ok() = JSONObject().put("ok", true)
    private fun JSONObject.reply() = json(200, this)
    private fun fail(code: Int, message: String) = json(code, JSONObject().put("ok", false).put("message", message))
    /** The refusal for a token the server doesn't know (a lost session). */
    private fun lost() = fail(401, "登录状态已失效，请重新登录")
    private fun json(code: Int, j: JSONObject) = Reply(code, "application/json; charset=utf-8", j.toString().toByteArray())

    companion object {
        /** Starts a server on a free loopback port and points the app's setting at it. */
        @JvmStatic
        fun startForApp(): StandInServer = StandInServer().start().also { System.setProperty("ixveria.server", it.url) }

        @JvmStatic
        fun main(args: Array<String>) {
            val s = StandInServer(args.firstOrNull()?.toInt() ?: 0).start()
            println("stand-in server at ${s.url}")
        }
    }
}
