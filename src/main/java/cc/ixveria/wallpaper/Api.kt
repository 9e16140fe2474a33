/*
 * Wraps the app's calls to one REST namespace: login, one-tap registration, token links,
 * favorites, the free-use gate, account, payment, licenses, WeChat QR and email binding. Each
 * public call builds a GET or form POST through get or post and sends it via withFallback, which
 * retries on the rest_route form after a 404 or no response; the body is then parsed as JSON. get
 * and post catch every exception, so network failures surface as null responses rather than
 * throws. Results take a few shapes: null for success with a message on failure, a JSONObject only
 * when HTTP succeeded and "ok" is true, or nullable values. OkHttp's execute() blocks the calling
 * thread.
 */
package cc.ixveria.wallpaper

import android.content.Context
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

/** App 端接口客户端（登录/注册/令牌网址/收藏/免费门槛/我的账号）。 */
object Api {
    /** The JVM system property ixveria.server replaces the site's host (the stand-in server); unset, the site stays. */
    private val HOST = System.getProperty("ixveria.server") ?: "https://www.wallsite.example"
    /**
     * Pretty-permalink base; withFallback cuts this exact prefix off every route URL, so all
     * routes must start with it.
     */
    private val REST = "$HOST/wp-json/wpl/v1"
    /**
     * The namespace is passed as a query parameter here, so a route's own query must continue with
     * '&', which withFallback arranges.
     */
    private val REST_FALLBACK = "$HOST/?rest_route=/wpl/v1"

    /**
     * One client shared by all calls so connections are pooled; a connect (15 s) or read (20 s)
     * timeout throws, which get and post turn into null.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Returns null on success, otherwise an error message; on success the token, display name and
     * activation flag are stored through Session before returning.
     */
    fun login(ctx: Context, user: String, pass: String): String? {
        val body = FormBody.Builder().add("username", user).add("password", pass).build()
        val r = withFallback("$REST/app/login") {
            post(it, body, null)
        } ?: return "连不上服务器"
        // use closes the response on every return path, including the early returns inside the
        // block.
        r.use {
            val txt = it.body?.string() ?: return "服务器无回应"
            // A body that is not JSON reads as an empty object, so the login fails with the default
            // message.
            val j = try { JSONObject(txt) } catch (_: Exception) { JSONObject() }
            val token = j.optString("token", "")
            if (it.isSuccessful && j.optBoolean("ok", false) && token.isNotEmpty()) {
                val u = j.optJSONObject("user") ?: JSONObject()
                // An ok reply without a token counts as a failed login. The name falls back to the
                // typed username.
                Session.save(ctx, token, u.optString("name", user), j.optBoolean("activated", false))
                return null
            }
            // The server's message wins; otherwise the default carries the status, e.g. a 500 with
            // a non-JSON body yields the default text with 500.
            return j.optString("message", "登录失败（HTTP ${it.code}）")
        }
    }

    /** 在线一键注册：返回 ((用户名,密码), null) 或 (null, 错误消息)。 */
    fun quickReg(): Pair<Pair<String, String>?, String?> {
        val r = withFallback("$REST/app/quickreg") {
            post(it, FormBody.Builder().build(), null)
        } ?: return null to "连不上服务器"
        r.use {
            val txt = it.body?.string() ?: return null to "服务器无回应"
            val j = try { JSONObject(txt) } catch (_: Exception) { JSONObject() }
            if (it.isSuccessful && j.optBoolean("ok", false)) {
                // optString gives an empty string for a missing field, so an ok reply without user
                // or pass still returns a pair, holding empty strings.
                return (j.optString("user") to j.optString("pass")) to null
            }
            return null to j.optString("message", "注册失败（HTTP ${it.code}）")
        }
    }

    /** 令牌直链 URL，失败返回 null（同步网络请求，放到后台线程调）。 */
    @Throws(IOException::class)
    fun weblink(token: String): String? {
        // The empty form body only makes this a POST; the token travels as a header.
        val r = withFallback("$REST/app/weblink") {
            post(it, FormBody.Builder().build(), token)
        } ?: return null
        r.use {
            if (!it.isSuccessful) return null
            // string() reads the stream and may throw IOException, which is not caught here and
            // reaches the caller.
            val txt = it.body?.string() ?: return null
            // The return inside let leaves weblink itself, so an unparsable body or ok=false
            // yields null.
            val j = (try { JSONObject(txt) } catch (_: Exception) { JSONObject() }).let { o ->
                if (o.optBoolean("ok", false)) o else return null
            }
            return j.optString("url", "").ifEmpty { null }
        }
    }

