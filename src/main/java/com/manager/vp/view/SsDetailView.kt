/*
 * A scroll view whose only job is to inflate key_ss_detail_view into itself. Every constructor
 * chains to the three-argument one, so inflation happens once.
 */
package com.manager.vp.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView
import com.vpn.sharesites.R

class SsDetailView : ScrollView {

    constructor(context: Context): this(context, null)
    constructor(context: Context, attr: AttributeSet?): this(context, attr, 0)
    constructor(context: Context, attr: AttributeSet?, defStyle: Int): super(context, attr, defStyle) {
        inflate(context, R.layout.key_ss_detail_view, this)
    }
}
