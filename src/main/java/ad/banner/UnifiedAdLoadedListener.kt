/*
 * Stores the delivered native ad and its elapsed-realtime timestamp on the owning
 * AdmobNativeLoader, marks it loaded, then posts a platform-loaded notification to the main
 * thread. Per-unit NativeListeners hear of it only when the loader is bound.
 */
package ad.banner

import android.os.SystemClock
import com.google.android.gms.ads.formats.UnifiedNativeAd
import ad.listener.AdListenerRegistry
import ad.listener.NotifyPlatformListenersAction
import ads.AdCellInfo
import app.ad.model.Platform

class UnifiedAdLoadedListener(private val loader: AdmobNativeLoader) : UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
    override fun onUnifiedNativeAdLoaded(nativeAd: UnifiedNativeAd) {
        AdmobNativeLoader.log(loader, "on ad loaded");
        loader.nativeAd = nativeAd
        loader.loadAdStamp = SystemClock.elapsedRealtime()
        loader.isLoaded = true

        AdListenerRegistry.listener.runOnMainThread(NotifyPlatformListenersAction(AdListenerRegistry.listener) {
            it.onPlatformLoaded(Platform.ADMOB, AdCellInfo(loader.cell))
        })
    }
}
