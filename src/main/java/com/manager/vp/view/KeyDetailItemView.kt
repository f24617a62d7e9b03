/*
 * A title-and-content row whose copy button puts the current content text on the clipboard under
 * the label key_info and shows a confirmation toast.
 */
package com.manager.vp.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.vpn.sharesites.R

import app.prefs.ToastHelper

import common.util.ContextUtils

class KeyDetailItemView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    init {
        View.inflate(context, R.layout.key_detail_item_view_layout, this)
        // The lambda runs at click time, after the lazy content property below is set up, so it
        // copies whatever setDetails last set.
        findViewById<View>(R.id.copy).setOnClickListener{
            val text = content.text
            ContextUtils.copyToClipboard(context, "key_info", text)
            ToastHelper.showToast(context, R.string.copy_tips)
        }
    }

    private val title by lazy { findViewById<TextView>(R.id.detail_title) }
    private val content by lazy { findViewById<TextView>(R.id.detail_content) }

    override fun onFinishInflate() {
        super.onFinishInflate()
    }

    override fun setOnClickListener(l: OnClickListener?) {
        super.setOnClickListener(l)
        // The same listener goes on the content view so taps on it reach the caller too.
        findViewById<View>(R.id.detail_content).setOnClickListener(l)
    }

    /**
     * A null argument leaves that text unchanged; an empty string clears it.
     */
    fun setDetails(title: String?, content: String?) {
        title?.let { this.title.text = it }
        content?.let { this.content.text = it }
    }
}
