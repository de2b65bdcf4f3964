/*
 * Shows one stored collection from DatabaseHelper and lets the user edit, delete or export it.
 * onCreate loads the row by its id extra and resolves the title. showSubmission then fills the
 * header views and adds a label view and a value view for each answer. The edit button hands both
 * ids to DynamicFormActivity. Delete removes only the device row, or, when the row has a server
 * id, runs DeleteWithServerAction on a background thread behind a progress dialog. The menu writes
 * a PDF with PdfExporter, then reports it or shares it. Every one of these reads the submission
 * field, which onCreate either assigns or finishes the screen first.
 */
package com.ralrivo.karabayani.ui.submissions

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.local.Submission
import com.ralrivo.karabayani.databinding.ActivitySubmissionDetailBinding
import com.ralrivo.karabayani.ui.form.DynamicFormActivity
import com.ralrivo.karabayani.utils.PdfExporter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows one collection: form title, date, position, sync status and each answer. Opened with
 * "submission_id" (Long) and, optionally, "form_title".
 */
class SubmissionDetailActivity : AppCompatActivity() {

    /**
     * Wraps the base context with LocaleManager so resources and the default Locale carry the
     * saved language before any view is inflated.
     */
    override fun attachBaseContext(newBase: android.content.Context) {
        super.attachBaseContext(com.ralrivo.karabayani.utils.LocaleManager.wrapContext(newBase))
    }

