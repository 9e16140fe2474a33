package cc.ixveria.wallpaper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Switches to the IO dispatcher, so the licence request stays off the main thread.
 */
suspend fun VipActivity.checkActivated(): Boolean? = withContext(Dispatchers.IO) { Api.syncActivated(this@checkActivated) }
