/*
 * Shared base for ad loaders that keeps load-time and expiry state and announces that a platform
 * and ad type are ready. The announcement goes to area listeners through the registry's
 * main-thread runner.
 */
package ads.loader

import ad.listener.AdListener
import ad.listener.AdListenerRegistry
import ad.listener.NotifyAdAreaListenersAction
import android.os.SystemClock
import app.ad.model.AdType
import app.ad.model.Platform

abstract class AdLoaderBase<T : AdListener> :
    AdLoader<T> {
    /**
     * These start as sentinels; isExpired reads them only when expirable is true.
     */
    var expireMillis: Long = Long.MIN_VALUE
    var expirable = false
    var loadedAtMillis =
        Long.MIN_VALUE

    open fun requestShow(platform: Platform, type: AdType) {
        val registry = AdListenerRegistry.listener
        registry.runOnMainThread(NotifyAdAreaListenersAction(registry) {
            it.onAdTypeReady(platform, type)
        })
    }

    // Without an expiry the given default is returned unchanged.
    fun isExpired(standard: Boolean): Boolean {
        return if (!this.expirable) {
            standard
        } else {
            // The elapsed time is made non-negative; e.g. loaded at 1000 with expireMillis
            // 3000000, this turns true once elapsedRealtime passes 3001000.
            Math.abs(SystemClock.elapsedRealtime() - this.loadedAtMillis) > this.expireMillis
        }
    }
}
