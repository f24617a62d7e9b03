/*
 * Shows a dismissable vertical list of text options from an inflated layout and calls back with
 * the item chosen. setIntOptions and setStringOptions take the same steps: hide the whole view on
 * an empty list, set or hide the title, clear earlier rows, then add one row per item through
 * addOptionItem and attach its click. Tapping the blank area wired in onFinishInflate hides the
 * panel.
 */
package com.manager.vp.view

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView

import com.vpn.sharesites.R

class BottomOptionalView(context: Context, attrs: AttributeSet?, defStyle: Int) :
        LinearLayout(context, attrs, defStyle) {

    constructor(context: Context) : this(context , null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    init {
        View.inflate(context , R.layout.bottom_optional_view, this)
        setBackgroundColor(resources.getColor(android.R.color.transparent))
        layoutParams = LayoutParams(MATCH_PARENT, MATCH_PARENT)
        orientation = LinearLayout.VERTICAL
    }

    /**
     * Looked up on first use and cached; both ids come from the layout inflated in init.
     */
    private val itemContainer by lazy { findViewById<LinearLayout>(R.id.key_optional_container) }

    private val title by lazy { findViewById<TextView>(R.id.optional_title) }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Runs after this view is inflated from XML; a tap on the blank area sets the whole panel
        // to GONE.
        findViewById<View>(R.id.key_bottom_white_space).setOnClickListener { visibility = View.GONE }
    }

    fun setIntOptions(title: String, source: List<Int>, click: (Int) -> Unit) {
        if (source.isEmpty()) {
            visibility = View.GONE
            return
        }

        if (title.isEmpty()) {
            this.title.visibility = View.GONE
        } else {
            this.title.text = title
        }

        // Clearing first lets a later call replace the rows instead of appending to them.
        itemContainer.removeAllViews()

        // Each Int is a string resource id resolved for display; the divider flag is true for all
        // but the last item, so three items get two dividers.
        source.forEachIndexed { index, item ->
            val view = addOptionItem(resources.getString(item), index < source.size - 1)
            view.setOnClickListener {
                // The callback receives the resource id, not the resolved text.
                click(item)
            }
        }

    }

    fun setStringOptions(title: String, source: List<String>, click: (String) -> Unit) {
        if (source.isEmpty()) {
            visibility = View.GONE
            return
        }

        if (title.isEmpty()) {
            this.title.visibility = View.GONE
        } else {
            this.title.text = title
        }

        itemContainer.removeAllViews()

        source.forEachIndexed { index, item ->
            val view = addOptionItem(item, index < source.size - 1)
            view.setOnClickListener { click(item) }
        }

    }

    /**
     * Returns only the text row, so a tap on the divider added below it does nothing.
     */
    private fun addOptionItem(content: String, showDivider: Boolean): View {
        val textHeight = resources.getDimensionPixelSize(R.dimen.bottom_item_padding_top_bottom)
        val textView = TextView(context)
        textView.text = content
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20F)
        textView.setPadding(0, textHeight, 0, textHeight)
        textView.typeface = Typeface.DEFAULT_BOLD
        textView.gravity = Gravity.CENTER
        textView.setTextColor(resources.getColor(android.R.color.white))

        val layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        itemContainer.addView(textView, layoutParams)

        if (showDivider) {
            val line = TextView(context)
            line.setBackgroundColor(Color.parseColor("#202020"))
            // This height is 2 raw pixels, not scaled by screen density.
            itemContainer.addView(line, LinearLayout.LayoutParams(MATCH_PARENT, 2))
        }

        return textView
    }
}
