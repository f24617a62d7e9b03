/*
 * A panel that inflates its own layout and hides itself when its blank area is tapped. It reports
 * which of three import rows was tapped as an ImportSource.
 */
package com.manager.vp.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.vpn.sharesites.R

class KeyImportOptionalView : LinearLayout {

    enum class ImportSource {
        COPY, LINK, HAND
    }

    constructor(context: Context): this(context, null)
    constructor(context: Context, attr: AttributeSet?): this(context, attr, 0)
    constructor(context: Context, attr: AttributeSet?, defStyle: Int): super(context, attr, defStyle) {
        inflate(context, R.layout.key_import_optional_view, this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        findViewById<View>(R.id.key_import_white_space).setOnClickListener {
            visibility = View.GONE
        }
    }

    /**
     * This overload takes a lambda instead of a View.OnClickListener. It sets listeners on the
     * three child rows rather than on the panel, and calling it again replaces the earlier lambda.
     */
    fun setOnClickListener(listener: (source: ImportSource) -> Unit) {
        findViewById<View>(R.id.key_import_from_copy).setOnClickListener { listener(ImportSource.COPY) }
        findViewById<View>(R.id.key_import_from_url).setOnClickListener { listener(ImportSource.LINK) }
        findViewById<View>(R.id.key_import_from_hand).setOnClickListener { listener(ImportSource.HAND) }
    }
}
