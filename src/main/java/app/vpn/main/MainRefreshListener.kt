package app.vpn.main

import com.manager.vp.MainActivity
import app.prefs.ConfigManager
import app.widget.loadmore.e_2

class MainRefreshListener(private val activity: MainActivity) : e_2 {
    override fun onRefresh() {

        if (ConfigManager.instance.isOpenAd()) {
            MainActivity.showInterstitialAd(activity)
        }
        MainActivity.reloadKeysFor(activity)
    }
}
