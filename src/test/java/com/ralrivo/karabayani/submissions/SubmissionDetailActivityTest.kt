/*
 * Covers the detail screen of one pending form-31 submission that has a name, an age and a photo
 * attachment. The tests check the fields it shows, the attachment dialog, the edit intent,
 * deleting a synced submission through the stub server, and PDF export. JUnit builds a new
 * instance for each test, so each one gets freshly seeded data, a new photo file and a new
 * submission id.
 */
package com.ralrivo.karabayani.submissions

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.testing.StubServer
import com.ralrivo.karabayani.testing.awaitUntil
import com.ralrivo.karabayani.ui.form.DynamicFormActivity
import com.ralrivo.karabayani.ui.submissions.SubmissionDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SubmissionDetailActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val db = DatabaseHelper(app).apply { activeSeedCampaign() }
    /**
     * The 2048 bytes match the size given in the submission's photo entry.
     */
    private val photo = File(app.filesDir, "photo.jpg").apply { writeBytes(ByteArray(2048)) }
    private val id = db.saveSubmission(31, 203, """{"age":"34","nom":"Awa","photo":{"localPath":"${photo.path}","filename":"photo.jpg","mimeType":"image/jpeg","size":2048}}""")

    private fun open() = Robolectric.buildActivity(SubmissionDetailActivity::class.java,
        Intent(app, SubmissionDetailActivity::class.java).putExtra("submission_id", id)).setup().get()

    /**
     * Reads every child of the fields container as a TextView, with labels and values alternating.
     * Any other kind of child would fail the cast.
     */
    private fun SubmissionDetailActivity.fields() = findViewById<LinearLayout>(R.id.containerFields).let { c -> (0 until c.childCount).map { (c.getChildAt(it) as TextView).text.toString() } }

    @Test
    fun showsAnswersInFormOrderTheLocalFileAndOpensTheEdit() {
        val activity = open()

        assertEquals("Enquête ménage - santé", activity.findViewById<TextView>(R.id.tvFormTitle).text.toString())
        // The JSON stores age before name, yet the screen follows the form's question order. The
        // attachment value is shown as a paperclip and its filename.
        assertEquals(listOf("Nom", "Awa", "Age", "34", "Photo", "📎 photo.jpg"), activity.fields())
        (activity.findViewById<LinearLayout>(R.id.containerFields).getChildAt(5)).performClick()
        // Child 5 is the attachment's value. Tapping it opens a dialog whose message includes the
        // local file path.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.contains(photo.path))

        activity.findViewById<android.view.View>(R.id.fabEdit).performClick()
        val edit = shadowOf(activity).nextStartedActivity
        // The edit intent must carry both the form id (31) and this submission's id, so that the
        // form opens on the existing answers.
        assertEquals(listOf(DynamicFormActivity::class.java.name, 31, id), listOf(edit.component!!.className, edit.getIntExtra("form_id", 0), edit.getLongExtra("submission_id", 0)))
    }

    @Test
    fun deleteOfASyncedSubmissionSetsItDraftOnTheServerThenDeletesTheRow() {
        StubServer.start(app)
        // Puts one submission on the server first. The local row is then marked synced under 1001,
        // so the delete has a server record to act on.
        StubServer.post("/backend/submit-data.php", """{"action":"submit","agent_id":"203","form_id":"31","json_data":"{}"}""")
        db.markSubmissionAsSynced(id, 1001)
        val activity = open()

        activity.findViewById<android.view.View>(R.id.fabDelete).performClick()
        // Runs pending main-thread work so the confirmation dialog exists before the test clicks
        // it.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The delete runs asynchronously, and the activity finishes once the server and the local
        // database are both done.
        awaitUntil { activity.isFinishing }

        // On the server the submission is set to draft rather than removed, while the local row is
        // deleted.
        assertEquals("draft", StubServer.state().getJSONArray("submissions").getJSONObject(0).getString("status"))
        assertNull(db.getSubmissionById(id))
    }

    @Test
    @Config(shadows = [ShadowPdfDocument::class])
    fun exportWritesThePdfWithTheAnswers() {
        val activity = open()

        // Calls the menu handler directly with a fake item, so no options menu needs to be
        // inflated.
        activity.onOptionsItemSelected(RoboMenuItem(R.id.action_export_pdf))

        // single() requires exactly one file in the exports folder. Its text is what
        // ShadowPdfDocument collected from the drawn pages.
        val pdf = app.getExternalFilesDir("exports")!!.listFiles()!!.single().readText()
        assertTrue(pdf.contains("Enquête ménage - santé") && pdf.contains("Awa") && pdf.contains("34"))
    }
}
