/*
 * Drives the sync screen under Robolectric against the local test server, checking that pending
 * collections reach the server and are then marked synced in the local database. Each test
 * prepares the database and server through CampaignFixture, saves collections, builds the activity
 * and clicks a send control. It then uses awaitUntil to pump the main looper until the background
 * send sets the isSynced flag, before reading back what the server recorded.
 */
package com.ralrivo.karabayani.sync

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.remote.ApiService
import com.ralrivo.karabayani.testing.StubServer
import com.ralrivo.karabayani.testing.awaitUntil
import com.ralrivo.karabayani.ui.sync.SyncSubmissionsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SyncSubmissionsActivityTest {

    @Test
    fun syncAllSendsTheCampaignsPendingCollectionOnceAndMarksItSynced() {
        val db = CampaignFixture.download(RuntimeEnvironment.getApplication())
        CampaignFixture.online(RuntimeEnvironment.getApplication())
        val id = db.saveSubmission(31, 203, """{"nom":"Awa"}""", 13.8, 8.98)
        // A second campaign on the device, with a pending collection of its own: not sent under this campaign's code
        val data = ApiService.syncDownload(27, "agent", 203, ApiService.getDeviceInfo()).getOrThrow()
        // The copy turns campaign 27's download into campaign 13 with a single form 41 and
        // supervisor 28 under a different group code, so form 41 belongs to a campaign other than
        // the one holding form 31.
        db.saveSyncedCampaign(data.copy(campaign = data.campaign.copy(id = 13), forms = listOf(data.forms[0].copy(id = 41)),
            campaign_supervisor = data.campaign_supervisor.copy(id = 28, group_code = "TNT25EAU0001")))
        val other = db.saveSubmission(41, 203, """{"nom":"Fati"}""", 13.8, 8.98)
        val activity = Robolectric.buildActivity(SyncSubmissionsActivity::class.java).setup().get()
        // A count of 1 and a single row show that only form 31's collection is listed, and form
        // 41's collection under the other group code is left out.
        assertEquals("🔄 Synchroniser tout (1)", activity.findViewById<TextView>(R.id.btnSyncAll).text.toString())
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.rvSubmissions).adapter!!.itemCount)

        activity.findViewById<View>(R.id.btnSyncAll).performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        // The first click only opens a confirmation whose message starts with the same count of 1,
        // and the test then presses its positive button to start the send.
        assertTrue(confirm.findViewById<TextView>(android.R.id.message)!!.text.startsWith("📊 1 collecte(s)"))
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The send runs off the main thread, so the test polls the stored row instead of asserting
        // right after the click.
        awaitUntil { db.getSubmissionById(id)!!.isSynced }

        val sent = StubServer.state().getJSONArray("submissions")
        // The server got exactly one collection, tagged with agent 203, and getSubmissions(true)
        // still lists only form 41's collection, so the other campaign's row was neither sent nor
        // changed.
        assertEquals(1, sent.length())
        assertEquals(203, sent.getJSONObject(0).getInt("agent_id"))
        assertEquals(listOf(other), db.getSubmissions(true).map { it.id })
    }

    @Test
    fun rowSendButtonSendsThatCollection() {
        val db = CampaignFixture.download(RuntimeEnvironment.getApplication())
        CampaignFixture.online(RuntimeEnvironment.getApplication())
        val id = db.saveSubmission(31, 203, """{"nom":"Awa"}""", 13.8, 8.98)
        val list = Robolectric.buildActivity(SyncSubmissionsActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.rvSubmissions)
        // A RecyclerView creates no view holders until it is measured and laid out, so the test
        // sizes it to 480 by 2000 pixels by hand; without this findViewHolderForAdapterPosition(0)
        // returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 2000)

        // No dialog button is pressed here, so the row's send button is expected to start the send
        // by itself.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.btnSync).performClick()
        awaitUntil { db.getSubmissionById(id)!!.isSynced }
    }
}
