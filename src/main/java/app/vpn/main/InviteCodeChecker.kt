package app.vpn.main

import app.prefs.TaskManager
import app.prefs.ToastUtils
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
                ToastUtils.show(R.string.invited_code_error_tips)
            }
        } catch (e: Exception) {
            ToastUtils.show(R.string.invited_code_error_tips)
        }
    }

    companion object {
        @JvmField
        val INSTANCE = InviteCodeChecker()
    }
}
