/*
 * Keeps the signed-in user's favourite wallpaper ids in memory, mirrored from the server. refresh
 * replaces the whole set, and toggle patches it after each successful server call. has and ids
 * read it without blocking, and while Session.has reports no login they return false or an empty
 * set, whatever is cached.
 */
package cc.ixveria.wallpaper

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 收藏仓库：账号已登录时以服务端为准，未登录返回安全默认值。
 * 内存缓存 [cloud] 供同步查询；toggle 成功后回写。
 */
object FavRepo {
    /**
     * Replaced as a whole, never mutated, so a reader on any thread sees one complete set; empty
     * until refresh succeeds.
     */
    @Volatile private var cloud: Set<String> = emptySet()

    /** 拉取云端收藏 id 写入缓存；未登录或拉取失败返回 false。 */
    suspend fun refresh(ctx: Context): Boolean {
        val token = Session.token(ctx) ?: return false
        return withContext(Dispatchers.IO) {
            // A null from the server call leaves the cached set as it was.
            val ids = Api.favIds(token) ?: return@withContext false
            cloud = ids
            true
        }
    }

    /** 同步查询：已登录且在云端缓存中 → true */
    fun has(ctx: Context, id: String): Boolean = Session.has(ctx) && id in cloud

    /** 取当前收藏 id 集合（仅登录用户）。 */
    fun ids(ctx: Context): Set<String> = if (Session.has(ctx)) cloud else emptySet()

    /** 切换收藏：调云接口，成功后回写缓存；null=未登录或接口失败。 */
    suspend fun toggle(ctx: Context, id: String): Boolean? {
        val token = Session.token(ctx) ?: return null
        return withContext(Dispatchers.IO) {
            val r = Api.favToggle(token, id) ?: return@withContext null
            // r is the state the server reports after toggling, e.g. cache {a} with toggle(b)
            // returning true gives {a, b}.
            cloud = if (r) cloud + id else cloud - id
            r
        }
    }
}
