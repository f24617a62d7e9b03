/*
 * A tip panel inflated from a layout that shows the current gold count in formatted text; tapping
 * the blank area or the close button hides it, and the caller supplies the show-ad action through
 * setShowAdListener.
 */
package com.manager.vp.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.vpn.sharesites.R

import app.prefs.TaskManager

import common.util.ContextUtils

class GoldLackTipsView(context: Context, attrs: AttributeSet?, defStyle: Int) :
        LinearLayout(context, attrs, defStyle) {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    init {
        View.inflate(context, R.layout.gold_lack_tips_view, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Both dismiss paths only set GONE; the view stays attached and can be shown again.
        findViewById<View>(R.id.gold_white_space).setOnClickListener { visibility = View.GONE }

        findViewById<View>(R.id.gold_lack_close).setOnClickListener { visibility = View.GONE }

        // The gold balance is read once, when inflation finishes, so this text does not refresh if
        // the balance changes later.
        findViewById<TextView>(R.id.gold_lack_content).text =
                ContextUtils.getFormattedString(context, R.string.gold_lack_tips_content,
                        TaskManager.goldCount)
    }

    fun setShowAdListener(listener: () -> Unit) {
        // Each call replaces the previous listener, and the panel stays visible unless the
        // listener hides it.
        findViewById<View>(R.id.gold_lack_show_ad).setOnClickListener { listener() }
    }
}
