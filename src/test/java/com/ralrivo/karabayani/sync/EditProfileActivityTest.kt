/*
 * Edits the agent's city on the profile screen and presses sync. It then checks that the stub
 * server's record of agent 203, the local agent and the dialogs shown all agree with a single
 * successful update.
 */
package com.ralrivo.karabayani.sync

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.testing.StubServer
import com.ralrivo.karabayani.testing.awaitUntil
import com.ralrivo.karabayani.ui.profile.EditProfileActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EditProfileActivityTest {

    @Test
    fun syncSendsTheEditedProfileSavesItAndAsksNothingMore() {
        val db = CampaignFixture.download(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()

        activity.findViewById<EditText>(R.id.etCity).setText("Mirriah")
        activity.findViewById<View>(R.id.btnSync).performClick()

        // The sync is asynchronous, and a dialog appearing marks its end.
        awaitUntil { ShadowDialog.getLatestDialog() != null }
        val agents = StubServer.state().getJSONArray("campaigns").getJSONObject(0).getJSONArray("agents")
        // single() fails if agent 203 is missing from the server's first campaign or appears there
        // twice.
        assertEquals("Mirriah", (0 until agents.length()).map { agents.getJSONObject(it) }.single { it.getInt("id") == 203 }.getString("city"))
        assertEquals("Mirriah", db.getCurrentAgent()!!.city)
        // Only the success dialog: no second "Voulez-vous synchroniser… ?" over it
        assertEquals(listOf("Votre profil a été mis à jour sur le serveur."),
            ShadowDialog.getShownDialogs().map { it.findViewById<TextView>(android.R.id.message)?.text.toString() })
    }
}
