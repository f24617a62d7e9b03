/*
 * Builds the app's single ad manager from AdMob ad unit ids and starts loading ads. An AdsBuilder
 * gets the AdMob app id and one Advertisement per AdPlacement, each holding three AdCell entries,
 * before build() is called. The built manager then gets listeners for the interstitial, reward and
 * native placements, a platform listener goes into the shared AdListenerRegistry, and every
 * placement is prepared. Everything is keyed by AdPlacement.label, so the same label string must
 * be used when the Advertisement is added and when it is loaded or prepared.
 */
package ad.init

import android.app.Application
import ads.AdBuilder
import ads.AdCellInfo
import ads.AdManager
import ads.AdsBuilder
import ad.listener.AddRemovePlatformListenerAction
import ad.listener.AdListenerRegistry
import ad.listener.InterstitialListener
import ad.listener.NativeListener
import ad.listener.PlatformListener
import ad.listener.RewardListener
import app.ad.model.AdCell
import app.ad.model.AdError
import app.ad.model.AdType
import app.ad.model.Advertisement
import app.ad.model.Platform

object AdInitializer {
    /**
     * Assigned only near the end of initialize(); reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adArea : AdManager
    @JvmStatic
    fun initialize(application: Application) {
        val adBuilder: AdBuilder = AdsBuilder(application)
        val log = StringBuilder()

        log.append("Adarena config\n")

        val ADMOB_IDS =
            "YOUR_ADMOB_APP_ID"
        // The platform id is passed to the builder, and logged, only when the string is non-empty.
        if (ADMOB_IDS.isNotEmpty()) {
            adBuilder.setPlatformId(Platform.ADMOB, ADMOB_IDS)
            log.append("admob: $ADMOB_IDS \n")
        }

        // One list per ad type; each holds three ADMOB cells with the same first argument,
        // differing only by ad unit id.
        val bannerCells = mutableListOf<AdCell>()
        val interstitalCells = mutableListOf<AdCell>()
        val rewardCells = mutableListOf<AdCell>()
        val nativeCells = mutableListOf<AdCell>()

        bannerCells.add(AdCell(1, Platform.ADMOB, "YOUR_BANNER_AD_UNIT_ID_1"))
        bannerCells.add(AdCell(1, Platform.ADMOB, "YOUR_BANNER_AD_UNIT_ID_2"))
        bannerCells.add(AdCell(1, Platform.ADMOB, "YOUR_BANNER_AD_UNIT_ID_3"))

        interstitalCells.add(AdCell(1, Platform.ADMOB, "YOUR_INTERSTITIAL_AD_UNIT_ID_1"))
        interstitalCells.add(AdCell(1, Platform.ADMOB, "YOUR_INTERSTITIAL_AD_UNIT_ID_2"))
        interstitalCells.add(AdCell(1, Platform.ADMOB, "YOUR_INTERSTITIAL_AD_UNIT_ID_3"))

        rewardCells.add(AdCell(1, Platform.ADMOB, "YOUR_REWARD_AD_UNIT_ID_1"))
        rewardCells.add(AdCell(1, Platform.ADMOB, "YOUR_REWARD_AD_UNIT_ID_2"))
        rewardCells.add(AdCell(1, Platform.ADMOB, "YOUR_REWARD_AD_UNIT_ID_3"))

        nativeCells.add(AdCell(1, Platform.ADMOB, "YOUR_NATIVE_AD_UNIT_ID_1"))
        nativeCells.add(AdCell(1, Platform.ADMOB, "YOUR_NATIVE_AD_UNIT_ID_2"))
        nativeCells.add(AdCell(1, Platform.ADMOB, "YOUR_NATIVE_AD_UNIT_ID_3"))

        val advertisements = mutableListOf<Advertisement>()

        // The first argument is the placement key, so the interstitial Advertisement is stored
        // under "PAGE", the label of AdPlacement.INTERSTITIAL.
        advertisements.add(Advertisement(AdPlacement.BANNER.label, 1, AdType.BANNER, bannerCells))
        advertisements.add(Advertisement(AdPlacement.INTERSTITIAL.label, 1, AdType.INTERSTITIAL, interstitalCells))
        advertisements.add(Advertisement(AdPlacement.NATIVE.label, 1, AdType.NATIVE, nativeCells))
        advertisements.add(Advertisement(AdPlacement.REWARD.label, 1, AdType.REWARD, rewardCells))

        // The platform id and advertisements must be set before build(), which turns this
        // configuration into the AdManager.
        adBuilder.setAdvertisements(advertisements)

        val logSupplier = { log.toString() }

        val adManager = adBuilder.build();
        // Load requests use the same labels as the Advertisements above; a label with no matching
        // Advertisement would find no cells.
        adManager.loadAd(AdPlacement.INTERSTITIAL.label, true, object : InterstitialListener {
            override fun onAdLoaded(metadata: AdCellInfo) {

            }

            override fun onAdFailedToLoad(metadata: AdCellInfo, error: AdError) {

            }

            override fun onAdOpened(metadata: AdCellInfo) {

            }

            override fun onAdClosed(metadata: AdCellInfo) {

            }

            override fun onAdClicked(metadata: AdCellInfo) {

            }

        })
        adManager.loadAd(AdPlacement.REWARD.label, true, object : RewardListener {
            override fun onAdLoaded(metadata: AdCellInfo) {

            }

            override fun onAdFailedToLoad(metadata: AdCellInfo, error: AdError) {

            }

            override fun onAdCompleted(metadata: AdCellInfo, completed: Boolean, error: AdError) {

            }

            override fun onRewardEarned(metadata: AdCellInfo, amount: Int) {

            }

            override fun onAdClosed(metadata: AdCellInfo) {

            }
        })
        adManager.loadAd(AdPlacement.NATIVE.label, true, object : NativeListener {
            override fun onAdLoaded(metadata: AdCellInfo) {

            }

            override fun onAdClicked(metadata: AdCellInfo) {

            }

            override fun onAdClosed(metadata: AdCellInfo) {

            }

        })
        val listener : PlatformListener = object : PlatformListener {
            override fun onPlatformLoaded(platform: Platform, metadata: AdCellInfo) {

            }

            override fun onPlatformFailedToLoad(
                platform: Platform,
                metadata: AdCellInfo,
                error: AdError
            ) {

            }

        }

        // The platform listener is added through runOnMainThread, so from a background thread it
        // is queued on AdConfig.mainUI rather than added at once.
        val registry = AdListenerRegistry.listener
        registry.runOnMainThread(
            AddRemovePlatformListenerAction(
                registry,
                true,
                listener
            )
        )
        // Stored only after the loads and the listener registration, so code reaching adArea
        // before this line finds it uninitialized.
        adArea = adManager
        // Each of the four placements is prepared, including BANNER, which got no loadAd call
        // above.
        adArea.prepare(AdPlacement.NATIVE.label)
        adArea.prepare(AdPlacement.REWARD.label)
        adArea.prepare(AdPlacement.BANNER.label)
        adArea.prepare(AdPlacement.INTERSTITIAL.label)
    }

    /**
     * The label is the string key shared by Advertisement, loadAd and prepare, e.g. INTERSTITIAL
     * maps to "PAGE" while the other three reuse their own name.
     */
    enum class AdPlacement(
        val label: String,
        type: AdType
    ) {
        INTERSTITIAL("PAGE", AdType.INTERSTITIAL),

        NATIVE("NATIVE", AdType.NATIVE),

        BANNER("BANNER", AdType.BANNER),

        REWARD("REWARD", AdType.REWARD)
    }
}
