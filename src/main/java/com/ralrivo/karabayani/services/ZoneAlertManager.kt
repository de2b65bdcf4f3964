/*
 * Watches the device's position against one geographic zone of the active campaign and reacts when
 * the position crosses its boundary. loadZones reads the zones from the database and picks a
 * current zone. startMonitoring registers GPS updates, plus network updates when that provider is
 * enabled, and each fix goes through checkZoneStatus. That method compares the fix with the
 * previous inside flag, posts the status to listeners on the main thread, and appends an event to
 * a capped JSON history in shared preferences. On an exit it also raises a rate-limited
 * notification. validatePositionForSubmission checks one point against the same zone under its
 * validation mode, whether or not monitoring is running.
 */
package com.ralrivo.karabayani.services

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.models.CampaignZone
import com.ralrivo.karabayani.data.models.GeoUtils
import com.ralrivo.karabayani.data.models.ValidationMode
import com.ralrivo.karabayani.data.models.ZoneType
import com.ralrivo.karabayani.ui.map.MapActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Gestionnaire d'alertes de zone GPS
 * Surveille la position de l'utilisateur et vérifie si elle est dans la zone autorisée
 */
class ZoneAlertManager(private val context: Context) {

    companion object {
        private const val TAG = "ZoneAlertManager"
        private const val PREFS_NAME = "zone_alert_prefs"
        private const val KEY_LAST_ZONE_EVENT = "last_zone_event"
        /**
         * The notification id is fixed, so each new out-of-zone notification replaces the previous
         * one instead of stacking.
         */
        private const val NOTIFICATION_ID = 9001
        /**
         * Must match the id of the channel created in createNotificationChannel, because the
         * notification builder posts to this channel.
         */
        private const val CHANNEL_ID = "zone_alerts"
        private const val CHANNEL_NAME = "Alertes de Zone GPS"

        /**
         * Volatile, together with the second null check under the lock in getInstance, lets
         * callers on other threads see a fully built instance and keeps two racing first calls
         * from both creating one.
         */
        @Volatile
        private var instance: ZoneAlertManager? = null

        fun getInstance(context: Context): ZoneAlertManager {
            return instance ?: synchronized(this) {
                // The application context is stored so this long-lived shared instance never keeps
                // an Activity alive.
                instance ?: ZoneAlertManager(context.applicationContext).also { instance = it }
            }
        }
    }

    private val dbHelper = DatabaseHelper(context)
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    /**
     * Tied to the main looper so listener callbacks and toasts run on the UI thread, whatever
     * thread called checkZoneStatus.
     */
    private val handler = Handler(Looper.getMainLooper())

    // État courant
    private var isMonitoring = false
    /**
     * The single zone every check uses; it is null when the loaded zones contain no AGENT, GROUP
     * or CAMPAIGN zone.
     */
    private var currentZone: CampaignZone? = null
    private var zones: List<CampaignZone> = emptyList()
    /**
     * Starts true, so a first fix outside the zone counts as an exit and can notify, while a first
     * fix inside is logged as "check" rather than "enter".
     */
    private var isInsideZone = true
    /**
     * Set only by the location listener; the cached fix used at start-up does not update it.
     */
    private var lastKnownLocation: Location? = null
    /**
     * Zero lets the first notification pass the cooldown, since the current time minus 0 is far
     * above 60000.
     */
    private var lastNotificationTime = 0L
    private val NOTIFICATION_COOLDOWN_MS = 60_000L // 1 minute entre les notifications

    // Listeners pour les changements de statut
    private val listeners = mutableListOf<ZoneStatusListener>()

    /**
     * Callbacks always arrive on the main thread through notifyListeners, and distance is null
     * while inside.
     */
    interface ZoneStatusListener {
        fun onZoneStatusChanged(isInside: Boolean, zoneName: String?, distance: Float?)
    }

