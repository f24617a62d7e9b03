/*
 * Loads and shows an AdMob rewarded ad for one ad cell. load runs on the main thread and skips the
 * request when the loader is invalid, in its no-fill cooldown, already loading, or already holding
 * a loaded ad. Otherwise it announces readiness, creates a new RewardedAd and starts loading it
 * with a RewardedAdListener. The inner callback forwards open, close, reward and show-failure
 * events to reward listeners registered under this uuid.
 */
package ads.loader

import android.app.Activity
import android.os.SystemClock
import ads.AdCellInfo
import ad.listener.AdListenerRegistry
import ad.listener.RewardListener
import app.ad.model.AdCell
import app.ad.model.AdError
import app.ad.model.AdType
import app.ad.model.Platform
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback

class AdMobRewardLoader(adCell: AdCell, val uuid: String, val env: AdConfig) :
    AdLoaderBase<RewardListener>() {
    /**
     * Wraps the ad cell and is passed to every listener callback.
     */
    var metadata: AdCellInfo

    var rewardedAd: RewardedAd? = null
    var adUnitId = ""
    var invalid = false
    /**
     * isNoFillCooldown reads this flag together with noFillAtMillis, which is compared against
     * elapsedRealtime.
     */
    var noFill = false
    var noFillAtMillis = 0L
    /**
     * Set just before loadAd so that a second load call made while a request is in flight returns
     * early.
     */
    var loading = false

    init {
        this.adUnitId = adCell.id
        this.metadata = AdCellInfo(adCell)
    }

    override fun load() {
        this.env.runOnMainThread {
            if (this.invalid) {
                this.log(message = "invalid and not loader")
                return@runOnMainThread
            }
            // isNoFillCooldown is true for 10 * 1000 * 60 = 600000 ms (10 minutes) after
            // noFillAtMillis, as long as noFill is set.
            if (this.isNoFillCooldown()) {
                this.log(message = "no fill and not loader")
                return@runOnMainThread
            }
            if (this.loading) {
                this.log("is loading and not loader again")
                return@runOnMainThread
            }
            if (this.isLoaded()) {
                this.log(message = "can show and not loaded")
                return@runOnMainThread
            } else {
                this.log(message = "load begin with expire: ${super.isExpired(false)}")

                // Listeners are notified when the request starts, before any ad has arrived.
                this.requestShow(Platform.ADMOB, AdType.REWARD)

                // A new RewardedAd replaces any earlier one, so isLoaded reflects only this
                // request.
                this.rewardedAd = RewardedAd(env.context, this.adUnitId)

                // With expirable set to false, isExpired(false) returns false and the 3000000 ms
                // window is not applied, so isLoaded depends only on the SDK's isLoaded.
                this.expireMillis = 3000000L
                this.expirable = false
                this.loading = true
                val build = AdRequest.Builder()
                this.log(message = "load begin with devices: ${StringBuilder()} - $adUnitId")
                this.rewardedAd!!.loadAd(build.build(), RewardedAdListener(this))
            }
        }
    }

    /**
     * Returns false only if show throws; when rewardedAd is null, the safe call skips show and
     * true is returned.
     */
    override fun show(activity: Activity): Boolean {
        try {
            this.rewardedAd?.show(activity, RewardCallback())
        } catch (e: Exception) {
            return false
        }
        return true
    }

    fun isNoFillCooldown(): Boolean {
        // Example: with noFillAtMillis 5000, a time of 600000 gives 595000, which is still under
        // the limit; at 605000 the difference reaches 600000 and the cooldown ends.
        return noFill && SystemClock.elapsedRealtime() - this.noFillAtMillis < 10 * 1000 * 60
    }

    override fun isLoaded(): Boolean {
        // A missing ad counts as not loaded.
        return (this.rewardedAd?.isLoaded ?: false) && !super.isExpired(false)
    }

    override fun needsReload(): Boolean {
        // True exactly when load would bail out on its invalid or cooldown checks.
        return isNoFillCooldown() || this.invalid
    }

    fun log(message: String) {
        val text = "AdMobRewardLoader - $uuid - $adUnitId - $message - [isloaded: ${rewardedAd?.isLoaded}]"
        val lazyText = { text }
    }


    /**
     * Each event goes to RewardListeners registered under this loader's uuid for AdType.REWARD.
     */
    inner class RewardCallback : RewardedAdCallback() {
        override fun onRewardedAdOpened() {
            log("onRewardedAdOpened")
            AdListenerRegistry.listener
                .dispatchToListeners<RewardListener>(uuid, AdType.REWARD) {
                    // Opening the ad is reported as a successful completion, with the error built
                    // from code -1.
                    it.onAdCompleted(metadata, true, AdError.errorForCode(-1))
                }
        }

        override fun onRewardedAdClosed() {
            log("onRewardedAdClosed")
            AdListenerRegistry.listener
                .dispatchToListeners<RewardListener>(uuid, AdType.REWARD) {
                    it.onAdClosed(metadata)
                }
        }

        override fun onUserEarnedReward(rewardItem: RewardItem) {
            log("onUserEarnedReward")
            AdListenerRegistry.listener
                .dispatchToListeners<RewardListener>(uuid, AdType.REWARD) {
                    // Forwards the amount from the SDK's RewardItem.
                    it.onRewardEarned(metadata, rewardItem.amount)
                }
        }

        override fun onRewardedAdFailedToShow(errorCode: Int) {
            log(message = "onRewardedAdFailedToShow: $errorCode")
            AdListenerRegistry.listener
                .dispatchToListeners<RewardListener>(uuid, AdType.REWARD) {
                    // Show failures are mapped with the legacy-code lookup, not errorForCode.
                    it.onAdCompleted(metadata, false, AdError.errorForLegacyCode(errorCode))
                }
        }
    }
}
