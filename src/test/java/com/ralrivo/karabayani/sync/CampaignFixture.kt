package com.ralrivo.karabayani.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.remote.ApiService
import com.ralrivo.karabayani.testing.StubServer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The stand-in's campaign ZND24SANTE01 (campaign-supervisor 27) downloaded and stored the way
 * AgentSelectionActivity stores it, for agent 203 or for supervisor 5.
 */
object CampaignFixture {
    const val GROUP_CODE = "ZND24SANTE01"

    fun download(context: Context, supervisor: Boolean = false): DatabaseHelper {
        StubServer.start(context)
        val data = ApiService.syncDownload(27, if (supervisor) "supervisor" else "agent", if (supervisor) null else 203,
            ApiService.getDeviceInfo()).getOrThrow()
        val db = DatabaseHelper(context)
        db.saveSyncedCampaign(data)
        db.saveFieldAgents(data.field_agents)
        if (supervisor) db.setCurrentUserAsSupervisor(5, data.supervisor.name, GROUP_CODE)
        else db.setCurrentUserAsAgent(203, "Rabi Souley", GROUP_CODE)
        db.setActiveCampaign(data.campaign.id, GROUP_CODE, data.campaign.name)
        return db
    }

    /** The active network reports Internet over Wi-Fi (Robolectric's reports no capabilities). */
    fun online(context: Context) {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
    }

    /** No active network: NetworkMonitor (dashboard) then stays offline and pings no outside host. */
    fun offline(context: Context) {
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
    }
}
