/*
 * setNativeAd looks each text view up by id on every call and copies the matching string from the
 * ad; other ad assets such as images are left alone.
 */
package com.ad.a.view

import ads.R
import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.gms.ads.formats.UnifiedNativeAd

/**
 * Root of the admob_native_* layouts: shows a native ad's headline, body and call to action in the
 * layout's text views. A layout without one of them just skips that text.
 */
class TemplateView @JvmOverloads constructor(context: Context,
        attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FrameLayout(context, attrs, defStyleAttr) {

    fun setNativeAd(ad: UnifiedNativeAd) {
        // The safe call skips a missing view; a null field on the ad leaves the text empty.
        findViewById<TextView>(R.id.native_headline)?.text = ad.headline
        findViewById<TextView>(R.id.native_body)?.text = ad.body
        findViewById<TextView>(R.id.native_call_to_action)?.text = ad.callToAction
    }
}
