/*
 * Drives SessionLoginActivity on a device whose database already holds one field agent set as the
 * current user, and checks the offline unlock and the change of account. deviceOfAgent203 stores
 * the agent and sets the current user before it builds the activity, so the screen starts with
 * that agent's login already filled in. Each test then clicks through the screen. It reads the
 * outcome from the views, from SessionManager, from the database and from the next activity that
 * Robolectric recorded as started.
 */
package com.ralrivo.karabayani.home

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.ralrivo.karabayani.LoginActivity
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.SessionManager
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.models.FieldAgent
import com.ralrivo.karabayani.ui.dashboard.DashboardActivity
import com.ralrivo.karabayani.ui.session.SessionLoginActivity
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

/** The start on an empty device, the offline unlock and the change of account (SessionLoginActivity). */
@RunWith(RobolectricTestRunner::class)
class SessionTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created lazily, on first use inside a test, against the Robolectric application.
     */
    private val db by lazy { DatabaseHelper(app) }

    private fun deviceOfAgent203(): SessionLoginActivity {
        db.saveFieldAgents(listOf(FieldAgent(203, "Rabi", "Garba", "+227 90 00 02 03", null, "Zinder")))
        // Must run before buildActivity, because the activity reads the current user when it is
        // set up; this is why etLogin already shows the agent's phone number.
        db.setCurrentUserAsAgent(203, "Rabi Garba", "ZND24SANTE01")
        return Robolectric.buildActivity(SessionLoginActivity::class.java).setup().get()
    }

    @Test
    fun unlockRefusesAWrongPasswordThenOpensTheHome() {
        val activity = deviceOfAgent203()
        assertEquals("+227 90 00 02 03", activity.findViewById<EditText>(R.id.etLogin).text.toString())
        val password = activity.findViewById<EditText>(R.id.etPassword)
        password.setText("0000")
        activity.findViewById<View>(R.id.btnSessionLogin).performClick()
        assertEquals("Identifiants incorrects", activity.findViewById<TextView>(R.id.tvSessionError).text.toString())
        // A refused unlock must not start another screen and must not open a session.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(SessionManager.isSessionActive())

        // The same activity and field are reused, so the second attempt follows a refused one
        // without the screen being rebuilt.
        password.setText("1234")
        activity.findViewById<View>(R.id.btnSessionLogin).performClick()
        assertTrue(SessionManager.isSessionActive())
        assertEquals(DashboardActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun changeOfAccountWipesTheDevice() {
        val activity = deviceOfAgent203()
        activity.findViewById<View>(R.id.tvChangeAccount).performClick()
        // Confirms the change of account by clicking the positive button of the most recent
        // AlertDialog shown.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // Idling the main looper runs the work queued there by the confirmation; until it runs,
        // the wipe and the start of LoginActivity need not be visible.
        shadowOf(Looper.getMainLooper()).idle()
        // A fresh DatabaseHelper reads the stored state, so the check does not depend on anything
        // held in the earlier instance.
        assertFalse(DatabaseHelper(app).isUserSynchronized())
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
