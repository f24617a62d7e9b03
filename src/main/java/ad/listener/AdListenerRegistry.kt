/*
 * Holds every ad listener, per ad type, in one lazily created instance. Interstitial, reward and
 * native listeners sit in lists keyed by a string id, while platform and ad-area listeners are
 * flat lists. The register methods and dispatchToListeners do their work through runOnMainThread,
 * which runs immediately on the main looper and otherwise posts to AdConfig.mainUI, so list
 * changes and callbacks made through them happen on the main thread.
 */
package ad.listener

import android.os.Looper
import ads.loader.AdConfig
import app.ad.model.AdType

class AdListenerRegistry private constructor() {

    companion object {
        /**
         * Created once on first access under a lock; the private constructor makes this the only
         * instance.
         */
        val listener: AdListenerRegistry by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            AdListenerRegistry()
        }
    }

    /**
     * Key is the caller's uuid string; the value keeps listeners in registration order, without
     * duplicates when added via the register methods.
     */
    val interstitialListeners = mutableMapOf<String, MutableList<InterstitialListener>>()
    val rewardListeners = mutableMapOf<String, MutableList<RewardListener>>()
    val platformListeners = mutableListOf<PlatformListener>()
    val nativeListeners = mutableMapOf<String, MutableList<NativeListener>>()
    val adAreaListeners = mutableListOf<AdTypeListener>()

    /**
     * Comparing loopers decides: on the main thread cb runs before this returns, elsewhere it runs
     * later when posted.
     */
    fun runOnMainThread(cb: () -> Unit) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            cb()
        } else {
            AdConfig.mainUI.post(cb)
        }
    }

    /**
     * Adding the same listener twice for one uuid leaves a single entry; removing drops it but
     * leaves the possibly empty list in the map.
     */
    fun registerInterstitialListener(
        uuid: String, add: Boolean, interstitialListener: InterstitialListener
    ) {
        runOnMainThread {
            if (add) {
                val listenerList = if (interstitialListeners.containsKey(uuid)) {
                    interstitialListeners[uuid]!!
                } else {
                    mutableListOf()
                }
                if (!listenerList.contains(interstitialListener)) {
                    listenerList.add(interstitialListener)
                }
                interstitialListeners[uuid] = listenerList
            } else {
                interstitialListeners[uuid]?.remove(interstitialListener)
            }
        }
    }

    fun registerRewardListener(
        uuid: String, add: Boolean, rewardListener: RewardListener
    ) {
        runOnMainThread {
            if (add) {
                val listenerList = if (rewardListeners.containsKey(uuid)) {
                    rewardListeners[uuid]!!
                } else {
                    mutableListOf()
                }
                if (!listenerList.contains(rewardListener)) {
                    listenerList.add(rewardListener)
                }
                rewardListeners[uuid] = listenerList
            } else {
                rewardListeners[uuid]?.remove(rewardListener)
            }
        }
    }

    /**
     * Picks the list by ad type and calls cb on each listener under uuid; an unknown uuid calls
     * nothing.
     */
    fun <T : AdListener> dispatchToListeners(
        uuid: String, type: AdType, cb: (T) -> Unit
    ) {
        runOnMainThread {
            when (type) {
                AdType.INTERSTITIAL -> {
                    // toList() copies first, so a callback that unregisters a listener does not
                    // break the iteration.
                    interstitialListeners[uuid]?.toList()?.forEach {
                        try {
                            // The cast to T is not checked at runtime; any exception from a
                            // callback is caught and ignored so later listeners still run.
                            cb(it as T)
                        } catch (e: Exception) {
                        }
                    }
                }
                AdType.REWARD -> {
                    rewardListeners[uuid]?.toList()?.forEach {
                        try {
                            cb(it as T)
                        } catch (e: Exception) {
                        }
                    }
                }
                // Native and native banner share the native list. A banner reaches no listener.
                AdType.NATIVE, AdType.NATIVE_BANNER -> {
                    nativeListeners[uuid]?.toList()?.forEach {
                        try {
                            cb(it as T)
                        } catch (e: Exception) {
                        }
                    }
                }
                AdType.BANNER -> {}
            }
        }
    }
}
