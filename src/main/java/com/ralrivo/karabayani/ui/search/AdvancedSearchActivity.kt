/*
 * Lets the user narrow the locally stored submissions by free text, sync status, a collection date
 * range and form, and shows the matches in a list that opens a detail screen on tap. onCreate
 * binds the views, wires every filter control to write one of the shared filter fields and call
 * applyFilters, then loadData reads forms and submissions from DatabaseHelper on the IO dispatcher
 * and fills the form spinner. applyFilters re-runs the whole filter over the in-memory
 * allSubmissions each time any criterion changes, cancelling the previous run first. Filtering
 * depends on loadData having filled allSubmissions; before that, every pass yields an empty list.
 */
package com.ralrivo.karabayani.ui.search

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.models.SubmissionWithForm
import com.ralrivo.karabayani.ui.submissions.SubmissionDetailActivity
import com.ralrivo.karabayani.ui.submissions.SubmissionsAdapter
import com.ralrivo.karabayani.utils.LocaleManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ═══════════════════════════════════════════════════════════════════════════════
// AdvancedSearchActivity.kt — Recherche multicritère
// ═══════════════════════════════════════════════════════════════════════════════

class AdvancedSearchActivity : AppCompatActivity() {

    private lateinit var toolbar: MaterialToolbar
    private lateinit var etSearch: TextInputEditText
    private lateinit var chipGroupStatus: ChipGroup
    private lateinit var chipSynced: Chip
    private lateinit var chipPending: Chip
    private lateinit var chipDraft: Chip
    private lateinit var chipAll: Chip
    private lateinit var btnDateStart: Button
    private lateinit var btnDateEnd: Button
    private lateinit var btnClearDates: android.widget.ImageButton
    private lateinit var spinnerForms: Spinner
    private lateinit var rvResults: RecyclerView
    private lateinit var tvResultsCount: TextView
    private lateinit var layoutEmpty: LinearLayout
    private lateinit var progressBar: ProgressBar

    private lateinit var adapter: SubmissionsAdapter
    /**
     * Created in onCreate before any view setup, since loadData and everything after it read
     * through this helper.
     */
    lateinit var dbHelper: DatabaseHelper

    // Filtres actifs
    var searchQuery: String = ""
    var filterStatus: String? = null  // "synced", "pending", "draft" ou null (tous)
    var filterDateStart: Date? = null
    var filterDateEnd: Date? = null
   var filterFormId: Int? = null
    /**
     * Only loadData replaces this list; applyFilters reads it and never modifies it, so clearing a
     * filter just runs the filter again over the full set.
     */
    var allSubmissions: List<SubmissionWithForm> = emptyList()
    /**
     * Pairs of form id and title in the order returned by getForms; spinner position p maps to
     * index p - 1 here because position 0 is the "all forms" entry.
     */
    private var allForms: List<Pair<Int, String>> = emptyList()

    /**
     * Used only to label the date buttons; parsing of stored dates goes through parseDate instead.
     */
    private val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE)

