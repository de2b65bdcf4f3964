/*
 * Collects one survey submission: it loads a form definition, renders it with one of two renderers
 * chosen by the JSON shape, and saves the answers either as a new submission or as an edit of an
 * existing one. Answers that come from pickers, GPS, camera, files and signatures go into the
 * answers map, and collectAnswers merges that map with each renderer's own data. Every change
 * after loading updates progress and, for new submissions, queues a draft autosave. Autosaves and
 * the final save share one mutex, so they run one at a time in launch order. onCreate starts
 * monitoring and a position fix, then loadForm renders, restores answers and only then clears
 * isLoading.
 */
package com.ralrivo.karabayani.ui.form

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.models.FormQuestion
import com.ralrivo.karabayani.data.models.KarabayaniFormStructure
import com.ralrivo.karabayani.data.models.UserRole
import com.ralrivo.karabayani.databinding.ActivityDynamicFormPremiumBinding
import com.ralrivo.karabayani.services.ZoneAlertManager
import com.ralrivo.karabayani.services.ZoneValidationResult
import com.ralrivo.karabayani.ui.map.MapActivity
import com.ralrivo.karabayani.ui.form.managers.FormValidator
import com.ralrivo.karabayani.ui.form.managers.GpsManager
import com.ralrivo.karabayani.utils.FileStorageManager
import com.ralrivo.karabayani.utils.FormThemeManager
import com.ralrivo.karabayani.utils.LocaleManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Calendar
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Écran de collecte : affiche un formulaire ("questions" avec UnifiedFormRenderer, "fields"/"pages"
 * avec DynamicFormRenderer), garde un brouillon, valide et enregistre la collecte.
 * Extras : "form_id" (Int) pour une nouvelle collecte ; "submission_id" (Long) pour modifier une
 * collecte existante (superviseur).
 */
class DynamicFormActivity : AppCompatActivity() {

    lateinit var dbHelper: DatabaseHelper
    /**
     * When non-null, submitForm deletes this row after a new submission saves successfully.
     */
    var draftSubmissionId: Long? = null
    /**
     * A value of -1 (no extra), 0 or any other non-positive value means a new submission. Any
     * positive id switches to edit mode: there is no campaign quota check and no draft autosave,
     * and the stored position is kept.
     */
    var editSubmissionId: Long = -1L
    /**
     * This holds either the latest background fix or, in edit mode, the submission's stored
     * position. submitForm skips the zone check unless both coordinates are set.
     */
    var currentLatitude: Double? = null
    var currentLongitude: Double? = null

    /** Fichier image enregistré par processImageFromUri. */
    class ImageProcessResult(val localPath: String, val fileName: String, val mimeType: String, val size: Long)

    private lateinit var binding: ActivityDynamicFormPremiumBinding
    private lateinit var gpsManager: GpsManager
    /**
     * The scope runs on the main thread and is cancelled in onDestroy, which stops pending loads,
     * autosaves and file processing.
     */
    private val activityScope = CoroutineScope(Dispatchers.Main + Job())
    private val gson = Gson()

