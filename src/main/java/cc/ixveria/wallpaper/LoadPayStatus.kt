/*
 * Queries an order's payment status without switching dispatchers.
 */
package cc.ixveria.wallpaper

import org.json.JSONObject

suspend fun loadPayStatus(token: String, orderNo: String): JSONObject? =
    Api.payStatus(token, orderNo)
