package com.manager.vp

import android.app.Application
import android.content.Context
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList
import ad.init.AdInitializer
import app.vpn.main.VpnStateHolder
import app.prefs.ConfigManager
import app.prefs.ShareReceiver
import app.prefs.ShareVpnSettings
import com.manager.vp.model.LangChangeEvent
import me.dozen.dpreference.DPreference
import org.greenrobot.eventbus.EventBus
import java.util.Locale

class App : Application() {

    val defaultDPreference: DPreference by lazy {
        DPreference(this@App, this@App.packageName + "_preferences")
    }

    /**
     * Read when the object is built and updated on each language change. If the locale lookup
     * throws, Chinese is used as the fallback language.
     */
    var language = try {
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            LocaleList.getDefault().get(0)
        else
            Locale.getDefault()).language
    } catch (e: Exception) {
        Locale.CHINA.language
    }

    companion object {
        lateinit var context: Application
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        val oldLanguage = language
        val newLanguage = try {
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                LocaleList.getDefault().get(0)
            else
                Locale.getDefault()).language
        } catch (e: Exception) {
            Locale.CHINA.language
        }
        // LangChangeEvent is posted only when the current locale language differs from the stored
        // language field, which then takes it. Other configuration changes post nothing.
        if (oldLanguage != newLanguage) {
            language = newLanguage
            EventBus.getDefault().post(LangChangeEvent())
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Set before any other setup, so App.context is already assigned when the calls below run.
        context = this

        val intentFilter = IntentFilter()
        intentFilter.addAction("com.svp.sh.intent.txt")
        // RECEIVER_NOT_EXPORTED lets only this app's own broadcasts reach ShareReceiver.
        // ShareDetailActivity's chooser callback sends this same action with this package set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            applicationContext.registerReceiver(ShareReceiver(), intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            applicationContext.registerReceiver(ShareReceiver(), intentFilter)
        }

        ConfigManager.loadConfig()

        AdInitializer.initialize(this)

        ShareVpnSettings.enabled = false
        ShareVpnSettings.tag = "ShareVpn"

        VpnStateHolder.registerConnectReceiver(this)
    }
}
