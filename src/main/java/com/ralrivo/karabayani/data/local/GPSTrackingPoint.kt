/*
 * Display wrapper for one stored GPS fix, where each getter turns a raw field into a label and
 * falls back when data is missing or malformed. The date getters parse the timestamp as yyyy-MM-dd
 * HH:mm:ss in the device locale and return the raw string when parsing fails or yields null.
 */
package com.ralrivo.karabayani.data.local

import java.util.Locale

/**
 * Modèle pour l'affichage des données de tracking GPS
 */
data class GPSTrackingPoint(
    val id: Long,
    val agentId: Int,
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float?,
    val altitude: Double?,
    val speed: Float?,
    val bearing: Float?,
    val timestamp: String,
    val activityType: String?,
    val isSynced: Boolean,
    val syncedAt: String?
) {
    /**
     * Formate la date pour l'affichage
     */
    val formattedDate: String
        get() {
            return try {
                // A malformed timestamp makes parse throw ParseException, which the catch below
                // turns into the raw string.
                val inputFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                val outputFormat = java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale.getDefault())
                val date = inputFormat.parse(timestamp)
                date?.let { outputFormat.format(it) } ?: timestamp
            } catch (e: Exception) {
                timestamp
            }
        }

    /**
     * Formate l'heure seulement
     */
    val formattedTime: String
        get() {
            return try {
                val inputFormat = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                val outputFormat = java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.getDefault())
                val date = inputFormat.parse(timestamp)
                date?.let { outputFormat.format(it) } ?: timestamp
            } catch (e: Exception) {
                timestamp
            }
        }

    /**
     * Formate les coordonnées pour l'affichage
     */
    val formattedCoordinates: String
        get() {
            // Locale.US keeps a dot as the decimal separator whatever the device locale.
            return String.format(Locale.US, "%.6f, %.6f", latitude, longitude)
        }

    /**
     * Formate la précision pour l'affichage
     */
    val formattedAccuracy: String
        get() {
            // The value is truncated, not rounded, so 7.9 shows as ±7m.
            return accuracy?.let { "\u00b1${it.toInt()}m" } ?: "N/A"
        }

    /**
     * Formate la vitesse pour l'affichage
     */
    val formattedSpeed: String
        get() {
            // The factor 3.6 converts m/s to km/h, then truncates, so 2.5 gives 9 km/h.
            return speed?.let { "${(it * 3.6).toInt()} km/h" } ?: "N/A"
        }
}
