/*
 * Keeps a Compose state flag in step with network reachability as the connectivity manager reports
 * changes.
 */
package com.galvatia.product.android.ui.chat

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import androidx.compose.runtime.MutableState

internal class NetworkAvailableCallback(
    private val available: MutableState<Boolean>,
    private val manager: ConnectivityManager,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        available.value = true
    }

    /**
     * Another network may still be up, so this asks currentlyAvailable instead of setting false.
     */
    override fun onLost(network: Network) {
        available.value = currentlyAvailable(manager)
    }

    override fun onCapabilitiesChanged(
        network: Network,
        capabilities: NetworkCapabilities,
    ) {
        // This can clear the flag on a connected network that lacks internet capability.
        available.value = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
