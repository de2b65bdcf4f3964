/*
 * Lets the user pick which of a group's server forms to store locally. onCreate reads the group
 * code from the intent and wires the views and list. loadAvailableForms then fetches the group's
 * forms on the IO dispatcher and compares their ids with the forms already in the local database,
 * flagging those that would be replaced. The adapter reports each selection change back through
 * updateDownloadButton, which keeps the download button and the select-all box in step. On
 * confirmation, the chosen ids are mapped back to the full server Form objects held in
 * serverForms, saved through DatabaseHelper, and the activity ends with RESULT_OK.
 */
package com.ralrivo.karabayani.ui.forms

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.models.Form
import com.ralrivo.karabayani.data.models.FormDownloadInfo
import com.ralrivo.karabayani.data.remote.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SelectFormsDownloadActivity : AppCompatActivity() {

    private lateinit var dbHelper: DatabaseHelper
    private lateinit var toolbar: MaterialToolbar
    private lateinit var rvAvailableForms: RecyclerView
    private lateinit var layoutEmpty: LinearLayout
    private lateinit var layoutLoading: LinearLayout
    private lateinit var cbSelectAll: MaterialCheckBox
    private lateinit var tvAvailableForms: TextView
    private lateinit var btnCancel: MaterialButton
    private lateinit var btnDownload: MaterialButton

    private lateinit var adapter: SelectableFormsAdapter
    /**
     * Set once in onCreate. Every later use force-unwraps it, which depends on onCreate having
     * already rejected a null or blank value.
     */
    private var groupCode: String? = null
    /**
     * Handed to the adapter by reference, so it is refilled in place with clear then addAll and
     * followed by notifyDataSetChanged, never reassigned.
     */
    private val availableForms = mutableListOf<FormDownloadInfo>()
    /**
     * Full server objects kept in the same order as availableForms, because FormDownloadInfo keeps
     * only display fields. downloadSelectedForms looks forms up here by id.
     */
    private val serverForms = mutableListOf<Form>()

    // Portée de coroutines pour l'activité
    private val activityScope = CoroutineScope(Dispatchers.Main + Job())

    companion object {
        private const val TAG = "SelectFormsDownload"
        // The caller must put a non-blank group code under this key; otherwise the activity closes
        // at once with a toast.
        const val EXTRA_GROUP_CODE = "group_code"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_forms_download)

        dbHelper = DatabaseHelper(this)
        groupCode = intent.getStringExtra(EXTRA_GROUP_CODE)

        // Checked before any view setup so the rest of the class can treat groupCode as present.
        // The return is needed because finish() does not end onCreate by itself.
        if (groupCode.isNullOrBlank()) {
            Toast.makeText(this, "Code groupe manquant", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Order matters: views must be bound before the toolbar, adapter and listeners use them,
        // and the adapter must exist before loadAvailableForms fills its list.
        initViews()
        setupToolbar()
        setupRecyclerView()
        setupListeners()
        loadAvailableForms()
    }

    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        rvAvailableForms = findViewById(R.id.rvAvailableForms)
        layoutEmpty = findViewById(R.id.layoutEmpty)
        layoutLoading = findViewById(R.id.layoutLoading)
        cbSelectAll = findViewById(R.id.cbSelectAll)
        tvAvailableForms = findViewById(R.id.tvAvailableForms)
        btnCancel = findViewById(R.id.btnCancel)
        btnDownload = findViewById(R.id.btnDownload)
    }

    private fun setupToolbar() {
        toolbar.title = "Sélectionner les formulaires"
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupRecyclerView() {
        // The callback receives the current selected count after each selection change and drives
        // both the button label and the select-all box.
        adapter = SelectableFormsAdapter(availableForms) { selectedCount ->
            updateDownloadButton(selectedCount)
        }
        rvAvailableForms.layoutManager = LinearLayoutManager(this)
        rvAvailableForms.adapter = adapter
    }

    private fun setupListeners() {
        // The same handler is re-installed by updateDownloadButton after it sets the box from
        // code.
        cbSelectAll.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                adapter.selectAll()
            } else {
                adapter.deselectAll()
            }
        }

        btnCancel.setOnClickListener { finish() }

        btnDownload.setOnClickListener {
            // A click with nothing selected shows a prompt instead of the confirmation dialog.
            if (adapter.hasSelection()) {
                confirmDownload()
            } else {
                Toast.makeText(this, "Veuillez sélectionner au moins un formulaire", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun loadAvailableForms() {
        // Hides the list and disables download until the fetch ends.
        showLoading()

        activityScope.launch {
            try {
                // The network call runs off the main thread. Its Result sends reported errors to
                // onFailure, while thrown exceptions reach the catch below.
                val result = withContext(Dispatchers.IO) {
                    ApiService.downloadForms(groupCode!!)
                }

                result.fold(
                    onSuccess = { response ->
                        if (response.forms.isEmpty()) {
                            showEmpty()
                        } else {
                            // Vérifier quels formulaires sont déjà téléchargés
                            val existingForms = dbHelper.getFormsByGroupCode(groupCode!!)
                            // Id membership decides isAlreadyDownloaded. Example: local ids {3, 7}
                            // and server forms 3 and 5 give form 3 flagged and form 5 new.
                            val existingFormIds = existingForms.map { it.id }.toSet()

                            availableForms.clear()
                            serverForms.clear()
                            serverForms.addAll(response.forms)
                            availableForms.addAll(
                                response.forms.map { form ->
                                    val isDownloaded = existingFormIds.contains(form.id)

                                    FormDownloadInfo(
                                        id = form.id,
                                        name = form.title,
                                        description = form.description,
                                        priority = form.priority,
                                        quota = form.quota,
                                        isAlreadyDownloaded = isDownloaded,
                                        jsonStructure = form.json_structure ?: "{}"
                                    )
                                }
                            )

                            showForms()
                        }
                    },
                    onFailure = { error ->
                        hideLoading()
                        showError(error.message ?: "Erreur de connexion")
                    }
                )

            } catch (e: Exception) {
                Log.e(TAG, "Erreur chargement formulaires", e)
                hideLoading()
                showError("Erreur: ${e.message}")
            }
        }
    }

    private fun showForms() {
        layoutLoading.visibility = View.GONE
        layoutEmpty.visibility = View.GONE
        rvAvailableForms.visibility = View.VISIBLE

        // The count covers every server form, including ones already stored.
        tvAvailableForms.text = "${availableForms.size} formulaire(s) disponible(s)"
        // Refreshes the whole list because availableForms was cleared and refilled in place.
        adapter.notifyDataSetChanged()

        // Décocher "Tout sélectionner" s'il y a de nouveaux formulaires
        val newForms = availableForms.filter { !it.isAlreadyDownloaded }
        if (newForms.isNotEmpty()) {
            // This goes through the installed listener: if the box was checked, it also calls
            // adapter.deselectAll. If the box is already unchecked, nothing fires.
            cbSelectAll.isChecked = false
        }
    }

    private fun showEmpty() {
        layoutLoading.visibility = View.GONE
        rvAvailableForms.visibility = View.GONE
        layoutEmpty.visibility = View.VISIBLE
        // With no forms there is nothing to select, so download stays off.
        btnDownload.isEnabled = false
    }

    private fun showLoading() {
        layoutLoading.visibility = View.VISIBLE
        rvAvailableForms.visibility = View.GONE
        layoutEmpty.visibility = View.GONE
        btnDownload.isEnabled = false
    }

    private fun hideLoading() {
        layoutLoading.visibility = View.GONE
    }

    private fun updateDownloadButton(selectedCount: Int) {
        // Example: 2 of 5 selected gives an enabled "Télécharger (2)" and an unchecked select-all.
        // 5 of 5 checks the box. 0 disables the button and restores the plain label.
        if (selectedCount > 0) {
            btnDownload.isEnabled = true
            btnDownload.text = "Télécharger ($selectedCount)"
        } else {
            btnDownload.isEnabled = false
            btnDownload.text = "Télécharger"
        }

        // Mettre à jour "Tout sélectionner" sans déclencher le listener
        cbSelectAll.setOnCheckedChangeListener(null)
        // With an empty list, 0 equals 0, so the box shows as checked.
        cbSelectAll.isChecked = selectedCount == availableForms.size
        cbSelectAll.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) adapter.selectAll() else adapter.deselectAll()
        }
    }

    private fun confirmDownload() {
        val selectedIds = adapter.getSelectedFormIds()
        // Counts the selected forms that are already stored. Example: 3 selected with 1 stored
        // gives the 3-form question plus a warning that 1 will be replaced.
        val alreadyDownloadedCount = availableForms
            .filter { selectedIds.contains(it.id) && it.isAlreadyDownloaded }
            .size

        val message = buildString {
            append("Voulez-vous télécharger ${selectedIds.size} formulaire(s) ?")
            if (alreadyDownloadedCount > 0) {
                append("\n\n⚠️ $alreadyDownloadedCount formulaire(s) déjà téléchargé(s) seront remplacés.")
            }
        }

        // The download starts only from the positive button. Annuler just closes the dialog.
        AlertDialog.Builder(this)
            .setTitle("Confirmation")
            .setMessage(message)
            .setPositiveButton("Télécharger") { _, _ ->
                downloadSelectedForms(selectedIds)
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    private fun downloadSelectedForms(selectedIds: List<Int>) {
        showLoading()

        activityScope.launch {
            try {
                // The IDs are mapped back to the server's full Form objects so that the JSON
                // structure, instructions, dates, assignment and zone are saved along with them.
                val selectedForms = serverForms.filter { selectedIds.contains(it.id) }

                // savedCount is whatever saveOrUpdateForms returns. Above zero picks the success
                // text; otherwise the "none" text is shown.
                val savedCount = withContext(Dispatchers.IO) {
                    // Sauvegarder les formulaires sélectionnés
                    dbHelper.saveOrUpdateForms(selectedForms, groupCode!!)
                }

                hideLoading()

                val message = if (savedCount > 0) {
                    "✓ $savedCount formulaire(s) téléchargé(s) avec succès"
                } else {
                    "Aucun formulaire téléchargé"
                }

                // Not cancelable, so the user must press OK. OK sets RESULT_OK and closes the
                // activity.
                AlertDialog.Builder(this@SelectFormsDownloadActivity)
                    .setTitle("Succès")
                    .setMessage(message)
                    .setPositiveButton("OK") { _, _ ->
                        setResult(RESULT_OK)
                        finish()
                    }
                    .setCancelable(false)
                    .show()

            } catch (e: Exception) {
                Log.e(TAG, "Erreur téléchargement", e)
                hideLoading()
                // showLoading hid the list and disabled the button. These lines restore both from
                // the adapter's current selection so the user can retry.
                rvAvailableForms.visibility = View.VISIBLE
                updateDownloadButton(adapter.getSelectedFormIds().size)
                showError("Erreur lors du téléchargement: ${e.message}")
            }
        }
    }

    /**
     * Shared by load and download failures. It only shows a dialog and changes no visibility or
     * button state.
     */
    private fun showError(message: String) {
        AlertDialog.Builder(this)
            .setTitle("Erreur")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Annuler les coroutines lorsque l'activité est détruite
        activityScope.coroutineContext[Job]?.cancel()
    }
}
