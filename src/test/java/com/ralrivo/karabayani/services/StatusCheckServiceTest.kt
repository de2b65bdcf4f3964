/*
 * Tests StatusCheckService against the stub server. The campaign is downloaded into the database
 * and the server's status is set through its admin endpoint. In the first test, a network becoming
 * available triggers a check, which reports the change and marks the campaign inactive; stop must
 * then remove the callback that start registered. In the second test the check fails against a
 * closed port and must change nothing.
 */
package com.ralrivo.karabayani.services

import android.net.ConnectivityManager
import com.ralrivo.karabayani.core.AppConfig
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.remote.ApiService
import com.ralrivo.karabayani.testing.StubServer
import com.ralrivo.karabayani.testing.awaitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class StatusCheckServiceTest {

    private val context = RuntimeEnvironment.getApplication()
    private val db = DatabaseHelper(context)
    /**
     * A thread-safe list, because awaitUntil reads it while the service may add events from
     * another thread.
     */
    private val events = CopyOnWriteArrayList<StatusChangeEvent>()
    private val service = StatusCheckService(context).apply { onStatusChanged = { events.add(it) } }

    @Before
    fun startServer() = StubServer.start(context)

    private fun setServerStatus(status: String) =
        StubServer.post("/__admin/set_status", """{"type": "campaign", "group_code": "ZND24SANTE01", "status": "$status"}""")

    private fun downloadCampaign() =
        db.saveSyncedCampaign(ApiService.syncDownload(27, "supervisor", null, ApiService.getDeviceInfo()).getOrThrow())

    @Test
    fun statusChangedOnServerIsSeenAndStopUnregistersTheNetworkCallback() {
        downloadCampaign()
        setServerStatus("suspended")

        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        // Records the callbacks present before start, so the one that start registers can be found
        // by difference.
        val others = connectivity.networkCallbacks.toSet()
        service.start()
        (connectivity.networkCallbacks - others).single().onAvailable(ShadowNetwork.newInstance(1))
        awaitUntil { events.isNotEmpty() }
        service.stop()

        // Exactly one event, carrying the old status active and the new status suspended.
        assertEquals(listOf(StatusChangeEvent.CampaignStatusChanged(12, "Enquête santé et eau Zinder 2025", "active", "suspended")), events)
        assertFalse(db.isCampaignActive("ZND24SANTE01"))
        assertEquals(others, connectivity.networkCallbacks.toSet())
    }

    @Test
    fun failedCheckLeavesAnInactiveCampaignInactive() {
        // The status is set to suspended before the download, so the campaign is stored inactive
        // from the start.
        setServerStatus("suspended")
        downloadCampaign()
        // Binds a free port and closes it at once, so nothing listens there and the status request
        // fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        AppConfig.setBaseUrl(context, "http://127.0.0.1:$closedPort/backend/")

        runBlocking { service.checkAllStatuses() }

        // A failed check reports no change and leaves the stored status as it was downloaded.
        assertTrue(events.isEmpty())
        assertFalse(db.isCampaignActive("ZND24SANTE01"))
    }
}
