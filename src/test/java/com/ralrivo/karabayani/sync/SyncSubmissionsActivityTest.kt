package com.ralrivo.karabayani.sync

import android.content.DialogInterface
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.testing.StubServer
import com.ralrivo.karabayani.testing.awaitUntil
import com.ralrivo.karabayani.ui.sync.SyncSubmissionsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SyncSubmissionsActivityTest {

    @Test
    fun syncAllSendsThePendingCollectionOnceAndMarksItSynced() {
        val db = CampaignFixture.download(RuntimeEnvironment.getApplication())
        CampaignFixture.online(RuntimeEnvironment.getApplication())
        val id = db.saveSubmission(31, 203, """{"nom":"Awa"}""", 13.8, 8.98)
        val activity = Robolectric.buildActivity(SyncSubmissionsActivity::class.java).setup().get()

        activity.findViewById<View>(R.id.btnSyncAll).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitUntil { db.getSubmissionById(id)!!.isSynced }

        val sent = StubServer.state().getJSONArray("submissions")
        assertEquals(1, sent.length())
        assertEquals(203, sent.getJSONObject(0).getInt("agent_id"))
        assertEquals(0, db.getSubmissions(true).size)
    }
}
