/*
 * Handles the option picked in the main screen's import sheet. It either shows the URL import
 * field, opens an empty key editor, or adds a key read from the clipboard. Whatever is picked,
 * including an unknown value, the sheet is hidden afterwards.
 */
package app.vpn.main

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import com.manager.vp.KeyDetailActivity
import com.manager.vp.MainActivity
import com.vpn.sharesites.R
import app.config.KeyManager
import app.prefs.ToastHelper

class ImportOptionSelector(private val activity: MainActivity) : (Int) -> Unit {
    override fun invoke(value: Int) {
        when (value) {
            R.string.import_optional_url -> activity.importConfigView.visibility = View.VISIBLE
            R.string.import_optional_hand -> KeyDetailActivity.start(activity, null)
            R.string.import_optional_copy -> {
                val clipboard =
                    activity.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clipData = clipboard.primaryClip
                // A missing clip, a first item with no text, or any failure while reading it all
                // become an empty string, so one check below covers every bad case.
                val content = try {
                    if (clipData != null) {
                        clipData.getItemAt(0).text ?: ""
                    } else {
                        ""
                    }
                } catch (e: Exception) {
                    ""
                }
                if (content.isEmpty()) {
                    ToastHelper.showToast(R.string.import_optional_error_tips)
                } else {
                    val url = KeyManager.addKey(content.toString())
                    // A null from addKey gets the same error toast as empty text. A non-null
                    // result shows nothing here.
                    if (url == null) {
                        ToastHelper.showToast(R.string.import_optional_error_tips)
                    }
                }
            }
        }
        MainActivity.getImportBottomOptionalViewOf(activity).visibility = View.GONE
    }
}
