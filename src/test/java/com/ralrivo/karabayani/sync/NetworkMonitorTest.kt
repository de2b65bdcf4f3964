/*
 * Checks that a network-lost callback fired on a background thread reaches NetworkMonitor's
 * listeners on the main thread. The listener records the thread on which it sees OFFLINE.
 */
package com.ralrivo.karabayani.sync

import android.net.ConnectivityManager
import android.os.Looper
import com.ralrivo.karabayani.testing.awaitUntil
import com.ralrivo.karabayani.utils.NetworkMonitor
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetworkMonitorTest {

    @Test
    fun lostNetworkReachesTheListenersOnTheMainThread() {
        val app = RuntimeEnvironment.getApplication()
        // The network is taken before going offline, since offline() clears the active network.
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetwork
        CampaignFixture.offline(app)
        val monitor = NetworkMonitor(app)
        var listenerThread: Thread? = null
        monitor.addListener(object : NetworkMonitor.ConnectionListener {
            override fun onConnectionChanged(state: NetworkMonitor.ConnectionState, quality: NetworkMonitor.ConnectionQuality, isOnline: Boolean) {
                if (state == NetworkMonitor.ConnectionState.OFFLINE) listenerThread = Thread.currentThread()
            }
        })
        monitor.startMonitoring()

        // single() also checks that startMonitoring registered exactly one callback.
        val callback = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.single()
        // join makes onLost finish on its own thread before the wait starts. The listener call may
        // arrive later through the main looper.
        Thread { callback.onLost(network) }.apply { start(); join() }
        awaitUntil { listenerThread != null }

        // assertSame compares the thread objects, so only the main thread passes.
        assertSame(Looper.getMainLooper().thread, listenerThread)
    }
}