    // ---- 收藏同步 ----
    /** 拉服务器收藏 ID 全集；null=连不上服务器，其他失败返回空集。 */
    fun favIds(token: String): Set<String>? {
        // null only when neither URL gave a response; any HTTP error, bad JSON, ok=false or
        // missing ids gives an empty set, so callers can tell offline from empty.
        val r = withFallback("$REST/fav") { get(it, token) } ?: return null
        r.use {
            if (!it.isSuccessful) return emptySet()
            val j = try { JSONObject(it.body?.string() ?: return emptySet()) } catch (_: Exception) { return emptySet() }
            if (!j.optBoolean("ok", false)) return emptySet()
            val arr = j.optJSONArray("ids") ?: return emptySet()
            return HashSet<String>(arr.length()).also { s -> for (i in 0 until arr.length()) s.add(arr.getString(i)) }
        }
    }

    /** 切换收藏：返回切换后状态（true=已收藏），null=失败。 */
    fun favToggle(token: String, wallId: String): Boolean? {
        val body = FormBody.Builder().add("wall_id", wallId).build()
        val r = withFallback("$REST/fav/toggle") { post(it, body, token) } ?: return null
        r.use {
            if (!it.isSuccessful) return null
            val j = try { JSONObject(it.body?.string() ?: return null) } catch (_: Exception) { return null }
            if (!j.optBoolean("ok", false)) return null
            // The server's new state; a reply with ok=true but no "fav" counts as not favorited.
            return j.optBoolean("fav", false)
        }
    }

    /**
     * 免费门槛消耗一次。
     * 返回 [Gate]：Ok(剩余免费次数, null=服务器未给出)｜Limited(已用尽)｜Error。
     */
    fun gateUse(ctx: Context): Gate {
        // With no stored token the request goes out without the token header rather than being
        // skipped.
        val token = Session.token(ctx)
        val r = withFallback("$REST/dl/use") { post(it, FormBody.Builder().build(), token) }
            ?: return Gate.Error("连不上服务器")
        r.use {
            val txt = it.body?.string() ?: return Gate.Error("服务器无回应")
            val j = try { JSONObject(txt) } catch (_: Exception) { JSONObject() }
            return when {
                it.isSuccessful && j.optBoolean("ok", false) ->
                    Gate.Ok(if (j.isNull("remaining")) null else j.optInt("remaining", -1))
                // Checked only after the success case; any other status, or a 2xx with ok=false,
                // becomes Error with the code.
                it.code == 429 -> Gate.Limited(j.optString("message", "今日免费次数已用完"))
                else -> Gate.Error("服务器拒绝（HTTP ${it.code}）")
            }
        }
    }

    /**
     * Sealed, so a when over Gate can cover Ok, Limited and Error without an else.
     */
    sealed class Gate {
        data class Ok(val remaining: Int?) : Gate()
        data class Limited(val message: String) : Gate()
        data class Error(val message: String) : Gate()
    }

    /**
     * Full reply JSON only when HTTP succeeded and ok is true; otherwise null.
     */
    fun me(token: String): JSONObject? = getJson("$REST/me", token)

    fun meSave(token: String, name: String): String? =
        postJson("$REST/me", token, "name" to name)

    /** @return null=成功，否则错误消息 */
    fun mePassword(token: String, old: String, new: String, new2: String): String? =
        postJson("$REST/me/password", token, "old" to old, "new" to new, "new2" to new2)

    /** 可购套餐；返回接口 JSON，失败为 null。 */
    fun plans(): JSONObject? = getJson("$REST/plans", null)

    /** 创建订单。 */
    fun payCreate(token: String, plan: String, channel: String): JSONObject? {
        val body = FormBody.Builder().add("plan", plan).add("channel", channel).build()
        val r = withFallback("$REST/pay/create") { post(it, body, token) } ?: return null
        // readOk must run inside use, while the body is still open.
        r.use { return readOk(it) }
    }

