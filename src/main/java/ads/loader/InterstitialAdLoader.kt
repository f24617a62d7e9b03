/*
 * Wraps one AdMob InterstitialAd for a single ad cell. On the main thread, load() decides whether
 * a new request is worthwhile, replaces the SDK object and resets state, and
 * InterstitialAdListener then records the outcome. needsReload() and isLoaded() read that same
 * shared state, so the expected order is load(), then the listener's callbacks, then isLoaded()
 * before show().
 */
package ads.loader

import ad.listener.InterstitialListener
import ads.AdCellInfo
import android.app.Activity
import android.os.SystemClock
import app.ad.model.AdCell
import app.ad.model.AdType
import app.ad.model.Platform
import app.prefs.LogUtils
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

internal class InterstitialAdLoader(adCell: AdCell, uuid: String, env: AdConfig) : AdLoaderBase<InterstitialListener>() {

    private var interstitialAd: InterstitialAd? = null

    var noFill = false

    var noFillAtMillis = 0L

    var loadFailed = false

    var adUnitId = ""
    val uuid: String = uuid

    private var testDevices: List<String> = ArrayList()

    val cellInfo: AdCellInfo = AdCellInfo(adCell)

    val environment: AdConfig

    init {
        adUnitId = adCell.id
        // Test devices come from the ADMOB entry of the config, falling back to an empty list, and
        // here they are only logged.
        testDevices = env.testDevices[Platform.ADMOB] ?: ArrayList()
        testDevices.forEach {
            log("test devices: $it")
        }
        this.environment = env
    }


    override fun show(activity: Activity): Boolean = try {
        interstitialAd?.show()
        true
    } catch (e: Exception) {
        false
    }


    override fun load() {
        environment.runOnMainThread {
            val loadable = if (loadFailed) {
                log("invalid and not loader")
                false
            } else if (isNoFillCooldown()) {
                log("no fill and not loader")
                false
            } else if (interstitialAd == null || (interstitialAd?.isLoading?.not() == true && (interstitialAd?.isLoaded?.not() == true || isExpired(false))) ) {
                log("is expire after loaded:  -  ${isExpired(false)}")
                true
            } else {
                log("ad is loading or loaded and not expire and not loader:  -  ${isExpired(false)}")
                false
            }
            if (!loadable) {
                return@runOnMainThread
            }
            requestShow(Platform.ADMOB, AdType.INTERSTITIAL)
            // Detaching the listener from the old ad keeps its late callbacks from overwriting
            // this loader's state for the new request.
            interstitialAd?.adListener = null
            interstitialAd = InterstitialAd(environment.context).also {
                it.adUnitId = adUnitId
                it.adListener = InterstitialAdListener(this)
            }
            noFill = false
            noFillAtMillis = 0
            // 3000000 ms is fifty minutes; expirable stays false until onAdLoaded turns it on.
            expireMillis = 3000000L
            expirable = false
            val listBuilder = StringBuilder()
            log("load begin with devices: $listBuilder - ${interstitialAd?.adUnitId}")
            interstitialAd?.loadAd(AdRequest.Builder().build())
        }
    }

    override fun needsReload(): Boolean {
        return isNoFillCooldown() || loadFailed
    }

    override fun isLoaded(): Boolean {
        return (interstitialAd?.isLoaded == true) && !isExpired(false)
    }

    private fun isNoFillCooldown(): Boolean {
        // 600000 ms is ten minutes: with noFillAtMillis at 1000 the cooldown holds while
        // elapsedRealtime is below 601000.
        return noFill && SystemClock.elapsedRealtime() - noFillAtMillis < 600000L
    }

    fun log(log: String) {
        LogUtils.log("AdMobInterstitialLoader", 1, "AdMobInterstitialLoader - $uuid - $adUnitId - $log - [isLoading: ${interstitialAd?.isLoading}  isLoaded ${interstitialAd?.isLoaded}]")
    }
}