companion object {
    // Text to prefill the search field when the screen opens.
    const val EXTRA_INITIAL_QUERY = "initial_query"
    // Form id to preselect; -1 is read as "no form filter".
    const val EXTRA_FILTER_FORM_ID = "filter_form_id"
}

    /**
     * Gives the activity the context returned by LocaleManager.wrapContext, so resources used here
     * are resolved through that wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_advanced_search)

        dbHelper = DatabaseHelper(this)

        initViews()
        setupToolbar()
        setupSearch()
        setupFilters()
        setupRecyclerView()
        // The coroutine started here suspends at its first withContext, so the intent extras below
        // are read and stored before forms are loaded and the spinner is built.
        loadData()

        // Recherche initiale
        val initialQuery = intent.getStringExtra(EXTRA_INITIAL_QUERY)
        if (initialQuery != null) {
            // setText triggers the TextWatcher, which also sets searchQuery and calls
            // applyFilters.
            etSearch.setText(initialQuery)
            searchQuery = initialQuery
        }
        // The -1 default is mapped to null, so a missing extra means no form filter; loadData
        // later uses this id to preselect the spinner.
        filterFormId = intent.getIntExtra(EXTRA_FILTER_FORM_ID, -1)
            .let { if (it == -1) null else it }
    }

   private fun initViews() {
    toolbar = findViewById(R.id.toolbar)
    etSearch = findViewById(R.id.etSearch)
    chipGroupStatus = findViewById(R.id.chipGroupStatus)
    chipSynced = findViewById(R.id.chipSynced)
    chipPending = findViewById(R.id.chipPending)
    chipDraft = findViewById(R.id.chipDraft)
    chipAll = findViewById(R.id.chipAll)
    btnDateStart = findViewById(R.id.btnDateStart)
    btnDateEnd = findViewById(R.id.btnDateEnd)
    btnClearDates = findViewById(R.id.btnClearDates)
    spinnerForms = findViewById(R.id.spinnerForms)
    rvResults = findViewById(R.id.rvResults)
    tvResultsCount = findViewById(R.id.tvResultsCount)
    layoutEmpty = findViewById(R.id.layoutEmpty)
    progressBar = findViewById(R.id.progressBar)
}

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = "Recherche avancée"
        }
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupSearch() {
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                searchQuery = s?.toString() ?: ""
                applyFilters()
            }
        })
    }

    private fun setupFilters() {
        // Status filter
        chipAll.isChecked = true
        // If several chips are checked, the first match in this order wins: synced, then pending,
        // then draft. When only chipAll is checked, or none, the status filter is cleared.
        chipGroupStatus.setOnCheckedStateChangeListener { _, checkedIds ->
            filterStatus = when {
                checkedIds.contains(R.id.chipSynced) -> "synced"
                checkedIds.contains(R.id.chipPending) -> "pending"
                checkedIds.contains(R.id.chipDraft) -> "draft"
                else -> null
            }
            applyFilters()
        }

        // Date filters
        btnDateStart.setOnClickListener { showDatePicker(isStartDate = true) }
        btnDateEnd.setOnClickListener { showDatePicker(isStartDate = false) }
        // Resets both bounds together and restores the placeholder button labels, then filters
        // again without a date constraint.
        btnClearDates.setOnClickListener {
            filterDateStart = null
            filterDateEnd = null
            btnDateStart.text = getString(R.string.search_date_start)
            btnDateEnd.text = getString(R.string.search_date_end)
            applyFilters()
        }

        // Forms spinner
        spinnerForms.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Position 0 = "Tous les formulaires"
                filterFormId = if (position == 0) null else {
                    // getOrNull gives null for an out-of-range position, which turns the form
                    // filter off rather than throwing.
                    allForms.getOrNull(position - 1)?.first
                }
                applyFilters()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun showDatePicker(isStartDate: Boolean) {
        val calendar = Calendar.getInstance()
        // Opens the picker on the current bound when one is set, otherwise on today.
        val dateToUse = if (isStartDate) filterDateStart else filterDateEnd
        if (dateToUse != null) {
            calendar.time = dateToUse
        }

        DatePickerDialog(
            this,
            { _, year, month, dayOfMonth ->
                val selectedCal = Calendar.getInstance()
                // Début à 00:00:00, fin à 23:59:59 pour inclure toute la journée
                if (isStartDate) {
                    selectedCal.set(year, month, dayOfMonth, 0, 0, 0)
                    selectedCal.set(Calendar.MILLISECOND, 0)
                } else {
                    // Setting the end bound to 23:59:59.999 makes the whole chosen day inclusive:
                    // a submission collected at 18:30 on that day is not after the bound, so it
                    // passes.
                    selectedCal.set(year, month, dayOfMonth, 23, 59, 59)
                    selectedCal.set(Calendar.MILLISECOND, 999)
                }
                val selectedDate = selectedCal.time

                if (isStartDate) {
                    filterDateStart = selectedDate
                    btnDateStart.text = dateFormat.format(selectedDate)
                } else {
                    filterDateEnd = selectedDate
                    btnDateEnd.text = dateFormat.format(selectedDate)
                }
                applyFilters()
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    private fun setupRecyclerView() {
        adapter = SubmissionsAdapter(emptyList(), { submission ->
            openSubmissionDetails(submission)
        })
        rvResults.layoutManager = LinearLayoutManager(this)
        rvResults.adapter = adapter
    }

    private fun loadData() {
        progressBar.visibility = View.VISIBLE

        lifecycleScope.launch {
            try {
                // Charger les formulaires pour le spinner
                val forms = withContext(Dispatchers.IO) {
                    dbHelper.getForms()
                }
                // Stored in id/title pairs so the spinner labels and the position-to-id mapping
                // come from the same list and stay in the same order.
                allForms = forms.map { it.id to it.title }

                // Charger les soumissions
                val submissions = withContext(Dispatchers.IO) {
                    dbHelper.getSubmissions(false)
                }

                // Each raw submission is joined to its form by id. A null jsonData becomes "{}"
                // and a null collectedAt becomes "", which parseDate turns into null. A submission
                // whose form is missing gets the title "Formulaire <id>".
                allSubmissions = submissions.map { s ->
                    val formEntity = forms.find { it.id == s.formId }
                    SubmissionWithForm(
                        id = s.id,
                        formId = s.formId,
                        agentId = s.agentId,
                        jsonData = s.jsonData ?: "{}",
                        latitude = s.latitude,
                        longitude = s.longitude,
                        collectedAt = s.collectedAt ?: "",
                        isSynced = s.isSynced,
                        isDraft = s.isDraft,
                        syncedAt = s.syncedAt,
                        formTitle = formEntity?.title ?: "Formulaire ${s.formId}",
                        formDescription = formEntity?.description
                    )
                }

                // Configurer le spinner des formulaires
                val spinnerItems = listOf("Tous les formulaires") + allForms.map { it.second }
                spinnerForms.adapter = ArrayAdapter(
                    this@AdvancedSearchActivity,
                    android.R.layout.simple_spinner_dropdown_item,
                    spinnerItems
                )

                // Si un formId initial est fourni
                filterFormId?.let { formId ->
                    val index = allForms.indexOfFirst { it.first == formId }
                    // index + 1 skips the "all forms" header, e.g. a form at index 2 of allForms
                    // is spinner position 3.
                    if (index >= 0) spinnerForms.setSelection(index + 1)
                }

                progressBar.visibility = View.GONE
                // The first filtered display runs only after both lists and the spinner are ready.
                applyFilters()

            } catch (e: Exception) {
                // On any failure the spinner is not set up and allSubmissions keeps its previous
                // value, usually the initial empty list; only a toast reports the error.
                progressBar.visibility = View.GONE
                Toast.makeText(this@AdvancedSearchActivity, "Erreur: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private var filterJob: Job? = null

    private fun applyFilters() {
        // Cancelling first means only the newest criteria ever reach the adapter.
        filterJob?.cancel()
        filterJob = lifecycleScope.launch {
            // Filtering runs off the main thread. The view updates after withContext return on the
            // main thread, since lifecycleScope launches there; a newer search cancels this one, so an
            // older result never overwrites it.
            val filtered = withContext(Dispatchers.Default) {
                // Every criterion is a logical AND, and an unset criterion (empty query, null
                // status, null date or form) passes every submission.
                allSubmissions.filter { submission ->
                    // Filtre texte
                    val matchesQuery = searchQuery.isEmpty() ||
                            submission.formTitle.contains(searchQuery, ignoreCase = true) ||
                            submission.jsonData.contains(searchQuery, ignoreCase = true)

                    // Filtre statut
                    val matchesStatus = when (filterStatus) {
                        "synced" -> submission.isSynced
                        "pending" -> !submission.isSynced && !submission.isDraft
                        "draft" -> submission.isDraft
                        else -> true
                    }

                    // Filtre date
                    val subDate = parseDate(submission.collectedAt)
                    // A submission whose date cannot be parsed fails any active date bound but
                    // passes when no bound is set.
                    val matchesStartDate = filterDateStart == null || (subDate != null && !subDate.before(filterDateStart))
                    val matchesEndDate = filterDateEnd == null || (subDate != null && !subDate.after(filterDateEnd))

                    // Filtre formulaire
                    val matchesForm = filterFormId == null || submission.formId == filterFormId

                    matchesQuery && matchesStatus && matchesStartDate && matchesEndDate && matchesForm
                }
            }

            adapter.updateSubmissions(filtered)
            // The count shown is the filtered size, not the total loaded.
            tvResultsCount.text = getString(R.string.search_results_count, filtered.size)

            if (filtered.isEmpty()) {
                rvResults.visibility = View.GONE
                layoutEmpty.visibility = View.VISIBLE
            } else {
                rvResults.visibility = View.VISIBLE
                layoutEmpty.visibility = View.GONE
            }
        }
    }

    /**
     * Tries a full timestamp format first and falls back to a date-only one, which is read as
     * midnight. Blank or unparsable input gives null. A new formatter is built on each call, so no
     * instance is shared across the Default-dispatcher threads that call it.
     */
    internal fun parseDate(dateString: String?): Date? {
        if (dateString.isNullOrBlank()) return null
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            sdf.parse(dateString)
        } catch (e: Exception) {
            try {
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                sdf.parse(dateString)
            } catch (e2: Exception) { null }
        }
    }

    private fun openSubmissionDetails(submission: SubmissionWithForm) {
        val intent = Intent(this, SubmissionDetailActivity::class.java)
        // Only the id is passed under "submission_id"; the detail screen must load the rest
        // itself.
        intent.putExtra("submission_id", submission.id)
        startActivity(intent)
    }
}
