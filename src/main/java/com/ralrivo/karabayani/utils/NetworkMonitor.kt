/*
 * Tracks whether the device has a usable internet connection and how fast it is, for deciding when
 * to sync. Network callbacks, a 30-second repeating timer and the initial start all run
 * checkConnectionDetails. Each check reads the active network's transport and downstream bandwidth
 * on a worker thread, then pings a server. Results go back to the main looper through handler.
 * updateState stores the snapshot and notifies listeners only when something changed. A generation
 * counter discards results from checks that a newer check or a network loss has replaced.
 */
package com.ralrivo.karabayani.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

/**
 * Surveillance en temps réel de la qualité du réseau.
 * Permet d'adapter la synchronisation selon la connexion.
 */
class NetworkMonitor(private val context: Context) {

    companion object {
        private const val TAG = "NetworkMonitor"
        /**
         * The first periodic check runs one interval after startMonitoring, not straight away.
         */
        private const val CHECK_INTERVAL = 30000L // 30 secondes
        private const val PING_URL = "https://www.google.com"
        /**
         * Applies to both connect and read, so one ping can block its worker thread for about ten
         * seconds.
         */
        private const val PING_TIMEOUT = 5000
    }

    // ==================== ÉTATS DE CONNEXION ====================
    
    enum class ConnectionState {
        OFFLINE,        // Pas de connexion
        WIFI,           // WiFi détecté
        MOBILE,         // Réseau mobile
        /**
         * WIFI_SLOW and MOBILE_SLOW are never assigned in this class; checks produce only OFFLINE,
         * WIFI, MOBILE or UNKNOWN.
         */
        WIFI_SLOW,      // WiFi lent
        MOBILE_SLOW,    // Mobile lent
        UNKNOWN         // Inconnu
    }
    
    enum class ConnectionQuality {
        /**
         * Thresholds apply to linkDownstreamBandwidthKbps. NONE is also forced whenever the ping
         * fails.
         */
        NONE,           // Pas de connexion
        POOR,           // < 150 Kbps
        MODERATE,       // 150-550 Kbps
        GOOD,           // 550-2000 Kbps
        EXCELLENT       // >= 2000 Kbps
    }

    // ==================== LISTENERS ====================
    
    interface ConnectionListener {
        /**
         * Called on the main looper for updates, but on the caller's thread when fired from
         * addListener.
         */
        fun onConnectionChanged(state: ConnectionState, quality: ConnectionQuality, isOnline: Boolean)
    }

    // ==================== ATTRIBUTS ====================
    
    private val listeners = mutableListOf<ConnectionListener>()
    /**
     * currentState, currentQuality and isInternetAvailable form one snapshot. Only updateState
     * writes them, on the main looper.
     */
    private var currentState: ConnectionState = ConnectionState.UNKNOWN
    private var currentQuality: ConnectionQuality = ConnectionQuality.NONE
    private var isInternetAvailable: Boolean = false
    private var isMonitoring: Boolean = false
    
