package app.vpn.main

import com.manager.vp.SettingsActivity
import com.vpn.sharesites.R
import app.prefs.ThreadExecutor
import app.prefs.ToastUtils
import app.ui.dialog.DialogFactory

class UpdateDialogAction(private val owner: SettingsActivity, private val hasUpdate: Boolean?) : () -> Unit {
    override fun invoke() {
        if (!owner.isDestroyed) {
            if (hasUpdate == null) {
                ThreadExecutor.runOnMainThread(ToastUtils.ResToastTask(owner, R.string.update_already_release_tips))
            } else {
                owner.dialog?.dismiss()
                owner.dialog = DialogFactory.create(
                    owner,
                    owner.getString(R.string.update_title),
                    owner.getString(R.string.update_content),
                    R.string.positive,
                    R.string.negative,
                    { _, _ -> SurveyUtils.openStore(owner) },
                    if (hasUpdate) {
                        null
                    } else {
                        { _, _ -> }
                    }
                ).apply { show() }
            }
        }
    }
}
