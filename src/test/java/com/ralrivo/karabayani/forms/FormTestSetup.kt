package com.ralrivo.karabayani.forms

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.remote.ApiService
import com.ralrivo.karabayani.testing.StubServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

const val GROUP = "ZND24SANTE01"

/** Points the app at the stand-in and stores the campaign as a supervisor sync would. */
fun syncedCampaign(): Pair<Application, DatabaseHelper> {
    val app = RuntimeEnvironment.getApplication()
    StubServer.start(app)
    ApiService.init(app)
    val db = DatabaseHelper(app)
    db.saveSyncedCampaign(ApiService.syncDownload(27, "supervisor", null, ApiService.getDeviceInfo()).getOrThrow())
    return app to db
}

/** Forms 31/32 downloaded through ApiService.downloadForms, and agent 203 as the current user. */
fun formsDownloaded(): Pair<Application, DatabaseHelper> {
    val (app, db) = syncedCampaign()
    db.saveOrUpdateForms(ApiService.downloadForms(GROUP).getOrThrow().forms, GROUP)
    db.setCurrentUserAsAgent(203, "Rabi Souley", GROUP)
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    return app to db
}

/** Delivers a fix to the location updates the screen asked for (permission granted before it opened). */
fun feedGps(context: Context, latitude: Double, longitude: Double) {
    shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude; this.longitude = longitude; time = System.currentTimeMillis()
    })
}

/** The row of formContainer that holds the view tagged [tag]. */
fun ViewGroup.rowOf(tag: String): View {
    var v: View = findViewWithTag(tag)
    while (v.parent != this) v = v.parent as View
    return v
}

/** Picks row [position] of a spinner; its listener runs on the next layout, as on a device. */
fun Spinner.pick(position: Int) {
    setSelection(position)
    shadowOf(Looper.getMainLooper()).idle()
}

fun AdapterView<*>.position(text: String): Int = (0 until adapter.count).first { adapter.getItem(it) == text }
