/*
 * Reports whether the device is connected, using ConnectivityManager. Each subscription registers
 * a default-network callback and emits the current status first. Each callback then reads the
 * status again and emits it. Repeats are dropped, and disposing unregisters the callback.
 */
package com.welredor.android.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import io.reactivex.Observable

/**
 * The device's connectivity from ConnectivityManager: the current status, then each change.
 */
class NetworkConnectivityProvider(context: Context) {
    enum class Status { CONNECTED, NOT_CONNECTED }

    /**
     * The system service is looked up once for the provider's lifetime.
     */
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Each subscriber gets its own callback registration.
     */
    fun observeNetworkConnectivity(): Observable<Status> =
        Observable.create<Status> { emitter ->
            val callback = object : ConnectivityManager.NetworkCallback() {
                // The status is read from the active network rather than from the callback's
                // network, so both events can emit either value.
                override fun onAvailable(network: Network) = emitter.onNext(status())
                override fun onLost(network: Network) = emitter.onNext(status())
            }
            // The current status is emitted before registering, so subscribers get a value at
            // once.
            emitter.onNext(status())
            // Needs API 24 or higher.
            connectivityManager.registerDefaultNetworkCallback(callback)
            // Disposing the subscription unregisters the callback.
            emitter.setCancellable { connectivityManager.unregisterNetworkCallback(callback) }
        }.distinctUntilChanged()

    /**
     * activeNetworkInfo and isConnected are deprecated, so the warning is silenced.
     */
    @Suppress("DEPRECATION")
    private fun status(): Status =
        if (connectivityManager.activeNetworkInfo?.isConnected == true) Status.CONNECTED else Status.NOT_CONNECTED
}
