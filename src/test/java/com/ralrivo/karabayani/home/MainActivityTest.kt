package com.ralrivo.karabayani.home

import android.content.DialogInterface
import android.os.Looper
import com.google.android.material.navigation.NavigationView
import com.ralrivo.karabayani.LoginActivity
import com.ralrivo.karabayani.MainActivity
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.SessionManager
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.models.FieldAgent
import com.ralrivo.karabayani.sync.CampaignFixture
import com.ralrivo.karabayani.testing.StubServer
import com.ralrivo.karabayani.testing.awaitUntil
import com.ralrivo.karabayani.ui.dashboard.AgentPerformanceFragment
import com.ralrivo.karabayani.ui.forms.SelectFormsDownloadActivity
import com.ralrivo.karabayani.ui.session.SessionLoginActivity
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The launcher (MainActivity): its routing, the binding check and the entries joined to other screens. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val db by lazy { DatabaseHelper(app) }

    private fun home(supervisor: Boolean): MainActivity {
        StubServer.start(app)
        CampaignFixture.offline(app)
        db.saveFieldAgents(listOf(FieldAgent(203, "Rabi", "Garba", "+227 90 00 02 03", null, "Zinder")))
        if (supervisor) db.setCurrentUserAsSupervisor(5, "Issoufou Maman", "ZND24SANTE01")
        else db.setCurrentUserAsAgent(203, "Rabi Garba", "ZND24SANTE01")
        db.setActiveCampaign(12, "ZND24SANTE01", "Campagne santé Zinder")
        SessionManager.init(app)
        SessionManager.setSessionActive(true)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun openEntry(activity: MainActivity, id: Int) {
        activity.findViewById<NavigationView>(R.id.navigationView).menu.performIdentifierAction(id, 0)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun emptyDeviceIsRoutedToActivation() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val toSession = shadowOf(main).nextStartedActivity
        assertEquals(SessionLoginActivity::class.java.name, toSession.component?.className)
        val session = Robolectric.buildActivity(SessionLoginActivity::class.java, toSession).setup().get()
        assertEquals(LoginActivity::class.java.name, shadowOf(session).nextStartedActivity.component?.className)
    }

    @Test
    fun deviceUnboundOnTheServerEndsTheSession() {
        val main = home(supervisor = false) // agent 203 is bound to no device on the stand-in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        awaitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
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
        assertEquals("ZND24SANTE01", intent.getStringExtra(SelectFormsDownloadActivity.EXTRA_GROUP_CODE))
    }

    @Test
    fun supervisorTeamEntryHostsThePerformanceViewAndBackLeavesIt() {
        val main = home(supervisor = true)
        openEntry(main, R.id.nav_team)
        assertTrue(main.supportFragmentManager.findFragmentById(android.R.id.content) is AgentPerformanceFragment)
        main.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(main.supportFragmentManager.findFragmentById(android.R.id.content))
    }
}
