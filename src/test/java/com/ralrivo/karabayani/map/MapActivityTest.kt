/*
 * Runs MapActivity against the local stub server with agent 203 as the current user. The first
 * test caches the zones through ZoneRepository, grants location permission and enables GPS before
 * the activity is set up. It then feeds fixes and checks the stored rows, the distance and the
 * zone status. The second test opens the map over stored history only, and checks that a long jump
 * between points leaves the polyline whole.
 */
package com.ralrivo.karabayani.map

import android.Manifest
import android.content.Context
import android.location.LocationManager
import android.os.Looper
import android.widget.TextView
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.models.FieldAgent
import com.ralrivo.karabayani.data.remote.ZoneRepository
import com.ralrivo.karabayani.testing.StubServer
import com.ralrivo.karabayani.testing.awaitUntil
import com.ralrivo.karabayani.ui.map.MapActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MapActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val db = DatabaseHelper(app)

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the zone label's text icon needs real font metrics
    fun fixesBecomeTrackRowsDistanceAndZoneStatusOverSyncedZones() {
        StubServer.start(app)
        db.saveFieldAgents(listOf(FieldAgent(203, "Moussa", "Issa", null, null, "Zinder")))
        db.setCurrentUserAsAgent(203, "Moussa Issa", "ZND24SANTE01")
        // Sets an active campaign before the zone sync, so the synced zones are cached under it.
        db.setActiveCampaign(12, "ZND24SANTE01", "Campagne")
        runBlocking { ZoneRepository(app).syncZones("ZND24SANTE01", 203) } // zones already in cache
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The activity is not set up yet, because the location manager must report GPS as enabled
        // before the activity's lifecycle starts.
        val controller = Robolectric.buildActivity(MapActivity::class.java)
        val locationManager = controller.get().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        val activity = controller.setup().get()
        val mapView = activity.findViewById<MapView>(R.id.mapView)
        // Counts the markers titled with the sector's name, counted again at each call.
        val labels = { mapView.overlays.filterIsInstance<Marker>().count { it.title == "Secteur Zengou" } }
        awaitUntil { ShadowToast.getTextOfLatestToast() == "3 zone(s) chargée(s)" }
        assertEquals(1, labels()) // drawn from the cache, then again after the server sync
        val label = mapView.overlays.filterIsInstance<Marker>().first { it.title == "Secteur Zengou" }
        assertNotSame(mapView.repository.defaultMarkerIcon, label.icon) // the name as text icon, not the default pin

        shadowOf(locationManager).simulateLocation(fix(13.800, 9.010)) // inside agent 203's sector
        shadowOf(locationManager).simulateLocation(fix(13.802, 9.010))
        shadowOf(locationManager).simulateLocation(fix(13.900, 9.010, accuracy = 80f)) // too imprecise
        // Idling delivers the queued fixes to the activity before the status is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("✓ Dans votre zone", activity.findViewById<TextView>(R.id.tvZoneStatus).text.toString())
        shadowOf(locationManager).simulateLocation(fix(13.820, 9.010)) // north of the sector
        shadowOf(Looper.getMainLooper()).idle()

        // Only three rows are stored, because the fix with 80 m accuracy is dropped.
        val rows = db.getAllGPSTrackingPoints(203)
        assertEquals(listOf(13.800, 13.802, 13.820), rows.map { it.latitude }.sorted())
        assertEquals(setOf("tracking"), rows.map { it.activityType }.toSet())
        // The distance sums the two kept steps, 13.800 to 13.802 and then to 13.820. That is
        // 0.020° of latitude along one meridian, about 2.21 km, shown with a decimal comma; the
        // rejected fix adds nothing.
        assertEquals("2,21 km", activity.findViewById<TextView>(R.id.tvDistance).text.toString())
        // The last fix lies north of the sector, so the status switches to out of zone.
        assertEquals("⚠ Hors zone", activity.findViewById<TextView>(R.id.tvZoneStatus).text.toString())
    }

    @Test
    fun historyWithAGapOverOneKilometreKeepsTheTrackAfterIt() {
        StubServer.start(app)
        db.saveFieldAgents(listOf(FieldAgent(203, "Moussa", "Issa", null, null, "Zinder")))
        db.setCurrentUserAsAgent(203, "Moussa Issa", "ZND24SANTE01")
        // 111 m, then 11 km travelled while the app was closed, then two more 111 m steps
        listOf(13.800, 13.801, 13.900, 13.901, 13.902).forEachIndexed { i, lat ->
            db.saveGPSTrackingPoint(203, lat, 9.01, 5f, timestamp = "2026-01-05 10:0$i:00")
        }

        // Only the stored history is drawn here, since no fixes are simulated.
        val activity = Robolectric.buildActivity(MapActivity::class.java).setup().get()
        val track = activity.findViewById<MapView>(R.id.mapView).overlays.filterIsInstance<Polyline>().first()
        // All five points stay in timestamp order, including both ends of the 11 km step between
        // 13.801 and 13.900.
        assertEquals(listOf(13.800, 13.801, 13.900, 13.901, 13.902), track.actualPoints.map { it.latitude })
    }
}
