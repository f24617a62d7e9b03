/*
 * A panel for entering config text: the add button hands non-empty input to KeyManager.addKey on a
 * background thread, shows an error toast when that returns null, and then hides the panel from
 * the main thread.
 */
package com.manager.vp.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

import com.vpn.sharesites.R

import app.config.KeyManager
import app.prefs.ThreadExecutor
import app.prefs.ToastHelper
import app.ui.HideViewAction

class ImportConfigView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    init {
        inflate(context, R.layout.import_config_view, this)
    }

    private val addConfigContainer by lazy { findViewById<View>(R.id.add_config_container) }
    private val configEdit by lazy { findViewById<EditText>(R.id.input_config) }

    override fun onFinishInflate() {
        super.onFinishInflate()

        findViewById<View>(R.id.white_space).setOnClickListener { visibility = View.GONE }

        findViewById<View>(R.id.add_config).setOnClickListener {
            val content = configEdit.editableText.toString()
            // Only an empty string is rejected here; whitespace-only input still goes to addKey.
            if (content.isEmpty()) {
                ToastHelper.showToast(context.applicationContext, R.string.url_config_empty)
                return@setOnClickListener
            }

            ThreadExecutor.runInBackground {
                if (KeyManager.addKey(content) == null) {
                    ToastHelper.showToast(R.string.url_config_error)
                }

                // The panel hides after both success and failure; the hide is posted to the main
                // thread because Android views may only be changed there.
                ThreadExecutor.runOnMainThread(HideViewAction(this))
            }
        }

    }
}
