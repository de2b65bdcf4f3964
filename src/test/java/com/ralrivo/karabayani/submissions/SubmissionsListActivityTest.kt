/*
 * Drives the submissions list of campaign 12 as an agent or as a supervisor. It checks the
 * counters and filters, the drafts-only entry, sending selected, single and all pending rows to
 * the stub server, the supervisor's team download, and the three delete actions. confirm() shows
 * the latest confirmation dialog and presses its positive button. tapRow lays the list out so its
 * rows exist and then taps one row by its displayed id. Form 99 of campaign 13 is seeded beside
 * campaign 12 to check that nothing reaches outside the active campaign.
 */
package com.ralrivo.karabayani.submissions

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.testing.StubServer
import com.ralrivo.karabayani.testing.awaitUntil
import com.ralrivo.karabayani.ui.submissions.SubmissionsListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SubmissionsListActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val db = DatabaseHelper(app).apply { activeSeedCampaign() }

    private fun open() = Robolectric.buildActivity(SubmissionsListActivity::class.java).setup().get()

    private fun SubmissionsListActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun SubmissionsListActivity.menu(id: Int) = onOptionsItemSelected(RoboMenuItem(id))

    /**
     * The first idle lets the dialog appear. The second runs the click listener, which AlertDialog
     * delivers through the main looper.
     */
    private fun confirm() {
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the row of [submissionId] (selection mode toggles it), or the view [id] inside it. */
    private fun SubmissionsListActivity.tapRow(submissionId: Long, id: Int? = null) {
        val list = findViewById<RecyclerView>(R.id.recyclerViewSubmissions)
        // A 4000-pixel-tall exact layout makes the RecyclerView bind a holder for every row. For
        // an unbound row, findViewHolderForAdapterPosition returns null, and the !! would throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 4000)
        // Finds the row by its "#id" label, so the test does not depend on the list's sort order.
        // first throws if no row matches.
        val position = (0 until adapter.itemCount).first { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.tvSubmissionId).text == "#$submissionId" }
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        (if (id == null) row else row.findViewById<View>(id)).performClick()
    }

    @Test
    fun browseShowsTheCampaignCountersAndFilters() {
        db.setCurrentUserAsSupervisor(5, "Superviseur", "ZND24SANTE01")
        // Campaign 12 gets one synced, one pending and one draft submission, and form 99 adds one
        // in campaign 13. The counters therefore read 3 total and 1 of each state.
        db.markSubmissionAsSynced(db.saveSubmission(31, 203, "{}"), 1001)
        db.saveSubmission(31, 204, "{}")
        db.saveSubmission(32, 203, "{}", isDraft = true)
        db.saveSubmission(99, 203, "{}")

        val activity = open()
        // A supervisor sees the team title, with the campaign name and role as the subtitle.
        assertEquals(listOf("📊 Collectes - Équipe", "Santé Zinder • Superviseur"), activity.supportActionBar!!.run { listOf(title, subtitle) })
        assertEquals(listOf("3", "1", "1", "1"), listOf(R.id.tvTotalCount, R.id.tvSyncedCount, R.id.tvPendingCount, R.id.tvDraftsCount).map { activity.text(it) })

        // Position 1 leaves the two form-31 submissions. Form 32 would leave only one.
        activity.findViewById<AutoCompleteTextView>(R.id.actvFormFilter).onItemClickListener.onItemClick(null, null, 1, 0)
        assertEquals("2", activity.text(R.id.tvTotalCount))
        val agents = activity.findViewById<AutoCompleteTextView>(R.id.actvAgentFilter)
        // The agent is looked up by its label rather than by a fixed position.
        val position = (0 until agents.adapter.count).first { agents.adapter.getItem(it).toString().startsWith("Mahamadou") }
        agents.onItemClickListener.onItemClick(null, null, position, 0)
        // Combined with the form filter, agent 204 has only the pending form-31 submission, so the
        // counters read 1 total, 0 synced and 1 pending.
        assertEquals(listOf("1", "0", "1"), listOf(R.id.tvTotalCount, R.id.tvSyncedCount, R.id.tvPendingCount).map { activity.text(it) })
    }

    @Test
    fun draftsCardFilterShowsOnlyTheDrafts() {
        db.markSubmissionAsSynced(db.saveSubmission(31, 203, "{}"), 1001)
        db.saveSubmission(31, 203, "{}")
        db.saveSubmission(32, 203, "{}", isDraft = true)
        // The extras name the campaign and ask for the drafts filter, which is applied before the
        // list loads.
        val intent = Intent(app, SubmissionsListActivity::class.java)
            .putExtra("campaign_id", 12).putExtra("group_code", "ZND24SANTE01").putExtra("filter", "drafts")

        val activity = Robolectric.buildActivity(SubmissionsListActivity::class.java, intent).setup().get()
        assertEquals(1, activity.adapter.itemCount)
        // The counters follow the filter too: of three submissions, only the one draft is counted.
        assertEquals(listOf("1", "0", "0", "1"), listOf(R.id.tvTotalCount, R.id.tvSyncedCount, R.id.tvPendingCount, R.id.tvDraftsCount).map { activity.text(it) })
    }

    @Test
    fun sendSelectedThenAllPendingUploadsFilesAndMarksRowsSynced() {
        StubServer.start(app)
        // As an agent the title switches to the agent's own collections, and the subtitle is just
        // the campaign name.
        db.setCurrentUserAsAgent(203, "Rabi Issa", "ZND24SANTE01")
        val photo = File(app.filesDir, "photo.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val first = db.saveSubmission(31, 203, """{"nom":"Awa","photo":{"localPath":"${photo.path}","filename":"photo.jpg","mimeType":"image/jpeg","size":64}}""")
        val second = db.saveSubmission(31, 203, """{"nom":"Ali"}""")
        val activity = open()
        assertEquals(listOf("Mes collectes", "Santé Zinder"), activity.supportActionBar!!.run { listOf(title, subtitle) })

        // In selection mode, tapping a row toggles its selection instead of opening it.
        activity.menu(R.id.action_select_mode)
        activity.tapRow(first)
        activity.findViewById<View>(R.id.btnSendSelected).performClick()
        confirm()
        awaitUntil { db.getSubmissionById(first)!!.isSynced }
        assertFalse(db.getSubmissionById(second)!!.isSynced)
        val server = StubServer.state().getJSONArray("submissions")
        // Only the selected submission reached the server. The local row stores the server id the
        // server assigned, with the photo uploaded as one file.
        assertEquals(1, server.length())
        assertEquals(server.getJSONObject(0).getLong("server_id"), db.getSubmissionById(first)!!.serverId)
        assertEquals(1, server.getJSONObject(0).getJSONArray("files").length())

        // Sending all pending rows adds just the second submission, since the first is already
        // synced. This makes 2 on the server.
        activity.menu(R.id.action_sync_all)
        confirm()
        awaitUntil { db.getSubmissionById(second)!!.isSynced }
        assertEquals(2, StubServer.state().getJSONArray("submissions").length())
    }

    @Test
    fun rowSendButtonSendsThatCollectionOnly() {
        StubServer.start(app)
        db.setCurrentUserAsAgent(203, "Rabi Issa", "ZND24SANTE01")
        val first = db.saveSubmission(31, 203, """{"nom":"Awa"}""")
        val second = db.saveSubmission(31, 203, """{"nom":"Ali"}""")

        // The row's own send button uploads only that row, and the other stays pending.
        open().tapRow(second, R.id.btnSync)
        awaitUntil { db.getSubmissionById(second)!!.isSynced }
        assertFalse(db.getSubmissionById(first)!!.isSynced)
    }

    @Test
    fun supervisorDownloadsTeamSubmissionsOnceAsSynced() {
        StubServer.start(app)
        // The server starts with one team submission that exists nowhere on the device.
        StubServer.post("/backend/submit-data.php", """{"action":"submit","agent_id":"203","form_id":"31","group_code":"ZND24SANTE01","json_data":"{\"nom\":\"Awa\"}","collected_at":"2026-12-01 10:00:00"}""")
        db.setCurrentUserAsSupervisor(5, "Superviseur", "ZND24SANTE01")
        val activity = open()

        // The download runs twice: confirm, wait for the result dialog, then dismiss it. This
        // checks that a repeat download adds no copy.
        repeat(2) {
            activity.findViewById<View>(R.id.fabDownloadTeam).performClick()
            confirm()
            awaitUntil { ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)?.text?.contains("téléchargée") == true }
            confirm()
        }
        val rows = db.getSubmissions()
        assertEquals(1, rows.size)
        assertTrue(rows[0].isSynced)
        // The one local row is marked synced and keeps the server's id, which is why the second
        // download matched it.
        assertEquals(1001L, rows[0].serverId)
    }

    @Test
    fun deletesTouchOnlyTheCurrentCampaign() {
        db.setCurrentUserAsSupervisor(5, "Superviseur", "ZND24SANTE01")
        db.markSubmissionAsSynced(db.saveSubmission(31, 203, "{}"), 1001)
        val pending = db.saveSubmission(31, 203, "{}")
        db.saveSubmission(32, 203, "{}", isDraft = true)
        // Campaign 12 gets one synced, one pending and one draft submission, and campaign 13 gets
        // one synced and one pending.
        val otherSynced = db.saveSubmission(99, 203, "{}").also { db.markSubmissionAsSynced(it, 1002) }
        val otherPending = db.saveSubmission(99, 203, "{}")
        val activity = open()

        activity.menu(R.id.action_delete_synced)
        confirm()
        // Deleting synced rows removes only campaign 12's synced row, which leaves 4.
        awaitUntil { db.getSubmissions().size == 4 }

        activity.menu(R.id.action_select_mode)
        activity.tapRow(pending)
        activity.findViewById<View>(R.id.btnDeleteSelected).performClick()
        confirm()
        // The list must be reloaded too: "delete all" counts the unsynced rows from it.
        awaitUntil { db.getSubmissionById(pending) == null && activity.allSubmissions.size == 1 }

        // Deleting all then removes campaign 12's remaining draft and keeps both campaign 13 rows.
        activity.menu(R.id.action_delete_all)
        confirm()
        awaitUntil { db.getSubmissions().size == 2 }
        assertEquals(setOf(otherSynced, otherPending), db.getSubmissions().map { it.id }.toSet())
    }
}