    /**
     * This stays -1 until onCreate reads the extra; in edit mode loadForm replaces it with the
     * edited submission's form.
     */
    private var formId = -1
    /**
     * The value is 0 when no current user exists.
     */
    private var agentId = 0
    /**
     * This is only set for the "questions" format. updateProgress returns early while it is null,
     * so fields/pages forms never update the counters.
     */
    private var structure: KarabayaniFormStructure? = null
    private var unifiedRenderer: UnifiedFormRenderer? = null
    private var dynamicRenderer: DynamicFormRenderer? = null
    // Valeurs données hors des renderers (cascade, date, GPS, fichiers) et réponses d'une collecte
    // modifiée.
    private val answers = mutableMapOf<String, Any?>()
    /**
     * This holds the question waiting for an external picker or camera result. Launching a second
     * one overwrites it.
     */
    private var pendingFileQuestionId: String? = null
    /**
     * The flag stays true until loadForm has rendered and restored answers. Renderer callbacks
     * fired while that happens then skip progress updates and autosave.
     */
    private var isLoading = true
    /**
     * The final save takes this mutex too, so it waits for any autosave still in flight.
     */
    private val autoSaveMutex = Mutex()
    private lateinit var zoneAlertManager: ZoneAlertManager
    /**
     * The listener is added in onCreate and removed in onDestroy. It ignores its arguments, and
     * runOnUiThread keeps the GPS request and banner update on the main thread whichever thread
     * calls back.
     */
    private val zoneListener = object : ZoneAlertManager.ZoneStatusListener {
        // Un changement de zone prend une position fraîche : la bannière et l'enregistrement la suivent.
        override fun onZoneStatusChanged(isInside: Boolean, zoneName: String?, distance: Float?) {
            runOnUiThread { captureGps(null) }
        }
    }

    companion object {
        private const val TAG = "DynamicFormActivity"
        const val EXTRA_FORM_ID = "form_id"
        const val EXTRA_SUBMISSION_ID = "submission_id"
        /**
         * The three codes must stay consecutive: onActivityResult accepts only requestCode in
         * REQUEST_FILE..REQUEST_BARCODE.
         */
        private const val REQUEST_FILE = 2001
        private const val REQUEST_CAMERA = 2002
        private const val REQUEST_BARCODE = 2003
    }

    override fun attachBaseContext(newBase: Context) {
        // The base context is wrapped with the chosen locale before any resources or strings are
        // read.
        super.attachBaseContext(LocaleManager.wrapContext(newBase))
    }

    /**
     * The binding must be inflated before any listener or theme touches the views.
     * captureGps(null) asks for a silent background fix, and loadForm runs last because its
     * coroutine resumes after onCreate returns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDynamicFormPremiumBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        binding.toolbar.setNavigationOnClickListener { finish() }

        dbHelper = DatabaseHelper(this)
        gpsManager = GpsManager(this)
        formId = intent.getIntExtra(EXTRA_FORM_ID, -1)
        editSubmissionId = intent.getLongExtra(EXTRA_SUBMISSION_ID, -1L)
        agentId = dbHelper.getCurrentUser()?.agentId ?: 0

        applyTheme(FormThemeManager.getCurrentTheme(this))
        binding.btnFormTheme.setOnClickListener { chooseTheme() }
        binding.btnSubmit.setOnClickListener { submitForm() }
        binding.btnZoneViewMap.setOnClickListener { startActivity(Intent(this, MapActivity::class.java)) }
        zoneAlertManager = ZoneAlertManager.getInstance(this)
        zoneAlertManager.addListener(zoneListener)
        zoneAlertManager.startMonitoring()
        captureGps(null)
        loadForm()
    }

    /** Bannière de zone : visible quand la position est hors de la zone de travail. */
    private fun showZoneBanner(result: ZoneValidationResult) {
        // A null message leaves the banner text empty.
        binding.zoneWarningBanner.visibility = if (result.isInZone) View.GONE else View.VISIBLE
        binding.tvZoneWarningText.text = result.message ?: ""
    }

    /**
     * Zone monitoring and GPS capture stop before the scope is cancelled, so no late callback
     * reaches a destroyed activity.
     */
    override fun onDestroy() {
        zoneAlertManager.removeListener(zoneListener)
        zoneAlertManager.stopMonitoring()
        gpsManager.stopCapture()
        activityScope.cancel()
        super.onDestroy()
    }

