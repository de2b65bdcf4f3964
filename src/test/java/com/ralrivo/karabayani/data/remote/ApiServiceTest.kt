/*
 * Robolectric tests of ApiService calls against StubServer, which the @Before method starts on the
 * test application before every test. They check code validation results and the server's error
 * message. They also check that a campaign download can be stored through DatabaseHelper. Uploads
 * with attached files are read back through getTeamSubmissions, which returns the paths the server
 * assigned. StubServer.state() lets a test inspect what the server recorded.
 */
package com.ralrivo.karabayani.data.remote

import android.net.Uri
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.testing.StubServer
import com.ralrivo.karabayani.testing.photoAnswer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ApiServiceTest {

    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() = StubServer.start(context)

    @Test
    fun activationGivesCampaignAndAgentsAndUnknownCodeGivesServerMessage() {
        // A lower-case code is accepted and comes back as the upper-case group code.
        val validation = ApiService.validateCode("znd24sante01").getOrThrow()

        assertEquals(27, validation.campaign_supervisor_id)
        assertEquals("ZND24SANTE01", validation.group_code)
        assertEquals(12, validation.campaign.id)
        assertEquals(listOf(203, 204), validation.available_agents.map { it.id })
        assertEquals(listOf(201, 202), validation.synchronized_agents.map { it.id })
        // An unknown code gives a failed Result whose message is the server's text.
        assertEquals("Code de groupe invalide ou inconnu", ApiService.validateCode("ZND99INCONNU").exceptionOrNull()?.message)
    }

    @Test
    fun campaignDownloadIsStoredWithItsForms() {
        val db = DatabaseHelper(context)
        db.saveSyncedCampaign(ApiService.syncDownload(27, "agent", 203, ApiService.getDeviceInfo()).getOrThrow())

        val campaign = db.getSyncedCampaigns().single()
        assertEquals(12, campaign.campaignId)
        assertEquals("ZND24SANTE01", campaign.groupCode)
        // Sorted because only the set of form ids is asserted, not their order.
        assertEquals(listOf(31, 32), db.getFormsByGroupCode("ZND24SANTE01").map { it.id }.sorted())
    }

    @Test
    fun submissionWithPhotoIsFoundInTeamSubmissionsWithTheServerPath() {
        val json = JSONObject().put("nom", "Awa").put("photo", photoAnswer(context)).toString()

        // The arguments are local id 7, form 31, agent 203, the group code, the answers, latitude,
        // longitude and collection time.
        val sent = ApiService.uploadSubmissionWithFiles(context, 7, 31, 203, "ZND24SANTE01", json, 13.8, 8.98, "2025-03-01 10:00:00").getOrThrow()

        val found = ApiService.getTeamSubmissions("ZND24SANTE01", 5).getOrThrow().submissions.single()
        assertEquals(sent.serverSubmissionId, found.serverId)
        val path = JSONObject(found.jsonData).getString("photo")
        // The returned answer holds a server path that embeds agent 203 and local submission 7,
        // not the local file object.
        assertEquals("uploads/agent_203/submission_7/images/photo.png", path)
        // The server recorded 70 bytes under that path.
        assertEquals(70, StubServer.state().getJSONObject("files").getJSONObject(path).getInt("file_size"))
    }

    @Test
    fun fieldWithSeveralFilesKeepsEveryServerPath() {
        val files = listOf("recto.png", "verso.png").map { name ->
            val file = File(context.filesDir, name).apply { writeBytes(byteArrayOf(1, 2, 3)) }
            JSONObject().put("uri", Uri.fromFile(file).toString()).put("fileName", name).put("mimeType", "image/png").put("fileSize", 3)
        }
        // The field's value is the files' JSON array encoded as a string, not a nested array; the
        // stored answer comes back as a real array of paths.
        val json = JSONObject().put("pieces", JSONArray(files).toString()).toString()

        ApiService.uploadSubmissionWithFiles(context, 8, 31, 203, "ZND24SANTE01", json, 13.8, 8.98, "2025-03-01 10:00:00").getOrThrow()

        val found = ApiService.getTeamSubmissions("ZND24SANTE01", 5).getOrThrow().submissions.single()
        val paths = JSONObject(found.jsonData).getJSONArray("pieces")
        // Only the last path segment is compared, so each file name must come back intact and in
        // its original order.
        assertEquals(listOf("recto.png", "verso.png"), (0 until paths.length()).map { paths.getString(it).substringAfterLast('/') })
    }
}
