/*
 * Suspending alias that simply runs the activity's refresh.
 */
package cc.ixveria.wallpaper

suspend fun VipActivity.refreshAgain() = refresh()
