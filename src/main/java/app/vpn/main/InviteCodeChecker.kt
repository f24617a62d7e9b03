/*
 * Claims the invite reward only for a code of exactly six characters. Any other length, or any
 * exception while checking or claiming, shows the invite-code error toast.
 */
package app.vpn.main

import app.prefs.TaskManager
import app.prefs.ToastHelper
import com.vpn.sharesites.R

class InviteCodeChecker : (String) -> Unit {
    override fun invoke(text: String) {
        try {
            if (text.length == 6) {
                for (i in 0..5) {
                    text[i]
                }
                TaskManager.claimInviteReward()
            } else {
                ToastHelper.showToast(R.string.invited_code_error_tips)
            }
        } catch (e: Exception) {
            ToastHelper.showToast(R.string.invited_code_error_tips)
        }
    }

    companion object {
        /**
         * Exposes the shared instance to Java callers as a plain static field.
         */
        @JvmField
        val INSTANCE = InviteCodeChecker()
    }
}
