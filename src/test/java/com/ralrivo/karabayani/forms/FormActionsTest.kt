/*
 * Drives DynamicFormActivity under Robolectric with native graphics, so bitmaps are really drawn,
 * compressed and decoded. Every test opens a form saved under id 90 through openForm, which waits
 * for the loading overlay to hide before any view is touched. Each test then checks an action's
 * result in two places: the field's view inside formContainer, and the draft or saved submission
 * that DatabaseHelper holds. The helpers tagged, click and draftAnswer find views by tag or text
 * and read the draft's JSON. cameraReturns acts as the camera, answering the intent the screen
 * started.
 */
package com.ralrivo.karabayani.forms

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.models.Form
import com.ralrivo.karabayani.services.ZoneAlertManager
import com.ralrivo.karabayani.testing.awaitUntil
import com.ralrivo.karabayani.ui.form.DynamicFormActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Signature, barcode, camera and position actions of the form screen, and what their fields show after. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FormActionsTest {

    /**
     * JUnit builds a new instance for each test method, so every test gets a freshly synced
     * campaign and database, and app and db come from the same pair.
     */
    private val ready = formsDownloaded()
    private val app = ready.first
    private val db = ready.second

    /**
     * Uses the "fields" layout with one photo, one barcode and one location field, whose ids
     * prefix the view tags the tests look up.
     */
    private val fieldsForm = """{"fields":[{"id":"photo_compteur","type":"photo","label":"Photo du compteur"},
        {"id":"code_compteur","type":"barcode","label":"Code du compteur"},{"id":"position","type":"location","label":"Position"}]}"""

    /** Process-wide state that would outlive the test's app: ZoneAlertManager's instance, FileProvider's roots (its cacheDir). */
    @Before @After
    fun dropProcessState() {
        // The field is static, so passing null as the target to set works; if no field has this
        // name, getDeclaredField throws and every test fails here.
        ZoneAlertManager::class.java.getDeclaredField("instance").run { isAccessible = true; set(null, null) }
        // The cache map is emptied in place rather than replaced, and the cast needs sCache to
        // hold a mutable map.
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }
    }

    private fun openForm(json: String): DynamicFormActivity {
        // Only the name and the JSON are filled; every later constructor slot is null. The id 90
        // must match the form_id extra used just below.
        db.saveOrUpdateForms(listOf(Form(90, "Compteurs", null, json, null, null, null, null, null)), GROUP)
        // setup() takes the activity through create, start and resume, but the form still loads
        // after that, hence the wait.
        val activity = Robolectric.buildActivity(DynamicFormActivity::class.java,
            Intent(app, DynamicFormActivity::class.java).putExtra("form_id", 90)).setup().get()
        // Until the overlay is GONE the container may still be empty, and tag or text lookups
        // would fail.
        awaitUntil { activity.findViewById<View>(R.id.loadingOverlay).visibility == View.GONE }
        return activity
    }

    /**
     * Searches only formContainer, so views outside it, such as btnSubmit, must be looked up with
     * findViewById.
     */
    private fun <T : View> DynamicFormActivity.tagged(tag: String): T = findViewById<LinearLayout>(R.id.formContainer).findViewWithTag(tag)

    /**
     * FIND_VIEWS_WITH_TEXT matches a part of the text, ignoring case. single() throws unless
     * exactly one view in the container matches, so labels passed here must be unique.
     */
    private fun DynamicFormActivity.click(text: String) =
        ArrayList<View>().also { findViewById<View>(R.id.formContainer).findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single().performClick()

    /**
     * singleOrNull gives null both when no draft exists and when there are several. opt gives null
     * for an answer not yet written, so awaitUntil callers keep waiting in all three cases.
     */
    private fun DynamicFormActivity.draftAnswer(id: String): Any? =
        db.getSubmissions().singleOrNull { it.isDraft }?.let { JSONObject(it.jsonData!!).opt(id) }

    /** The device's camera: writes [picture] to the EXTRA_OUTPUT uri of the intent the screen started, then answers OK. */
    private fun DynamicFormActivity.cameraReturns(picture: Bitmap): Intent {
        // nextStartedActivity removes the intent from the queue, so a later call sees the next
        // started activity; the photo test relies on this for the gallery intent.
        val intent = shadowOf(this).nextStartedActivity
        // Writes through the content resolver to the uri the screen put in EXTRA_OUTPUT, as a
        // camera app would, so the screen finds the picture at its own uri.
        app.contentResolver.openOutputStream(intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)!!
            .use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The result carries no data intent, so the screen must read the picture from the uri it
        // supplied.
        shadowOf(this).receiveResult(intent, Activity.RESULT_OK, null)
        return intent
    }

    @Test
    fun signatureDrawnInTheDialogIsSavedAsPngAndLetsTheRequiredFormBeSaved() {
        val activity = openForm("""{"questions":[{"id":"signature_chef","type":"signature","label":"Signature du chef","required":true,"position":1}]}""")
        activity.findViewById<View>(R.id.btnSubmit).performClick()
        // Submitting with the required signature empty must produce this toast, made of the field
        // label and the required message.
        assertEquals("Signature du chef : Ce champ est obligatoire", ShadowToast.getTextOfLatestToast())

        activity.click("✍️ Signer")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Waits for the first child of the dialog's custom area to be laid out; strokes sent to a
        // view with zero width would miss its bitmap.
        awaitUntil { dialog.findViewById<ViewGroup>(R.id.custom)!!.getChildAt(0).width > 0 }
        val pad = dialog.findViewById<ViewGroup>(R.id.custom)!!.getChildAt(0)
        // Down, move and up all at y 40, from x 20 to 220, draw a horizontal line; the pixel
        // checked at (70, 40) lies on its first segment.
        listOf(MotionEvent.ACTION_DOWN to 20f, MotionEvent.ACTION_MOVE to 120f, MotionEvent.ACTION_UP to 220f)
            .forEach { (action, x) -> pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 40f, 0)) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Submitting only works once the dialog has closed and stored the signature as the field's
        // answer.
        awaitUntil { !dialog.isShowing }
        activity.findViewById<View>(R.id.btnSubmit).performClick()
        // The screen finishes once the required field passes and the submission is saved.
        awaitUntil { activity.isFinishing }

        // single() expects exactly one submission row after submitting, and its JSON stores the
        // signature as an object with a localPath.
        val file = File(JSONObject(db.getSubmissions().single().jsonData!!).getJSONObject("signature_chef").getString("localPath"))
        assertEquals("signatures", file.parentFile!!.name)
        assertTrue(file.name.endsWith(".png"))
        assertEquals(Color.BLACK, BitmapFactory.decodeFile(file.path).getPixel(70, 40)) // on the stroke drawn
    }

    @Test
    fun pickedDateCompletesItsSectionAndShowsTheNextOneAlsoInTheReopenedDraft() {
        // The section "suite" is shown only when every required field of section "visite" is
        // answered; its only required field is the date.
        val activity = openForm("""{"questions":[{"id":"visite","type":"section","label":"Visite","position":1},
            {"id":"date_visite","type":"date","label":"Date de visite","required":true,"position":2},
            {"id":"suite","type":"section","label":"Suite","position":3,"conditions":[{"field":"visite","operator":"section_all_required_filled"}]},
            {"id":"observations","type":"text","label":"Observations","position":4}]}""")
        // rowOf climbs from the tagged view to the direct child of formContainer, so the
        // visibility read is the whole row's.
        val observations = activity.findViewById<LinearLayout>(R.id.formContainer).rowOf("observations")
        assertEquals(View.GONE, observations.visibility)

        // Confirms the picker with its default date, so whatever date is preselected becomes the
        // answer.
        activity.click("Sélectionner une date")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the posted work, which applies the answer and evaluates the condition again.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, observations.visibility)

        // The draft must be written before reopening, otherwise the new screen would have nothing
        // to load.
        awaitUntil { activity.draftAnswer("date_visite") != null }
        // Opening by submission_id instead of form_id reloads the draft. The row stays visible
        // only if the conditions are evaluated again from the restored answers.
        val draft = Robolectric.buildActivity(DynamicFormActivity::class.java, Intent(app, DynamicFormActivity::class.java)
            .putExtra("submission_id", db.getSubmissions().single().id)).setup().get()
        awaitUntil { draft.findViewById<View>(R.id.loadingOverlay).visibility == View.GONE }
        assertEquals(View.VISIBLE, draft.findViewById<LinearLayout>(R.id.formContainer).rowOf("observations").visibility)
    }

    @Test
    fun barcodeReadFromTheCameraPictureIsTheAnswerAndShows() {
        val activity = openForm(fieldsForm)
        activity.click("📱 Scanner")
        // A 300 by 300 QR matrix of the code text, which the screen must decode from the camera
        // picture.
        val matrix = QRCodeWriter().encode("CPT-2024-0042", BarcodeFormat.QR_CODE, 300, 300)
        // The array is row-major with width 300, so index it maps to x = it % 300 and y = it /
        // 300, the (x, y) order in which the BitMatrix is read.
        activity.cameraReturns(Bitmap.createBitmap(IntArray(300 * 300) { if (matrix[it % 300, it / 300]) Color.BLACK else Color.WHITE },
            300, 300, Bitmap.Config.ARGB_8888))

        // Decoding happens after the result arrives, so the test waits for the draft answer before
        // checking the shown value.
        awaitUntil { activity.draftAnswer("code_compteur") == "CPT-2024-0042" }
        assertEquals("CPT-2024-0042", activity.tagged<TextView>("code_compteur_value").text.toString())
    }

    @Test
    fun cameraPhotoThroughTheFileProviderIsStoredAndPreviewedWhileGalleryKeepsThePicker() {
        val activity = openForm(fieldsForm)
        // Buttons are found by tag: the field id followed by _camera, _gallery or _preview.
        activity.tagged<View>("photo_compteur_camera").performClick()
        // A blank 40 by 30 picture is enough; only its size is checked later.
        val intent = activity.cameraReturns(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888))
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
        // The output uri must come from the app's FileProvider authority for a camera app to be
        // able to write to it.
        assertEquals("com.ralrivo.karabayani.fileprovider", intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!.authority)

        val preview = activity.tagged<ImageView>("photo_compteur_preview")
        awaitUntil { activity.draftAnswer("photo_compteur") != null }
        // The answer is an object whose localPath must point to a file that exists once the
        // picture is stored.
        assertTrue(File((activity.draftAnswer("photo_compteur") as JSONObject).getString("localPath")).exists())
        assertEquals(View.VISIBLE, preview.visibility)
        // The preview width of 40 shows it was decoded from the picture just taken.
        assertEquals(40, preview.drawable.intrinsicWidth)

        activity.tagged<View>("photo_compteur_gallery").performClick()
        // The gallery button starts the system picker with ACTION_GET_CONTENT instead of the
        // camera.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun capturedPositionShowsAsLatitudeCommaLongitude() {
        val activity = openForm(fieldsForm)
        // Simulates a GPS fix for the updates the screen requested when it opened.
        feedGps(activity, 13.8069, 8.9881)
        awaitUntil { activity.currentLatitude != null } // the screen's own capture at opening is over
        activity.tagged<View>("position_capture").performClick()

        // The shown text is the latitude and longitude joined by a comma and a space, with the
        // digits given.
        awaitUntil { activity.tagged<TextView>("position_coords").text.toString() == "13.8069, 8.9881" }
    }
}
