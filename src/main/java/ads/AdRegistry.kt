/*
 * Builds, from the builder, the lookup tables that AdManager uses. It hooks the banner loader into
 * the application, initializes AdMob, and then registers each advertisement by type. Interstitial
 * and reward ads get a PageLoader adapter, and banner types get a BannerQueue in the shared banner
 * loader. formats records the type of every ad that has at least one cell.
 */
package ads

import android.app.Activity
import android.app.Application
import com.google.android.gms.ads.MobileAds
import ad.banner.BannerLoader
import ad.banner.BannerQueue
import ads.loader.AdConfig
import ads.loader.AdDisplayer
import ads.loader.PageLoader
import app.ad.model.AdType
import app.ad.model.Platform
import app.prefs.LogUtils

class AdRegistry(builder: AdsBuilder) {

    /**
     * Holds only INTERSTITIAL and REWARD ids, so isReady and showAd return false for banner,
     * native and unknown ids.
     */
    val adapters = LinkedHashMap<String, AdDisplayer>()
    val formats = LinkedHashMap<String, AdType>()

    init {
        val bannerLoader = BannerLoader.loader
        // The context must be an Application, or this cast throws ClassCastException.
        bannerLoader.application = builder.context as Application
        bannerLoader.application!!.registerActivityLifecycleCallbacks(bannerLoader.activityCallbacks)

        for((platform, adUnitId) in builder.platformIds) {
            when(platform) {
                Platform.ADMOB -> {
                    // Each ADMOB entry passes its id to MobileAds.initialize, and other platforms
                    // need no setup here.
                    MobileAds.initialize(builder.context, adUnitId)
                }
                else -> { }
            }
        }

        for(ad in builder.advertisements) {
            // Ads with no cells are left out of both maps and out of the banner loader.
            if(ad.cells.isEmpty())
                continue

            // A repeated uuid overwrites the earlier entry, so the last advertisement with that
            // uuid wins.
            formats[ad.uuid] = ad.type

            when(ad.type) {
                AdType.INTERSTITIAL -> {
                    adapters[ad.uuid] = PageLoader(
                        AdConfig(builder.context, builder.testDeviceIds, builder.flaggedIds.any { it == ad.uuid }, builder.platformIds.toMap(), builder.bannerSizes, builder.excludedIds, builder.activityRule), ad)
                }
                AdType.REWARD -> {
                    adapters[ad.uuid] = PageLoader(
                        AdConfig(builder.context, builder.testDeviceIds, builder.flaggedIds.any { it == ad.uuid }, builder.platformIds.toMap(), builder.bannerSizes, builder.excludedIds, builder.activityRule), ad)
                }
                AdType.BANNER, AdType.NATIVE_BANNER -> {
                    val loader = BannerLoader.loader
                    val config = AdConfig(builder.context, builder.testDeviceIds, builder.flaggedIds.any { it == ad.uuid }, builder.platformIds.toMap(), builder.bannerSizes, builder.excludedIds, builder.activityRule)
                    LogUtils.log("BannerLoader", 1, "register advertisment: ${ad.uuid}")
                    loader.loaders[ad.uuid] = BannerQueue(ad, config)
                }
                else -> {
                    // ignore
                }
            }
        }
    }

    fun isReady(adUuid: String): Boolean {
        return adapters[adUuid]?.canShow(adUuid) ?: false
    }

    fun showAd(activity: Activity, adUuid: String): Boolean {
        return adapters[adUuid]?.show(activity) ?: false
    }
}
