/*
 * Polls a remote service for the status of each locally synced campaign and of the current agent,
 * writes any change to the local database and reports it through onStatusChanged. getInstance
 * keeps one instance per process, built on the application context. start registers a network
 * callback that runs a check two seconds after a matching network appears, and it launches a loop
 * that checks every five minutes while internet is available. stop undoes both. In each pass,
 * campaigns are checked before the agent, and errors are logged rather than thrown.
 */
package com.ralrivo.karabayani.services

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import com.ralrivo.karabayani.core.AppConfig
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.remote.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StatusCheckService(private val context: Context) {

    private val dbHelper = DatabaseHelper(context)
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and stop cancels only the
     * children, so the scope can still launch work after a later start.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private val baseUrl: String
        get() = AppConfig.getBaseUrl(context)

    companion object {
        private const val TAG = "StatusCheckService"
        // 5 * 60 * 1000 = 300000 ms between periodic passes.
        private const val CHECK_INTERVAL_MS = 5 * 60 * 1000L // 5 minutes

        @Volatile
        private var instance: StatusCheckService? = null

        // Double-checked locking creates the instance once, so later calls ignore their context
        // argument. Using applicationContext keeps the singleton from holding an Activity.
        fun getInstance(context: Context): StatusCheckService {
            return instance ?: synchronized(this) {
                instance ?: StatusCheckService(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    /**
     * Stops start from registering a second callback. The loop in startPeriodicCheck also reads it
     * on each turn.
     */
    private var isRunning = false
    private var periodicJob: Job? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * The service's own checks invoke this from a coroutine on Dispatchers.IO, not the main
     * thread. A direct checkAllStatuses call invokes it from the caller's context.
     */
    var onStatusChanged: ((StatusChangeEvent) -> Unit)? = null

    fun start() {
        // Repeated calls do nothing until stop clears the flag.
        if (isRunning) return
        isRunning = true

        Log.d(TAG, "Démarrage du service de vérification des statuts")

        // Démarrer la vérification périodique
        registerNetworkCallback()
        startPeriodicCheck()
    }

    fun stop() {
        isRunning = false
        periodicJob?.cancel()
        // Unregisters only when registration succeeded, then clears the field so a second stop
        // does nothing here.
        networkCallback?.let { (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) }
        networkCallback = null
        // Also cancels delayed network-triggered checks and forceCheck runs that are still
        // pending.
        serviceScope.coroutineContext.cancelChildren()
        Log.d(TAG, "Service de vérification arrêté")
    }

    private fun registerNetworkCallback() {
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            // Matches networks that have internet capability and use either Wi-Fi or cellular
            // transport.
            val networkRequest = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build()

            connectivityManager.registerNetworkCallback(
                networkRequest,
                object : ConnectivityManager.NetworkCallback() {
                    // This can fire once for each matching network, and each time it launches its
                    // own delayed pass.
                    override fun onAvailable(network: Network) {
                        Log.d(TAG, "Connexion Internet disponible - Lancement de la vérification")
                        // Attendre un peu avant de vérifier
                        serviceScope.launch {
                            delay(2000)
                            checkAllStatuses()
                        }
                    }

                    override fun onLost(network: Network) {
                        Log.d(TAG, "Connexion Internet perdue")
                    }
                }.also { networkCallback = it }
            )
        } catch (e: Exception) {
            // The also block assigns the field before registerNetworkCallback runs, so a failed
            // registration must clear it to keep stop from unregistering a callback that was never
            // registered.
            networkCallback = null
            Log.e(TAG, "Erreur lors de l'enregistrement du callback réseau", e)
        }
    }

    private fun startPeriodicCheck() {
        periodicJob?.cancel()
        periodicJob = serviceScope.launch {
            // The first pass runs at once, then one pass every interval. Starting at t=0 gives
            // passes at 0, 300000 and 600000 ms. When no network is available, the pass is skipped
            // but the full delay still applies.
            while (isActive && isRunning) {
                if (isNetworkAvailable()) {
                    checkAllStatuses()
                }
                delay(CHECK_INTERVAL_MS)
            }
        }
    }

    /**
     * Failures inside a single campaign are caught per campaign. An exception from reading the
     * campaign list reaches the catch here and skips the agent check.
     */
    suspend fun checkAllStatuses() {
        Log.d(TAG, "Vérification des statuts en cours...")

        try {
            // 1. Vérifier les groupes/campagnes
            checkCampaignsStatus()

            // 2. Vérifier l'agent connecté
            checkCurrentAgentStatus()

            Log.d(TAG, "Vérification des statuts terminée")
        } catch (e: Exception) {
            Log.e(TAG, "Erreur lors de la vérification des statuts", e)
        }
    }

    private suspend fun checkCampaignsStatus() {
        val campaigns = dbHelper.getSyncedCampaigns()

        for (campaign in campaigns) {
            try {
                val result = withContext(Dispatchers.IO) {
                    ApiService.checkCampaignStatus(
                        campaign.groupCode
                    )
                }

                result.fold(
                    onSuccess = { response ->
                        val serverStatus = response.status?.lowercase() ?: "active"
                        val currentStatus = campaign.campaignStatus?.lowercase() ?: "active"

                        if (serverStatus != currentStatus) {
                            Log.w(TAG, "Changement de statut campagne ${campaign.campaignName}: $currentStatus -> $serverStatus")

                            // Mettre à jour dans la base locale
                            dbHelper.updateCampaignStatus(
                                campaign.campaignId,
                                campaign.groupCode,
                                serverStatus
                            )

                            // Notifier le changement de statut
                            onStatusChanged?.invoke(
                                StatusChangeEvent.CampaignStatusChanged(
                                    campaignId = campaign.campaignId,
                                    campaignName = campaign.campaignName,
                                    oldStatus = currentStatus,
                                    newStatus = serverStatus
                                )
                            )
                        }
                    },
                    onFailure = { error ->
                        Log.e(TAG, "Erreur vérification campagne ${campaign.campaignName}: ${error.message}")
                    }
                )
            } catch (e: Exception) {
                // One failing campaign is logged, and the loop continues with the next.
                Log.e(TAG, "Exception lors de la vérification de la campagne ${campaign.campaignName}", e)
            }
        }
    }

    private suspend fun checkCurrentAgentStatus() {
        val currentAgent = dbHelper.getCurrentAgent()

        // With no current agent, nothing is requested or reported.
        if (currentAgent == null) {
            Log.d(TAG, "Aucun agent connecté à vérifier")
            return
        }

        try {
            val result = withContext(Dispatchers.IO) {
                ApiService.checkAgentStatus(
                    currentAgent.id
                )
            }

            result.fold(
                onSuccess = { status ->
                    val serverStatus = status.status?.lowercase() ?: "active"
                    val serverSynchronized = status.isSynchronized

                    // Vérifier si l'agent n'est plus actif ou synchronisé
                    val isAgentStillValid = (serverStatus == "active" || serverStatus == "actif") && serverSynchronized

                    if (!isAgentStillValid) {
                        Log.w(TAG, "Agent ${currentAgent.first_name} ${currentAgent.last_name} n'est plus actif: $serverStatus, synchronized: $serverSynchronized")

                        // Mettre à jour localement
                        dbHelper.updateAgentStatus(currentAgent.id, serverStatus, serverSynchronized)

                        // This point is reached only for an invalid agent, so hasWriteAccess is
                        // always false here. A valid agent produces no event or database update.
                        onStatusChanged?.invoke(
                            StatusChangeEvent.AgentStatusChanged(
                                agentId = currentAgent.id,
                                agentName = "${currentAgent.first_name} ${currentAgent.last_name}",
                                newStatus = serverStatus,
                                hasWriteAccess = isAgentStillValid
                            )
                        )
                    }
                },
                onFailure = { error ->
                    Log.e(TAG, "Erreur vérification agent: ${error.message}")
                }
            )
        } catch (e: Exception) {
            Log.e(TAG, "Exception lors de la vérification de l'agent", e)
        }
    }

    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Returns false when there is no active network or it reports no capabilities. Otherwise
        // it tests only the internet capability.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Runs one pass in the background, whether or not start was called. A later stop cancels it.
     */
    fun forceCheck() {
        serviceScope.launch {
            if (isNetworkAvailable()) {
                checkAllStatuses()
            }
        }
    }

}
