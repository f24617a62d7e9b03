/*
 * Keeps the VPN service's underlying network set to the network this callback reports: the network
 * is set when it becomes available or its capabilities change, and cleared when it is lost.
 */
package app.network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService

internal class UnderlyingNetworkCallback(private val owner: VpnService) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        owner.setUnderlyingNetworks(arrayOf<Network>(network))
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities?) {
        owner.setUnderlyingNetworks(arrayOf<Network>(network))
    }

    override fun onLost(network: Network) {
        // Passing null hands the choice of underlying network back to the system.
        owner.setUnderlyingNetworks(null)
    }
}
