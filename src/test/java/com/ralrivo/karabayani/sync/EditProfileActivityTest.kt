package com.ralrivo.karabayani.sync

import android.view.View
import android.widget.EditText
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.testing.StubServer
import com.ralrivo.karabayani.testing.awaitUntil
import com.ralrivo.karabayani.ui.profile.EditProfileActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EditProfileActivityTest {

    @Test
    fun syncSendsTheEditedProfileToTheServer() {
        CampaignFixture.download(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()

        activity.findViewById<EditText>(R.id.etCity).setText("Mirriah")
        activity.findViewById<View>(R.id.btnSync).performClick()

        awaitUntil {
            val agents = StubServer.state().getJSONArray("campaigns").getJSONObject(0).getJSONArray("agents")
            (0 until agents.length()).map { agents.getJSONObject(it) }.single { it.getInt("id") == 203 }.getString("city") == "Mirriah"
        }
    }
}