    /**
     * In edit mode the submission supplies the form id, the position and the saved answers. For a
     * new submission, the active campaign's group quota decides whether creation is allowed. Any
     * failure shows a toast and finishes the activity.
     */
    private fun loadForm() {
        binding.loadingOverlay.visibility = View.VISIBLE
        activityScope.launch {
            if (editSubmissionId > 0) {
                val submission = withContext(Dispatchers.IO) { dbHelper.getSubmissionById(editSubmissionId) }
                if (submission == null) {
                    Toast.makeText(this@DynamicFormActivity, "Collecte introuvable", Toast.LENGTH_SHORT).show()
                    finish()
                    return@launch
                }
                formId = submission.formId
                currentLatitude = submission.latitude
                currentLongitude = submission.longitude
                submission.jsonData?.let {
                    // Gson turns every JSON number in an untyped map into a Double, for example 3
                    // becomes 3.0. restoreAnswers converts such values back for text fields.
                    answers.putAll(gson.fromJson<Map<String, Any?>>(it, object : TypeToken<Map<String, Any?>>() {}.type))
                }
            } else {
                val (canCreate, reason) = withContext(Dispatchers.IO) {
                    // With no active campaign, creation is allowed and the reason is empty.
                    dbHelper.getActiveCampaign()?.let { dbHelper.canCreateSubmission(it.groupCode) } ?: Pair(true, "")
                }
                if (!canCreate) {
                    Toast.makeText(this@DynamicFormActivity, reason, Toast.LENGTH_LONG).show()
                    finish()
                    return@launch
                }
            }

            val form = withContext(Dispatchers.IO) { findFormById(formId) }
            if (form == null || form.json_structure.isNullOrBlank()) {
                Toast.makeText(this@DynamicFormActivity, "Formulaire introuvable", Toast.LENGTH_SHORT).show()
                finish()
                return@launch
            }
            binding.tvFormTitle.text = form.title
            binding.tvFormTitleHeader.text = form.title
            binding.tvFormDescription.text = form.description ?: ""

            val json = form.json_structure
            // The "questions" key selects UnifiedFormRenderer. JSON that fails to parse falls
            // through to DynamicFormRenderer.
            val isQuestionsFormat = try { JSONObject(json).has("questions") } catch (e: Exception) { false }
            if (isQuestionsFormat) {
                structure = parseLoadedForm(form)
                unifiedRenderer = UnifiedFormRenderer(this@DynamicFormActivity, binding.formContainer).apply {
                    setCallbacks(
                        onFieldChanged = { _, _ -> onFormChanged() },
                        onActionRequested = { questionId, action -> handleAction(questionId, action) }
                    )
                    renderForm(json)
                }
            } else {
                // Field ids ending in "_action" carry action requests. For example, fieldId
                // "photo1_action" with value "camera" calls handleAction("photo1", "camera"); any
                // other id counts as an ordinary change.
                dynamicRenderer = DynamicFormRenderer(this@DynamicFormActivity, binding.formContainer) { fieldId, value ->
                    if (fieldId.endsWith("_action")) handleAction(fieldId.removeSuffix("_action"), value.toString())
                    else onFormChanged()
                }.apply { renderForm(json) }
            }
            // Answers are restored while isLoading is still true, so filling the fields neither
            // autosaves nor counts as user input.
            restoreAnswers()
            isLoading = false
            binding.loadingOverlay.visibility = View.GONE
            updateProgress()
        }
    }