    /** 轮询支付结果。 */
    fun payStatus(token: String, orderNo: String): JSONObject? {
        // orderNo is appended as is; on fallback this '?' is the one turned into '&'.
        val r = withFallback("$REST/pay/status?order_no=$orderNo") { get(it, token) } ?: return null
        r.use { return readOk(it) }
    }

    /** 我的授权列表。 */
    fun licenseMine(token: String): JSONArray? {
        // null when the request fails, ok is false, or the reply has no items array.
        val j = getJson("$REST/license/mine", token) ?: return null
        return j.optJSONArray("items")
    }

    /** 解绑设备。@return null=成功，否则错误消息 */
    fun licenseUnbind(token: String, deviceId: Int): String? {
        val body = FormBody.Builder().add("device_id", deviceId.toString()).build()
        val r = withFallback("$REST/license/unbind") { post(it, body, token) }
            ?: return "连不上服务器"
        r.use {
            val txt = it.body?.string() ?: return "服务器无回应"
            val j = try { JSONObject(txt) } catch (_: Exception) { JSONObject() }
            return if (it.isSuccessful && j.optBoolean("ok", false)) null
            else j.optString("message", "解绑失败（HTTP ${it.code}）")
        }
    }

    /** 拉一遍授权，更新本地激活态。返回服务器判定的当前可用态。 */
    fun syncActivated(ctx: Context): Boolean? {
        // Without a stored token or a fetched list, returns null and leaves the stored activation
        // flag untouched.
        val token = Session.token(ctx) ?: return null
        val arr = licenseMine(token) ?: return null
        var usable = false
        for (i in 0 until arr.length()) {
            // One usable entry is enough; an empty list stores false.
            if (arr.optJSONObject(i)?.optBoolean("usable", false) == true) { usable = true; break }
        }
        Session.setActivated(ctx, usable)
        return usable
    }

    // ---- 微信扫码 ----
    /** 创建二维码；失败返回 null。 */
    fun wxQr(token: String?): JSONObject? {
        // token may be null; the QR is then requested without the token header.
        val r = withFallback("$REST/wx/qr") { post(it, FormBody.Builder().build(), token) }
        if (r == null) return null
        r.use { return readOk(it) }
    }

    /** 轮询扫码状态；失败返回 null。 */
    fun wxAppoll(key: String): JSONObject? {
        val r = withFallback("$REST/wx/appoll?key=$key") { get(it, null) } ?: return null
        r.use { return readOk(it) }
    }

    /** 微信绑定状态。 */
    fun wxStatus(token: String): JSONObject? = getJson("$REST/wx/status", token)

    /** 解绑微信。 */
    fun wxUnbind(token: String): JSONObject? {
        val r = withFallback("$REST/wx/unbind") { post(it, FormBody.Builder().build(), token) }
        if (r == null) return null
        r.use { return readOk(it) }
    }

    /** 发送邮箱验证码。@return null=成功，否则错误 */
    fun emailCode(token: String, email: String): String? {
        val body = FormBody.Builder().add("email", email).build()
        val r = withFallback("$REST/me/email/code") { post(it, body, token) }
            ?: return "连不上服务器"
        r.use {
            val txt = it.body?.string() ?: return "服务器无回应"
            val j = try { JSONObject(txt) } catch (_: Exception) { JSONObject() }
            return if (it.isSuccessful && j.optBoolean("ok", false)) null
            else j.optString("message", "验证码发送失败（HTTP ${it.code}）")
        }
    }

    /** 用验证码绑定邮箱。@return null=成功，否则错误 */
    fun emailBind(token: String, email: String, code: String): String? {
        val body = FormBody.Builder().add("email", email).add("code", code).build()
        val r = withFallback("$REST/me/email/bind") { post(it, body, token) }
            ?: return "连不上服务器"
        r.use {
            val txt = it.body?.string() ?: return "服务器无回应"
            val j = try { JSONObject(txt) } catch (_: Exception) { JSONObject() }
            return if (it.isSuccessful && j.optBoolean("ok", false)) null
            else j.optString("message", "绑定失败（HTTP ${it.code}）")
        }
    }

