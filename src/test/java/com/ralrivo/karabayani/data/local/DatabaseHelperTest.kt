package com.ralrivo.karabayani.data.local

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseHelperTest {

    private val db = DatabaseHelper(RuntimeEnvironment.getApplication())

    @Test
    fun savedSubmissionIsReadBackWithItsValues() {
        val id = db.saveSubmission(31, 203, """{"nom":"Awa"}""", 13.51, 2.11)

        val saved = db.getSubmissions().single { it.id == id }
        assertEquals(31, saved.formId)
        assertEquals(203, saved.agentId)
        assertEquals("""{"nom":"Awa"}""", saved.jsonData)
        assertEquals(13.51, saved.latitude!!, 1e-9)
        assertFalse(saved.isSynced)
        assertEquals(listOf(id), db.getSubmissions(unsyncedOnly = true).map { it.id })
    }

    @Test
    fun draftSavedThenUpdatedKeepsOneRow() {
        val draftId = db.saveDraft(31, 203, """{"nom":"A"}""")
        assertTrue(db.updateDraft(draftId, """{"nom":"Awa"}"""))

        val rows = db.getSubmissions()
        assertEquals(1, rows.size)
        assertEquals("""{"nom":"Awa"}""", rows[0].jsonData)
        assertTrue(rows[0].isDraft)
    }
}
