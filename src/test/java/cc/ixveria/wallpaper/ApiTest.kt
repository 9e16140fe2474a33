/*
 * Checks the Api object against the shared test server. Replies that are HTML, or JSON without a
 * token, must turn into each call's failure value rather than a crash. The route form with
 * prettyRoutes off must still carry each route's own query. An unknown token must be refused while
 * the public plans still load.
 */
package cc.ixveria.wallpaper

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class ApiTest : AppTest() {

    /**
     * The server is one instance for the whole run, so an intercept or route form left in place
     * would leak into later tests.
     */
    @After fun reset() { server.intercept = null; server.prettyRoutes = true }

    private fun answer(route: String, body: String) {
        // Only the exact route gets the canned body, always with status 200, so each failure below
        // comes from the body and not from the HTTP status.
        server.intercept = { if (it == route) StandInServer.Reply(200, "text/html", body.toByteArray()) else null }
    }

    @Test
    fun repliesThatAreNotJsonOrLackATokenFailWithoutACrash() {
        answer("app/login", "<html>maintenance</html>")
        assertEquals("登录失败（HTTP 200）", Api.login(app, "a", "b"))
        answer("app/login", """{"ok":true,"user":{"name":"x"}}""")
        assertEquals("登录失败（HTTP 200）", Api.login(app, "a", "b"))
        // The login that returned JSON without a token must not have stored a session.
        assertFalse(Session.has(app))
        answer("app/quickreg", "<html/>")
        assertEquals(null to "注册失败（HTTP 200）", Api.quickReg())
        answer("fav", "<html/>")
        assertEquals(emptySet<String>(), Api.favIds("t"))
        answer("fav/toggle", "<html/>")
        assertNull(Api.favToggle("t", "l1"))
    }

    @Test
    fun theRestRouteFormKeepsTheRoutesOwnQuery() {
        signIn()
        val token = Session.token(app)!!
        server.prettyRoutes = false
        val no = Api.payCreate(token, "month", "wechat")!!.getJSONObject("order").getString("no")
        assertEquals("pending", Api.payStatus(token, no)!!.getJSONObject("order").getString("status"))
        val key = Api.wxQr(null)!!.getString("key")
        assertEquals("waiting", Api.wxAppoll(key)!!.getString("st"))
    }

    @Test
    fun aLostSessionIsRefused() {
        assertNull(Api.me("no-such-token"))
        assertEquals("登录状态已失效，请重新登录", Api.meSave("no-such-token", "x"))
        assertNotNull(Api.plans())
    }
}
