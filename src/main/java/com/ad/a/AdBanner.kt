/*
 * A LinearLayout that shows a refreshing banner ad, takes its id, refresh interval and size from
 * XML attributes, and stays hidden until an ad is bound. startLoading keeps a weak reference to
 * the activity, registers adCallback with BannerLoader and asks the loader for a banner when
 * shouldLoad allows. Each bind through adCallback swaps in the new view, records the time and
 * posts a delayed message that reloads through loadAd. Pause drops that message, resume loads
 * again, and cancel stops loading and hides the view.
 */
package com.ad.a

import ad.banner.sdk.R
import ad.banner.Banner
import ad.banner.BannerLoader
import ad.banner.BannerView
import ad.banner.RegisterBannerAction
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import app.prefs.LogUtils
import java.lang.ref.WeakReference
import kotlin.math.abs

class AdBanner @JvmOverloads constructor(context: Context,
        attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {
    private var currentAd: Banner<*>? = null

    private var activityRef: WeakReference<Activity>? = null

    private var adId: String = ""

    private var refreshInterval: Long = 30 * 1000

    /**
     * Long.MIN_VALUE marks that nothing has been shown yet; shouldLoad treats it as ready, and
     * onDestroy resets it.
     */
    private var lastShownTime: Long = Long.MIN_VALUE

    /**
     * While false, both binding and loading are skipped; only start() sets it back to true.
     */
    private var started = true

    /**
     * isActive is true only when this is 1, so the default of 2 makes it false.
     */
    private var size = 2

    // Reloads the banner once the refresh interval has elapsed
    private val handler = Handler(Looper.getMainLooper(), Handler.Callback { loadAd(this);true })

    fun setType(type: Int) {
    }

    /**
     * An empty id is ignored, so the current id is kept.
     */
    fun setAdId(id: String) {
        if(id.isNotEmpty()) {
            adId = id
        }
    }

    private val adCallback = object : BannerView {
        override val unitId: String
            get() = adId

        override fun shouldShow(): Boolean {
            return canLoad(this@AdBanner)
        }

        override fun bindTo(banner: View, ad: Banner<*>) {
            logDebug("show with id: $adId - $ad - $started")
            if(!started) {
                return
            }
            // The previous ad is released before its view is removed, so only the newest ad stays
            // held.
            currentAd?.release()
            removeAllViews()
            visibility = View.VISIBLE
            addView(banner, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT))
            currentAd = ad
            lastShownTime = SystemClock.elapsedRealtime()
            // The extra 100 ms puts the reload past the strict > test in shouldLoad: with 30000 ms
            // the message fires 30100 ms after the show.
            handler.sendEmptyMessageDelayed(0, refreshInterval + 100)
        }

        override fun cancel() {
            started = false
            onDestroy()
            visibility = View.GONE
        }

        override fun isActive(): Boolean {
            return size == 1
        }

        override fun start() {
            started = true
        }

        override fun onDestroy() {
            logDebug("onDestroy: $adId")
            currentAd?.release()
            activityRef = null
            lastShownTime = Long.MIN_VALUE
        }

        override fun onPause() {
            logDebug("onPause: $adId")
            handler.removeMessages(0)
        }

        override fun onResume() {
            if (shouldShow()) {
                val activity = activityRef?.get() ?: return
                startLoading(activity)
            }
        }

    }

    fun shouldLoad(): Boolean {
        if(!started) return false
        // Shown at 1000 ms and checked at 31001 ms with a 30000 ms interval gives 30001 > 30000,
        // so it loads.
        return lastShownTime == Long.MIN_VALUE || abs(SystemClock.elapsedRealtime() - lastShownTime) > refreshInterval
    }

    fun startLoading(activity: Activity) {
        activityRef = WeakReference(activity)
        // Registration runs before the started check, so the callback is registered even when
        // loading is stopped.
        BannerLoader.runOnMainThread(RegisterBannerAction(BannerLoader.loader, adCallback, activity, true))
        if(!started) return
        LogUtils.log("AdBanner", 1, "begin load with: acitivty - $activity  uuid: $adId - start: $started")
        if (canLoad(this)) {
            BannerLoader.loader.showBanner(adCallback, activity)
        }
    }

    override fun setVisibility(v: Int) {
        super.setVisibility(v)
        // The listener runs on every call, including the GONE set in init.
        visibilityListener(v)
    }

    var visibilityListener: (Int)->Unit = {}

    init {
        visibility = GONE

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.AdBanner, defStyleAttr, 0)
        val type = typedArray.getInt(R.styleable.AdBanner_type, -1)
        val adId = typedArray.getString(R.styleable.AdBanner_id) ?: ""
        val refreshInterval = typedArray.getInteger(R.styleable.AdBanner_refresh, -1)
        val size = typedArray.getInteger(R.styleable.AdBanner_size, -1)
        typedArray.recycle()

        setType(type)

        if(adId.isNotEmpty()) {
            this.adId = adId
        }

        if(refreshInterval > 0) {
            // The XML value is in minutes: 2 becomes 120000 ms.
            this.refreshInterval = refreshInterval * 60 * 1000L
        }

        if(size > 0) {
            this.size = size
        }
    }

    companion object {
        private fun logDebug(msg: String) {
            LogUtils.log("AdBanner", 1, msg)
        }

        private fun canLoad(banner: AdBanner): Boolean {
            return banner.shouldLoad()
        }

        /**
         * If the activity has been collected or destroyed, this returns without posting another
         * message, so refreshing stops until startLoading supplies an activity again.
         */
        private fun loadAd(banner: AdBanner) {
            if(banner.shouldLoad()) {
                val activity = banner.activityRef?.get() ?: return
                if(activity.isDestroyed) return
                BannerLoader.loader.showBanner(banner.adCallback, activity)
            }
        }
    }

}
