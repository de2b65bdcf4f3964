/*
 * Exercises GPSHistoryActivity against a database whose current user is field agent 203, set
 * before each test. The first test writes points at chosen days and hours, then checks the
 * screen's totals and its per-day list. The other two tests use the tracking switch, first without
 * and then with the fine location permission. With the permission, the test builds the started
 * service by hand, feeds it a simulated GPS fix and waits until the activity's totals follow the
 * service's broadcast; the switch then stops the service.
 */
package com.ralrivo.karabayani.map

import android.Manifest
import android.content.Context
import android.location.LocationManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.models.FieldAgent
import com.ralrivo.karabayani.services.GPSTrackingService
import com.ralrivo.karabayani.testing.awaitUntil
import com.ralrivo.karabayani.ui.map.GPSHistoryActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GPSHistoryActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val db = DatabaseHelper(app)

    @Before
    fun agent() {
        db.saveFieldAgents(listOf(FieldAgent(203, "Moussa", "Issa", null, null, "Zinder")))
        db.setCurrentUserAsAgent(203, "Moussa Issa", "ZND24SANTE01")
    }

    /**
     * Stores one point for agent 203 at the given day offset and hour, while the minutes and
     * seconds keep the current time's values. Locale.US keeps the timestamp's digits and
     * separators in the form the pattern gives.
     */
    private fun point(daysAgo: Int, hour: Int, lat: Double) {
        val at = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -daysAgo); set(Calendar.HOUR_OF_DAY, hour) }
        db.saveGPSTrackingPoint(203, lat, 9.01, 5f, timestamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(at.time))
    }

    @Test
    fun totalsCountEveryPointAndTheListHoldsTheRangesDaysNewestFirst() {
        point(0, 10, 13.800); point(0, 11, 13.801) // today, 111 m
        point(3, 10, 13.800); point(3, 11, 13.802) // 3 days ago, 221 m
        point(20, 10, 13.800) // before the default 7-day range

        val activity = Robolectric.buildActivity(GPSHistoryActivity::class.java).setup().get()
        val text = { id: Int -> activity.findViewById<TextView>(id).text.toString() }

        // The totals cover all five points and three distinct days, including the point outside
        // the default range. The 553 m total matches adding each step between consecutive points
        // in time order: 0 m from 20 days ago to 3 days ago, 221 m up to 13.802, 221 m back to
        // 13.800 today, then 111 m to 13.801.
        assertEquals("5", text(R.id.tvTotalPoints))
        assertEquals("3", text(R.id.tvTotalDays))
        assertEquals("553 m", text(R.id.tvTotalDistance))
        val list = activity.findViewById<RecyclerView>(R.id.rvTrackingHistory)
        // Only today and 3 days ago fall inside the default 7-day range, so the point from 20 days
        // ago gives no row.
        assertEquals(2, list.adapter!!.itemCount)
        // Measuring and laying out the list makes it bind its rows, so getChildAt returns views,
        // with today's row first.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        val days = (0..1).map { list.getChildAt(it) }
        assertEquals(listOf("2 points", "2 points"), days.map { it.findViewById<TextView>(R.id.tvPoints).text.toString() })
        assertEquals(listOf("111 m", "221 m"), days.map { it.findViewById<TextView>(R.id.tvDistance).text.toString() })
    }

    @Test
    fun trackingSwitchedOnWithoutLocationPermissionStartsNoService() {
        val activity = Robolectric.buildActivity(GPSHistoryActivity::class.java).setup().get()
        val switch = activity.findViewById<SwitchMaterial>(R.id.switchTracking)

        switch.performClick()
        // Without ACCESS_FINE_LOCATION the click must start nothing, leave tracking disabled and
        // put the switch back to off.
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(GPSTrackingService.isTrackingEnabled(app))
        assertFalse(switch.isChecked)
    }

    @Test
    fun trackingSwitchedOnRecordsFixesAndOffStopsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val activity = Robolectric.buildActivity(GPSHistoryActivity::class.java).setup().get()
        val switch = activity.findViewById<SwitchMaterial>(R.id.switchTracking)

        switch.performClick()
        assertTrue(GPSTrackingService.isTrackingEnabled(app))
        val started = shadowOf(app).nextStartedService
        assertEquals(GPSTrackingService::class.java.name, started.component!!.className)

        // The started service records each fix, and the screen's totals follow its broadcast.
        val service = Robolectric.buildService(GPSTrackingService::class.java, started)
        // The service is built from the recorded start intent. Its location manager is made to
        // report GPS as enabled before create(), so that it can request updates.
        val locationManager = service.get().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Passes no flags and start id 1.
        service.create().startCommand(0, 1)
        // fix() moves its clock forward by 10 s, so this fix meets any minimum interval between
        // requested updates.
        shadowOf(locationManager).simulateLocation(fix(13.800, 9.010))
        awaitUntil { activity.findViewById<TextView>(R.id.tvTotalPoints).text.toString() == "1" }
        // Points saved by the service are tagged background, while the rows MapActivity writes are
        // tagged tracking.
        assertEquals("background", db.getAllGPSTrackingPoints(203).single().activityType)

        // Opening the screen again while tracking does not start the service a second time.
        Robolectric.buildActivity(GPSHistoryActivity::class.java).setup()
        // The new screen finds tracking already enabled, so no further service start is recorded.
        assertNull(shadowOf(app).nextStartedService)

        switch.performClick()
        assertFalse(GPSTrackingService.isTrackingEnabled(app))
        // Switching off both clears the enabled flag and stops GPSTrackingService.
        assertEquals(GPSTrackingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
