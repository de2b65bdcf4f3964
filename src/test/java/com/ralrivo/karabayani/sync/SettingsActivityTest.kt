/*
 * Drives the settings screen, with each test opening a fresh SettingsActivity and answering its
 * dialogs through clickDialogButton. The tests cover the dark mode switch, the server URL dialog,
 * clearing the cache, CSV export of pending collections, resetting data and session, and opening
 * statistics and help. Night mode is process-wide, so it is reset after every test.
 */
package com.ralrivo.karabayani.sync

import android.content.DialogInterface
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import com.ralrivo.karabayani.LoginActivity
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.core.AppConfig
import com.ralrivo.karabayani.data.SessionManager
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.testing.StubServer
import com.ralrivo.karabayani.ui.help.HelpActivity
import com.ralrivo.karabayani.ui.settings.SettingsActivity
import com.ralrivo.karabayani.ui.stats.StatisticsActivity
import com.ralrivo.karabayani.utils.SettingsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /** The night mode is process-wide: later tests start in the system's mode again. */
    @After
    fun followSystemNightMode() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Clicks a button of the latest dialog; AlertDialog runs its listener through the main looper. */
    private fun clickDialogButton(which: Int) {
        // Only the latest dialog is clicked, so a flow with two dialogs in a row needs two calls.
        latestDialog().getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Searches depth-first and returns the first EditText it meets, or null if the tree has none.
     */
    private fun editTextIn(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { editTextIn(group.getChildAt(it)) } }

    @Test
    fun darkModeSwitchIsSavedAndApplied() {
        // The switch starts off, so one click turns dark mode on.
        settings().findViewById<View>(R.id.switchDarkMode).performClick()

        assertTrue(SettingsManager.isDarkModeEnabled(app))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun serverUrlEnteredInTheDialogIsWhatAppConfigReturns() {
        settings().findViewById<View>(R.id.cardServerConfig).performClick()
        val dialog = latestDialog()
        // The URL is entered without a trailing slash.
        editTextIn(dialog.window!!.decorView)!!.setText("http://127.0.0.1:${StubServer.port}/autre")
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)

        // AppConfig returns the same URL with a slash appended.
        assertEquals("http://127.0.0.1:${StubServer.port}/autre/", AppConfig.getBaseUrl(app))
    }

    @Test
    fun clearCacheDeletesTheCachedFiles() {
        // The file sits in a subfolder of the cache, so clearing has to reach into subdirectories.
        val cached = File(app.cacheDir, "photos/tmp.jpg").apply { parentFile!!.mkdirs(); writeText("x") }
        settings().findViewById<View>(R.id.cardClearCache).performClick()
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertFalse(cached.exists())
    }

    @Test
    fun csvExportWritesThePendingCollectionsToDownloads() {
        val db = CampaignFixture.download(app)
        db.saveSubmission(31, 203, """{"nom":"Awa"}""", 13.8, 8.98)
        settings().findViewById<View>(R.id.cardExportData).performClick()
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)

        val csv = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            .listFiles { file -> file.name.startsWith("karabayani_export_") }!!.single().readLines()
        assertEquals("ID,Formulaire,Date de collecte,Statut,Données JSON", csv[0])
        // The status is written as "En attente", and the JSON's quotes are doubled inside the
        // quoted CSV field.
        assertTrue(csv[1].endsWith(""""En attente","{""nom"":""Awa""}""""))
    }

    @Test
    fun resetWipesTheDataAndTheSession() {
        CampaignFixture.download(app)
        // The session is marked active so the reset has something to clear.
        SessionManager.init(app)
        SessionManager.setSessionActive(true)
        val activity = settings()

        activity.findViewById<View>(R.id.cardResetApp).performClick()
        // The reset asks for confirmation twice, and both must be accepted.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)

        assertTrue(DatabaseHelper(app).getSyncedCampaigns().isEmpty())
        assertFalse(SessionManager.isSessionActive())
        // After the reset the user is sent back to the login screen.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun statisticsAndHelpOpenFromSettings() {
        val settings = settings()
        settings.findViewById<View>(R.id.cardStatistics).performClick()
        assertEquals(StatisticsActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)

        settings.findViewById<View>(R.id.cardHelp).performClick()
        val intent = shadowOf(settings).nextStartedActivity
        assertEquals(HelpActivity::class.java.name, intent.component!!.className)

        val help = Robolectric.buildActivity(HelpActivity::class.java, intent).setup().get()
        // The help screen opened from the captured intent lists 8 FAQ entries.
        assertEquals(8, help.findViewById<RecyclerView>(R.id.rvFaq).adapter!!.itemCount)
    }
}
