/*
 * Robolectric tests that drive DynamicFormActivity through its views, then check the rows
 * DatabaseHelper holds. formsDownloaded() supplies the application and a helper with forms already
 * stored. The extension helpers find inputs by tag, usually the question id, and use them to type
 * text, pick radio buttons, set the three location spinners, attach a photo through the activity
 * result path and press submit. Each test opens a new collection by form id or a stored row by
 * submission id. It waits with awaitUntil for loading, draft autosave or finishing, then asserts
 * on views, toasts and saved JSON.
 */
package com.ralrivo.karabayani.forms

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.models.Form
import com.ralrivo.karabayani.data.remote.ZoneRepository
import com.ralrivo.karabayani.map.fix
import com.ralrivo.karabayani.services.ZoneAlertManager
import com.ralrivo.karabayani.testing.awaitUntil
import com.ralrivo.karabayani.ui.form.DynamicFormActivity
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DynamicFormActivityTest {

    /**
     * JUnit creates a new instance for each test, so app and db are not shared between tests.
     */
    private val ready = formsDownloaded()
    private val app = ready.first
    private val db = ready.second

    /** The screen takes ZoneAlertManager's process-wide instance: each test starts with a fresh one on its own app. */
    @Before @After
    fun dropZoneAlertManager() = ZoneAlertManager::class.java.getDeclaredField("instance").run { isAccessible = true; set(null, null) }

    /**
     * Returns only after the loading overlay is gone, so the form's views exist when the test
     * looks them up.
     */
    private fun open(intent: Intent): DynamicFormActivity {
        val activity = Robolectric.buildActivity(DynamicFormActivity::class.java, intent).setup().get()
        awaitUntil { activity.findViewById<View>(R.id.loadingOverlay).visibility == View.GONE }
        return activity
    }

    /**
     * With only a form id, the screen starts a new collection.
     */
    private fun openForm(formId: Int) = open(Intent(app, DynamicFormActivity::class.java).putExtra("form_id", formId))

    private val DynamicFormActivity.form: LinearLayout get() = findViewById(R.id.formContainer)

    private fun DynamicFormActivity.type(tag: String, text: String) = form.findViewWithTag<EditText>(tag).setText(text)

    /**
     * Clicks the RadioButton whose text equals the choice; first() throws if no button has that
     * label.
     */
    private fun DynamicFormActivity.choose(tag: String, choice: String) =
        form.findViewWithTag<RadioGroup>(tag).let { g -> (0 until g.childCount).map { g.getChildAt(it) as RadioButton }.first { it.text == choice }.performClick() }

    /**
     * The i-th name goes to the i-th level: the spinners are tagged "localisation_region",
     * "localisation_departement" and "localisation_commune". Passing one name sets only the
     * region.
     */
    private fun DynamicFormActivity.cascade(vararg names: String) = names.forEachIndexed { i, name ->
        val spinner = form.findViewWithTag<Spinner>("localisation_" + listOf("region", "departement", "commune")[i])
        spinner.pick(spinner.position(name))
    }

    private fun DynamicFormActivity.submit() = findViewById<View>(R.id.btnSubmit).performClick()

    /**
     * Writes a 4x4 PNG, then clicks the second child of the row holding the display. It answers
     * the activity this starts with RESULT_OK and the file's URI, and stops waiting once the
     * display no longer reads "Aucun fichier".
     */
    private fun DynamicFormActivity.attachPhoto(tag: String) {
        val png = File(app.cacheDir, "photo.png")
        png.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        (form.findViewWithTag<TextView>(tag + "_display").parent as LinearLayout).getChildAt(1).performClick()
        shadowOf(this).receiveResult(shadowOf(this).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        awaitUntil { form.findViewWithTag<TextView>(tag + "_display").text != "Aucun fichier" }
    }

    @Test
    fun answersEnteredAreSavedWithThePositionAndReplaceTheDraft() {
        val activity = openForm(32)
        feedGps(activity, 13.8069, 8.9881)
        activity.type("nom_point", "Puits du marché")
        // Waits for the autosaved draft before going on, so the submit below has a draft row to
        // replace.
        awaitUntil { db.getSubmissions().any { it.isDraft } }
        activity.cascade("Zinder", "Mirriah", "Mirriah")
        activity.choose("type_point", "Puits")
        activity.choose("fonctionnel", "Oui")
        activity.attachPhoto("photo_point")

        activity.submit()
        // isFinishing is the sign that the save went through.
        awaitUntil { activity.isFinishing }

        // single() shows the final save replaced the draft rather than adding a row.
        val row = db.getSubmissions().single()
        assertFalse(row.isDraft)
        assertEquals(203, row.agentId)
        assertEquals(13.8069, row.latitude!!, 1e-9)
        assertEquals(8.9881, row.longitude!!, 1e-9)
        val json = JSONObject(row.jsonData!!)
        assertEquals("Puits du marché", json.getString("nom_point"))
        // The cascade answer is stored as the three names joined with " / ".
        assertEquals("Zinder / Mirriah / Mirriah", json.getString("localisation"))
        assertEquals("Puits", json.getString("type_point"))
        assertEquals("Oui", json.getString("fonctionnel"))
        // The photo answer is an object whose localPath points to a file on the device.
        assertTrue(File(json.getJSONObject("photo_point").getString("localPath")).exists())
    }

    @Test
    fun requiredQuestionLeftEmptyStopsTheSave() {
        val activity = openForm(32)
        activity.submit()

        // With nothing entered, the first required question's label comes before the message.
        assertEquals("Nom du point d'eau : Ce champ est obligatoire", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // Only drafts may exist: the form stays open and no final row is saved.
        assertTrue(db.getSubmissions().none { !it.isDraft })
    }

    @Test
    fun conditionShowsAndHidesItsSection() {
        val activity = openForm(32)
        // The depth question starts hidden; choosing Forage shows it and choosing Mare hides it
        // again.
        val depth = activity.form.rowOf("profondeur_m")
        assertEquals(View.GONE, depth.visibility)

        activity.choose("type_point", "Forage")
        assertEquals(View.VISIBLE, depth.visibility)

        activity.choose("type_point", "Mare")
        assertEquals(View.GONE, depth.visibility)
    }

    @Test
    fun calculateQuestionShowsTheFormulaResult() {
        val activity = openForm(31)
        // With 9 and 3 entered, the calculated question reads 6.
        activity.type("taille_menage", "9")
        activity.type("nb_enfants", "3")

        assertEquals("6", activity.form.findViewWithTag<TextView>("nb_autres").text.toString())
    }

    @Test
    fun changingTheRegionDropsTheStaleDepartementAndCommune() {
        val activity = openForm(32)
        activity.cascade("Zinder", "Mirriah", "Mirriah")
        // Only the region is chosen again here.
        activity.cascade("Maradi")
        awaitUntil { db.getSubmissions().any { it.isDraft && it.jsonData!!.contains("Maradi") } }

        val draft = JSONObject(db.getSubmissions().single().jsonData!!)
        // The departement, commune and joined path from the old region are all dropped from the
        // draft.
        assertFalse(draft.has("localisation_commune") || draft.has("localisation_departement") || draft.has("localisation"))
    }

    @Test
    fun supervisorEditKeepsTheRowAndMarksItModified() {
        // Supervisor 5 becomes the current user, so a save counts as a modification under that
        // name.
        db.setCurrentUserAsSupervisor(5, "Issoufou Maman", GROUP)
        val answers = """{"nom_point":"Forage Nord","localisation":"Zinder / Mirriah / Mirriah","type_point":"Puits",""" +
            """"fonctionnel":"Oui","photo_point":{"localPath":"/x.jpg"}}"""
        // Saved as a final row with a position; no GPS position is fed later.
        val id = db.saveSubmission(32, 203, answers, 13.8, 8.9)

        // Opened by submission id only; the stored answer fills the field.
        val activity = open(Intent(app, DynamicFormActivity::class.java).putExtra("submission_id", id))
        assertEquals("Forage Nord", activity.form.findViewWithTag<EditText>("nom_point").text.toString())
        activity.type("nom_point", "Forage Sud")
        activity.submit()
        awaitUntil { activity.isFinishing }

        val row = db.getSubmissions().single()
        // Same id: the edit updated the row, kept the first position and recorded the supervisor's
        // name.
        assertEquals(id, row.id)
        assertTrue(row.isModified)
        assertEquals("Issoufou Maman", row.modifiedBy)
        assertEquals("Forage Sud", JSONObject(row.jsonData!!).getString("nom_point"))
        assertEquals(13.8, row.latitude!!, 1e-9)
    }

    @Test
    fun fixOutsideAStrictZoneShowsTheBannerAndRefusesTheSaveUntilTheAgentWalksBackIn() {
        db.setCurrentUserAsAgent(201, "Aïchatou Moussa", GROUP)
        db.setActiveCampaign(12, GROUP, "Santé Zinder")
        runBlocking { ZoneRepository(app).syncZones(GROUP, 201) } // agent 201's sector is "strict"
        val activity = openForm(32)
        feedGps(activity, 13.80, 9.03) // east of that sector
        val banner = activity.findViewById<TextView>(R.id.tvZoneWarningText)
        awaitUntil { activity.findViewById<View>(R.id.zoneWarningBanner).visibility == View.VISIBLE }
        // The banner names the sector the position falls outside.
        assertTrue(banner.text.startsWith("⚠️ Vous êtes hors de la zone \"Secteur Birni\""))

        activity.type("nom_point", "Puits du marché")
        activity.cascade("Zinder", "Mirriah", "Mirriah")
        activity.choose("type_point", "Puits")
        activity.choose("fonctionnel", "Oui")
        activity.attachPhoto("photo_point")
        activity.submit()

        // The refusal toast repeats the banner text; the button still enabled and the absence of a
        // final row show the save never began.
        assertEquals(banner.text.toString(), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.findViewById<View>(R.id.btnSubmit).isEnabled) // the save was never started
        assertTrue(db.getSubmissions().none { !it.isDraft })

        // Back inside; the zone watch listens through the application's LocationManager, the screen reads the activity's.
        fix(13.80, 8.99).let { f -> listOf(activity, app).forEach { shadowOf(it.getSystemService(LocationManager::class.java)).simulateLocation(f) } }
        // Waits until the position inside the sector hides the banner before submitting again.
        awaitUntil { activity.findViewById<View>(R.id.zoneWarningBanner).visibility == View.GONE }
        activity.submit()
        awaitUntil { activity.isFinishing }
        // The saved longitude comes from the position inside the sector.
        assertEquals(8.99, db.getSubmissions().single().longitude!!, 1e-9)
    }

    @Test
    fun requiredFieldHiddenByItsDependencyDoesNotBlockTheSave() {
        // Form 40 uses "fields" with depends_on: duree is required but shown only when rupture
        // equals "oui".
        db.saveOrUpdateForms(listOf(Form(40, "Stock", null, """{"fields":[
            {"id":"rupture","type":"radio","label":"Rupture de stock ?","required":true,"options":[{"value":"oui","label":"Oui"},{"value":"non","label":"Non"}]},
            {"id":"duree","type":"number","label":"Durée de la rupture (jours)","required":true,"depends_on":{"field_id":"rupture","operator":"equals","value":"oui"}}]}""",
            null, null, null, null, null)), GROUP)
        val activity = openForm(40)
        // Radio buttons are tagged with their option value, so "non" is found directly; choosing
        // it keeps duree hidden.
        activity.form.findViewWithTag<RadioButton>("non").performClick()
        activity.submit()
        awaitUntil { activity.isFinishing }
        // The save finished even though duree was left empty.
        assertEquals("non", JSONObject(db.getSubmissions().single().jsonData!!).getString("rupture"))
    }

    @Test
    fun agentFinishingHisDraftFindsEveryAnswerAndIsNotMarkedModified() {
        // Form 41 uses "questions", plain "choices" and "conditions"; nb_moustiquaires shows only
        // when equipements contains Moustiquaire.
        db.saveOrUpdateForms(listOf(Form(41, "Équipements", null, """{"questions":[
            {"id":"equipements","type":"select_multiple","label":"Équipements","position":1,"choices":["Moustiquaire","Latrine"]},
            {"id":"nb_moustiquaires","type":"integer","label":"Moustiquaires","position":2,"conditions":[{"field":"equipements","operator":"contains","value":"Moustiquaire"}]},
            {"id":"localisation","type":"cascade","label":"Localisation","position":3,"store_format":"path"}]}""",
            null, null, null, null, null)), GROUP)
        // The draft already holds every answer, including the three cascade levels and their
        // joined path.
        val id = db.saveDraft(41, 203, """{"equipements":["Moustiquaire"],"nb_moustiquaires":2,"localisation_region":"Zinder",""" +
            """"localisation_departement":"Mirriah","localisation_commune":"Mirriah","localisation":"Zinder / Mirriah / Mirriah"}""")

        val activity = open(Intent(app, DynamicFormActivity::class.java).putExtra("submission_id", id))
        // The restored Moustiquaire choice meets the condition, so the dependent row is visible.
        assertEquals(View.VISIBLE, activity.form.rowOf("nb_moustiquaires").visibility)
        assertEquals("Mirriah", activity.form.findViewWithTag<Spinner>("localisation_commune").selectedItem)
        // The checkboxes are children of the LinearLayout tagged with the question id; Latrine is
        // ticked in addition.
        activity.form.findViewWithTag<LinearLayout>("equipements").let { g -> (0 until g.childCount).map { g.getChildAt(it) } }
            .filterIsInstance<CheckBox>().first { it.text == "Latrine" }.performClick()
        activity.submit()
        awaitUntil { activity.isFinishing }

        val row = db.getSubmissions().single()
        // No supervisor is set, so finishing the draft clears the draft flag without marking a
        // modification.
        assertFalse(row.isDraft || row.isModified)
        assertNull(row.modifiedBy)
        val json = JSONObject(row.jsonData!!)
        // Both choices are saved as a JSON array, the restored one first.
        assertEquals("[\"Moustiquaire\",\"Latrine\"]", json.getJSONArray("equipements").toString())
        assertEquals("Zinder / Mirriah / Mirriah", json.getString("localisation"))
    }

    @Test
    fun closedCampaignRefusesANewCollection() {
        db.setActiveCampaign(12, GROUP, "Santé Zinder")
        db.updateCampaignStatus(12, GROUP, "closed")
        // Built without open(): the test waits for the screen to finish rather than for the
        // overlay to hide.
        val activity = Robolectric.buildActivity(DynamicFormActivity::class.java, Intent(app, DynamicFormActivity::class.java).putExtra("form_id", 32)).setup().get()
        awaitUntil { activity.isFinishing }
        assertEquals("Cette campagne n'est plus active", ShadowToast.getTextOfLatestToast())
        // Not even a draft was written for the closed campaign.
        assertTrue(db.getSubmissions().isEmpty())
    }
}
