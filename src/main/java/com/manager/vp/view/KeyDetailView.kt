/*
 * A scroll view that inflates key_detail_view into itself and holds an optional KeyDetailActivity
 * reference. It also declares data classes that group key items.
 */
package com.manager.vp.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView
import com.manager.vp.KeyDetailActivity
import com.vpn.sharesites.R

class KeyDetailView : ScrollView {

    var activity: KeyDetailActivity? = null

    constructor(context: Context): this(context, null)
    constructor(context: Context, attr: AttributeSet?): this(context, attr, 0)
    /**
     * Both shorter constructors chain here, so the layout is inflated exactly once whichever
     * constructor is used.
     */
    constructor(context: Context, attr: AttributeSet?, defStyle: Int): super(context, attr, defStyle) {
        inflate(context, R.layout.key_detail_view, this)
    }

    data class KeyGroup(val keyItems: List<KeyItem>)
    data class KeyItem(val id: Int, val title: Int, val content: String, val defaultContent: String, val editable: Boolean, val copyAble: Boolean)
}
