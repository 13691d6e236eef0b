/*
 * Turns ConnectivityManager's default-network callbacks into a cold Flow. Each collector first
 * learns whether an active network exists, then gets true on onAvailable and false on onLost, with
 * repeated values dropped.
 */
package pelvorix.shadowferret.community.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Follows the default network: emits whether one is there now, then each change once.
 */
class NetworkMonitor(context: Context) {
    private val connectivityManager = context.getSystemService(ConnectivityManager::class.java)

    val isOnline: Flow<Boolean> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(true)
            }

            override fun onLost(network: Network) {
                trySend(false)
            }
        }
        // Sent before registering, so every collector gets an opening value; distinctUntilChanged
        // then hides the onAvailable that registration delivers for an existing default network.
        trySend(connectivityManager.activeNetwork != null)
        connectivityManager.registerDefaultNetworkCallback(callback)
        // Unregisters when the collector cancels; each collection registers its own callback.
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()
}
