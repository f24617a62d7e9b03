/*
 * Singleton that links banner slots (BannerView) to activities and fills them from per-unit
 * BannerQueue objects when an ad platform reports a load. ActivityTracker, once registered as
 * lifecycle callbacks, keeps activityBanners and currentActivity in step with the lifecycle and
 * forwards pause, resume and destroy to each registered slot. When nativeListener hears of a load,
 * each slot of the current activity that wants showing takes a ready banner from its queue. Each
 * showBanner call then schedules a refresh that releases and reloads that queue's pool entries on
 * the main thread.
 */
package ad.banner

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Looper
import ads.AdCellInfo
import ad.listener.AdListenerRegistry
import ad.listener.AddRemovePlatformListenerAction
import ad.listener.PlatformListener
import ads.loader.AdConfig
import app.ad.model.AdError
import app.ad.model.Platform
import app.prefs.LogUtils

class BannerLoader private constructor() {

    var currentActivity: Activity? = null
    var application: Application? = null
    /**
     * Slots per activity; RegisterBannerAction adds entries and onActivityDestroyed removes them.
     */
    val activityBanners = mutableMapOf<Activity, MutableList<BannerView>>()
    /**
     * Queues keyed by BannerView.unitId; showBanner skips a slot whose unitId has no entry here.
     */
    val loaders = mutableMapOf<String, BannerQueue>()
    /**
     * Unit ids whose slots have cancel() called on them when they are first registered.
     */
    val cancelledIds = mutableListOf<String>()
    val activityCallbacks = ActivityTracker()

    val nativeListener = object : PlatformListener {
        override fun onPlatformLoaded(platform: Platform, metadata: AdCellInfo) {
            runOnMainThread {
                // Iterates a copy so showBanner can change the list without breaking the loop;
                // with no current activity the lookup finds nothing.
                activityBanners[currentActivity]?.toList()?.let {
                    for (banner in it) {
                        if (!banner.shouldShow()) continue
                        currentActivity?.let { showBanner(banner, it) }
                    }
                }
            }
        }

        override fun onPlatformFailedToLoad(
            platform: Platform,
            metadata: AdCellInfo,
            error: AdError,
        ) {
        }
    }

    init {
        val registry = AdListenerRegistry.listener
        // Registers nativeListener when the singleton is first created, so later platform loads
        // trigger showBanner.
        registry.runOnMainThread(AddRemovePlatformListenerAction(registry, true, nativeListener))
    }

    /**
     * Binds the first ready pooled banner, if any, to the slot, then schedules
     * RefreshBannersAction whether or not one was ready; nothing happens for an unknown unitId.
     */
    fun showBanner(banner: BannerView, activity: Activity) {
        val loader = loaders[banner.unitId] ?: return
        val nextBanner = loader.takeReadyBanner()
        if (nextBanner != null) {
            LogUtils.log("BannerLoader", 1, "start and show: " + banner.unitId + "  -  " + nextBanner)
            nextBanner.bind(banner)
        }
        loader.env.runOnMainThread(RefreshBannersAction(loader, activity))
    }

    inner class ActivityTracker : Application.ActivityLifecycleCallbacks {

        val activities = mutableListOf<Activity>()

        override fun onActivityPaused(activity: Activity) {
            activityBanners[activity]?.toList()?.let {
                for (banner in it) {
                    banner.onPause()
                }
            }
            // Clears only when the pausing activity is the current one, so a late pause of an
            // older activity does not drop the newly resumed one.
            if (currentActivity == activity) {
                currentActivity = null
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
            activities.remove(activity)
            activityBanners[activity]?.toList()?.let {
                for (banner in it) {
                    banner.onDestroy()
                }
            }
            // Removes the slot list so destroyed activities are not held by the map.
            activityBanners.remove(activity)
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // RegisterBannerAction attaches slots only to activities recorded here.
            activities.add(activity)
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
        }

        override fun onActivityResumed(activity: Activity) {
            // This activity's slots become the ones nativeListener fills on the next load.
            currentActivity = activity
            activityBanners[activity]?.toList()?.let {
                for (banner in it) {
                    banner.onResume()
                }
            }
        }
    }

    companion object {
        val loader: BannerLoader by lazy {
            BannerLoader()
        }

        /**
         * On the main thread cb runs at once; otherwise it is posted to AdConfig.mainUI.
         */
        fun runOnMainThread(cb: () -> Unit) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                cb()
            } else {
                AdConfig.mainUI.post(MainThreadRunner(cb))
            }
        }

    }
}
