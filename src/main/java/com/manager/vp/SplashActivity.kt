/*
 * Shows a splash screen and then sends message 1 to a Handler backed by RestartMainHandler after a
 * delay. With ads on, it starts loading the banner and waits 5 s on the first launch in the
 * process and 3 s after that; without ads it waits 1 s.
 */
package com.manager.vp

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import app.vpn.main.RestartMainHandler
import app.prefs.ConfigManager
import com.ad.a.AdBanner
import com.vpn.sharesites.R

class SplashActivity : Activity() {

    companion object {

        var isFirstLaunch = true

    }

    private val handler: Handler by lazy {
        Handler(RestartMainHandler(this@SplashActivity))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        if (ConfigManager.isOpenAd()) {
            val ad = findViewById<AdBanner>(R.id.preload_ad)
            ad.startLoading(this)
            if (isFirstLaunch) {
                handler.sendEmptyMessageDelayed(1, 5000)
                isFirstLaunch = false
            } else {
                handler.sendEmptyMessageDelayed(1, 3000)
            }
        } else {
            handler.sendEmptyMessageDelayed(1, 1000)
        }
        // Cleared on every path, so a first launch without ads still makes later launches with ads
        // wait 3 s.
        isFirstLaunch = false
    }

}
