/*
 * Unbinds the licence with the entry's id on the IO dispatcher; unbindLicense treats a null result
 * as success.
 */
package cc.ixveria.wallpaper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun VipActivity.licenseUnbindError(d: JSONObject): String? = withContext(Dispatchers.IO) {
    val token = Session.token(this@licenseUnbindError) ?: ""
    Api.licenseUnbind(token, d.optInt("id"))
}
