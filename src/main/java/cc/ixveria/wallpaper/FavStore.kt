/*
 * Stores favourite ids locally as a string set in a preferences file of their own. toggle reads
 * the set, flips one id and writes the whole set back.
 */
package cc.ixveria.wallpaper

import android.content.Context

/**
 * 收藏仓库：本地持久化收藏的 wallpaper id 集合。
 * 存于独立 SharedPreferences。
 */
object FavStore {
    private const val PREF = "fav"
    private const val KEY = "ids"

    /** 当前所有收藏的壁纸 id */
    fun ids(ctx: Context): Set<String> =
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getStringSet(KEY, emptySet()) ?: emptySet()

    /** id 是否已收藏 */
    fun has(ctx: Context, id: String): Boolean = id in ids(ctx)

    /** 切换收藏：已收藏则取消、未收藏则加入；返回切换后的新状态（true=已收藏） */
    fun toggle(ctx: Context, id: String): Boolean {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // Copied into a new set, since the set that getStringSet returns must not be modified in
        // place.
        val cur = ids(ctx).toMutableSet()
        val now = if (id in cur) { cur.remove(id); false } else { cur.add(id); true }
        // apply writes in the background, but the returned state matches the set just saved.
        sp.edit().putStringSet(KEY, cur).apply()
        return now
    }
}
