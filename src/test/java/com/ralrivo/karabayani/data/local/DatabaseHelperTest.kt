/*
 * Robolectric tests of DatabaseHelper on the test application. Each test writes rows through the
 * save methods and reads them back through the queries, checking stored values, in-place draft
 * updates, counts per campaign code, and the fields that campaign reads carry. Assertions such as
 * single() and a size of 1 need each test to start with no rows. The last test also starts
 * StubServer so that ApiService.syncDownload returns a campaign to store.
 */
package com.ralrivo.karabayani.data.local

import com.ralrivo.karabayani.data.models.Form
import com.ralrivo.karabayani.data.remote.ApiService
import com.ralrivo.karabayani.testing.StubServer
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseHelperTest {

    /**
     * JUnit creates a new instance for each test, so each test builds its own helper.
     */
    private val db = DatabaseHelper(RuntimeEnvironment.getApplication())

    @Test
    fun savedSubmissionIsReadBackWithItsValues() {
        val id = db.saveSubmission(31, 203, """{"nom":"Awa"}""", 13.51, 2.11)

        // single picks this row by id and fails if no row, or more than one, matches.
        val saved = db.getSubmissions().single { it.id == id }
        assertEquals(31, saved.formId)
        assertEquals(203, saved.agentId)
        assertEquals("""{"nom":"Awa"}""", saved.jsonData)
        assertEquals(13.51, saved.latitude!!, 1e-9)
        assertFalse(saved.isSynced)
        // The row was never marked synced, so the unsynced filter returns exactly this id.
        assertEquals(listOf(id), db.getSubmissions(unsyncedOnly = true).map { it.id })
    }

    @Test
    fun draftSavedThenUpdatedKeepsOneRow() {
        val draftId = db.saveDraft(31, 203, """{"nom":"A"}""")
        assertTrue(db.updateDraft(draftId, """{"nom":"Awa"}"""))

        val rows = db.getSubmissions()
        // A single row shows that updateDraft rewrote the draft instead of inserting a second one.
        assertEquals(1, rows.size)
        assertEquals("""{"nom":"Awa"}""", rows[0].jsonData)
        assertTrue(rows[0].isDraft)
    }

    @Test
    fun campaignWithoutSubmissionsCountsNoneWhileAnotherHasSome() {
        db.saveOrUpdateForms(listOf(Form(31, "Enquête ménage - santé", null, null, null, null, null, null, null)), "ZND24SANTE01", 12)
        db.saveOrUpdateForms(listOf(Form(99, "Autre campagne", null, null, null, null, null, null, null)), "AUTRE01", 13)
        db.saveSubmission(31, 203, "{}")

        // Form 31 was stored under the first code, so its submission counts there, and the other
        // code gives 0.
        assertEquals(1, db.countSubmissionsByCampaignCode("ZND24SANTE01"))
        assertEquals(0, db.countSubmissionsByCampaignCode("AUTRE01"))
    }

    @Test
    fun campaignReadsKeepServerIdEditsNullDescriptionsAndActifStatus() {
        db.saveOrUpdateForms(listOf(Form(31, "Enquête ménage - santé", null, null, null, null, null, null, null)), "ZND24SANTE01", 12)
        val edited = db.saveSubmission(31, 203, "{}")
        // 1001 becomes the server id; the edit that follows must keep it while setting the
        // modified flag and the modifier's name.
        db.markSubmissionAsSynced(edited, 1001)
        db.updateSubmission(edited, """{"nom":"Awa"}""", modifiedBy = "Superviseur")
        val row = db.getSubmissionsByGroupCode("ZND24SANTE01").single()
        assertEquals(1001L, row.serverId)
        assertTrue(row.isModified)
        assertEquals("Superviseur", row.modifiedBy)

        // A form saved with null fields reads back with an empty description rather than null.
        assertEquals("", db.getUnsyncedSubmissionsWithFormDetails().single().formDescription)

        StubServer.start(RuntimeEnvironment.getApplication())
        db.saveSyncedCampaign(ApiService.syncDownload(27, "agent", 203, ApiService.getDeviceInfo()).getOrThrow())
        db.updateCampaignStatus(12, "ZND24SANTE01", "actif")
        // Campaign 12 stays listed after its status is set to "actif".
        assertEquals(listOf(12), db.getSyncedCampaigns().map { it.campaignId })
    }
}
