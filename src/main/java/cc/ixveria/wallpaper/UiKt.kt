@file:JvmName("UiKt")

package cc.ixveria.wallpaper

import android.widget.LinearLayout

/** 快速设置 margins，减少 apply { } 样板。 */
fun LinearLayout.LayoutParams.margins(l: Int, t: Int, r: Int, b: Int) = apply { setMargins(l, t, r, b) }

/** 同上，写成普通函数：margins(lp, l, t, r, b)。JVM 签名与扩展函数相同，另起名。 */
@JvmName("marginsOf")
fun margins(lp: LinearLayout.LayoutParams, l: Int, t: Int, r: Int, b: Int) = lp.margins(l, t, r, b)
