/*
 * Receives fetched configs and ignores null. A non-null config becomes ConfigManager's current one
 * and is stamped with the fetch time. An update value of 1 posts an UpdateEvent with false and 2
 * posts one with true, while other values post nothing. The config is then saved as JSON under the
 * cache key.
 */
package app.prefs

import android.os.SystemClock
import com.google.gson.Gson
import com.manager.vp.model.Config
import com.manager.vp.model.UpdateEvent
import org.greenrobot.eventbus.EventBus

object ConfigReceivedHandler : Function1<Config?, Unit> {
    override fun invoke(config: Config?) {
        if (config != null) {
            ConfigManager.lastFetchTime = SystemClock.elapsedRealtime()
            ConfigManager.currentConfig = config
            val cfg = ConfigManager.currentConfig
            if (cfg != null) {
                when (cfg.update) {
                    1 -> EventBus.getDefault().post(UpdateEvent(false, cfg.downloadUrl))
                    2 -> EventBus.getDefault().post(UpdateEvent(true, cfg.downloadUrl))
                }
            }
            // If serializing or saving fails, the error is ignored and the in-memory config still
            // stays current.
            try {
                val json = Gson().toJson(config)
                Prefs.putString(ConfigManager.cacheKey, json, false)
            } catch (e: Exception) {
            }
        }
    }
}