    private val handler = Handler(Looper.getMainLooper())
    private var connectivityManager: ConnectivityManager? = null
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Checks and network losses each increment this. A check's result is applied only if the
     * counter has not moved by the time its post runs.
     */
    private val checkGeneration = AtomicInteger(0)
    
    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            checkConnectionDetails()
        }
    }

    // ==================== DÉMARRAGE / ARRÊT ====================
    
    /**
     * Démarre la surveillance du réseau
     */
    fun startMonitoring() {
        // Repeat calls do nothing, so the callback is registered only once.
        if (isMonitoring) return
        isMonitoring = true
        
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        
        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Log.d(TAG, "Réseau disponible")
                checkConnectionDetails()
            }
            
            override fun onLost(network: Network) {
                Log.d(TAG, "Réseau perdu")
                // Incrementing here cancels any check already in flight, so its later result
                // cannot bring back an online state after the loss.
                checkGeneration.incrementAndGet()
                handler.post { updateState(ConnectionState.OFFLINE, ConnectionQuality.NONE, false) }
            }
            
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                checkConnectionDetails()
            }
        }
        
        // Only networks that declare the internet capability trigger these callbacks.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        
        // onAvailable and the initial check below can overlap. The generation counter keeps only
        // the result of the last one started.
        connectivityManager?.registerNetworkCallback(request, networkCallback!!)
        
        // Vérification initiale
        checkConnectionDetails()
        
        // Démarrer la surveillance périodique
        startPeriodicCheck()
        
        Log.d(TAG, "Surveillance réseau démarrée")
    }

    /**
     * Arrête la surveillance du réseau
     */
    fun stopMonitoring() {
        if (!isMonitoring) return
        isMonitoring = false
        
        networkCallback?.let {
            try {
                connectivityManager?.unregisterNetworkCallback(it)
            } catch (e: Exception) {
                Log.e(TAG, "Erreur unregister callback: ${e.message}")
            }
        }
        
        // A null token clears every pending post: the periodic runnable and any queued updateState
        // calls.
        handler.removeCallbacksAndMessages(null)
        Log.d(TAG, "Surveillance réseau arrêtée")
    }

    // ==================== GESTION DES LISTENERS ====================
    
    fun addListener(listener: ConnectionListener) {
        // Duplicate adds are ignored. A new listener gets the current snapshot at once, which is
        // UNKNOWN, NONE, false before the first check finishes.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
            listener.onConnectionChanged(currentState, currentQuality, isInternetAvailable)
        }
    }
    
    fun removeListener(listener: ConnectionListener) {
        listeners.remove(listener)
    }

    // ==================== ÉTATS PUBLICS ====================
    
    fun getCurrentState(): ConnectionState = currentState
    fun getCurrentQuality(): ConnectionQuality = currentQuality
    fun isOnline(): Boolean = isInternetAvailable
    
    /**
     * Vérifie si la connexion est bonne pour la synchronisation
     */
    fun isGoodForSync(): Boolean {
        // Needs a successful ping and at least 550 kbps. For example, 800 kbps with a successful
        // ping gives true, while 300 kbps is MODERATE and gives false.
        return isInternetAvailable && (currentQuality == ConnectionQuality.GOOD || 
                                       currentQuality == ConnectionQuality.EXCELLENT)
    }
    
    /**
     * Retourne une description de l'état actuel
     */
    fun getStateDescription(): String {
        // The offline test must come first. Ethernet is stored as WIFI, so it gets the WiFi
        // labels. UNKNOWN while online falls through to the last branch.
        return when {
            !isInternetAvailable -> "Hors ligne"
            currentState == ConnectionState.WIFI && currentQuality == ConnectionQuality.EXCELLENT -> "WiFi excellent"
            currentState == ConnectionState.WIFI && currentQuality == ConnectionQuality.GOOD -> "WiFi bon"
            currentState == ConnectionState.WIFI -> "WiFi faible"
            currentState == ConnectionState.MOBILE && (currentQuality == ConnectionQuality.GOOD ||
                                                       currentQuality == ConnectionQuality.EXCELLENT) -> "4G bon"
            currentState == ConnectionState.MOBILE -> "Réseau mobile"
            else -> "Connexion instable"
        }
    }
    
    fun getStateIcon(): String {
        return when {
            !isInternetAvailable -> "📵"
            currentQuality == ConnectionQuality.EXCELLENT -> "📶"
            currentQuality == ConnectionQuality.GOOD -> "📶"
            currentQuality == ConnectionQuality.MODERATE -> "📶"
            currentQuality == ConnectionQuality.POOR -> "📶"
            else -> "📵"
        }
    }
    
    fun getStateColor(): Int {
        return when {
            !isInternetAvailable -> Color.parseColor("#F44336")
            currentQuality == ConnectionQuality.EXCELLENT -> Color.parseColor("#4CAF50")
            currentQuality == ConnectionQuality.GOOD -> Color.parseColor("#8BC34A")
            currentQuality == ConnectionQuality.MODERATE -> Color.parseColor("#FF9800")
            currentQuality == ConnectionQuality.POOR -> Color.parseColor("#FF5722")
            else -> Color.parseColor("#9E9E9E")
        }
    }

    // ==================== FONCTIONS PRIVÉES ====================
    
    /**
     * Vérifie les détails de la connexion
     */
    private fun checkConnectionDetails() {
        // The counter is incremented on the calling thread before the worker starts, so
        // generations follow the order of calls.
        val generation = checkGeneration.incrementAndGet()
        // This work runs on a separate thread because pingServer does blocking network I/O, which
        // Android forbids on the main thread.
        Thread {
            // Without a manager nothing is posted and the state stays as it was.
            val cm = connectivityManager ?: return@Thread
            var newState = ConnectionState.UNKNOWN
            var newQuality = ConnectionQuality.NONE
            var hasInternet = false
            
            // Reads the system's active default network, not the network passed to the callback
            // that triggered the check.
            val network = cm.activeNetwork
            val capabilities = cm.getNetworkCapabilities(network)
            
            if (capabilities == null) {
                newState = ConnectionState.OFFLINE
            } else {
                // Type de connexion
                newState = when {
                    // WiFi wins when both WiFi and cellular transports are reported.
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionState.WIFI
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectionState.MOBILE
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ConnectionState.WIFI
                    else -> ConnectionState.UNKNOWN
                }
                
                // Qualité du réseau
                if (capabilities != null) {
                    // For example, 800 kbps gives GOOD and 120 kbps gives POOR. An unreported 0
                    // gives MODERATE.
                    val downSpeed = capabilities.linkDownstreamBandwidthKbps
                    
                    newQuality = when {
                        downSpeed >= 2000 -> ConnectionQuality.EXCELLENT
                        downSpeed >= 550 -> ConnectionQuality.GOOD
                        downSpeed >= 150 -> ConnectionQuality.MODERATE
                        downSpeed > 0 -> ConnectionQuality.POOR
                        else -> ConnectionQuality.MODERATE  // Débit inconnu (0) : MODERATE au lieu de NONE
                    }
                }
                
                // Vérifier accès Internet
                if (newState != ConnectionState.OFFLINE) {
                    // In this branch the state is never OFFLINE, so the ping always runs, UNKNOWN
                    // included.
                    hasInternet = pingServer()
                }
                
                // Sans Internet, la qualité est NONE
                if (!hasInternet && newQuality != ConnectionQuality.NONE) {
                    // For example, WiFi at 3000 kbps with a failed ping ends as WIFI, NONE,
                    // offline.
                    newQuality = ConnectionQuality.NONE
                }
            }
            
            handler.post {
                // Skips the update when a newer check or a loss has happened since this one
                // started.
                if (generation == checkGeneration.get()) {
                    updateState(newState, newQuality, hasInternet)
                }
            }
        }.start()
    }

    /**
     * Teste l'accès à un serveur
     */
    private fun pingServer(): Boolean {
        // Any exception, such as a timeout, DNS failure or malformed response, counts as
        // unreachable.
        return try {
            val url = URL(PING_URL)
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = PING_TIMEOUT
            connection.readTimeout = PING_TIMEOUT
            // HEAD asks only for headers, so no body is downloaded.
            connection.requestMethod = "HEAD"
            try {
                connection.connect()
                val responseCode = connection.responseCode
                // Redirect codes (3xx) also count as reachable.
                responseCode in 200..399
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            Log.d(TAG, "Ping échoué: ${e.message}")
            false
        }
    }

    /**
     * Met à jour l'état et notifie les écouteurs
     */
    private fun updateState(
        state: ConnectionState, 
        quality: ConnectionQuality, 
        hasInternet: Boolean
    ) {
        // For example, going from UNKNOWN, NONE, false to WIFI, GOOD, true notifies listeners;
        // repeating WIFI, GOOD, true does not.
        val stateChanged = currentState != state || 
                          currentQuality != quality || 
                          isInternetAvailable != hasInternet
        
        currentState = state
        currentQuality = quality
        isInternetAvailable = hasInternet
        
        if (stateChanged) {
            Log.d(TAG, "État réseau: $state, Qualité: $quality, Internet: $hasInternet")
            notifyListeners()
        }
    }

    /**
     * Every listener receives the stored snapshot, in the order listeners were registered.
     */
    private fun notifyListeners() {
        listeners.forEach { listener ->
            listener.onConnectionChanged(currentState, currentQuality, isInternetAvailable)
        }
    }

    /**
     * The runnable reschedules itself only while isMonitoring is true when it runs. stopMonitoring
     * also removes it.
     */
    private fun startPeriodicCheck() {
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (isMonitoring) {
                    checkConnectionDetails()
                    // The next run is timed from when this check starts, because the check itself
                    // runs asynchronously.
                    handler.postDelayed(this, CHECK_INTERVAL)
                }
            }
        }, CHECK_INTERVAL)
    }
}
