/*
 * Loads one AdMob unified native ad for an AdCell and renders it into a BannerView. show() builds
 * an AdLoader on the main thread with UnifiedAdLoadedListener and AdmobAdListener, which write the
 * ad, its timestamp and the failure flags back into this object's public fields. bind() then
 * inflates a template around the ad and stores the container's unitId as cacheKey, which clicks
 * and release use to address NativeListeners.
 */
package ad.banner

import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import com.ad.a.view.TemplateView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import ad.listener.NativeListener
import ad.listener.AdListenerRegistry
import ads.AdCellInfo
import ads.R
import app.ad.model.AdCell
import app.ad.model.AdType
import app.prefs.LogUtils
import kotlin.math.absoluteValue

class AdmobNativeLoader(private val context: Context,
                        val cell: AdCell,
                        testDevices: List<String>) : ThrottledBanner<NativeListener>() {
    private val adUnitId = cell.id
    /**
     * Kept so show() can tell that a request is already in flight.
     */
    private var loader: AdLoader? = null
    var nativeAd: UnifiedNativeAd? = null

    var loadFailed = false
    var noFillReceived = false
    var hardFailure = false
    var failedAt: Long = 0
    var bannerStyle = false
    private var rendered = false
    var cacheKey: String = ""

    companion object {
        fun log(loader: AdmobNativeLoader, message: String) {
            LogUtils.log("AdmobNativeLoader-" + loader.adUnitId, 1, message)
        }
    }

    init {
        // 50 × 60 × 1000 = 3,000,000 ms, or 50 minutes.
        ttlMillis = 50 * 60 * 1000L
        isLoaded = false
    }

    override fun isReady(): Boolean {
        return nativeAd != null && !isExpired(true)
    }

    override fun show() {
        BannerLoader.runOnMainThread {
            // Skipping here stops repeated show() calls from stacking requests or replacing a
            // usable ad.
            if (loader?.isLoading == true || isReady()) {
                return@runOnMainThread
            }

            if (loadFailed) {
                return@runOnMainThread
            }

            val builder = AdLoader.Builder(context, adUnitId)

            builder.forUnifiedNativeAd(UnifiedAdLoadedListener(this))

            val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
            builder.withNativeAdOptions(NativeAdOptions.Builder()
                    .setVideoOptions(videoOptions)
                    .setMediaAspectRatio(3)
                    .build())

            // Stored before loadAd so the next show() call sees isLoading on it.
            loader = builder.withAdListener(AdmobAdListener(this)).build()
            loader?.loadAd(AdRequest.Builder().build())
            LogUtils.log("AdmobNativeLoader-${adUnitId}", 1, "begin loader with id: $adUnitId")
        }
    }

    // True after a hard failure, or for ten minutes after a no-fill response.
    override fun isLoading(): Boolean {
        // Example: a no-fill with failedAt = 1,000,000 keeps this true until elapsedRealtime
        // reaches 1,600,000. Since && binds tighter than ||, hardFailure alone is enough.
        return hardFailure || noFillReceived && (SystemClock.elapsedRealtime() - failedAt).absoluteValue < 10 * 60 * 1000
    }

    override fun isValid(): Boolean {
        return loadFailed || isExpired(false)
    }

    override fun release() {
        // Without a loaded ad, release does nothing.
        if (nativeAd != null) {
            if (cacheKey.isNotEmpty()) {
                AdListenerRegistry.listener.dispatchToListeners<NativeListener>(cacheKey, if (bannerStyle) AdType.NATIVE_BANNER else AdType.NATIVE) {
                    it.onAdClosed(AdCellInfo(cell))
                }
            }
            destroyNativeAd()
        }
    }

    override fun bind(container: BannerView) {
        BannerLoader.runOnMainThread {
            if (!isReady()) {
                return@runOnMainThread
            }

            // isActive() picks both the small layout and the NATIVE_BANNER type reported to
            // listeners; otherwise the bigger layout is paired with NATIVE.
            bannerStyle = container.isActive()
            val layoutId = if (container.isActive()) R.layout.admob_native_small else R.layout.admob_native_bigger
            val template = LayoutInflater.from(context).inflate(layoutId, null) as TemplateView
            // isReady above has just confirmed nativeAd is non-null.
            template.setNativeAd(nativeAd!!)
            cacheKey = container.unitId
            container.bindTo(template, this)
            rendered = true

            // Listeners learn of the load here, on binding, rather than when AdMob delivers the
            // ad.
            if (cacheKey.isNotEmpty()) {
                AdListenerRegistry.listener.dispatchToListeners<NativeListener>(cacheKey,
                        if (bannerStyle) AdType.NATIVE_BANNER else AdType.NATIVE) {
                    it.onAdLoaded(AdCellInfo(cell))
                }
            }
        }
    }

    private fun destroyNativeAd() {
        nativeAd?.destroy()
        nativeAd = null
    }
}