    private fun getJson(url: String, token: String?): JSONObject? {
        val r = withFallback(url) { get(it, token) } ?: return null
        r.use { return readOk(it) }
    }

    /**
     * Fields are added in the order given; b.build() runs inside the lambda, so each attempt sends
     * its own body.
     */
    private fun postJson(url: String, token: String, vararg fields: Pair<String, String>): String? {
        val b = FormBody.Builder()
        for ((k, v) in fields) b.add(k, v)
        val r = withFallback(url) { post(it, b.build(), token) } ?: return "连不上服务器"
        r.use {
            val txt = it.body?.string() ?: return "服务器无回应"
            val j = try { JSONObject(txt) } catch (_: Exception) { JSONObject() }
            return if (it.isSuccessful && j.optBoolean("ok", false)) null
            else j.optString("message", "操作失败（HTTP ${it.code}）")
        }
    }

    /** 读响应体，ok=true 且 HTTP 成功才返回 JSON，否则 null。 */
    private fun readOk(r: Response): JSONObject? {
        val txt = r.body?.string() ?: return null
        // Unlike the handlers that parse into an empty object, a non-JSON body here gives null.
        val j = try { JSONObject(txt) } catch (_: Exception) { return null }
        return if (r.isSuccessful && j.optBoolean("ok", false)) j else null
    }

    /**
     * Retries once on the `?rest_route=` form when the pretty-permalink URL gives no response or a
     * 404. Only the part after REST carries over, so "$REST/fav" becomes "$REST_FALLBACK/fav"; a
     * route's own query joins rest_route with '&' ("$REST_FALLBACK/pay/status&order_no=…").
     * Whatever the second call returns, including another 404 or null, goes back unchanged.
     */
    private fun withFallback(url: String, call: (String) -> Response?): Response? {
        val r = call(url)
        // Any non-404 status, even 401 or 500, is returned as is; only 404 or no response triggers
        // the retry.
        if (r != null && r.code != 404) return r
        // Releases the 404 response before the second call.
        r?.close()
        // 回退到 ?rest_route=/wpl/v1 形式
        val alt = REST_FALLBACK + url.substringAfter(REST).replaceFirst('?', '&')
        return call(alt)
    }

    /**
     * Any exception, I/O or a malformed URL alike, becomes null, which withFallback treats like a
     * 404.
     */
    private fun get(url: String, token: String?): Response? {
        val rb = Request.Builder().url(url).get()
            .header("User-Agent", "IxveriaWall/1.0 (Android)")
        token?.let { rb.header("X-Ixveria-Token", it) }
        return try { http.newCall(rb.build()).execute() } catch (_: Exception) { null }
    }

    /**
     * Same header and exception handling as get, with the form body attached.
     */
    private fun post(url: String, body: RequestBody, token: String?): Response? {
        val rb = Request.Builder().url(url).post(body)
            .header("User-Agent", "IxveriaWall/1.0 (Android)")
        token?.let { rb.header("X-Ixveria-Token", it) }
        return try { http.newCall(rb.build()).execute() } catch (_: Exception) { null }
    }

    /**
     * 在线注销账号申请。
     * 出参:null=服务器已接受({ok:true});否则返回错误消息(网络错/404/服务器拒绝)。
     */
    fun deleteAccount(ctx: Context, password: String, reasons: String): String? {
        // No request is sent without a locally stored token.
        val token = Session.token(ctx) ?: return "登录状态已失效"
        val body = FormBody.Builder()
            .add("password", password)
            .add("reasons", reasons)
            .build()
        val r = withFallback("$REST/me/delete") { post(it, body, token) }
            ?: return "连不上服务器"
        r.use {
            val txt = it.body?.string() ?: return "服务器无回应"
            val j = try { JSONObject(txt) } catch (_: Exception) { JSONObject() }
            return when {
                it.isSuccessful && j.optBoolean("ok", false) -> null
                // Because withFallback returns the second 404 unchanged, this means both URL forms
                // answered 404.
                it.code == 404 -> "在线注销通道暂未开放（HTTP 404）"
                else -> j.optString("message", "注销申请失败（HTTP ${it.code}）")
            }
        }
    }
}
