/*
 * Unbinds a licence, toasts the error or success, and refreshes only on success.
 */
package cc.ixveria.wallpaper

import android.widget.Toast
import org.json.JSONObject

suspend fun VipActivity.unbindLicense(d: JSONObject) {
    val err = licenseUnbindError(d)
    Toast.makeText(this, err ?: "已解绑", Toast.LENGTH_SHORT).show()
    if (err == null) refresh()
}
