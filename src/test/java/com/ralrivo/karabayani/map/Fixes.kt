package com.ralrivo.karabayani.map

import android.location.Location
import android.location.LocationManager

private var clock = 1_000_000_000L

/** A GPS fix 10 s after the previous one, so every request's minimum interval is met. */
fun fix(lat: Double, lon: Double, accuracy: Float = 5f) = Location(LocationManager.GPS_PROVIDER).apply {
    latitude = lat; longitude = lon; this.accuracy = accuracy
    clock += 10_000_000_000L
    elapsedRealtimeNanos = clock; time = System.currentTimeMillis()
}
