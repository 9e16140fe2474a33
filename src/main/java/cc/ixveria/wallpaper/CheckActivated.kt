package cc.ixveria.wallpaper

/**
 * Runs in the caller's context with no switch to IO.
 */
suspend fun VipActivity.checkActivated(): Boolean = Api.syncActivated(this)
