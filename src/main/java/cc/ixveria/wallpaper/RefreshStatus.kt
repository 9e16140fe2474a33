package cc.ixveria.wallpaper

/**
 * Checks the activation again with the server; when it differs from [wasOn], the page is built
 * again. A failed check (null) leaves the page as it is.
 */
suspend fun refreshStatus(wasOn: Boolean, act: VipActivity) {
    val now = act.checkActivated() ?: return
    if (now != wasOn) act.refreshAgain()
}
