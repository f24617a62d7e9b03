/*
 * A ScrollView whose measured height can be capped in pixels, either from XML attributes read once
 * at construction or by setting maxHeight.
 */
package com.manager.vp.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

import com.vpn.sharesites.R

class CustomScrollView(context: Context, attrs: AttributeSet?, defStyle :Int) :
        ScrollView(context, attrs, defStyle){

    constructor(context: Context) :this(context, null)

    constructor(context: Context, attrs: AttributeSet?): this(context,attrs,0)

    /**
     * Zero or less means no cap; assigning it does not request a new layout, so it takes effect
     * from the next measure pass.
     */
    var maxHeight: Int = 0

    init {
        // maxHeight is a fixed max height and maxHeightRatio a fraction of screen height. A
        // positive fraction overrides the fixed value: 0.5 on a 2000px-tall display gives 1000.
        val array = context.obtainStyledAttributes(attrs, R.styleable.CustomScrollView)
        maxHeight = array.getLayoutDimension(R.styleable.CustomScrollView_maxHeight, 0)
        val heightRatio = array.getFloat(R.styleable.CustomScrollView_maxHeightRatio, -1f)
        if (heightRatio > 0) {
            maxHeight = (heightRatio * context.applicationContext.resources.displayMetrics.heightPixels).toInt()
        }
        array.recycle()
    }

    /**
     * With a cap, the parent's height spec is replaced by AT_MOST maxHeight: content shorter than
     * the cap wraps, taller content scrolls.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec,
                if (maxHeight > 0)
                    MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
                else
                    heightMeasureSpec)
    }
}
