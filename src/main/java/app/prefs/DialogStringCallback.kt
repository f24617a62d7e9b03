/*
 * Wraps a string callback as a dialog handler that passes the value on first and then dismisses
 * the dialog.
 */
package app.prefs

import android.app.Dialog

class DialogStringCallback(private val callback: (String) -> Unit) : Function2<Dialog, String, Unit> {
    override fun invoke(dialog: Dialog, value: String) {
        callback.invoke(value)
        dialog.dismiss()
    }
}
