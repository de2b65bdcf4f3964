/*
 * Tests MainActivity, the launcher. With no session it routes to SessionLoginActivity and on to
 * activation; with a session it checks the device binding and opens the menu entries. home()
 * prepares a device with one campaign and an agent or supervisor. homeWithTwoCampaigns() stores
 * the server's campaign under two codes and keeps the ActivityController, so a test can take the
 * screen through its lifecycle. Menu entries are opened through the NavigationView's menu, and
 * list rows are clicked through their view holders.
 */
package com.ralrivo.karabayani.home

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.ralrivo.karabayani.LoginActivity
import com.ralrivo.karabayani.MainActivity
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.core.AppConfig
import com.ralrivo.karabayani.data.SessionManager
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.models.FieldAgent
import com.ralrivo.karabayani.data.remote.ApiService
import com.ralrivo.karabayani.sync.CampaignFixture
import com.ralrivo.karabayani.testing.StubServer
import com.ralrivo.karabayani.testing.awaitUntil
import com.ralrivo.karabayani.ui.dashboard.AgentPerformanceFragment
import com.ralrivo.karabayani.ui.forms.SelectFormsDownloadActivity
import com.ralrivo.karabayani.ui.profile.EditProfileActivity
import com.ralrivo.karabayani.ui.session.SessionLoginActivity
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The launcher (MainActivity): its routing, the binding check and the entries joined to other screens. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val db by lazy { DatabaseHelper(app) }

    /**
     * Stores the agent, the current user, the active campaign and an active session before launch,
     * so MainActivity shows its home instead of routing away.
     */
    private fun home(supervisor: Boolean): MainActivity {
        StubServer.start(app)
        // Whatever CampaignFixture.offline sets up is in place before the database is filled.
        CampaignFixture.offline(app)
        db.saveFieldAgents(listOf(FieldAgent(203, "Rabi", "Garba", "+227 90 00 02 03", null, "Zinder")))
        if (supervisor) db.setCurrentUserAsSupervisor(5, "Issoufou Maman", "ZND24SANTE01")
        else db.setCurrentUserAsAgent(203, "Rabi Garba", "ZND24SANTE01")
        db.setActiveCampaign(12, "ZND24SANTE01", "Campagne santé Zinder")
        SessionManager.init(app)
        SessionManager.setSessionActive(true)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** The screen homeWithTwoCampaigns built, to take it through its lifecycle. */
    private lateinit var home: ActivityController<MainActivity>

    /**
     * Agent 203's device with the stand-in's campaign saved under two other codes (the second led by
     * supervisor 6, Moussa Ali); the first listed is active.
     */
    private fun homeWithTwoCampaigns(): MainActivity {
        StubServer.start(app)
        CampaignFixture.offline(app)
        // Downloads the campaign as agent 203, then saves it twice with changed ids, names and
        // codes.
        val data = ApiService.syncDownload(27, "agent", 203, ApiService.getDeviceInfo()).getOrThrow()
        // Campaign ids 1 and 2 are the two codes' indexes plus one; forms are left out so only the
        // campaign rows differ.
        listOf("TNT25EAU0001", "MRH25EAU0002").forEachIndexed { i, code ->
            db.saveSyncedCampaign(data.copy(campaign = data.campaign.copy(id = i + 1, name = "Campagne $code"),
                campaign_supervisor = data.campaign_supervisor.copy(group_code = code), forms = emptyList(),
                supervisor = if (i == 0) data.supervisor else data.supervisor.copy(id = 6, name = "Moussa Ali", phone = "+227 96 00 00 06")))
        }
        db.saveFieldAgents(data.field_agents)
        db.setCurrentUserAsAgent(203, "Rabi Souley", "TNT25EAU0001")
        // The first synced row becomes the active campaign.
        db.getSyncedCampaigns()[0].let { db.setActiveCampaign(it.campaignId, it.groupCode, it.campaignName) }
        SessionManager.init(app)
        SessionManager.setSessionActive(true)
        // The controller is kept in home so a test can pause, stop and destroy the screen itself.
        home = Robolectric.buildActivity(MainActivity::class.java).setup()
        return home.get()
    }

    private fun clickRow(rows: RecyclerView, position: Int) {
        // Idling first lets the list lay out, so the view holder at position exists.
        shadowOf(Looper.getMainLooper()).idle()
        rows.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog()

    private fun openEntry(activity: MainActivity, id: Int) {
        // performIdentifierAction runs the entry's action directly, without opening the drawer.
        activity.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(id, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun emptyDeviceIsRoutedToActivation() {
        // Nothing is stored and no session is active, so the launcher must route away at once.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val toSession = shadowOf(main).nextStartedActivity
        assertEquals(SessionLoginActivity::class.java.name, toSession.component?.className)
        val session = Robolectric.buildActivity(SessionLoginActivity::class.java, toSession).setup().get()
        // The session screen in turn sends a device with no campaign to LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(session).nextStartedActivity.component?.className)
    }

    @Test
    fun deviceUnboundOnTheServerEndsTheSession() {
        val main = home(supervisor = false) // agent 203 is bound to no device on the stand-in
        // Moves the main looper's clock on by six seconds, so work delayed at opening, such as the
        // binding check, gets run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        awaitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        // Confirming the dialog must end the session and open the session screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(SessionManager.isSessionActive())
        assertEquals(SessionLoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun downloadFormsOpensTheDownloadScreenForTheActiveCampaign() {
        val main = home(supervisor = false)
        openEntry(main, R.id.nav_download_forms)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SelectFormsDownloadActivity::class.java.name, intent.component?.className)
        // The download screen receives the active campaign's code under its EXTRA_GROUP_CODE key.
        assertEquals("ZND24SANTE01", intent.getStringExtra(SelectFormsDownloadActivity.EXTRA_GROUP_CODE))
    }

    @Test
    fun supervisorTeamEntryHostsThePerformanceViewAndBackLeavesIt() {
        val main = home(supervisor = true)
        openEntry(main, R.id.nav_team)
        // The team entry adds AgentPerformanceFragment over the whole content area.
        assertTrue(main.supportFragmentManager.findFragmentById(android.R.id.content) is AgentPerformanceFragment)
        main.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        // Back removes the fragment and leaves the home showing.
        assertNull(main.supportFragmentManager.findFragmentById(android.R.id.content))
    }

    @Test
    fun campaignPickerMakesTheChosenCampaignActive() {
        val main = homeWithTwoCampaigns()
        main.findViewById<View>(R.id.btnSwitchCampaign).performClick()
        // Row 1 of the picker is the second synced campaign, which must become active.
        clickRow(latestDialog().findViewById(R.id.rvCampaigns), 1)
        assertEquals(db.getSyncedCampaigns()[1].groupCode, db.getActiveCampaign()!!.groupCode)
    }

    @Test
    fun codeAddedFromThePickerDownloadsTheCampaignAndMakesItActive() {
        val main = homeWithTwoCampaigns()
        main.findViewById<View>(R.id.btnSwitchCampaign).performClick()
        latestDialog().findViewById<View>(R.id.btnAddCampaign).performClick()
        val dialog = latestDialog() as AlertDialog
        // Typed in lower case with spaces, so the picker must trim and upper-case the code as
        // LoginActivity does.
        dialog.findViewById<EditText>(R.id.etGroupCode)!!.setText(" znd24sante01 ")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The download ends with campaign 12 active, after which three campaigns are stored.
        awaitUntil { db.getActiveCampaign()!!.campaignId == 12 }

        assertEquals("ZND24SANTE01", db.getActiveCampaign()!!.groupCode)
        assertEquals(3, db.getSyncedCampaigns().size)
    }

    @Test
    fun codeCheckAnsweredAfterTheHomeIsLeftEndsWithoutACrash() {
        val main = homeWithTwoCampaigns()
        // Port 0 gets a free port from the system. Nothing is ever sent back, and soTimeout makes
        // accept fail after ten seconds rather than block the test.
        ServerSocket(0).use { server ->
            server.soTimeout = 10_000
            // Sends the code check to this socket instead of StubServer.
            AppConfig.setBaseUrl(app, "http://127.0.0.1:${server.localPort}/")
            main.findViewById<View>(R.id.btnSwitchCampaign).performClick()
            latestDialog().findViewById<View>(R.id.btnAddCampaign).performClick()
            val dialog = latestDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.etGroupCode)!!.setText("ZND24SANTE01")
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // accept returns once the app has connected, so the check is pending when the screen
            // is destroyed.
            val call = server.accept() // the check is under way: the home is left before it is answered
            home.pause().stop().destroy()
            // As the system does for a destroyed screen: the windows it left open are removed
            WindowManagerGlobal.getInstance().closeAll(main.window.attributes.token, "MainActivity", "Activity")
            // Closing the socket without any answer makes the pending request fail after the
            // screen is gone.
            call.close()
        }
        // The failure must still show as a toast beginning with "Code invalide", and nothing may
        // crash.
        awaitUntil { ShadowToast.getTextOfLatestToast().orEmpty().startsWith("Code invalide") }
    }

    @Test
    fun campaignCardShowsItsDetails() {
        val main = homeWithTwoCampaigns()
        // Clicking the home list's first row opens a card with that campaign's details.
        clickRow(main.findViewById(R.id.rvCampaigns), 0)
        val dialog = latestDialog()
        val campaign = db.getSyncedCampaigns()[0]
        assertEquals(campaign.campaignName, dialog.findViewById<TextView>(R.id.tvCampaignName).text.toString())
        // The code only has to appear somewhere in the text, so a label around it is allowed.
        assertTrue(dialog.findViewById<TextView>(R.id.tvGroupCode).text.contains(campaign.groupCode))
    }

    @Test
    fun campaignInfoEntryAndUnlockScreenShowTheActiveCampaignAndItsSupervisor() {
        val main = homeWithTwoCampaigns()
        db.setActiveCampaign(2, "MRH25EAU0002", "Campagne MRH25EAU0002") // not the first rows (campaign 1, supervisor 5)
        openEntry(main, R.id.nav_campaign_info)
        val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertTrue(message, message.contains("Campagne: Campagne MRH25EAU0002"))
        // The info must come from the active campaign's row, with its supervisor's name and phone
        // on consecutive lines.
        assertTrue(message, message.contains("Superviseur: Moussa Ali\n📞 Tél: +227 96 00 00 06"))

        // With the session off, the unlock screen opens and must name the same active campaign.
        SessionManager.setSessionActive(false)
        val unlock = Robolectric.buildActivity(SessionLoginActivity::class.java).setup().get()
        assertEquals("Campagne: Campagne MRH25EAU0002", unlock.findViewById<TextView>(R.id.tvSessionCampaign).text.toString())
    }

    @Test
    fun profileButtonShowsTheAgentAndLeadsToProfileEdit() {
        val main = home(supervisor = false)
        main.findViewById<View>(R.id.btnProfileMain).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The profile dialog shows the agent stored by home(), name and phone.
        assertEquals("Rabi Garba", dialog.findViewById<TextView>(R.id.tvProfileName)!!.text.toString())
        assertEquals("+227 90 00 02 03", dialog.findViewById<TextView>(R.id.tvProfilePhone)!!.text.toString())
        // Its positive button leads to EditProfileActivity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(EditProfileActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun logoutEndsTheSessionAndOpensTheSessionScreen() {
        val main = home(supervisor = false)
        openEntry(main, R.id.nav_logout)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(SessionManager.isSessionActive())
        assertEquals(SessionLoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        // Logging out also finishes the home, so back cannot return to it.
        assertTrue(main.isFinishing)
    }
}
