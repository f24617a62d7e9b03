/*
 * Handles the load result of one AdMob rewarded request. Both outcomes clear the loader's loading
 * flag; success stamps the load time and makes the ad expirable, while failure sorts the error
 * code into the loader's noFill or invalid state. Every result is then forwarded, with the
 * loader's metadata, to the RewardListener instances registered under its uuid for AdType.REWARD.
 */
package ads.loader

import ad.listener.AdListenerRegistry
import ad.listener.RewardListener
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.SystemClock
import app.ad.model.AdError
import app.ad.model.AdType
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class RewardedAdListener(private val loader: AdMobRewardLoader) : RewardedAdLoadCallback() {

    override fun onRewardedAdFailedToLoad(errorCode: Int) {
        loader.log("onRewardedAdFailedToLoad: $errorCode")
        loader.loading = false
        when (errorCode) {
            AdRequest.ERROR_CODE_NO_FILL -> {
                // No fill starts the cooldown from noFillAtMillis, separate from loadedAtMillis.
                loader.noFill = true
                loader.noFillAtMillis = SystemClock.elapsedRealtime()
            }
            AdRequest.ERROR_CODE_INVALID_REQUEST -> {
                // An invalid request marks the loader invalid whatever the network state.
                loader.invalid = true
            }
            AdRequest.ERROR_CODE_INTERNAL_ERROR -> {
                // Only counts as invalid while the network itself is available
                val context = loader.env.context
                // If the system-service lookup throws, the result is null, so the error is then
                // not marked invalid.
                val networkInfo: NetworkInfo? = try {
                    (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
                } catch (e: Exception) {
                    null
                }
                // When offline, activeNetworkInfo is null or not available, so the internal error
                // is only dispatched and invalid is left unchanged.
                if (networkInfo?.isAvailable == true) {
                    loader.invalid = true
                }
            }
        }
        AdListenerRegistry.listener.dispatchToListeners<RewardListener>(loader.uuid, AdType.REWARD) {
            // Codes that set no flag are still reported to listeners through AdError.errorForCode.
            it.onAdFailedToLoad(loader.metadata, AdError.errorForCode(errorCode))
        }
    }

    override fun onRewardedAdLoaded() {
        loader.log("onRewardedAdLoaded")
        loader.loading = false
        loader.loadedAtMillis = SystemClock.elapsedRealtime()
        loader.expirable = true
        AdListenerRegistry.listener.dispatchToListeners<RewardListener>(loader.uuid, AdType.REWARD) {
            it.onAdLoaded(loader.metadata)
        }
    }
}
