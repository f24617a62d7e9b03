/*
 * A dialog handler that only dismisses the dialog it receives.
 */
package app.prefs

import android.app.Dialog

object DismissDialogAction : Function1<Dialog, Unit> {
    override fun invoke(dialog: Dialog) {
        dialog.dismiss()
    }
}
