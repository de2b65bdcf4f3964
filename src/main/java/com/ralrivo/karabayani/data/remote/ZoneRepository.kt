/*
 * Gets the active campaign's GPS zones, from the local cache or from the server. getActiveZones
 * only reads what DatabaseHelper has cached. syncZones sends a GET built from AppConfig's base
 * URL, parses the JSON body with Gson into ZonesApiResponse, and turns each zone into a
 * CampaignZone stamped with the response's campaign id and sync time. It then hands the list to
 * DatabaseHelper.syncCampaignZones. Both calls run on Dispatchers.IO. syncZones reports failures
 * as SyncZonesResult.Error and does not throw them.
 */
package com.ralrivo.karabayani.data.remote

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.ralrivo.karabayani.core.AppConfig
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.models.CampaignZone
import com.ralrivo.karabayani.data.models.ZonesApiResponse
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Zones GPS de la campagne : cache local (campaign_zones) et synchronisation depuis le serveur
 * (GET get-zones.php?group_code=…&agent_id=…).
 */
class ZoneRepository(context: Context) {

    companion object {
        private const val TAG = "ZoneRepository"
        private const val TIMEOUT = 15000
    }

    /**
     * The repository keeps only the application context, so holding it does not keep an Activity
     * alive.
     */
    private val appContext = context.applicationContext
    private val dbHelper = DatabaseHelper(appContext)

    /**
     * Zones de la campagne active en cache local.
     */
    suspend fun getActiveZones(): List<CampaignZone> = withContext(Dispatchers.IO) {
        dbHelper.getZonesForActiveCampaign()
    }

    /**
     * Télécharge les zones du groupe (et de l'agent) et les enregistre en cache local.
     */
    suspend fun syncZones(groupCode: String, agentId: Int): SyncZonesResult = withContext(Dispatchers.IO) {
        try {
            // Only the group code is URL-encoded because it is free text; agentId is an Int. The
            // base URL always ends with "/", so the file name is appended directly.
            val url = URL("${AppConfig.getBaseUrl(appContext)}get-zones.php?group_code=${URLEncoder.encode(groupCode, "UTF-8")}&agent_id=$agentId")
            val conn = url.openConnection() as HttpURLConnection
            conn.apply {
                requestMethod = "GET"
                connectTimeout = TIMEOUT
                readTimeout = TIMEOUT
            }

            // Reading responseCode sends the request. When the code is not 200 the error stream is
            // read instead, so a JSON error body from the server can still be parsed for its
            // message.
            val responseCode = conn.responseCode
            val response = BufferedReader(
                InputStreamReader(
                    if (responseCode == 200) conn.inputStream else conn.errorStream
                )
            ).use { it.readText() }
            Log.d(TAG, "Zones response ($responseCode): ${response.take(300)}")
            // The body has already been read in full by the use block, so disconnecting here loses
            // nothing.
            conn.disconnect()

            val apiResponse = Gson().fromJson(response, ZonesApiResponse::class.java)
            if (apiResponse == null || !apiResponse.success) {
                // A null parse result or success=false returns before anything is cached. Without
                // a server message the text falls back to the HTTP code, e.g. "Erreur serveur
                // (500)".
                return@withContext SyncZonesResult.Error(apiResponse?.message ?: "Erreur serveur ($responseCode)")
            }

            val campaignId = apiResponse.campaignId ?: 0
            val syncAt = apiResponse.syncAt ?: ""
            // A missing zones array becomes an empty list, and that list is still passed to
            // syncCampaignZones.
            val zones = apiResponse.zones.orEmpty().map { it.toCampaignZone(campaignId, syncAt) }
            val saved = dbHelper.syncCampaignZones(zones)
            Log.d(TAG, "$saved zone(s) enregistrée(s) pour la campagne $campaignId")

            SyncZonesResult.Success(zones, campaignId, apiResponse.campaignName ?: "", apiResponse.bounds)
        } catch (e: Exception) {
            Log.e(TAG, "Erreur syncZones: ${e.message}", e)
            SyncZonesResult.Error(e.message ?: "Erreur de connexion")
        }
    }
}
