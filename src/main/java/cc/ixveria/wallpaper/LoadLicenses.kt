/*
 * Fetches the token's licence list on the IO dispatcher.
 */
package cc.ixveria.wallpaper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadLicenses(token: String) = withContext(Dispatchers.IO) { Api.licenseMine(token) }
