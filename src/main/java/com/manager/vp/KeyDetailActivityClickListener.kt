/*
 * Handles the detail screen's back and share buttons by kind: 0 runs the activity's back
 * dispatcher, and 1 opens ShareDetailActivity with currentKey under the "key" extra.
 */
package com.manager.vp

import android.content.Intent
import android.view.View

class KeyDetailActivityClickListener(
    private val kind: Int,
    private val target: Any
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> {
                (target as KeyDetailActivity).onBackPressedDispatcher.onBackPressed()
            }

            1 -> {
                val activity = target as KeyDetailActivity
                // Without a current key, sharing does nothing.
                activity.currentKey?.let { key ->
                    val intent = Intent().apply {
                        setClass(activity, ShareDetailActivity::class.java)
                        putExtra("key", key)
                    }
                    activity.startActivity(intent)
                }
            }

            else -> {
                // Any kind other than 0 or 1 throws on click.
                throw NullPointerException()
            }
        }
    }
}
