/*
 * Geometry checks for campaign zones. isPointInPolygon runs a ray-crossing test on
 * latitude/longitude pairs, and isPointInZone applies it to a zone's polygon.
 * validateGPSBeforeSubmit picks one zone by type and turns inside/outside plus that zone's
 * validation mode into a result.
 */
package com.ralrivo.karabayani.data.models

import android.location.Location
import org.osmdroid.util.GeoPoint

object GeoUtils {
    
    // ═══════════════════════════════════════════
    // Algorithme Ray Casting
    // Retourne true si le point est dans le polygone
    // ═══════════════════════════════════════════
    fun isPointInPolygon(
        lat: Double,
        lng: Double,
        polygon: List<GeoPoint>
    ): Boolean {
        // Fewer than three vertices enclose no area, so the point is never inside.
        if (polygon.size < 3) return false
        
        var inside = false
        // j trails i by one and starts at the last vertex, so the last-to-first edge closes the
        // polygon.
        var j = polygon.size - 1
        
        for (i in polygon.indices) {
            val xi = polygon[i].latitude
            val yi = polygon[i].longitude
            val xj = polygon[j].latitude
            val yj = polygon[j].longitude
            
            // An edge counts when it straddles the point's longitude and crosses it at a higher
            // latitude. The straddle test runs first, so yi never equals yj in the division.
            // Example: square (0,0),(0,2),(2,2),(2,0) and point (1,1) give one crossing at
            // latitude 2, so the point is inside.
            val intersect = ((yi > lng) != (yj > lng)) &&
                (lat < (xj - xi) * (lng - yi) / (yj - yi) + xi)
            
            if (intersect) inside = !inside
            j = i
        }
        return inside
    }
    
    // ═══════════════════════════════════════════
    // Vérifier si un point est dans une zone
    // ═══════════════════════════════════════════
    fun isPointInZone(
        lat: Double,
        lng: Double,
        zone: CampaignZone
    ): Boolean {
        return isPointInPolygon(lat, lng, zone.polygonGeoPoints)
    }
    
    // ═══════════════════════════════════════════
    // Distance entre deux points GPS (mètres)
    // ═══════════════════════════════════════════
    fun distanceBetween(
        lat1: Double,
        lng1: Double,
        lat2: Double,
        lng2: Double
    ): Float {
        val result = FloatArray(1)
        // Android writes the distance in metres into the first array slot.
        Location.distanceBetween(lat1, lng1, lat2, lng2, result)
        return result[0]
    }
    
    // ═══════════════════════════════════════════
    // Trouver le sommet du polygone
    // le plus proche du point
    // ═══════════════════════════════════════════
    fun nearestPolygonVertex(
        lat: Double,
        lng: Double,
        polygon: List<GeoPoint>
    ): GeoPoint? {
        if (polygon.isEmpty()) return null
        
        var nearest: GeoPoint? = null
        var minDist = Float.MAX_VALUE
        
        for (point in polygon) {
            val dist = distanceBetween(
                lat, lng,
                point.latitude, point.longitude
            )
            // Strict comparison keeps the earliest vertex when distances tie.
            if (dist < minDist) {
                minDist = dist
                nearest = point
            }
        }
        return nearest
    }
    
    // ═══════════════════════════════════════════
    // Valider GPS avant soumission
    // Retourne le résultat de validation
    // ═══════════════════════════════════════════
    fun validateGPSBeforeSubmit(
        agentLat: Double,
        agentLng: Double,
        zones: List<CampaignZone>
    ): ValidationResult {
        // Pas de zones définies
        if (zones.isEmpty()) return ValidationResult.NO_ZONE
        
        // Chercher la zone agent en priorité
        val zoneToCheck = zones.find {
            // Only the first matching zone is checked, with AGENT before GROUP before CAMPAIGN;
            // other types are ignored.
            it.type == ZoneType.AGENT
        } ?: zones.find {
            it.type == ZoneType.GROUP
        } ?: zones.find {
            it.type == ZoneType.CAMPAIGN
        }
        
        if (zoneToCheck == null) return ValidationResult.NO_ZONE
        
        val isInside = isPointInZone(agentLat, agentLng, zoneToCheck)
        
        // Outside a zone whose mode is neither STRICT nor WARNING still yields OK.
        return when {
            isInside -> ValidationResult.OK
            zoneToCheck.validation == ValidationMode.STRICT ->
                ValidationResult.BLOCKED
            zoneToCheck.validation == ValidationMode.WARNING ->
                ValidationResult.WARNING
            else -> ValidationResult.OK
        }
    }
}
