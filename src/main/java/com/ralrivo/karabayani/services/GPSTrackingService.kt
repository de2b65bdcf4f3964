/*
 * Records the device location in the background as a location-type foreground service.
 * startTracking and stopTracking save an enabled flag in preferences and then start or stop the
 * service, so isTrackingEnabled shows the user's choice even when the service is not running.
 * onStartCommand reads the current agent, checks the location permission, goes foreground and
 * registers this listener with the GPS and network providers. Each fix in onLocationChanged
 * becomes a gps_tracking row, followed by a broadcast. onDestroy unregisters the listener and
 * broadcasts that tracking has stopped.
 */
package com.ralrivo.karabayani.services

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.local.DatabaseHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Suivi GPS en arrière-plan (service de premier plan de type location) : chaque position reçue est
 * enregistrée dans gps_tracking, et l'état est diffusé à GPSHistoryActivity.
 */
class GPSTrackingService : Service(), LocationListener {

    companion object {
        private const val TAG = "GPSTrackingService"
        private const val PREFS_NAME = "gps_tracking_prefs"
        private const val KEY_TRACKING_ENABLED = "tracking_enabled"
        private const val CHANNEL_ID = "gps_tracking"
        private const val CHANNEL_NAME = "Suivi GPS"
        private const val NOTIFICATION_ID = 9002
        /**
         * These two values are passed as minTime and minDistance to requestLocationUpdates for
         * each provider.
         */
        private const val MIN_TIME_BETWEEN_UPDATES = 30_000L // 30 secondes
        private const val MIN_DISTANCE_CHANGE = 10f // 10 mètres
        /**
         * Both actions are sent with setPackage(packageName), so only components of this app
         * receive them.
         */
        private const val ACTION_TRACKING_STATUS = "com.ralrivo.karabayani.TRACKING_STATUS"
        private const val ACTION_LOCATION_UPDATE = "com.ralrivo.karabayani.LOCATION_UPDATE"

        /**
         * État persistant du suivi (relu par MapActivity et GPSHistoryActivity).
         */
        fun isTrackingEnabled(context: Context): Boolean =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_TRACKING_ENABLED, false)

        /**
         * The flag is written before the service starts, so readers of isTrackingEnabled see true
         * at once.
         */
        fun startTracking(context: Context) {
            setTrackingEnabled(context, true)
            ContextCompat.startForegroundService(context, Intent(context, GPSTrackingService::class.java))
        }

        /**
         * stopService leads to onDestroy, which removes the location updates and broadcasts
         * is_tracking=false.
         */
        fun stopTracking(context: Context) {
            setTrackingEnabled(context, false)
            context.stopService(Intent(context, GPSTrackingService::class.java))
        }

        /**
         * apply() writes to disk in the background, but the in-memory value changes at once, so a
         * read right after this call already sees the new value.
         */
        private fun setTrackingEnabled(context: Context, enabled: Boolean) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_TRACKING_ENABLED, enabled).apply()
        }
    }

    private lateinit var dbHelper: DatabaseHelper
    private lateinit var locationManager: LocationManager
    /**
     * 0 means no agent is signed in; onLocationChanged drops every fix while it stays 0.
     */
    private var agentId: Int = 0

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * onCreate runs once per service instance, while onStartCommand runs on every start, so the
     * setup here is not repeated.
     */
    override fun onCreate() {
        super.onCreate()
        dbHelper = DatabaseHelper(this)
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The agent is re-read on each start command, so calling startTracking again picks up a
        // change of agent.
        agentId = dbHelper.getCurrentAgent()?.id ?: 0

        // A location foreground service may only start with the location permission granted.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Permission GPS non accordée, suivi arrêté")
            // The saved flag is cleared so screens that read isTrackingEnabled do not show
            // tracking as on when it could not start.
            setTrackingEnabled(this, false)
            stopSelf()
            return START_NOT_STICKY
        }

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_location)
            .setContentTitle("Suivi GPS actif")
            .setContentText("Votre position est enregistrée en arrière-plan")
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()
        // The overload that takes a foreground service type exists only from API 29 (Q); older
        // versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        try {
            // removeUpdates first, so a second start does not register the listener twice.
            locationManager.removeUpdates(this)
            // Only enabled providers are registered. If neither is enabled, the service stays in
            // the foreground and no fixes arrive. Callbacks come on the main looper, so
            // onLocationChanged and its database write run on the main thread.
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, MIN_TIME_BETWEEN_UPDATES, MIN_DISTANCE_CHANGE, this, Looper.getMainLooper())
                }
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Erreur permission GPS", e)
        }

        // The status goes out even when no provider was registered.
        sendBroadcast(Intent(ACTION_TRACKING_STATUS).setPackage(packageName).putExtra("is_tracking", true))
        Log.d(TAG, "✅ Suivi GPS démarré (agent $agentId)")
        // START_STICKY lets the system recreate the service after killing it, possibly with a null
        // intent. That is harmless because the intent is never read.
        return START_STICKY
    }

    override fun onLocationChanged(location: Location) {
        // A fix that arrives while agentId is 0 is neither stored nor broadcast.
        if (agentId == 0) {
            Log.w(TAG, "Aucun agent connecté, position ignorée")
            return
        }
        dbHelper.saveGPSTrackingPoint(
            agentId = agentId,
            latitude = location.latitude,
            longitude = location.longitude,
            accuracy = if (location.hasAccuracy()) location.accuracy else null,
            altitude = if (location.hasAltitude()) location.altitude else null,
            speed = if (location.hasSpeed()) location.speed else null,
            bearing = if (location.hasBearing()) location.bearing else null,
            timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(location.time)),
            activityType = "background"
        )
        // The broadcast has no extras, so a receiver has to read the new point from the database.
        sendBroadcast(Intent(ACTION_LOCATION_UPDATE).setPackage(packageName))
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}

    override fun onDestroy() {
        // Updates are removed before super.onDestroy so no callback reaches a destroyed service.
        locationManager.removeUpdates(this)
        sendBroadcast(Intent(ACTION_TRACKING_STATUS).setPackage(packageName).putExtra("is_tracking", false))
        Log.d(TAG, "⏹️ Suivi GPS arrêté")
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        // Notification channels exist only from API 26 (O); on older versions NotificationCompat
        // ignores CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW).apply {
                description = "Notification du suivi GPS en arrière-plan"
            }
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }
}
