/*
 * Connects the ad registry and the activity filters to the page lifecycle singletons, then routes
 * listener registration and preloading by ad type. The constructor must run before loadAd or
 * prepare, because prepare reads the registry's formats and the banner loader state that
 * AdRegistry's init fills in. Full-screen formats preload through their adapter. Banner formats
 * restart matching containers, refresh their queue and give ready banners to the waiting
 * containers of the current activity.
 */
package ads

import android.app.Application
import ad.banner.BannerLoader
import ad.banner.RefreshBannersAction
import ad.listener.AdListener
import ad.listener.AdListenerRegistry
import ad.listener.AddRemoveAdListenerAction
import ad.listener.InterstitialListener
import ad.listener.NativeListener
import ad.listener.RewardListener
import ads.loader.PageLoaderLifecycle
import ads.loader.PendingActivityManager
import app.ad.model.AdType
import app.prefs.LogUtils

class AdManager(builder: AdBuilder) {

    val registry: AdRegistry

    init {
        // Only an AdsBuilder is accepted. Any other AdBuilder makes this cast throw
        // ClassCastException, and the smart cast lets the rest of init read its fields.
        builder as AdsBuilder
        registry = AdRegistry(builder)
        val lifecycle = PageLoaderLifecycle.instance
        lifecycle.adRegistry = registry
        lifecycle.activityFilters = builder.activityRule
        PendingActivityManager.instance.apply {
            activityFilters = builder.activityRule
        }
        // Because a failure here is swallowed, the manager is still built, but the lifecycle then
        // receives no activity callbacks.
        try {
            (builder.context as Application).registerActivityLifecycleCallbacks(lifecycle)
        } catch (e: Exception) {
            // registration failures are ignored
        }
    }

    /**
     * The registration path depends on the listener's runtime type. Interstitial and reward
     * listeners register directly, and native ones are added through an action posted to the main
     * thread. Any other AdListener subtype is ignored.
     */
    fun <T: AdListener> loadAd(adUuid: String, reloadOnClose: Boolean, listener: T) {
        when(listener) {
            is InterstitialListener -> AdListenerRegistry.listener.registerInterstitialListener(adUuid, true, listener)
            is RewardListener -> AdListenerRegistry.listener.registerRewardListener(adUuid, true, listener)
            is NativeListener -> AdListenerRegistry.listener.let { listeners ->
                listeners.runOnMainThread(AddRemoveAdListenerAction(listeners, true, adUuid, listener))
            }
        }
    }

    fun prepare(adUuid: String) {
        // An id missing from formats, such as one whose advertisement had no cells, matches no
        // branch and does nothing.
        when (registry.formats[adUuid]) {
            AdType.REWARD, AdType.INTERSTITIAL -> registry.adapters[adUuid]?.preload(adUuid)
            AdType.NATIVE, AdType.BANNER, AdType.NATIVE_BANNER -> {
                val bannerLoader = BannerLoader.loader
                LogUtils.log("BannerLoader", 1, "prepare: $adUuid")
                bannerLoader.cancelledIds.remove(adUuid)
                // This iterates over a copy, so changes made to activityBanners during start()
                // don't break the loop.
                for (containers in bannerLoader.activityBanners.values.toMutableList()) {
                    for (container in containers) {
                        if (container.unitId == adUuid) {
                            container.start()
                        }
                    }
                }
                // Only BANNER and NATIVE_BANNER ads get a queue in AdRegistry, so for a NATIVE id
                // this lookup is null and no refresh is posted. AdRegistry's init sets
                // application, so the !! holds once an AdManager exists.
                bannerLoader.loaders[adUuid]?.let { queue ->
                    queue.env.runOnMainThread(RefreshBannersAction(queue, bannerLoader.application!!))
                }
                // show queued banners in the waiting containers of the current activity
                bannerLoader.currentActivity?.let { activity ->
                    bannerLoader.activityBanners[activity]?.let { containers ->
                        for (container in containers.toMutableList()) {
                            // Each waiting container takes from the queue of its own id, which may
                            // differ from adUuid. A null from takeReadyBanner leaves it waiting.
                            if (container.shouldShow()) {
                                val banner = bannerLoader.loaders[container.unitId]?.takeReadyBanner()
                                if (banner != null) {
                                    LogUtils.log("BannerLoader", 1, "checkCurrentAndShow: ${container.unitId}  -  $banner")
                                    banner.bind(container)
                                }
                            }
                        }
                    }
                }
            }
            else -> { }
        }
    }
}
