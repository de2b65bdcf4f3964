package com.ralrivo.karabayani.data.models

import android.graphics.Color
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.osmdroid.util.GeoPoint

/**
 * Représente une zone géographique associée à une campagne ou un groupe.
 * 
 * @property id Identifiant unique de la zone
 * @property campaignId ID de la campagne parente
 * @property name Nom de la zone (ex: "Zone Niamey Centre")
 * @property type Type de zone (CAMPAIGN, GROUP, AGENT)
 * @property polygonJson GeoJSON Polygon au format string {"type":"Polygon","coordinates":[[[...]]]}
 * @property color Couleur hex de la zone (ex: "#3b82f6")
 * @property fillOpacity Opacité du remplissage (0.0-1.0)
 * @property strokeWidth Épaisseur du trait en pixels
 * @property validation Mode de validation requis
 * @property areaSqm Superficie calculée de la zone en m²
 * @property syncedAt Date de dernière synchronisation depuis le serveur
 */
data class CampaignZone(
    val id: Int,
    val campaignId: Int,
    val name: String,
    val type: ZoneType,
    val polygonJson: String,
    val color: String,
    val fillOpacity: Float,
    val strokeWidth: Int,
    val validation: ValidationMode,
    val areaSqm: Double,
    val syncedAt: String
) {
    companion object {
        private const val TAG = "CampaignZone"

        /**
         * Retourne la couleur par défaut selon le type de zone (Int)
         */
        fun getDefaultColorInt(type: ZoneType): Int = when (type) {
            ZoneType.CAMPAIGN -> Color.parseColor("#3b82f6")  // Bleu
            ZoneType.GROUP -> Color.parseColor("#8b5cf6")     // Violet
            ZoneType.AGENT -> Color.parseColor("#10b981")     // Vert
        }
    }
    
    /**
     * Parse le polygon GeoJSON en liste de GeoPoints pour osmdroid
     * @return Liste de points {lat, lon} définissant le polygone
     */
    val polygonGeoPoints: List<GeoPoint> get() {
        // Any parse failure, such as malformed JSON or a non-numeric coordinate, ends in an empty
        // list instead of an exception, so callers only check isEmpty().
        return try {
            Log.d(TAG, "Parsing polygon for zone '$name': ${polygonJson.take(100)}...")

            val gson = Gson()
            // Gson returns null for empty input instead of throwing, hence the check below.
            val geoJson = gson.fromJson(polygonJson, JsonObject::class.java)

            if (geoJson == null) {
                Log.e(TAG, "JSON parsing returned null for zone '$name'")
                return emptyList()
            }

            // GeoJSON Polygon format: {"type":"Polygon","coordinates":[[[lon,lat],[lon,lat],...]]}
            val coordinatesArray = geoJson.getAsJsonArray("coordinates")

            if (coordinatesArray == null || coordinatesArray.size() == 0) {
                Log.e(TAG, "No coordinates array in zone '$name'")
                return emptyList()
            }
            
            // Prendre le premier anneau du polygone (celui extérieur)
            val ringArray = coordinatesArray[0]?.asJsonArray

            if (ringArray == null) {
                Log.e(TAG, "First ring is null in zone '$name'")
                return emptyList()
            }

            Log.d(TAG, "Zone '$name' has ${ringArray.size()} coordinate points")
            
            // Convertir chaque coordonnée [lon, lat] en GeoPoint {lat, lon}
            val points = ringArray.mapNotNull { point ->
                val pointArray = point.asJsonArray
                // Entries with fewer than two numbers are skipped; extra values beyond the second,
                // such as altitude, are ignored.
                if (pointArray.size() >= 2) {
                    // GeoJSON puts longitude first, while GeoPoint takes latitude first, so the
                    // order is swapped here.
                    val lon = pointArray[0].asDouble
                    val lat = pointArray[1].asDouble
                    GeoPoint(lat, lon)
                } else {
                    null
                }
            }
            
            Log.d(TAG, "✅ Zone '$name' parsed: ${points.size} GeoPoints")
            points
        } catch (e: Exception) {
            Log.e(TAG, "❌ Error parsing zone '$name': ${e.message}", e)
            emptyList()
        }
    }
    
    /**
     * Calcule le centre (centroïde) du polygone pour positionner un marqueur
     * @return GeoPoint au centre de la zone ou null si polygone vide
     */
    val centroid: GeoPoint? get() {
        // The JSON is parsed again on every call.
        val points = polygonGeoPoints
        if (points.isEmpty()) return null
        
        // This is a plain average of the vertices, not an area centroid. A closed ring that
        // repeats its first point counts that vertex twice, which pulls the result toward it.
        val centerLat = points.map { it.latitude }.average()
        val centerLon = points.map { it.longitude }.average()
        
        return GeoPoint(centerLat, centerLon)
    }
    
    /**
     * Convertit la couleur hex en Int pour osmdroid
     * @return Couleur ARGB en Int
     */
    val colorInt: Int get() {
        return try {
            // parseColor throws on an unknown format, so the colour falls back to the default for
            // the zone type.
            Color.parseColor(color)
        } catch (e: Exception) {
            getDefaultColorInt(type)
        }
    }
    
    /**
     * Retourne la couleur avec l'opacité de remplissage appliquée
     * @return Couleur ARGB avec alpha selon fillOpacity
     */
    val fillColorInt: Int get() {
        val baseColor = colorInt
        // For example, 0.3 * 255 = 76.5 truncates to 76. Opacity outside 0.0-1.0 is clamped.
        val alpha = (fillOpacity * 255).toInt().coerceIn(0, 255)
        return Color.argb(
            alpha,
            Color.red(baseColor),
            Color.green(baseColor),
            Color.blue(baseColor)
        )
    }
    
    /**
     * Formate la superficie en unités lisibles (m², km²)
     * @return String formaté ex: "1.20 km²" ou "5000.0 m²"
     */
    val formattedArea: String get() {
        return when {
            // For example, 2_500_000 gives "2.50 km²", 50_000 gives "50000 m²" and 950 gives
            // "950.0 m²". format() uses the default locale, so the decimal separator may be a
            // comma.
            areaSqm >= 1_000_000 -> "%.2f km²".format(areaSqm / 1_000_000)
            areaSqm >= 10_000 -> "%.0f m²".format(areaSqm)
            else -> "%.1f m²".format(areaSqm)
        }
    }
}
