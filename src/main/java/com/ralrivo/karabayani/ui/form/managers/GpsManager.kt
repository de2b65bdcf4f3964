/*
 * Obtains one device position for a form, reports it through a GpsCallback and keeps the latest
 * fix in lastLatitude, lastLongitude and lastAccuracy. captureLocation checks permission and
 * provider state, then uses a cached fix if it is under a minute old. Otherwise it registers one
 * listener on the GPS and network providers and arms a 30-second timeout on the main looper. A
 * fix, a disabled provider, a security error or the timeout each report and then call stopCapture,
 * which unregisters the listener and clears the timeout, the flag and the callback.
 */
package com.ralrivo.karabayani.ui.form.managers

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat

/**
 * Gestionnaire de capture GPS pour les formulaires
 */
class GpsManager(private val context: Context) {

    companion object {
        private const val TAG = "GpsManager"
        /**
         * The first onLocationChanged stops the capture, so these update thresholds only shape
         * delivery up to that first fix.
         */
        private const val MIN_TIME_MS = 1000L
        private const val MIN_DISTANCE_M = 1f
        private const val TIMEOUT_MS = 30000L
    }

    interface GpsCallback {
        fun onLocationReceived(latitude: Double, longitude: Double, accuracy: Float)
        fun onLocationError(error: String)
        fun onGpsDisabled()
    }

    private val locationManager: LocationManager by lazy {
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /**
     * Non-null only while a capture runs; stopCapture resets it, so later listener or timeout
     * calls through callback?. do nothing.
     */
    private var callback: GpsCallback? = null
    private var locationListener: LocationListener? = null
    private var isCapturing = false
    /**
     * The timeout and both provider registrations use the main looper, so they run on one thread
     * and cannot interleave on isCapturing.
     */
    private val timeoutHandler = Handler(Looper.getMainLooper())

    // Position capturée
    var lastLatitude: Double? = null
        private set
    var lastLongitude: Double? = null
        private set
    var lastAccuracy: Float? = null
        private set

    /**
     * Vérifie les permissions GPS
     */
    fun hasGpsPermission(): Boolean {
        // Only fine location is checked, so a coarse-only grant returns false.
        return ActivityCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Vérifie si le GPS est activé
     */
    fun isGpsEnabled(): Boolean {
        // True when either provider is on, so a device with only network location enabled passes.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Lance la capture de position (interactif - pour usage manuel depuis l'UI)
     */
    fun captureLocation(callback: GpsCallback) {
        // A second call during a capture is dropped and its callback is never invoked.
        if (isCapturing) {
            Log.w(TAG, "Capture déjà en cours")
            return
        }

        if (!hasGpsPermission()) {
            callback.onLocationError("Permission GPS non accordée")
            return
        }

        if (!isGpsEnabled()) {
            callback.onGpsDisabled()
            return
        }

        // Stored only after the checks pass, so early failures go straight to the argument.
        this.callback = callback
        isCapturing = true

        // Essayer d'abord la dernière position connue
        val lastLocation = getLastKnownLocation()
        // Example: a fix stamped 45 s ago is returned at once; one stamped 90 s ago falls through
        // to requestNewLocation.
        if (lastLocation != null && isRecentLocation(lastLocation)) {
            handleLocationResult(lastLocation)
            stopCapture()
            return
        }

        // Sinon, demander une nouvelle position
        requestNewLocation()
    }

    /**
     * Capture silencieuse : utilise uniquement la dernière position connue,
     * sans message d'erreur si le GPS n'est pas disponible
     */
    fun captureBackgroundLocation(callback: GpsCallback) {
        if (!hasGpsPermission() || !isGpsEnabled()) return

        // This path neither checks nor sets isCapturing, and it swaps the stored callback only
        // for the duration of the call.
        val previousCallback = this.callback
        this.callback = callback
        try {
            val lastLocation = getLastKnownLocation()
            // With no cached fix the callback gets nothing, and unlike captureLocation no
            // freshness limit applies.
            if (lastLocation != null) {
                handleLocationResult(lastLocation)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erreur capture background", e)
        } finally {
            this.callback = previousCallback
        }
    }

    /**
     * Arrête la capture en cours
     */
    fun stopCapture() {
        try {
            locationListener?.let { locationManager.removeUpdates(it) }
            // A capture that ends drops its timeout, so it cannot abort a later capture.
            timeoutHandler.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            Log.e(TAG, "Erreur stop capture", e)
        }

        // These resets run even if removal threw, so a later captureLocation is not blocked by a
        // stale flag.
        locationListener = null
        isCapturing = false
        this.callback = null
    }

    /**
     * Récupère la dernière position connue
     */
    private fun getLastKnownLocation(): Location? {
        if (!hasGpsPermission()) return null

        return try {
            val locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            val locationNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

            // With both fixes present the later timestamp wins; on equal times the network fix is
            // returned.
            when {
                locationGPS == null -> locationNetwork
                locationNetwork == null -> locationGPS
                else -> if (locationGPS.time > locationNetwork.time) locationGPS else locationNetwork
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Permission refusée", e)
            null
        }
    }

    /**
     * Vérifie si la position est récente (moins d'1 minute)
     */
    private fun isRecentLocation(location: Location): Boolean {
        val oneMinuteAgo = System.currentTimeMillis() - 60_000
        return location.time > oneMinuteAgo
    }

    /**
     * Demande une nouvelle position
     */
    private fun requestNewLocation() {
        if (!hasGpsPermission()) return

        locationListener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                handleLocationResult(location)
                stopCapture()
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}

            // Disabling either provider ends the whole capture, even if the other could still
            // deliver.
            override fun onProviderDisabled(provider: String) {
                callback?.onGpsDisabled()
                stopCapture()
            }
        }

        try {
            // Essayer GPS d'abord
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    MIN_TIME_MS,
                    MIN_DISTANCE_M,
                    locationListener!!,
                    Looper.getMainLooper()
                )
            }

            // Aussi Network en parallèle
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    MIN_TIME_MS,
                    MIN_DISTANCE_M,
                    locationListener!!,
                    Looper.getMainLooper()
                )
            }

            // Timeout
            timeoutHandler.postDelayed({
                if (isCapturing) {
                    callback?.onLocationError("Timeout - Impossible d'obtenir la position")
                    stopCapture()
                }
            }, TIMEOUT_MS)
        } catch (e: SecurityException) {
            Log.e(TAG, "Permission refusée", e)
            // The error is sent before stopCapture because stopCapture nulls the callback.
            callback?.onLocationError("Permission GPS refusée")
            stopCapture()
        }
    }

    /**
     * Traite le résultat de la localisation
     */
    private fun handleLocationResult(location: Location) {
        lastLatitude = location.latitude
        lastLongitude = location.longitude
        lastAccuracy = location.accuracy

        Log.d(TAG, "Position: ${location.latitude}, ${location.longitude} (±${location.accuracy}m)")

        // The fields are set before notifying, so the callback can already read them or
        // formatCoordinates.
        callback?.onLocationReceived(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracy = location.accuracy
        )
    }

    /**
     * Formate les coordonnées pour affichage
     */
    fun formatCoordinates(): String {
        return if (lastLatitude != null && lastLongitude != null) {
            // Six decimals in the default locale, e.g. 48.8566 and 2.3522 give "48.856600,
            // 2.352200" where the decimal separator is a point.
            String.format("%.6f, %.6f", lastLatitude, lastLongitude)
        } else {
            "Non capturé"
        }
    }
}
