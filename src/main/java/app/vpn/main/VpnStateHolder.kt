/*
 * A process-wide holder of the last reported connect state, which also registers the receiver that
 * updates it.
 */
package app.vpn.main

import android.content.Context
import android.content.IntentFilter
import android.os.Build
import com.manager.vp.App

object VpnStateHolder {

    var connectState = VpnState.DEFAULT

    fun registerConnectReceiver(app: App) {
        val receiver = ConnectStateReceiver()
        val filter = IntentFilter()
        filter.addAction("com.v2ray.ang.action.activity")
        // From Android 13 a receiver registered at runtime must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED keeps other apps from sending broadcasts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            app.registerReceiver(receiver, filter)
        }
    }

    enum class VpnState {
        CONNECTED, DEFAULT
    }
}
