package cc.ixveria.wallpaper

/** 一张壁纸（manifest 的 items 条目）；thumb / preview 相对 data/，file 相对图床根。 */
data class WallItem(
    val id: String,
    val title: String,
    val type: String,
    val file: String,
    val thumb: String,
    val preview: String,
    val category: String,
    val sub: String,
    val color: String,
    val w: Int,
    val h: Int,
    val size: Long,
)
