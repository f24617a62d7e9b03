/*
 * Receives AdMob callbacks for one AdmobNativeLoader and turns them into state on that loader and
 * notifications through the shared AdListenerRegistry. Clicks go to the NativeListeners registered
 * under the loader's cacheKey, and failures set the loader's flags and are posted to the main
 * thread as a platform-level failure.
 */
package ad.banner

import android.os.SystemClock
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import ad.listener.AdListenerRegistry
import ad.listener.NativeListener
import ad.listener.NotifyPlatformListenersAction
import ads.AdCellInfo
import app.ad.model.AdError
import app.ad.model.AdType
import app.ad.model.Platform

class AdmobAdListener(private val loader: AdmobNativeLoader) : AdListener() {
    override fun onAdClicked() {
        AdmobNativeLoader.log(loader, "onAdClicked")
        // cacheKey is empty until bind assigns it, so a click before binding reaches no listener.
        if (loader.cacheKey.isNotEmpty()) {
            AdListenerRegistry.listener.dispatchToListeners<NativeListener>(loader.cacheKey,
                    if (loader.bannerStyle) AdType.NATIVE_BANNER else AdType.NATIVE) {
                it.onAdClicked(AdCellInfo(loader.cell))
            }
        }
    }

    override fun onAdClosed() {
        AdmobNativeLoader.log(loader, "onAdClosed")
    }

    override fun onAdOpened() {
        AdmobNativeLoader.log(loader, "onAdOpened")
    }

    override fun onAdFailedToLoad(code: Int) {
        // Internal and invalid-request errors set hardFailure, which keeps isLoading true; no-fill
        // records its time, which keeps isLoading true for a while; any other code only sets
        // loadFailed.
        when(code) {
            AdRequest.ERROR_CODE_INTERNAL_ERROR, AdRequest.ERROR_CODE_INVALID_REQUEST -> {
                loader.hardFailure = true
            }

            AdRequest.ERROR_CODE_NO_FILL -> {
                loader.noFillReceived = true
                loader.failedAt = SystemClock.elapsedRealtime()
            }
        }

        // Set for every code, so show() will not start another request on this loader.
        loader.loadFailed = true

        AdListenerRegistry.listener.runOnMainThread(NotifyPlatformListenersAction(AdListenerRegistry.listener) {
            it.onPlatformFailedToLoad(Platform.ADMOB, AdCellInfo(loader.cell), AdError.errorForCode(code))
        })

        AdmobNativeLoader.log(loader, "ad load failed: ${code}")
    }

}
