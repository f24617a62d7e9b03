/*
 * Holds the settings handed to each ad loader and a helper that runs work on the main thread,
 * either at once or by posting it to the main looper.
 */
package ads.loader

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.ad.model.Platform

class AdConfig(
        val context: Context,
        val testDevices: Map<Platform, List<String>>,
        val testMode: Boolean,
        val allPlatforms: Map<Platform, String>,
        val caches: Map<String, Triple<Int, Int, Int>>,
        val pendShowFree: List<String>,
        actShowRule: Pair<(Activity) -> Boolean, (Activity) -> Boolean>
) {
    companion object Holder {
        /**
         * Created on first use and shared by every AdConfig instance.
         */
        val mainUI by lazy {
            Handler(Looper.getMainLooper())
        }
    }

    fun runOnMainThread(action: () -> Unit) {
        // If the caller is already on the main looper, the action runs synchronously; otherwise it
        // is queued and runs later.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            action()
        } else {
            mainUI.post(action)
        }
    }
}
