/*
 * Fetches the plan catalogue on the IO dispatcher; fillPlansCard treats null as failure.
 */
package cc.ixveria.wallpaper

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun loadPlans(): JSONObject? = withContext(Dispatchers.IO) { Api.plans() }
