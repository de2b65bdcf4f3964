/*
 * Latitude and longitude pair used as ZoneBounds' optional center.
 */
package com.ralrivo.karabayani.data.models

data class ZoneCenter(val lat: Double, val lng: Double)
