/*
 * Gives a zone's latitude and longitude box and optional center for osmdroid maps.
 */
package com.ralrivo.karabayani.data.models

import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint

/**
 * ZoneBounds — Boîte englobante d'une zone
 * north/south/east/west + center
 */
data class ZoneBounds(
        val north: Double,
        val south: Double,
        val east: Double,
        val west: Double,
        val center: ZoneCenter?
) {
    /**
     * Returns null when no center is given.
     */
    fun getCenterGeoPoint() = center?.let { GeoPoint(it.lat, it.lng) }
    /**
     * osmdroid takes the sides in the order north, east, south, west.
     */
    fun toBoundingBox() = BoundingBox(north, east, south, west)
}
