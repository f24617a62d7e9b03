/*
 * Holds the app's remote configuration in memory. It seeds that configuration from a JSON copy
 * saved in Prefs and refreshes it through KeyRepository on a background thread.
 * ConfigReceivedHandler takes each fetch result, stores it here with the fetch time and saves it
 * under cacheKey. The getters fall back to defaults while no config is loaded.
 */
package app.prefs

import android.os.SystemClock
import app.keyfetch.KeyRepository
import app.util.CommonUtils
import com.manager.vp.model.Config
import com.manager.vp.model.Key
import java.util.Locale

object ConfigManager {
    /**
     * Measured in SystemClock.elapsedRealtime milliseconds, and set only by ConfigReceivedHandler
     * after a non-null fetch result.
     */
    var lastFetchTime: Long = 0
    var currentConfig: Config? = null
    /**
     * Appending versionCode gives each app version its own cached copy, so a config saved by
     * another version is not read back.
     */
    val cacheKey by lazy {
        CommonUtils.newBuilder("c_f_g_ad_")
            .append(RateHelper.versionCode).toString()
    }

    fun refreshConfig(force: Boolean) {
        ThreadExecutor.runInBackground {
            if (!force) {
                // Without force, fetch only if the last fetch is at least ten minutes old
                val now = SystemClock.elapsedRealtime()
                val diff = Math.abs(now - lastFetchTime)
                // The threshold is 10 * 60 * 1000 = 600000 ms, so a diff of 599999 skips the fetch
                // and 600000 fetches.
                if (diff >= 10 * 60 * 1000) {
                    KeyRepository.fetchConfig(ConfigReceivedHandler)
                }
            } else {
                KeyRepository.fetchConfig(ConfigReceivedHandler)
            }
        }
    }

    fun getDownloadUrl(): String {
        return currentConfig?.downloadUrl ?: ""
    }

    /**
     * A missing entry, an unparsable one or a null parse result leaves currentConfig unchanged,
     * and parse exceptions are ignored. A forced refresh follows in every case.
     */
    fun loadConfig() {
        try {
            val json = Prefs.getString(cacheKey, "", false)
            if (json.isNotEmpty()) {
                val config = Config.parse(json)
                if (config != null) {
                    currentConfig = config
                }
            }
        } catch (e: Exception) {
        }
        refreshConfig(true)
    }

    fun isPassed(): Boolean {
        return currentConfig?.passed ?: false
    }

    fun getShareNote(): String {
        return currentConfig?.shareNote ?: ""
    }

    fun isOpenAd(): Boolean {
        // Unlike the other getters, this defaults to true when no config is loaded.
        return currentConfig?.openad ?: true
    }

    fun getTutorialUrl(type: Key.TYPE): String {
        var url = ""
        // Types are compared case-insensitively, and every tutorial is scanned, so the last match
        // wins. The result is empty if none matches.
        currentConfig?.tutorials?.forEach { tutorial ->
            if (tutorial.type.lowercase(Locale.getDefault()) == type.mark.lowercase(Locale.getDefault())) {
                url = tutorial.url
            }
        }
        return url
    }
}