    private lateinit var binding: ActivitySubmissionDetailBinding
    /**
     * Not private, unlike the other fields, so code outside this class can reach the helper and
     * the id.
     */
    lateinit var dbHelper: DatabaseHelper
    /**
     * Stays 0 when the intent has no "submission_id" extra; this is the id that delete and PDF
     * export use.
     */
    var currentSubmissionId: Long = 0L
    /**
     * lateinit because it is assigned only after the lookup succeeds, so every later reader
     * depends on onCreate having returned early otherwise.
     */
    private lateinit var submission: Submission
    private var formTitle: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySubmissionDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        dbHelper = DatabaseHelper(this)
        currentSubmissionId = intent.getLongExtra("submission_id", 0L)
        val loaded = dbHelper.getSubmissionById(currentSubmissionId)
        // The return after finish() is needed: without it showSubmission would read the unassigned
        // submission and throw.
        if (loaded == null) {
            Toast.makeText(this, "Collecte introuvable", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // The title then falls back from the extra to the stored form's title, and then to
        // "Formulaire #31" for form 31 when neither exists.
        submission = loaded
        // The search screen sends no "form_title", so the title is then read from the form.
        formTitle = intent.getStringExtra("form_title")
            ?: dbHelper.getFormById(submission.formId)?.title ?: "Formulaire #${submission.formId}"

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Détail de la collecte"
        // Both the Up arrow and the toolbar navigation just finish; no result is set on that path.
        binding.toolbar.setNavigationOnClickListener { finish() }

        showSubmission()

        binding.fabEdit.setOnClickListener {
            // The form screen reopens this collection for a supervisor's change.
            val intent = Intent(this, DynamicFormActivity::class.java)
            // Both the form id and this row's id are passed, so the form screen gets the structure
            // and the row whose answers it reopens.
            intent.putExtra("form_id", submission.formId)
            intent.putExtra("submission_id", currentSubmissionId)
            startActivity(intent)
        }
        binding.fabDelete.setOnClickListener { confirmDelete() }
    }

    private fun showSubmission() {
        binding.tvFormTitle.text = formTitle
        // A null collection date shows as "---"; the position shows as unknown if either
        // coordinate is null.
        binding.tvCollectedAt.text = "📅 ${submission.collectedAt ?: "---"}"
        binding.tvLocation.text = if (submission.latitude != null && submission.longitude != null)
            // Locale.US keeps a dot as the decimal separator even when the saved language is "fr",
            // so 13.8069 prints as 13.80690.
            String.format(java.util.Locale.US, "📍 %.5f, %.5f", submission.latitude, submission.longitude)
        else "📍 Position inconnue"
        // Draft is tested first, so a draft row reads as a draft whatever its synced flag says.
        binding.tvSyncStatus.text = when {
            submission.isDraft -> "📝 Brouillon"
            submission.isSynced -> "✓ Synchronisée"
            else -> "⏳ En attente d'envoi"
        }

        // Null or unparsable jsonData gives an empty object, so no answer rows are added and no
        // exception escapes.
        val answers = try { JSONObject(submission.jsonData ?: "{}") } catch (e: Exception) { JSONObject() }
        // Answers follow the order their keys appear in the form's structure; keys it does not
        // name come last, in the order stored.
        val structure = dbHelper.getFormById(submission.formId)?.json_structure ?: ""
        // The sort key is the character offset of the first quoted occurrence of the key in the
        // raw structure text. A missing structure is "", so every key then gets Int.MAX_VALUE. The
        // label is built from the key with underscores turned into spaces, so "nom_point" is
        // passed on as "nom point".
        val rows = answers.keys().asSequence().map { key ->
            val position = structure.indexOf("\"$key\"")
            Triple(key, FormatFieldLabelFunction(key.replace('_', ' ')), if (position < 0) Int.MAX_VALUE else position)
        }.sortedWith(SortedByThirdComparator<Any>())

        rows.forEach { (key, label, _) ->
            val value = answers.get(key)
            val labelView = TextView(this).apply {
                text = label
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setPadding(0, 24, 0, 0)
            }
            val valueView = TextView(this)
            // Both "localPath" and "local_path" are read. A JSONObject with neither key falls to
            // the else branch and prints as its raw JSON text.
            val localPath = (value as? JSONObject)?.let { it.optString("localPath", it.optString("local_path", "")) }
            if (value is JSONObject && !localPath.isNullOrEmpty()) {
                // A file answer kept on the device: a tap shows its details.
                val fileName = value.optString("filename", value.optString("file_name", localPath.substringAfterLast('/')))
                val type = value.optString("mimeType", value.optString("file_type", ""))
                val fileSize = value.optLong("size", value.optLong("file_size", 0L))
                valueView.text = "📎 $fileName"
                valueView.setOnClickListener { AddLocalFileContentAction(localPath, this, type, fileName, fileSize)() }
            } else {
                // Arrays join their items with ", ", so ["Moustiquaire","Latrine"] shows as
                // "Moustiquaire, Latrine"; a JSON null shows as "-".
                valueView.text = when (value) {
                    is JSONArray -> (0 until value.length()).joinToString(", ") { value.get(it).toString() }
                    JSONObject.NULL -> "-"
                    else -> value.toString()
                }
            }
            // Label then value, so containerFields holds two views per answer, in sorted order.
            binding.containerFields.addView(labelView)
            binding.containerFields.addView(valueView)
        }
    }

    /**
     * Public, so it can be called from outside this class. The size is shown in whole kilobytes:
     * 70 bytes shows as 0 Ko and 2048 as 2 Ko.
     */
    fun showLocalFileInfoDialog(type: String, fileName: String, localPath: String, fileSize: Long) {
        AlertDialog.Builder(this)
            .setTitle("📎 $fileName")
            .setMessage("Type: $type\nTaille: ${fileSize / 1024} Ko\nEmplacement: $localPath")
            .setPositiveButton("OK", null)
            .show()
    }

    private fun confirmDelete() {
        AlertDialog.Builder(this)
            .setTitle("🗑️ Supprimer")
            .setMessage("Voulez-vous vraiment supprimer cette collecte ?")
            .setPositiveButton("Supprimer") { _, _ ->
                val serverId = submission.serverId
                // Without a server id, only the device row is removed.
                if (serverId != null) {
                    // The server keeps it as a draft; the local row goes once the server agrees.
                    val progressDialog = AlertDialog.Builder(this)
                        .setMessage("Suppression en cours...")
                        .setCancelable(false)
                        .show()
                    // Falls back to "Superviseur" when no supervisor is stored.
                    val supervisorName = dbHelper.getSupervisor()?.name ?: "Superviseur"
                    // The action runs on a new thread so the UI thread stays free while the
                    // dialog, which back cannot dismiss, is up; anything it does to views must be
                    // posted back to the UI thread.
                    Thread { DeleteWithServerAction(serverId, supervisorName, this, progressDialog)() }.start()
                } else {
                    deleteLocalOnly()
                }
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    /**
     * Public, so it can be called from outside this class; RESULT_OK tells a caller that started
     * this screen for a result that the row is gone.
     */
    fun deleteLocalOnly() {
        dbHelper.deleteSubmission(currentSubmissionId)
        Toast.makeText(this, "✓ Collecte supprimée de l'appareil", Toast.LENGTH_SHORT).show()
        setResult(Activity.RESULT_OK)
        finish()
    }

    /**
     * Returning true makes the inflated menu appear.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_submission_detail, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Both items first write the PDF and differ only in what follows. The agent falls back
            // from the stored name to the name looked up by agent id, and then to "Agent #203" for
            // agent 203.
            R.id.action_export_pdf, R.id.action_share_pdf -> {
                val pdf = PdfExporter.exportSubmission(
                    this,
                    formTitle,
                    submission.jsonData ?: "{}",
                    submission.agentName ?: dbHelper.getAgentName(submission.agentId) ?: "Agent #${submission.agentId}",
                    submission.collectedAt ?: "",
                    currentSubmissionId
                )
                when {
                    // A null result means the export failed, so nothing is shared.
                    pdf == null -> Toast.makeText(this, "Erreur lors de l'export PDF", Toast.LENGTH_SHORT).show()
                    item.itemId == R.id.action_share_pdf -> PdfExporter.sharePdf(this, pdf)
                    else -> Toast.makeText(this, "PDF exporté: ${pdf.name}", Toast.LENGTH_LONG).show()
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
