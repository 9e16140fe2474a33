@file:JvmName("UiKt")

package cc.ixveria.wallpaper

import android.widget.LinearLayout

/** 快速设置 margins，减少 apply { } 样板。 */
fun LinearLayout.LayoutParams.margins(l: Int, t: Int, r: Int, b: Int) = apply { setMargins(l, t, r, b) }
