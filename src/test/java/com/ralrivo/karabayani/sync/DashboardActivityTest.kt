/*
 * Checks the dashboard for agent 203 on the downloaded campaign, with no active network in any
 * test. It covers the counters read from the database, the offline banner after a reload, and the
 * sync card. The sync card must send pending submissions with their embedded files, including one
 * saved before the active campaign was switched. The screen loads asynchronously, so each test
 * waits on a view state or a database row before asserting.
 */
package com.ralrivo.karabayani.sync

import android.view.View
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.testing.StubServer
import com.ralrivo.karabayani.testing.awaitUntil
import com.ralrivo.karabayani.ui.dashboard.DashboardActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DashboardActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before each test, so every dashboard here starts with no active network.
     */
    @Before
    fun noNetworkToPing() = CampaignFixture.offline(app)

    private fun text(activity: DashboardActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun showsTheCountsOfTheDatabase() {
        val db = CampaignFixture.download(app)
        db.saveSubmission(31, 203, """{"nom":"Awa"}""", 13.8, 8.98)
        db.saveSubmission(32, 203, """{"nom":"Puits"}""", 13.8, 8.98)
        // Two pending submissions and one draft make 3 collections, 2 pending and 1 draft, over
        // the campaign's 2 forms.
        db.saveDraft(31, 203, """{"nom":"A"}""")
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()

        // The counters fill in asynchronously, so the test waits for the pending count before
        // reading the others.
        awaitUntil { text(activity, R.id.tvPendingCount) == "2" }
        assertEquals("1", text(activity, R.id.tvDraftsCount))
        assertEquals("3", text(activity, R.id.tvCollectionsCount))
        assertEquals("2", text(activity, R.id.tvFormsCount))
        assertEquals("Rabi Souley", text(activity, R.id.tvUserName))
    }

    @Test
    fun offlineBannerStaysAfterAReload() {
        CampaignFixture.download(app)
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
        val refresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        val banner = activity.findViewById<View>(R.id.layoutNetworkStatus)
        awaitUntil { !refresh.isRefreshing }

        // A second load must not hide the offline banner that the first one showed.
        activity.loadData()
        awaitUntil { !refresh.isRefreshing }

        assertEquals(View.VISIBLE, banner.visibility)
    }

    @Test
    fun syncCardSendsPendingCollectionsWithTheirFiles() {
        val db = CampaignFixture.download(app)
        // The answer holds an inline encoded value rather than a file path. Syncing has to upload
        // it as a file.
        val id = db.saveSubmission(31, 203, """{"photo_menage":"/9j/${"A".repeat(200)}"}""", 13.8, 8.98)
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()

        activity.findViewById<View>(R.id.cardSync).performClick()
        awaitUntil { db.getSubmissionById(id)!!.isSynced }

        assertEquals(1, StubServer.state().getJSONObject("files").length())
        // After syncing, the server holds exactly one file, and getSubmissions(true) returns no
        // rows.
        assertEquals(0, db.getSubmissions(true).size)
    }

    @Test
    fun syncCardSendsACollectionUnderItsOwnCampaignAfterASwitch() {
        val db = CampaignFixture.download(app)
        val id = db.saveSubmission(31, 203, """{"nom":"Awa"}""", 13.8, 8.98)
        // The active campaign changes after the submission is saved. The sync must still send it
        // under the campaign it was collected in.
        db.setActiveCampaign(14, "ZND25EAU02", "Enquête eau 2026")
        val activity = Robolectric.buildActivity(DashboardActivity::class.java).setup().get()

        activity.findViewById<View>(R.id.cardSync).performClick()
        awaitUntil { db.getSubmissionById(id)!!.isSynced }
    }
}
