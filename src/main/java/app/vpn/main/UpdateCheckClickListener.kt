/*
 * Requests the remote config on click. It then posts UpdateDialogAction to the main thread with
 * the returned update flag, which may be null.
 */
package app.vpn.main

import android.view.View
import com.manager.vp.SettingsActivity
import app.keyfetch.KeyRepository
import app.prefs.ThreadExecutor
import app.prefs.ConfigUpdateHandler

// 处理版本升级
class UpdateCheckClickListener(private val activity: SettingsActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        KeyRepository.fetchConfig(ConfigUpdateHandler { hasUpdate: Boolean? ->
            ThreadExecutor.runOnMainThread(UpdateDialogAction(activity, hasUpdate))
        })
    }
}