    init {
        // The channel is created at construction, so it exists before any notification is built
        // against CHANNEL_ID.
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android O; older versions rely on the priority and vibration
        // set on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Alertes lorsque vous sortez de votre zone de travail"
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 500, 200, 500)
            }
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(channel)
        }
    }

    /**
     * Charge les zones de la campagne active depuis la base de données
     */
    fun loadZones(): Boolean {
        return try {
            val activeCampaign = dbHelper.getActiveCampaign()
            if (activeCampaign == null) {
                Log.w(TAG, "Pas de campagne active")
                return false
            }

            // Only the first zone of the most specific type is used. For example, zones [CAMPAIGN,
            // GROUP, GROUP] select the first GROUP zone, and all checks ignore the rest.
            zones = dbHelper.getZonesForCampaign(activeCampaign.campaignId)
            Log.d(TAG, "Chargé ${zones.size} zones pour la campagne ${activeCampaign.campaignId}")

            // Sélectionner la zone la plus spécifique (AGENT > GROUP > CAMPAIGN)
            currentZone = zones.find { it.type == ZoneType.AGENT }
                ?: zones.find { it.type == ZoneType.GROUP }
                        ?: zones.find { it.type == ZoneType.CAMPAIGN }

            // Returns true whenever zones exist, even when none matched a type and currentZone is
            // null; checkZoneStatus then reports "inside" with no zone name.
            zones.isNotEmpty()
        } catch (e: Exception) {
            Log.e(TAG, "Erreur chargement zones: ${e.message}")
            false
        }
    }

    /**
     * Démarre la surveillance GPS
     */
    fun startMonitoring() {
        // Repeated calls while monitoring return early, so the listener is never registered twice.
        if (isMonitoring) {
            return
        }

        // Charger les zones
        if (!loadZones()) {
            // Zones are reloaded on each start, so changes made since the last run take effect.
            Log.w(TAG, "Aucune zone à surveiller")
            return
        }

        // Vérifier les permissions
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Without fine location nothing is registered and isMonitoring stays false, so a later
            // call can try again.
            Log.w(TAG, "Permission GPS non accordée")
            return
        }

        // GPS reports at most every 10 s and after 10 m of movement. Both providers feed the same
        // listener, so whichever fix arrives triggers the check.
        try {
            // 1. GPS (Haute précision)
            locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                10_000L, // 10 secondes
                10f,     // 10 mètres
                locationListener,
                Looper.getMainLooper()
            )

            // 2. Réseau (Fallback)
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                // Whether the network provider is enabled is checked only at start time; enabling
                // it later adds nothing until monitoring restarts.
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    15_000L, // 15 secondes
                    20f,     // 20 mètres
                    locationListener,
                    Looper.getMainLooper()
                )
            }

            // Set only after registration succeeds; an exception in this block leaves it false.
            isMonitoring = true
            Log.d(TAG, "✅ Surveillance de zone démarrée")

            // Vérifier immédiatement si on a une position
            locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let {
                // The cached GPS fix gives a status right away, before the first update callback
                // arrives.
                checkZoneStatus(it.latitude, it.longitude)
            }

        } catch (e: Exception) {
            Log.e(TAG, "Erreur démarrage surveillance: ${e.message}")
        }
    }

    /**
     * Arrête la surveillance GPS
     */
    fun stopMonitoring() {
        if (!isMonitoring) return

        try {
            // Both providers were registered with the same listener object, so this one call stops
            // both.
            locationManager.removeUpdates(locationListener)
            isMonitoring = false
            Log.d(TAG, "⏹️ Surveillance de zone arrêtée")
        } catch (e: Exception) {
            Log.e(TAG, "Erreur arrêt surveillance: ${e.message}")
        }
    }

    /**
     * Ajoute un listener pour les changements de statut
     */
    fun addListener(listener: ZoneStatusListener) {
        // Duplicates are detected with equals. Listeners stay strongly referenced until
        // removeListener is called.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    /**
     * Retire un listener
     */
    fun removeListener(listener: ZoneStatusListener) {
        listeners.remove(listener)
    }

    /**
     * A single listener object is shared by both providers, which lets stopMonitoring unregister
     * everything at once.
     */
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            lastKnownLocation = location
            // The location is stored before the check, so getLastKnownLocation reflects the fix
            // that produced the latest status.
            checkZoneStatus(location.latitude, location.longitude)
        }

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        // Providers being switched on or off are ignored; the check runs only when a fix arrives.
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    /**
     * Vérifie si les coordonnées données sont dans la zone
     */
    fun checkZoneStatus(latitude: Double, longitude: Double) {
        // With no zone, listeners are told "inside", no event is logged and isInsideZone is left
        // unchanged.
        val zone = currentZone ?: run {
            Log.w(TAG, "Pas de zone configurée")
            notifyListeners(true, null, null)
            return
        }

        // The previous flag is kept before it is overwritten, so the transition can be classified
        // below.
        val wasInside = isInsideZone
        isInsideZone = GeoUtils.isPointInZone(latitude, longitude, zone)

        Log.d(TAG, "📍 Position: $latitude, $longitude - Dans zone: $isInsideZone")

        // Calculer la distance si hors zone
        val distance = if (!isInsideZone) {
            // Distance is measured to the zone's centroid, not to its border, and is null when the
            // zone has no centroid.
            currentZone?.centroid?.let {
                GeoUtils.distanceBetween(latitude, longitude, it.latitude, it.longitude)
            }
        } else null

        // Notifier les listeners
        notifyListeners(isInsideZone, zone.name, distance)

        // Déterminer le type d'événement
        val eventType = when {
            // For example, previously inside and now outside gives "exit". Both steady states give
            // "check", so every fix is logged.
            wasInside && !isInsideZone -> "exit"
            !wasInside && isInsideZone -> "enter"
            else -> "check"
        }

        // Logger pour l'historique
        logZoneEvent(latitude, longitude, isInsideZone, zone.name, distance, eventType)

        // Si on vient de sortir de la zone, envoyer une notification
        if (wasInside && !isInsideZone) {
            // Fires only on the inside-to-outside transition; later fixes outside only log
            // "check", and sendOutOfZoneNotification still applies its cooldown.
            sendOutOfZoneNotification(distance)
        }

        // Si on vient d'entrer dans la zone
        if (!wasInside && isInsideZone) {
            // Posted to the main handler because a Toast must be shown from a looper thread.
            handler.post {
                Toast.makeText(context, "✅ Vous êtes dans la zone \"${currentZone?.name}\"", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Vérifie si une position est valide pour la soumission (respecte le mode de validation)
     */
    fun validatePositionForSubmission(latitude: Double, longitude: Double): ZoneValidationResult {
        // With no zones loaded, every position is accepted and reported as inside.
        if (zones.isEmpty()) {
            return ZoneValidationResult(true, true, null, null, validationMode = null)
        }

        // Zones exist but none has a recognised type, so the same permissive result is returned.
        val zone = currentZone ?: return ZoneValidationResult(true, true, null, null, validationMode = null)

        val isInside = GeoUtils.isPointInZone(latitude, longitude, zone)

        return if (isInside) {
            ZoneValidationResult(
                isValid = true,
                isInZone = true,
                message = "✅ Position valide (dans la zone \"${zone.name}\")",
                zoneName = zone.name,
                validationMode = zone.validation
            )
        } else {
            // The formatting below turns 2345 m into "2.3 km" and 850 m into "850 m". Exactly 1000
            // m gives "1.0 km". String.format uses the default locale, so the decimal separator
            // can be a comma.
            val distance = zone.centroid?.let {
                GeoUtils.distanceBetween(latitude, longitude, it.latitude, it.longitude)
            }

            val distanceStr = distance?.let {
                if (it / 1000 >= 1) String.format("%.1f km", it / 1000)
                else String.format("%.0f m", it)
            } ?: ""

            // Only STRICT makes the result invalid. WARNING and NONE build identical results apart
            // from validationMode, so callers must read that field to tell them apart.
            when (zone.validation) {
                ValidationMode.STRICT -> {
                    ZoneValidationResult(
                        isValid = false,
                        isInZone = false,
                        message = "⚠️ Vous êtes hors de la zone \"${zone.name}\"${if (distanceStr.isNotEmpty()) " (${distanceStr} du centre)" else ""}",
                        zoneName = zone.name,
                        distanceFromCenter = distance,
                        validationMode = zone.validation
                    )
                }
                ValidationMode.WARNING -> {
                    ZoneValidationResult(
                        isValid = true,
                        isInZone = false,
                        message = "⚠️ Vous êtes hors de la zone \"${zone.name}\"${if (distanceStr.isNotEmpty()) " (${distanceStr} du centre)" else ""}",
                        zoneName = zone.name,
                        distanceFromCenter = distance,
                        validationMode = zone.validation
                    )
                }
                ValidationMode.NONE -> {
                    ZoneValidationResult(
                        isValid = true,
                        isInZone = false,
                        message = "⚠️ Vous êtes hors de la zone \"${zone.name}\"${if (distanceStr.isNotEmpty()) " (${distanceStr} du centre)" else ""}",
                        zoneName = zone.name,
                        distanceFromCenter = distance,
                        validationMode = zone.validation
                    )
                }
            }
        }
    }

    /**
     * Journalise un événement de zone
     */
    private fun logZoneEvent(
        latitude: Double,
        longitude: Double,
        isInZone: Boolean,
        zoneName: String?,
        distance: Float?,
        eventType: String
    ) {
        // The whole history is read, extended and written back on every fix.
        try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // A missing key defaults to an empty array, so the first event starts a new history.
            val historyJson = prefs.getString("zone_history", "[]")
            val history = JSONArray(historyJson)

            val event = JSONObject().apply {
                put("timestamp", System.currentTimeMillis())
                put("latitude", latitude)
                put("longitude", longitude)
                put("is_in_zone", isInZone)
                put("zone_name", zoneName ?: "")
                // Null values are stored as "" and 0, and getZoneHistory turns those back into
                // null.
                put("distance", distance ?: 0f)
                put("event_type", eventType)
            }

            history.put(event)

            // Limiter à 100 événements
            while (history.length() > 100) {
                history.remove(0)
            }

            // apply writes asynchronously, so a read right after may still see the old value in
            // storage but not in memory.
            prefs.edit().putString("zone_history", history.toString()).apply()
            Log.d(TAG, "📝 Zone event logged: $eventType at $latitude, $longitude")
        } catch (e: Exception) {
            Log.e(TAG, "Erreur journalisation événement zone: ${e.message}")
        }
    }

    /**
     * Récupère l'historique des événements de zone
     */
    fun getZoneHistory(): List<ZoneEvent> {
        // One malformed entry empties the whole result, because the catch wraps the entire
        // mapping.
        return try {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val historyJson = prefs.getString("zone_history", "[]")
            val history = JSONArray(historyJson)

            (0 until history.length()).map {
                val event = history.getJSONObject(it)
                ZoneEvent(
                    timestamp = event.getLong("timestamp"),
                    latitude = event.getDouble("latitude"),
                    longitude = event.getDouble("longitude"),
                    isInZone = event.getBoolean("is_in_zone"),
                    zoneName = event.optString("zone_name").takeIf { it.isNotEmpty() },
                    distance = event.optDouble("distance").toFloat().takeIf { it > 0 },
                    eventType = event.getString("event_type")
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erreur lecture historique zone: ${e.message}")
            emptyList()
        }
    }

    /**
     * In-memory form of one history entry, with the same fields as the stored JSON object.
     */
    data class ZoneEvent(
        val timestamp: Long,
        val latitude: Double,
        val longitude: Double,
        val isInZone: Boolean,
        val zoneName: String?,
        val distance: Float?,
        val eventType: String // "enter", "exit", "check"
    )

    /**
     * Vérifie si l'utilisateur est actuellement dans la zone
     */
    fun isCurrentlyInZone(): Boolean = isInsideZone

    /**
     * Retourne le nom de la zone actuelle
     */
    fun getCurrentZoneName(): String? = currentZone?.name

    /**
     * Retourne la dernière position connue
     */
    fun getLastKnownLocation(): Location? = lastKnownLocation

    /**
     * Values are captured when this is called and delivered later on the main thread. A listener
     * that throws is logged, and the remaining listeners still run.
     */
    private fun notifyListeners(isInside: Boolean, zoneName: String?, distance: Float?) {
        handler.post {
            listeners.forEach { listener ->
                try {
                    listener.onZoneStatusChanged(isInside, zoneName, distance)
                } catch (e: Exception) {
                    Log.e(TAG, "Erreur notification listener: ${e.message}")
                }
            }
        }
    }

    private fun sendOutOfZoneNotification(distance: Float?) {
        val now = System.currentTimeMillis()
        // Example: a notification is sent at time t. Re-entering and leaving again at t+45 s is
        // skipped; leaving again at t+61 s notifies.
        if (now - lastNotificationTime < NOTIFICATION_COOLDOWN_MS) {
            Log.d(TAG, "Notification en cooldown, ignorée")
            return
        }
        // The time is recorded before the permission check, so a notification blocked for lack of
        // permission still starts the cooldown.
        lastNotificationTime = now

        val intent = Intent(context, MapActivity::class.java).apply {
            // NEW_TASK is required because an application context starts the activity; CLEAR_TOP
            // reuses a MapActivity already in the back stack.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

        // Request code 0 with UPDATE_CURRENT reuses one PendingIntent each time. FLAG_IMMUTABLE is
        // mandatory on Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val distanceStr = distance?.let {
            if (it / 1000 >= 1) String.format("%.1f km", it / 1000)
            else String.format("%.0f m", it)
        } ?: ""

        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_location) // Assurez-vous que cette ressource existe
            .setContentTitle("⚠️ Hors de votre zone de travail")
            .setContentText("Vous êtes sorti de la zone \"${currentZone?.name}\"")
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText("Vous êtes sorti de la zone \"${currentZone?.name}\". ${if (distanceStr.isNotEmpty()) "Distance du centre: $distanceStr. " else ""}Vos collectes effectuées hors zone seront signalées."))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setVibrate(longArrayOf(0, 500, 200, 500))
            .build()

        // POST_NOTIFICATIONS is a runtime permission only from Android 13. Below that, posting is
        // always attempted; above it, a denial skips the notification without any message.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED ||
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
            Log.d(TAG, "🔔 Notification hors zone envoyée")
        }
    }
}