    /**
     * Remet les réponses d'une collecte modifiée dans les champs texte, nombre, choix unique, choix
     * multiple et listes déroulantes. Chaque liste attend son écouteur, qui remplit la suivante (cascade).
     */
    private suspend fun restoreAnswers() {
        // The loop iterates over a snapshot, so the answers map can change during it without
        // breaking the iteration.
        answers.toMap().forEach { (key, value) ->
            if (value == null) return@forEach
            dynamicRenderer?.setFieldValue(key, value)
            unifiedRenderer?.setFieldValue(key, value)
            // Branch order matters here: RadioGroup and Spinner are both ViewGroups, so they must
            // be matched before the CheckBox branch. For an EditText, 12.0 becomes "12" and 12.5
            // stays "12.5". Radio buttons and checkboxes match on their displayed text.
            when (val view = binding.formContainer.findViewWithTag<View>(key)) {
                is EditText -> view.setText(if (value is Double && value % 1.0 == 0.0) value.toLong().toString() else value.toString())
                is RadioGroup -> (0 until view.childCount).map { view.getChildAt(it) }
                    .filterIsInstance<RadioButton>().find { it.text == value.toString() }?.isChecked = true
                is Spinner -> (0 until view.count).find { view.getItemAtPosition(it) == value }?.let {
                    // Passing false selects the item without animation.
                    view.setSelection(it, false)
                    // Suspending here holds back the next answer. A dependent list restored later
                    // then already holds the entries its parent's listener filled in.
                    suspendCoroutine<Unit> { c -> view.post { c.resume(Unit) } } // après l'écouteur, posté par la liste
                }
                is ViewGroup -> (0 until view.childCount).map { view.getChildAt(it) }
                    .filterIsInstance<CheckBox>().forEach { it.isChecked = (value as? List<*>)?.contains(it.text.toString()) == true }
            }
        }
    }

    /**
     * A null json parses as "{}". If Gson still returns null, an empty structure is returned
     * instead.
     */
    fun parseJsonStructure(json: String?): KarabayaniFormStructure =
        gson.fromJson(json ?: "{}", KarabayaniFormStructure::class.java)
            ?: KarabayaniFormStructure(null, null, emptyList(), null)

    /**
     * A null value removes the key, so progress counts the question as unfilled.
     */
    fun onFieldValueChanged(fieldId: String, value: Any?) {
        if (value == null) answers.remove(fieldId) else answers[fieldId] = value
        onFormChanged()
    }

