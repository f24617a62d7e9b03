/*
 * Receives the Google Mobile Ads callbacks for one interstitial loader, writes the outcome back
 * onto that loader and forwards each event except leaving the application to the
 * InterstitialListener instances registered under the loader's uuid for AdType.INTERSTITIAL. The
 * fields set here (noFill, noFillAtMillis, loadFailed, loadedAtMillis, expirable) are the ones
 * InterstitialAdLoader reads in load(), needsReload() and isLoaded(), so these callbacks decide
 * whether the next load() sends a request.
 */
package ads.loader

import android.os.SystemClock
import app.ad.model.AdError
import app.ad.model.AdType
import ad.listener.AdListenerRegistry
import ad.listener.InterstitialListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest

internal class InterstitialAdListener(private val loader: InterstitialAdLoader) : AdListener() {

    override fun onAdClicked() {
        loader.log("onAdClicked")
        // Listeners receive the loader's cellInfo rather than the SDK ad object, so they tell ads
        // apart by their cell.
        AdListenerRegistry.listener.dispatchToListeners<InterstitialListener>(loader.uuid, AdType.INTERSTITIAL) {
            it.onAdClicked(loader.cellInfo)
        }
    }

    override fun onAdClosed() {
        loader.log("onAdClosed")
        AdListenerRegistry.listener.dispatchToListeners<InterstitialListener>(loader.uuid, AdType.INTERSTITIAL) {
            it.onAdClosed(loader.cellInfo)
        }
    }

    override fun onAdFailedToLoad(errorCode: Int) {
        when (errorCode) {
            AdRequest.ERROR_CODE_NO_FILL -> {
                // No fill starts the loader's ten-minute cooldown from now.
                loader.noFill = true
                loader.noFillAtMillis = SystemClock.elapsedRealtime()
            }
            AdRequest.ERROR_CODE_INVALID_REQUEST,
            AdRequest.ERROR_CODE_INTERNAL_ERROR -> {
                // Internal and invalid-request errors mark the loader failed, which makes
                // load() return early and needsReload() return true. Other codes are only
                // dispatched.
                loader.loadFailed = true
            }
        }
        // Logging and dispatch come after the flags are set, so a listener that reacts by calling
        // load() already sees the new cooldown or failure state.
        loader.log("onAdFailedToLoad: $errorCode")
        AdListenerRegistry.listener.dispatchToListeners<InterstitialListener>(loader.uuid, AdType.INTERSTITIAL) {
            it.onAdFailedToLoad(loader.cellInfo, AdError.errorForCode(errorCode))
        }
    }


    /**
     * Only logged; no listener method is dispatched for this event.
     */
    override fun onAdLeftApplication() {
        loader.log("onAdLeftApplication")
    }

    override fun onAdLoaded() {
        loader.log("onAdLoaded")
        // Stamping the load time and turning expirable on starts the loader's expiry check from
        // this moment; load() had set expirable to false while the request was in flight.
        loader.loadedAtMillis = SystemClock.elapsedRealtime()
        loader.expirable = true
        AdListenerRegistry.listener.dispatchToListeners<InterstitialListener>(loader.uuid, AdType.INTERSTITIAL) {
            it.onAdLoaded(loader.cellInfo)
        }
    }

    override fun onAdOpened() {
        loader.log("onAdOpened")
        AdListenerRegistry.listener.dispatchToListeners<InterstitialListener>(loader.uuid, AdType.INTERSTITIAL) {
            it.onAdOpened(loader.cellInfo)
        }
    }

}
