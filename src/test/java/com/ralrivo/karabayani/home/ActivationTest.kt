/*
 * Runs the activation flow against StubServer. LoginActivity checks the code and starts
 * AgentSelectionActivity. There the chosen agent or the supervisor downloads the campaign, and the
 * binding is recorded on the server. start() runs the server and SessionManager before each test,
 * and openSelection feeds the intent LoginActivity started into the selection screen, as the real
 * flow does.
 */
package com.ralrivo.karabayani.home

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.ralrivo.karabayani.LoginActivity
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.SessionManager
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.models.UserRole
import com.ralrivo.karabayani.testing.StubServer
import com.ralrivo.karabayani.testing.awaitUntil
import com.ralrivo.karabayani.ui.dashboard.DashboardActivity
import com.ralrivo.karabayani.ui.sync.AgentSelectionActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Activation by campaign code (LoginActivity) and the choice of who uses the device (AgentSelectionActivity). */
@RunWith(RobolectricTestRunner::class)
class ActivationTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created on first use, which in every test comes after start() has run.
     */
    private val db by lazy { DatabaseHelper(app) }

    @Before
    fun start() {
        StubServer.start(app)
        SessionManager.init(app) // as the start screens (MainActivity, SessionLoginActivity) do before activation
    }

    private fun login(code: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etCode).setText(code)
        // Returns at once after the click: tests that need the server's answer wait on its effects
        // themselves.
        activity.findViewById<View>(R.id.btnLogin).performClick()
        return activity
    }

    private fun errorOf(activity: LoginActivity) = activity.findViewById<TextView>(R.id.tvError).text.toString()

    /** Enters the seed's code as a user would (lower case, spaces around) and returns the intent LoginActivity starts. */
    private fun activate(): Intent {
        val login = login(" znd24sante01 ")
        // peek leaves the intent in the queue; it is then taken off with nextStartedActivity.
        awaitUntil { shadowOf(login).peekNextStartedActivity() != null }
        return shadowOf(login).nextStartedActivity
    }

    /**
     * Building the selection screen from the intent LoginActivity started gives it the same extras
     * as a real activation.
     */
    private fun openSelection() = Robolectric.buildActivity(AgentSelectionActivity::class.java, activate()).setup().get()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun clickAgentRow(selection: AgentSelectionActivity, position: Int) {
        val rows = selection.findViewById<RecyclerView>(R.id.rvAgents)
        // Scrolling first makes the row exist; findViewHolderForAdapterPosition gives null for a
        // row that is not laid out.
        rows.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        rows.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // Lets the main looper run 300 ms of posted work, so whatever the click opens exists
        // before the test looks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    @Test
    fun validCodeWithSurroundingSpacesLeadsToAgentSelection() {
        assertEquals(AgentSelectionActivity::class.java.name, activate().component?.className)
    }

    @Test
    fun emptyShortAndUnknownCodesAreRefused() {
        val empty = login("")
        // Empty and short codes are refused right away, so the error is read without waiting.
        assertEquals(app.getString(R.string.login_error_empty), errorOf(empty))
        // Eleven characters, one fewer than the seed's code, so the format check refuses it.
        val short = login("ZND24SANTE0")
        assertEquals(app.getString(R.string.login_error_invalid_format), errorOf(short))
        val unknown = login("ZND24SANTE99")
        // An unknown code of the right format needs the server's answer before the error shows.
        awaitUntil { errorOf(unknown) == "Code de groupe invalide ou inconnu" }
        // None of the three attempts may start another screen.
        listOf(empty, short, unknown).forEach { assertNull(shadowOf(it).nextStartedActivity) }
    }

    @Test
    fun unboundAgentDownloadsTheCampaignAndBindsThisDevice() {
        val selection = openSelection()
        clickAgentRow(selection, 0) // agent 203, never bound: listed first among the available agents
        // The first dialog confirms the download, which runs until an active campaign is stored.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitUntil { db.getActiveCampaign() != null }
        // A second dialog follows the download, and its positive button leads on to the dashboard.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(DashboardActivity::class.java.name, shadowOf(selection).nextStartedActivity.component?.className)
        assertTrue(SessionManager.isSessionActive())
        // Only the code's campaign, 12, is synced, and both of its forms are stored.
        assertEquals(listOf(12), db.getSyncedCampaigns().map { it.campaignId })
        assertEquals(listOf(31, 32), db.getForms().map { it.id }.sorted())
        val user = db.getCurrentUser()!!
        assertEquals(UserRole.AGENT to 203, user.userRole to user.agentId)
        assertEquals("ZND24SANTE01", db.getActiveCampaign()!!.groupCode)
        // Reads the server's own state to check that the binding was recorded there, not only on
        // the device.
        val agents = StubServer.state().getJSONArray("campaigns").getJSONObject(0).getJSONArray("agents")
        val agent = (0 until agents.length()).map { agents.getJSONObject(it) }.single { it.getInt("id") == 203 }
        assertEquals(1, agent.getInt("is_synchronized"))
        // The device info sent with the binding must include an "android" field.
        assertTrue(agent.getString("device_info").contains("\"android\""))
    }

    @Test
    fun supervisorDownloadsTheCampaignAsCurrentUser() {
        val selection = openSelection()
        selection.findViewById<View>(R.id.btnSupervisor).performClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitUntil { db.getActiveCampaign() != null }

        val user = db.getCurrentUser()!!
        // The supervisor path stores the current user with the supervisor role and its id 5.
        assertEquals(UserRole.SUPERVISOR to 5, user.userRole to user.supervisorId)
        assertEquals(listOf(31, 32), db.getForms().map { it.id }.sorted())
        assertEquals("ZND24SANTE01", db.getActiveCampaign()!!.groupCode)
    }

    @Test
    fun agentAlreadyBoundShowsItsDeviceAndroidVersion() {
        clickAgentRow(openSelection(), 2) // agent 201, bound to a device with Android 12
        val message = latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        // The message is passed to assertTrue, so a failure shows what the dialog said.
        assertTrue(message, message.contains("Android: 12"))
    }
}
