/*
 * Stores the login token, display name and activation flag as keys in the private "session"
 * preferences file; every accessor reopens that file, and writes use apply, which commits
 * asynchronously.
 */
package cc.ixveria.wallpaper

import android.content.Context

/** 登录会话：token、用户名与激活状态，保存在 SharedPreferences 中。 */
object Session {
    private const val PREF = "session"

    fun token(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("token", null)
    fun name(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("name", "") ?: ""
    fun activated(ctx: Context) = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean("activated", false)

    fun setActivated(ctx: Context, v: Boolean) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putBoolean("activated", v).apply()
    }

    /**
     * A stored empty token counts as no session, the same as a missing one.
     */
    fun has(ctx: Context) = !token(ctx).isNullOrEmpty()

    fun save(ctx: Context, token: String, name: String, activated: Boolean) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
            .putString("token", token)
            .putString("name", name)
            .putBoolean("activated", activated)
            .apply()
    }

    fun clear(ctx: Context) {
        // Removes every key in the file, so activated also reads false afterwards.
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().clear().apply()
    }
}
