/*
 * Unregisters the network callback when the owning Compose effect is disposed, so it stops writing
 * state.
 */
package com.galvatia.product.android.ui.chat

import android.net.ConnectivityManager

import androidx.compose.runtime.DisposableEffectResult

internal class NetworkCallbackDisposable(
    private val manager: ConnectivityManager,
    private val callback: NetworkAvailableCallback,
) : DisposableEffectResult {
    override fun dispose() {
        manager.unregisterNetworkCallback(callback)
    }
}
