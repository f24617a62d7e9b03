/*
 * Carries out the option picked for a key: connect starts the VPN, and detail opens the key screen
 * and records the key for rewards. Both paths require key.isAccessable(); otherwise the gold-lack
 * view is shown instead. The option sheet is hidden in every case.
 */
package app.vpn.main

import android.net.VpnService
import android.view.View
import com.manager.vp.KeyDetailActivity
import com.manager.vp.MainActivity
import com.manager.vp.model.Key
import com.vpn.sharesites.R
import app.prefs.CoinCostTask
import app.prefs.TaskManager
import app.prefs.ThreadExecutor
import app.prefs.VmessParser

class KeyConnectAction(private val activity: MainActivity, private val key: Key) : (Int) -> Unit {
    override fun invoke(v: Int) {
        if (key.isAccessable()) {
            when (v) {
                R.string.connect_vp -> {
                    ThreadExecutor.runOnMainThread(CoinCostTask(key.coinCost))
                    val intent = VpnService.prepare(activity)
                    // VpnService.prepare returns null when VPN permission is already granted.
                    // Otherwise the key is kept on the activity while the system consent screen
                    // runs, and the coin cost task above has already been posted either way.
                    if (intent == null) {
                        val config = VmessParser.parseServer(key.url)
                        config?.let { VmessParser.startVpn(activity, it) }
                    } else {
                        activity.pendingKey = key
                        activity.startActivityForResult(intent, 0)
                    }
                }
                R.string.got_key_detail -> {
                    KeyDetailActivity.start(activity, key)
                    ThreadExecutor.runOnMainThread(CoinCostTask(key.coinCost))
                    // Checking contains first keeps each key in rewardList at most once.
                    if (!TaskManager.rewardList.contains(key)) {
                        TaskManager.rewardList.add(key)
                    }
                }
            }
        } else {
            MainActivity.showGoldLackView(activity)
        }
        MainActivity.getImportBottomOptionalViewOf(activity).visibility = View.GONE
    }
}