    /**
     * Only alpha is scaled and the RGB channels stay unchanged. For example, alpha 200 with factor
     * 0.5 gives 100.
     */
    fun adjustAlpha(color: Int, factor: Float): Int =
        Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color))

    /**
     * On a duplicate key the renderer's value wins. For example, answers["q1"]="a" and renderer
     * q1="b" give "b". The unified renderer is read first when present.
     */
    private fun collectAnswers(): Map<String, Any?> =
        answers + (unifiedRenderer?.getFormData() ?: dynamicRenderer?.getFormData() ?: emptyMap())

    /**
     * The JSON snapshot is taken on the main thread before launching, so each autosave writes the
     * form as it stood at that change.
     */
    private fun onFormChanged() {
        if (isLoading) return
        updateProgress()
        // Le brouillon ne concerne que les nouvelles collectes.
        if (editSubmissionId > 0) return
        val json = gson.toJson(collectAnswers())
        // One autosave at a time, in order: the first one creates the draft row the others update.
        activityScope.launch {
            autoSaveMutex.withLock { withContext(Dispatchers.IO) { autoSaveDraft(formId, agentId, json) } }
        }
    }

    private fun updateProgress() {
        // The type filter ignores case, and layout or computed types do not count as questions.
        val questions = structure?.questions?.filter { it.type.lowercase() !in listOf("section", "note", "calculate", "hidden") }
            ?: return
        val data = collectAnswers()
        // A question counts as filled when its value is non-null, has non-blank text and is not an
        // empty list. So "" and [] are unfilled, while 0 is filled.
        val filled = questions.count { q -> data[q.id].let { it != null && it.toString().isNotBlank() && !(it is List<*> && it.isEmpty()) } }
        // Integer division truncates: 2 of 3 filled gives 66.
        val percent = if (questions.isEmpty()) 0 else filled * 100 / questions.size
        binding.tvTotalQuestions.text = questions.size.toString()
        binding.tvFilledCount.text = filled.toString()
        binding.tvProgressPercent.text = "$percent%"
        binding.tvBottomProgress.text = "$filled / ${questions.size}"
        binding.progressBar.progress = percent
        binding.circularProgressBar.progress = percent
        // The required count covers every countable required question, filled or not.
        binding.tvRequiredBadge.text = "${questions.count { it.isRequired }} obligatoire(s)"
    }

    /**
     * Validation goes through whichever renderer is present. For the unified renderer, null
     * answers are dropped before FormValidator sees them, and only the first error is shown. Next
     * comes the zone check, then the save under the autosave mutex.
     */
    private fun submitForm() {
        val data = collectAnswers()
        val unified = unifiedRenderer
        if (unified != null) {
            val result = FormValidator().validateForm(
                unified.getVisibleQuestions(),
                data.filterValues { it != null }.mapValues { it.value!! }
            )
            result.getFirstError()?.let {
                Toast.makeText(this, "${it.questionLabel} : ${it.message}", Toast.LENGTH_LONG).show()
                return
            }
        } else {
            val result = dynamicRenderer?.validate()
            if (result is DynamicFormRenderer.ValidationResult.Invalid) {
                Toast.makeText(this, result.errors.joinToString("\n"), Toast.LENGTH_LONG).show()
                return
            }
        }

        // Without a known position the zone check is skipped and the save proceeds.
        val lat = currentLatitude
        val lng = currentLongitude
        if (lat != null && lng != null) {
            val zone = zoneAlertManager.validatePositionForSubmission(lat, lng)
            showZoneBanner(zone)
            if (!zone.isValid) {
                Toast.makeText(this, zone.message ?: "Position hors zone", Toast.LENGTH_LONG).show()
                return
            }
        }

        val json = gson.toJson(data)
        // The button stays disabled while saving to block a double submit. It is re-enabled only
        // when the save fails.
        binding.btnSubmit.isEnabled = false
        activityScope.launch {
            // Holding the mutex lets any pending autosave finish first.
            val saved = autoSaveMutex.withLock { withContext(Dispatchers.IO) {
                if (editSubmissionId > 0) {
                    // The supervisor name is passed only when the current user has the SUPERVISOR
                    // role; otherwise null is passed.
                    updateSubmission(json, dbHelper.getSupervisor()?.name?.takeIf { dbHelper.getCurrentUser()?.userRole == UserRole.SUPERVISOR })
                } else {
                    val id = saveNewSubmission(formId, agentId, json)
                    // Le brouillon est remplacé par la collecte enregistrée.
                    if (id > 0) draftSubmissionId?.let { dbHelper.deleteSubmission(it) }
                    id > 0
                }
            } }
            if (saved) {
                Toast.makeText(this@DynamicFormActivity, "✓ Collecte enregistrée", Toast.LENGTH_SHORT).show()
                setResult(RESULT_OK)
                finish()
            } else {
                binding.btnSubmit.isEnabled = true
                Toast.makeText(this@DynamicFormActivity, "Erreur lors de l'enregistrement", Toast.LENGTH_LONG).show()
            }
        }
    }

    // === ACTIONS DES CHAMPS ===

    private fun handleAction(questionId: String, action: String) {
        // Unknown actions are ignored. Date and time pickers open at the current moment.
        when (action) {
            "pick_date" -> {
                val c = Calendar.getInstance()
                // The picker month is zero-based, so index 0 with day 5 gives "-01-05". Locale.US
                // keeps the digits ASCII.
                DatePickerDialog(this, { _, y, m, d ->
                    setActionValue(questionId, String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d))
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
            }
            "pick_time" -> {
                val c = Calendar.getInstance()
                // The picker uses 24-hour format; 9 h 5 min gives "09:05".
                TimePickerDialog(this, { _, h, min ->
                    setActionValue(questionId, String.format(Locale.US, "%02d:%02d", h, min))
                }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show()
            }
            "get_location", "capture_location" -> captureGps(questionId)
            "camera" -> takePicture(questionId, REQUEST_CAMERA)
            "gallery" -> pickFile(questionId, "image/*")
            "open_signature", "sign" -> openSignature(questionId)
            "scan_barcode" -> takePicture(questionId, REQUEST_BARCODE)
        }
    }

    /**
     * The value is pushed to both renderers and copied into the helper views. onFieldValueChanged
     * then records it in answers, which triggers progress and autosave.
     */
    private fun setActionValue(questionId: String, value: Any) {
        dynamicRenderer?.setFieldValue(questionId, value)
        unifiedRenderer?.setFieldValue(questionId, value)
        // Vues tracées par les renderers : texte ("_display", "_coords", "_value") et aperçu photo ("_preview").
        val map = value as? Map<*, *>
        // A GPS map shows "lat, lng", any other map shows its filename (the text "null" when
        // absent), and other values show their toString.
        val text = when {
            map?.get("latitude") != null -> "${map["latitude"]}, ${map["longitude"]}"
            map != null -> map["filename"].toString()
            else -> value.toString()
        }
        listOf("_display", "_coords", "_value").forEach { binding.formContainer.findViewWithTag<TextView>(questionId + it)?.text = text }
        // Only stored files have a localPath; base64 fallbacks and GPS maps show no preview.
        map?.get("localPath")?.let { path ->
            binding.formContainer.findViewWithTag<ImageView>(questionId + "_preview")?.apply {
                setImageURI(Uri.fromFile(File(path.toString())))
                visibility = View.VISIBLE
            }
        }
        onFieldValueChanged(questionId, value)
    }

    /**
     * A null questionId asks for a background fix that only updates the position and the banner. A
     * question id also stores the fix as that question's answer. Errors are shown only for
     * question requests.
     */
    private fun captureGps(questionId: String?) {
        gpsManager.captureLocation(object : GpsManager.GpsCallback {
            override fun onLocationReceived(latitude: Double, longitude: Double, accuracy: Float) {
                // En modification, la position d'origine de la collecte est gardée.
                if (editSubmissionId <= 0 || questionId != null) {
                    currentLatitude = latitude
                    currentLongitude = longitude
                    showZoneBanner(zoneAlertManager.validatePositionForSubmission(latitude, longitude))
                }
                questionId?.let {
                    setActionValue(it, mapOf("latitude" to latitude, "longitude" to longitude, "accuracy" to accuracy.toDouble()))
                }
            }
            override fun onLocationError(error: String) {
                if (questionId != null) Toast.makeText(this@DynamicFormActivity, error, Toast.LENGTH_SHORT).show()
            }
            override fun onGpsDisabled() {
                if (questionId != null) Toast.makeText(this@DynamicFormActivity, "GPS désactivé", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * The question id is remembered because the result arrives later in onActivityResult.
     */
    fun pickFile(questionId: String, mimeType: String) {
        pendingFileQuestionId = questionId
        @Suppress("DEPRECATION")
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType(mimeType), REQUEST_FILE)
    }

    /** Photo de l'appareil écrite dans cameraFile, que le FileProvider lui ouvre (res/xml/file_paths.xml). */
    private fun takePicture(questionId: String, requestCode: Int) {
        // A single cache file serves every capture. Deleting it first means a later read cannot
        // pick up an older photo. The write grant lets the camera app fill the content URI.
        pendingFileQuestionId = questionId
        cameraFile.parentFile?.mkdirs()
        cameraFile.delete()
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", cameraFile)
        @Suppress("DEPRECATION")
        startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), requestCode)
    }

    /**
     * Each access builds a new File object for the same path.
     */
    private val cameraFile get() = File(cacheDir, "camera/photo.jpg")

    /** Texte du code-barres ou QR code lu sur la photo, null si aucun n'est lisible. */
    private fun readBarcode(photo: File): String? {
        // The pixel array is ARGB ints with a row stride of the width. A 4000x3000 photo needs 12
        // million ints. TRY_HARDER trades speed for accuracy. Any ReaderException means nothing
        // was readable and returns null.
        val bitmap = BitmapFactory.decodeFile(photo.path) ?: return null
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return try {
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))),
                mapOf(DecodeHintType.TRY_HARDER to true)).text
        } catch (e: ReaderException) {
            null
        }
    }

    /** Signature tracée au doigt, enregistrée en PNG dans le dossier des signatures comme un fichier choisi. */
    private fun openSignature(questionId: String) {
        // An empty path saves nothing. The bitmap takes the pad's laid-out size, and draw paints
        // the white background plus the stroke. PNG is lossless, so quality 100 changes nothing.
        // The stored map has the same shape as a picked file.
        val pad = SignatureView(this)
        AlertDialog.Builder(this)
            .setTitle("Signature")
            .setView(pad)
            .setPositiveButton("OK") { _, _ ->
                if (pad.path.isEmpty) return@setPositiveButton
                val type = FileStorageManager.FileType.SIGNATURE
                val file = File(FileStorageManager.getDirectory(this, type), FileStorageManager.generateUniqueFileName(type, questionId))
                val bitmap = Bitmap.createBitmap(pad.width, pad.height, Bitmap.Config.ARGB_8888)
                pad.draw(Canvas(bitmap))
                FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                setActionValue(questionId, mapOf("localPath" to file.absolutePath, "filename" to file.name, "mimeType" to "image/png", "size" to file.length()))
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    /** Zone blanche où le doigt trace un chemin. */
    private class SignatureView(context: Context) : View(context) {
        /**
         * The path is public so the dialog can test isEmpty.
         */
        val path = Path()
        /**
         * The paint colour is left at its default black, which contrasts with the white
         * background.
         */
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 6f }

        init { setBackgroundColor(Color.WHITE) }

        /**
         * The pad takes the full offered width and 200 dp of height; at density 2.0 that is 400
         * px.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) =
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), (200 * resources.displayMetrics.density).toInt())

        override fun onDraw(canvas: Canvas) = canvas.drawPath(path, paint)

        /**
         * ACTION_DOWN starts a new subpath and every other action extends it. Returning true keeps
         * the rest of the gesture coming to this view.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_DOWN) path.moveTo(event.x, event.y) else path.lineTo(event.x, event.y)
            invalidate()
            return true
        }
    }

    /**
     * The URI is either the picked one or the shared camera file. Results outside 2001..2003,
     * cancelled results and calls with no pending question are dropped. Barcode photos yield their
     * decoded text, and everything else goes through storeFile on the IO dispatcher. Only the
     * barcode branch can return null.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Le sélecteur rend l'uri choisie ; la caméra écrit dans cameraFile.
        val uri = if (requestCode == REQUEST_FILE) data?.data else Uri.fromFile(cameraFile)
        val questionId = pendingFileQuestionId
        if (requestCode !in REQUEST_FILE..REQUEST_BARCODE || resultCode != RESULT_OK || uri == null || questionId == null) return
        activityScope.launch {
            val value = withContext(Dispatchers.IO) { if (requestCode == REQUEST_BARCODE) readBarcode(cameraFile) else storeFile(uri, questionId) }
            if (value != null) setActionValue(questionId, value)
            else Toast.makeText(this@DynamicFormActivity, "Aucun code-barres lisible", Toast.LENGTH_SHORT).show()
        }
    }

    /** Valeur lue par FileSyncManager : {localPath, filename, mimeType, size} ou {data, filename, mimeType}. */
    private suspend fun storeFile(uri: Uri, questionId: String): Map<String, Any> {
        // A missing MIME type becomes "" and is treated as an image. Videos and documents are
        // copied as they are. If image processing throws, the fallback map carries base64 data and
        // no localPath.
        val mimeType = contentResolver.getType(uri) ?: ""
        return when {
            mimeType.startsWith("video") -> {
                val (name, mime, size) = readVideoFileInfo(uri)
                mapOf("localPath" to copyVideoToLocal(uri, name), "filename" to name, "mimeType" to mime, "size" to size)
            }
            mimeType.startsWith("image") || mimeType.isEmpty() -> try {
                val image = processImage(uri, questionId)
                mapOf("localPath" to image.localPath, "filename" to image.fileName, "mimeType" to image.mimeType, "size" to image.size)
            } catch (e: Exception) {
                Log.e(TAG, "Image non traitée, enregistrée en base64", e)
                mapOf("data" to encodeUriToBase64(uri), "filename" to "$questionId.jpg", "mimeType" to "image/jpeg")
            }
            else -> {
                val (name, mime, size) = readDocumentFileInfo(uri)
                mapOf("localPath" to copyFileToLocalStorage(uri, name, FileStorageManager.FileType.DOCUMENT.dirName),
                    "filename" to name, "mimeType" to mime, "size" to size)
            }
        }
    }

    /**
     * The JPEG quality comes from the question's imageQuality and defaults to 85. An IOException
     * is thrown when the image cannot be decoded or saved.
     */
    fun processImageFromUri(uri: Uri, questionId: String): ImageProcessResult {
        val bitmap = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: throw IOException("Image illisible")
        val quality = structure?.questions?.find { it.id == questionId }?.imageQuality ?: 85
        val saved = FileStorageManager.saveImage(this, bitmap, questionId, quality)
            ?: throw IOException("Image non enregistrée")
        return ImageProcessResult(saved.filePath, saved.fileName, "image/jpeg", saved.fileSize)
    }

    fun convertUriToBase64(uri: Uri): String {
        // An unopenable URI yields empty bytes and therefore an empty string. NO_WRAP keeps the
        // output on one line.
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0)
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * The millisecond prefix keeps copies with the same name apart, as in "<millis>_report.pdf".
     * If the stream cannot be opened, the path is still returned but nothing is written.
     */
    fun copyFileToLocalStorage(uri: Uri, fileName: String, subDir: String): String {
        val dir = File(FileStorageManager.getRootDirectory(this), subDir).apply { mkdirs() }
        val file = File(dir, "${System.currentTimeMillis()}_$fileName")
        contentResolver.openInputStream(uri)?.use { input -> FileOutputStream(file).use { input.copyTo(it) } }
        return file.absolutePath
    }

    /** (nom, type MIME, taille en octets) */
    fun getFileInfoFromUri(uri: Uri): Triple<String, String, Long> {
        // The name falls back from DISPLAY_NAME to the last path segment, then to "fichier".
        // Columns absent from the cursor are skipped. For file URIs with size 0, the size is read
        // from disk. The MIME type defaults to application/octet-stream.
        var name = uri.lastPathSegment ?: "fichier"
        var size = 0L
        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }?.let { name = cursor.getString(it) ?: name }
                cursor.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 }?.let { size = cursor.getLong(it) }
            }
        }
        if (size == 0L && uri.scheme == "file") size = File(uri.path ?: "").length()
        return Triple(name, contentResolver.getType(uri) ?: "application/octet-stream", size)
    }

    // === THÈME ===

    private fun chooseTheme() {
        // The choice is saved before being applied, so onCreate picks it up on the next launch.
        val themes = FormThemeManager.themes
        AlertDialog.Builder(this)
            .setTitle("Thème du formulaire")
            .setItems(themes.map { "${it.emoji} ${it.name}" }.toTypedArray()) { _, which ->
                FormThemeManager.saveTheme(this, themes[which].id)
                applyTheme(themes[which])
            }
            .show()
    }

    /**
     * Only the toolbar, header bar and submit button are recoloured; the form fields keep their
     * own styling.
     */
    private fun applyTheme(theme: FormThemeManager.FormTheme) {
        binding.toolbar.setBackgroundColor(theme.toolbarColor)
        binding.toolbar.setTitleTextColor(theme.toolbarTextColor)
        binding.headerColorBar.setBackgroundColor(theme.accentColor)
        binding.btnSubmit.setBackgroundColor(theme.buttonColor)
        binding.btnSubmit.setTextColor(theme.buttonTextColor)
    }
}
