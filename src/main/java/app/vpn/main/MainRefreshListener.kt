/*
 * On pull-to-refresh, shows an interstitial ad when ConfigManager allows ads, then reloads the
 * keys either way.
 */
package app.vpn.main

import com.manager.vp.MainActivity
import app.prefs.ConfigManager
import app.widget.loadmore.RefreshListener

class MainRefreshListener(private val activity: MainActivity) : RefreshListener {
    override fun onRefresh() {

        if (ConfigManager.isOpenAd()) {
            MainActivity.showInterstitialAd(activity)
        }
        MainActivity.reloadKeysFor(activity)
    }
}
