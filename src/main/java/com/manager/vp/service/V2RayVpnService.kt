/*
 * Foreground VPN service around V2RayCore. Each start command posts the notification, (re)starts
 * the core with the stored config, opens a VPN interface carrying all IPv4 traffic and watches
 * non-VPN internet networks. Stopping tears this down and ends the service, whether it comes from
 * the broadcast, a revoke or a failed start. releaseResources is the single cleanup path and
 * tolerates being called when nothing is held.
 */
package com.manager.vp.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import app.network.UnderlyingNetworkCallback
import app.prefs.BroadcastSender
import com.manager.vp.App
import com.vpn.sharesites.R
import v2ray.core.V2RayCore
import java.net.InetAddress

/**
 * Runs the config that VmessParser.startVpn left in "pref_v2ray_config" behind a VPN interface.
 * It reports 31 (connected) or 41 (stopped) on com.v2ray.ang.action.activity and stops on key 4
 * of com.v2ray.ang.action.service.
 */
class V2RayVpnService : VpnService() {

    val core = V2RayCore()

    private var vpnInterface: ParcelFileDescriptor? = null

    private var networkCallback: UnderlyingNetworkCallback? = null

    private val serviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing extra reads as -1, so only an explicit key 4 stops the service.
            if (intent?.getIntExtra("key", -1) == 4) {
                stopV2Ray()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter()
        filter.addAction("com.v2ray.ang.action.service")
        // On TIRAMISU and later the receiver is registered as not exported, so other apps'
        // broadcasts don't reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(serviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(serviceReceiver, filter)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Foreground status is taken first, before the core start and the interface setup.
        showNotification()
        startV2Ray()
        return START_STICKY
    }

    private fun startV2Ray() {
        // A new start while running switches to the config now in the preferences.
        if (core.isRunning) {
            core.stop()
            releaseResources()
        }
        val preference = (application as App).defaultDPreference
        val config = preference.getPrefString("pref_v2ray_config", "")
        // If the core rejects the config, the service stops itself and reports the stopped code
        // before any interface exists.
        if (!core.start(config)) {
            stopV2Ray()
            return
        }

        val builder = Builder()
        builder.setSession(preference.getPrefString("pref_v2ray_config_name", ""))
        builder.setMtu(1500)
        // A /30 interface address plus a default route with prefix 0 send all IPv4 traffic through
        // the interface.
        builder.addAddress(InetAddress.getByName("10.10.10.1"), 30)
        builder.addRoute(InetAddress.getByName("0.0.0.0"), 0)
        builder.addDnsServer(InetAddress.getByName("1.1.1.1"))
        // Null when the app is not prepared; startVpn is reached only after consent.
        vpnInterface = builder.establish()

        val connectivity = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        // The request matches internet networks that are not VPNs, the uplinks beneath this
        // tunnel; UnderlyingNetworkCallback handles them.
        val callback = UnderlyingNetworkCallback(this)
        connectivity.registerNetworkCallback(request, callback)
        networkCallback = callback

        BroadcastSender.sendContent(this, 31, "")
    }

    /**
     * Stops the core, releases the callback and interface, reports 41, drops the notification and
     * ends the service.
     */
    private fun stopV2Ray() {
        core.stop()
        releaseResources()
        BroadcastSender.sendContent(this, 41, "")
        stopForeground(true)
        stopSelf()
    }

    private fun releaseResources() {
        // Each release has its own try, so a failed unregister still lets the interface close.
        networkCallback?.let {
            try {
                (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                    .unregisterNetworkCallback(it)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Fields are nulled so a second call, from onDestroy after stopV2Ray, does nothing.
        networkCallback = null
        try {
            vpnInterface?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        vpnInterface = null
    }

    private fun showNotification() {
        val channelId = "v2ray_service"
        // Channels exist only from O on; creating an existing channel again has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW
            )
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(
                (application as App).defaultDPreference.getPrefString("pref_v2ray_config_name", "")
            )
            .setOngoing(true)
            .build()
        startForeground(1, notification)
    }

    override fun onRevoke() {
        // Called when the system takes the VPN away; the service shuts down as on a stop
        // broadcast.
        stopV2Ray()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(serviceReceiver)
        if (core.isRunning) {
            core.stop()
        }
        releaseResources()
    }
}
