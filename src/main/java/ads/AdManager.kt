package ads

import android.app.Application
import ad.banner.BannerLoader
import ad.banner.RefreshBannersAction
import ad.listener.AdListener2
import ad.listener.AdListenerRegistry
import ad.listener.AddRemoveAdListenerAction
import ad.listener.InterstitialListener
import ad.listener.NativeListener
import ad.listener.RewardListener
import ads.loader.PageLoaderLifecycle
import ads.loader.PendingActivityManager
import app.ad.model.AdType
import j.w.v

class AdManager(builder: AdBuilder) {

    private val registry: AdRegistry

    init {
        // Throws ClassCastException for any AdBuilder other than AdsBuilder.
        builder as AdsBuilder
        // The registry is built before the lifecycle singleton receives it, so the lifecycle never
        // sees a partial registry.
        registry = AdRegistry(builder)
        val lifecycle = PageLoaderLifecycle.get()
        lifecycle.adProto = registry
        lifecycle.actRule = builder.activityRule
        PendingActivityManager.get().apply {
            activityFilters = builder.activityRule
        }
        // A non-Application context makes this cast fail. The error is swallowed, and the
        // lifecycle then gets no activity callbacks.
        try {
            (builder.context as Application).registerActivityLifecycleCallbacks(lifecycle)
        } catch (e: Exception) {
            // registration failures are ignored
        }
    }

    /**
     * Listener types other than these three are ignored. Native listeners are registered through
     * the main thread.
     */
    fun <T: AdListener2> loadAd(adUuid: String, reloadOnClose: Boolean, listener: T) {
        when(listener) {
            is InterstitialListener -> AdListenerRegistry.get().registerInterstitialListener(adUuid, reloadOnClose, listener)
            is RewardListener -> AdListenerRegistry.get().registerRewardListener(adUuid, reloadOnClose, listener)
            is NativeListener -> AdListenerRegistry.get().let { listeners ->
                listeners.runOnMainThread(AddRemoveAdListenerAction(listeners, reloadOnClose, adUuid, listener))
            }
        }
    }

    fun prepare(adUuid: String) {
        when (registry.formats[adUuid]) {
            AdType.REWARD, AdType.INTER -> registry.adapters[adUuid]?.log(adUuid)
            AdType.NATIVE, AdType.BANNER, AdType.BANNER_SMALL -> {
                val bannerLoader = BannerLoader.get()
                v.b("BannerLoader", "prepare: $adUuid")
                // Clears any disabled mark for this id before its containers are restarted.
                bannerLoader.disabledIds.remove(adUuid)
                // This iterates over a copy, so changes made to bannerContainers during start()
                // don't break the loop.
                for (containers in bannerLoader.bannerContainers.values.toMutableList()) {
                    for (container in containers) {
                        if (container.adUuid() == adUuid) {
                            container.start()
                        }
                    }
                }
                bannerLoader.bannerQueues[adUuid]?.let { queue ->
                    queue.scheduler.post(RefreshBannersAction(queue, bannerLoader.application))
                }
                // show queued banners in the waiting containers of the current activity
                bannerLoader.currentActivity?.let { activity ->
                    bannerLoader.bannerContainers[activity]?.let { containers ->
                        for (container in containers.toMutableList()) {
                            // Each waiting container takes from the queue of its own id, which may
                            // differ from adUuid. A null from nextBanner leaves it waiting.
                            if (container.isWaiting()) {
                                val banner = bannerLoader.bannerQueues[container.adUuid()]?.nextBanner()
                                if (banner != null) {
                                    v.b("BannerLoader", "checkCurrentAndShow: ${container.adUuid()}  -  $banner")
                                    banner.showIn(container)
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
