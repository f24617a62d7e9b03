/*
 * Reacts to an update check on the settings screen. A null result shows the already-released
 * toast; otherwise an update dialog replaces any dialog already open. Nothing happens once the
 * activity is destroyed.
 */
package app.vpn.main

import com.manager.vp.SettingsActivity
import com.vpn.sharesites.R
import app.prefs.ToastHelper
import app.vpn.main.ui.dialog.DialogFactory
import unnamed.SettingsDialogDismissAction

class UpdateDialogAction(val owner: SettingsActivity, private val hasUpdate: Boolean?) : () -> Unit {
    override fun invoke() {
        if (!owner.isDestroyed) {
            if (hasUpdate == null) {
                ToastHelper.showToast(owner, R.string.update_already_release_tips)
            } else {
                // Dismissing the old dialog first leaves only the new one referenced by
                // owner.dialog.
                owner.dialog?.dismiss()
                owner.dialog = DialogFactory.create(
                    owner,
                    owner.getString(R.string.update_title),
                    owner.getString(R.string.update_content),
                    R.string.positive,
                    R.string.negative,
                    SettingsDialogDismissAction(0, this),
                    if (hasUpdate) {
                        // When hasUpdate is true no second action is passed; when it is false,
                        // SettingsDialogDismissAction with 1 is attached.
                        null
                    } else {
                        SettingsDialogDismissAction(1, this)
                    }
                ).apply { show() }
            }
        }
    }
}
