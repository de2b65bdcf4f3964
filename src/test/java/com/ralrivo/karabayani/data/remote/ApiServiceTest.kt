package com.ralrivo.karabayani.data.remote

import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.testing.StubServer
import com.ralrivo.karabayani.testing.photoAnswer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ApiServiceTest {

    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() = StubServer.start(context)

    @Test
    fun activationGivesCampaignAndAgentsAndUnknownCodeGivesServerMessage() {
        val validation = ApiService.validateCode("znd24sante01").getOrThrow()

        assertEquals(27, validation.campaign_supervisor_id)
        assertEquals("ZND24SANTE01", validation.group_code)
        assertEquals(12, validation.campaign.id)
        assertEquals(listOf(203, 204), validation.available_agents.map { it.id })
        assertEquals(listOf(201, 202), validation.synchronized_agents.map { it.id })
        assertEquals("Code de groupe invalide ou inconnu", ApiService.validateCode("ZND99INCONNU").exceptionOrNull()?.message)
    }

    @Test
    fun campaignDownloadIsStoredWithItsForms() {
        val db = DatabaseHelper(context)
        db.saveSyncedCampaign(ApiService.syncDownload(27, "agent", 203, ApiService.getDeviceInfo()).getOrThrow())

        val campaign = db.getSyncedCampaigns().single()
        assertEquals(12, campaign.campaignId)
        assertEquals("ZND24SANTE01", campaign.groupCode)
        assertEquals(listOf(31, 32), db.getFormsByGroupCode("ZND24SANTE01").map { it.id }.sorted())
    }

    @Test
    fun submissionWithPhotoIsFoundInTeamSubmissionsWithTheServerPath() {
        val json = JSONObject().put("nom", "Awa").put("photo", photoAnswer(context)).toString()

        val sent = ApiService.uploadSubmissionWithFiles(context, 7, 31, 203, "ZND24SANTE01", json, 13.8, 8.98, "2025-03-01 10:00:00").getOrThrow()

        val found = ApiService.getTeamSubmissions("ZND24SANTE01", 5).getOrThrow().submissions.single()
        assertEquals(sent.serverSubmissionId, found.serverId)
        val path = JSONObject(found.jsonData).getString("photo")
        assertEquals("uploads/agent_203/submission_7/images/photo.png", path)
        assertEquals(70, StubServer.state().getJSONObject("files").getJSONObject(path).getInt("file_size"))
    }
}
