/*
 * Checks ZoneAlertManager on its own, without a screen. Zones are synced for agent 203 under an
 * active campaign, location and notification permissions are granted, and GPS is enabled. A
 * listener collects each status change while one fix inside the sector and one east of it are
 * simulated, and the test waits for each change before sending the next fix. Being inside must
 * post no notification 9001; leaving must post it, with a content intent that opens MapActivity.
 */
package com.ralrivo.karabayani.map

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.location.LocationManager
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.remote.ZoneRepository
import com.ralrivo.karabayani.services.ZoneAlertManager
import com.ralrivo.karabayani.testing.StubServer
import com.ralrivo.karabayani.testing.awaitUntil
import com.ralrivo.karabayani.ui.map.MapActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZoneAlertManagerTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun leavingTheAgentsZoneGivesTheOutOfZoneStatusAndANotificationThatOpensTheMap() {
        StubServer.start(app)
        DatabaseHelper(app).setActiveCampaign(12, "ZND24SANTE01", "Campagne")
        runBlocking { ZoneRepository(app).syncZones("ZND24SANTE01", 203) }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Pairs of the inside flag and the zone name, in the order the listener receives them; the
        // distance is ignored.
        val statuses = mutableListOf<Pair<Boolean, String?>>()
        val manager = ZoneAlertManager(app)
        // The listener is added before monitoring starts, so it receives the first change.
        manager.addListener(object : ZoneAlertManager.ZoneStatusListener {
            override fun onZoneStatusChanged(isInside: Boolean, zoneName: String?, distance: Float?) {
                statuses.add(isInside to zoneName)
            }
        })
        manager.startMonitoring()

        shadowOf(locationManager).simulateLocation(fix(13.800, 9.010)) // inside agent 203's sector
        awaitUntil { statuses.size == 1 }
        assertNull(notifications.getNotification(9001))

        // This fix keeps the latitude and moves 0.020° of longitude east; the same zone name is
        // reported, now with isInside false.
        shadowOf(locationManager).simulateLocation(fix(13.800, 9.030)) // east of it
        awaitUntil { statuses.size == 2 }
        assertEquals(listOf(true to "Secteur Zengou", false to "Secteur Zengou"), statuses)
        val intent = shadowOf(notifications.getNotification(9001).contentIntent).savedIntent
        assertEquals(MapActivity::class.java.name, intent.component!!.className)
        // Ends the monitoring begun by startMonitoring.
        manager.stopMonitoring()
    }
}
