/*
 * A panel that inflates key_user_optional_view into itself and hides itself when its blank area is
 * tapped.
 */
package com.manager.vp.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.vpn.sharesites.R

class KeyUserOptionalView : LinearLayout {

    constructor(context: Context): this(context, null)
    constructor(context: Context, attr: AttributeSet?): this(context, attr, 0)
    constructor(context: Context, attr: AttributeSet?, defStyle: Int): super(context, attr, defStyle) {
        inflate(context, R.layout.key_user_optional_view, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // GONE, unlike INVISIBLE, also removes the panel from layout until something shows it
        // again.
        findViewById<View>(R.id.key_option_white_space).setOnClickListener {
            visibility = View.GONE
        }
    }
}
