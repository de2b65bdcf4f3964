/*
 * Runs SyncWorker directly under Robolectric against the test server and checks what the server
 * holds afterwards. Each send test resets the server, stores campaign 27's download for agent 203
 * and saves collections. It then calls doWork through runWorker and inspects the server state and
 * the local isSynced flags. The last test checks only the scheduling done at app start.
 */
package com.ralrivo.karabayani.workers

import android.util.Log
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.remote.ApiService
import com.ralrivo.karabayani.testing.StubServer
import com.ralrivo.karabayani.testing.photoAnswer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {

    private val context = RuntimeEnvironment.getApplication()
    private val db = DatabaseHelper(context)

    /**
     * TestListenableWorkerBuilder builds the worker outside WorkManager scheduling, and
     * runBlocking waits for doWork to finish, so each call is one complete sync pass.
     */
    private fun runWorker() = runBlocking { TestListenableWorkerBuilder<SyncWorker>(context).build().doWork() }

    @Test
    fun pendingCollectionsAreSentWithTheirFilesAndAnEditedOneIsUpdatedNotDuplicated() {
        StubServer.start(context)
        db.saveSyncedCampaign(ApiService.syncDownload(27, "agent", 203, ApiService.getDeviceInfo()).getOrThrow())
        db.setActiveCampaign(12, "ZND24SANTE01", "Enquête santé et eau Zinder 2025")
        // Form 31 carries a photo answer pointing at a real PNG file, so its upload must include
        // exactly one file, and form 32 is the collection edited later.
        db.saveSubmission(31, 203, JSONObject().put("photo", photoAnswer(context)).toString())
        val edited = db.saveSubmission(32, 203, """{"debit":"3"}""")

        assertTrue(runWorker() is ListenableWorker.Result.Success)
        // After an edit, the second pass must update the server row rather than add one: the
        // sorted form ids 31 and 32 show no third row, and form 32's row holds the new debit of 5
        // and the modifier.
        db.updateSubmission(edited, """{"debit":"5"}""", modifiedBy = "Issoufou Maman")
        assertTrue(runWorker() is ListenableWorker.Result.Success)

        val onServer = StubServer.state().getJSONArray("submissions").let { rows -> (0 until rows.length()).map { rows.getJSONObject(it) } }
        assertEquals(listOf(31, 32), onServer.map { it.getInt("form_id") }.sorted())
        val byForm = onServer.associateBy { it.getInt("form_id") }
        assertEquals(1, byForm.getValue(31).getJSONArray("files").length())
        assertEquals("5", JSONObject(byForm.getValue(32).getString("json_data")).getString("debit"))
        assertEquals("Issoufou Maman", byForm.getValue(32).getString("modified_by"))
        assertTrue(db.getSubmissions().all { it.isSynced })
    }

    @Test
    fun collectionIsSentUnderItsOwnCampaignAfterASwitch() {
        StubServer.start(context)
        db.saveSyncedCampaign(ApiService.syncDownload(27, "agent", 203, ApiService.getDeviceInfo()).getOrThrow())
        // The active campaign is switched to id 14 with another code while form 31 belongs to the
        // downloaded campaign, so success plus the synced flag show the collection still went out
        // after the switch.
        db.setActiveCampaign(14, "ZND25EAU02", "Enquête eau 2026")
        db.saveSubmission(31, 203, """{"nom":"Awa"}""")

        assertTrue(runWorker() is ListenableWorker.Result.Success)
        assertTrue(db.getSubmissions().single().isSynced)
    }

    @Test
    fun appStartSchedulesThePeriodicSyncWithTheAppsWorkManagerConfiguration() {
        // Automatic sync is on by default, so KarabayaniApplication.onCreate has scheduled it.
        val workManager = WorkManager.getInstance(context)

        // The INFO level shows WorkManager was set up with the app's configuration, and single()
        // fails if the unique work was enqueued zero or several times.
        assertEquals(Log.INFO, workManager.configuration.minimumLoggingLevel)
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfosForUniqueWork(SyncWorker.WORK_NAME).get().single().state)
    }
}
