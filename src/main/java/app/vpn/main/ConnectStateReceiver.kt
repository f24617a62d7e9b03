/*
 * Receives connect broadcasts, logs them when ShareVpnSettings is enabled, records in
 * VpnStateHolder whether the VPN counts as connected, and announces the change on the EventBus.
 * VpnStateHolder.registerConnectReceiver registers this receiver. The posted ConnectStateEvent is
 * created with no arguments, so subscribers read VpnStateHolder.connectState for the value.
 */
package app.vpn.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.prefs.ShareVpnSettings
import app.prefs.LogUtils
import com.manager.vp.model.ConnectStateEvent
import org.greenrobot.eventbus.EventBus

class ConnectStateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent == null) {
            return
        } else {
            // A missing extra yields -1, which falls through to DEFAULT below.
            val keyStatus = intent.getIntExtra("key", -1)
            val keyResult = intent.getStringExtra("content")
            val message = ConnectLogMessage(keyStatus, keyResult)
            if (ShareVpnSettings.enabled) {
                LogUtils.log(ShareVpnSettings.tag + "_dbtest", 1, LogUtils.formatLogLine(message))
            }
            VpnStateHolder.connectState = if (keyStatus == 31) {
                VpnStateHolder.VpnState.CONNECTED
            } else {
                VpnStateHolder.VpnState.DEFAULT
            }
            EventBus.getDefault().post(ConnectStateEvent())
        }
    }
}
