/*
 * Small context helpers: copy text to the system clipboard as plain text under a label, and format
 * a string resource with arguments through Context.getString.
 */
package common.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object ContextUtils {
    @JvmStatic
    fun copyToClipboard(context: Context, label: String, text: CharSequence) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    }

    @JvmStatic
    fun getFormattedString(context: Context, resId: Int, vararg args: Any): String {
        return context.getString(resId, *args)
    }
}
