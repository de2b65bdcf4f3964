/*
 * Shows one campaign's stored form submissions as a filterable list with counters, and lets the
 * user send, delete or download them according to role. onCreate resolves the campaign from intent
 * extras or the active campaign, binds views, sets isSupervisor, builds the adapter and loads;
 * onResume loads again. loadSubmissions reads submissions and forms from DatabaseHelper, joins
 * them into allSubmissions, rebuilds the filter dropdowns and calls applyFilters, which narrows by
 * form, agent and status before updating the counters, adapter and empty view. Uploads, deletes
 * and team download run in lifecycleScope coroutines, mostly behind confirmation dialogs.
 */
package com.ralrivo.karabayani.ui.submissions

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.local.Submission
import com.ralrivo.karabayani.data.models.Form
import com.ralrivo.karabayani.data.models.SubmissionWithForm
import com.ralrivo.karabayani.ui.dashboard.DashboardActivity
import com.ralrivo.karabayani.ui.forms.FormsManagerActivity
import com.ralrivo.karabayani.ui.map.MapActivity
import com.ralrivo.karabayani.ui.profile.EditProfileActivity
import com.ralrivo.karabayani.ui.search.AdvancedSearchActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SubmissionsListActivity : AppCompatActivity() {

    // Context wrapping (langue de l'application)
    override fun attachBaseContext(newBase: android.content.Context) {
        // attachBaseContext runs before onCreate, so every string and layout this activity loads
        // later resolves through the context returned by LocaleManager.wrapContext.
        super.attachBaseContext(
            com.ralrivo.karabayani.utils.LocaleManager.wrapContext(newBase)
        )
    }

    /**
     * Created in onCreate before anything else reads it. Like adapter, cardSelectionActions,
     * allSubmissions and supervisorId, it is left non-private, so code outside this class can
     * reach it.
     */
    lateinit var dbHelper: DatabaseHelper

    companion object {
        private const val TAG = "SubmissionsListActivity"
        /**
         * Keys read from the launching intent in onCreate; the status filter is read with the
         * literal key "filter" instead of a constant.
         */
        const val EXTRA_CAMPAIGN_ID = "campaign_id"
        const val EXTRA_CAMPAIGN_NAME = "campaign_name"
        const val EXTRA_GROUP_CODE = "group_code"
    }

    private lateinit var toolbar: MaterialToolbar
    private lateinit var recyclerView: RecyclerView
    lateinit var adapter: SubmissionsAdapter
    private lateinit var emptyView: LinearLayout
    private lateinit var tvEmptyTitle: TextView
    private lateinit var tvEmptySubtitle: TextView

    // Stats
    private lateinit var cardStats: MaterialCardView
    private lateinit var tvTotalCount: TextView
    private lateinit var tvSyncedCount: TextView
    private lateinit var tvPendingCount: TextView
    private lateinit var tvDraftsCount: TextView

    // Navigation
    private lateinit var bottomNavigation: BottomNavigationView

    // Filters
    private lateinit var tilFormFilter: TextInputLayout
    private lateinit var actvFormFilter: AutoCompleteTextView
    private var tilAgentFilter: TextInputLayout? = null
    private var actvAgentFilter: AutoCompleteTextView? = null

    // Selection Actions
    lateinit var cardSelectionActions: MaterialCardView
    private lateinit var btnCancelSelection: ImageButton
    private lateinit var tvSelectionCount: TextView
    private lateinit var btnSendSelected: MaterialButton
    private lateinit var btnDeleteSelected: MaterialButton

    // Supervisor FAB (dynamique)
    private var fabDownloadTeam: ExtendedFloatingActionButton? = null

    /**
     * These start from the intent extras and are replaced by the active campaign when no group
     * code arrives. groupCode decides in loadSubmissions whether the list covers one group or
     * every stored submission.
     */
    private var campaignId: Int = 0
    private var campaignName: String = ""
    private var groupCode: String? = null
    /**
     * Unfiltered join of the campaign's submissions with form titles and agent names, rebuilt on
     * every loadSubmissions. The list and counters show applyFilters' narrowed copy, while
     * deleteSyncedSubmissions, deleteAllSubmissions and syncAllPending count from this full list.
     */
    internal var allSubmissions: List<SubmissionWithForm> = emptyList()
    private var allForms: List<Form> = emptyList()

    // Pour le filtre par formulaire et par agent
    private var selectedFormId: Int? = null
    /**
     * Keyed by the displayed agent name. When several submissions share a name, the agentId of the
     * first one seen is kept, because the contains check skips later ones.
     */
    private val agentFilterMap = mutableMapOf<String, Int>()  // Nom -> ID agent
    /**
     * Null means no agent filter. Like selectedFormId, it is never reset by loadSubmissions, so a
     * chosen filter stays applied across reloads and onResume.
     */
    private var selectedAgentId: Int? = null
    // Filtre par statut venu des cartes de l'accueil ("pending", "synced" ou "drafts")
    private var statusFilter: String? = null

    // Rôle
    private var isSupervisor: Boolean = false
    /**
     * Copied from the current user only when the role is SUPERVISOR; it stays 0 for agents.
     */
    internal var supervisorId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_submissions_list)

        dbHelper = DatabaseHelper(this)

        // Missing extras fall back to id 0, the name "Campagne" and a null group code.
        campaignId = intent.getIntExtra(EXTRA_CAMPAIGN_ID, 0)
        campaignName = intent.getStringExtra(EXTRA_CAMPAIGN_NAME) ?: "Campagne"
        groupCode = intent.getStringExtra(EXTRA_GROUP_CODE)
        statusFilter = intent.getStringExtra("filter")

        // With no usable group code from the intent, all three campaign values come from the
        // active campaign if one exists. Otherwise groupCode stays null or blank, and
        // loadSubmissions shows every stored submission.
        if (groupCode.isNullOrBlank()) {
            val activeCampaign = dbHelper.getActiveCampaign()
            if (activeCampaign != null) {
                campaignId = activeCampaign.campaignId
                groupCode = activeCampaign.groupCode
                campaignName = activeCampaign.campaignName
            }
        }

        // Order matters. initViews also runs adaptInterfaceForRole, so isSupervisor is set before
        // loadSubmissions decides whether to fill the agent dropdown. setupRecyclerView must
        // create adapter before loadSubmissions reaches applyFilters, which writes to it.
        initViews()
        setupToolbar()
        setupRecyclerView()
        loadSubmissions()
    }

    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        recyclerView = findViewById(R.id.recyclerViewSubmissions)
        emptyView = findViewById(R.id.emptyView)
        tvEmptyTitle = findViewById(R.id.tvEmptyTitle)
        tvEmptySubtitle = findViewById(R.id.tvEmptySubtitle)

        // Stats
        cardStats = findViewById(R.id.cardStats)
        tvTotalCount = findViewById(R.id.tvTotalCount)
        tvSyncedCount = findViewById(R.id.tvSyncedCount)
        tvPendingCount = findViewById(R.id.tvPendingCount)
        tvDraftsCount = findViewById(R.id.tvDraftsCount)

        // Navigation
        bottomNavigation = findViewById(R.id.bottomNavigation)

        // Filters
        tilFormFilter = findViewById(R.id.tilFormFilter)
        actvFormFilter = findViewById(R.id.actvFormFilter)
        tilAgentFilter = findViewById(R.id.tilAgentFilter)
        actvAgentFilter = findViewById(R.id.actvAgentFilter)

        // Selection Actions
        cardSelectionActions = findViewById(R.id.cardSelectionActions)
        btnCancelSelection = findViewById(R.id.btnCancelSelection)
        tvSelectionCount = findViewById(R.id.tvSelectionCount)
        btnSendSelected = findViewById(R.id.btnSendSelected)
        btnDeleteSelected = findViewById(R.id.btnDeleteSelected)

        // Bouton supprimer sélectionnés
        btnDeleteSelected.setOnClickListener {
            deleteSelectedSubmissions()
        }


        fabDownloadTeam = findViewById(R.id.fabDownloadTeam)


        fabDownloadTeam?.setOnClickListener {
            downloadTeamSubmissions()
        }

        setupBottomNavigation()
        setupFormFilter()
        setupSelectionActions()

        adaptInterfaceForRole()
    }

    /**
     * ✅ Adapte l'interface selon le rôle (Agent ou Superviseur)
     */
    private fun adaptInterfaceForRole() {
        // role is the enum constant's name, so it is non-null only when user is non-null; that is
        // what makes user!! in the supervisor branch hold. A missing user is treated as an agent.
        val user = dbHelper.getCurrentUser()
        val role = user?.userRole?.name

        if (role == "SUPERVISOR") {
            isSupervisor = true
            supervisorId = user!!.supervisorId
            adaptForSupervisor()
        } else {
            isSupervisor = false
            adaptForAgent()
        }
    }

    /**
     * ✅ Interface Superviseur
     */
    private fun adaptForSupervisor() {
        // Supervisors get a team title, the agent filter and the download FAB. The send button is
        // hidden and the delete button shown, the reverse of adaptForAgent.
        toolbar.title = "📊 Collectes - Équipe"
        toolbar.subtitle = "$campaignName • Superviseur"

        // Afficher le FAB de téléchargement
        fabDownloadTeam?.visibility = View.VISIBLE

        // Afficher le filtre par agent
        tilAgentFilter?.visibility = View.VISIBLE

        // Masquer le bouton d'envoi
        btnSendSelected.visibility = View.GONE // Le superviseur ne fait pas de sync
        btnDeleteSelected.visibility = View.VISIBLE
    }

    /**
     * ✅ Interface Agent (comportement standard)
     */
    private fun adaptForAgent() {
        // Agents keep the send button and lose delete and the FAB. tilAgentFilter is not touched
        // here, so its visibility is whatever the layout declares.
        toolbar.title = "Mes collectes"
        toolbar.subtitle = campaignName

        // Masquer le FAB
        fabDownloadTeam?.visibility = View.GONE

        // Montrer le bouton sync
        btnSendSelected.visibility = View.VISIBLE
        btnDeleteSelected.visibility = View.GONE
    }

    /**
     * ✅ Télécharger les collectes de l'équipe (Superviseur)
     */
    private fun downloadTeamSubmissions() {
        // This is also reachable from the options menu, so the role is checked again here even
        // though the FAB and menu item are shown only to supervisors.
        if (!isSupervisor) {
            android.widget.Toast.makeText(
                this,
                "Fonction réservée aux superviseurs",
                android.widget.Toast.LENGTH_SHORT
            ).show()
            return
        }

        // Prefers the group code resolved in onCreate and re-reads the active campaign only when
        // that is null; a blank result stops before any dialog appears.
        val currentGroupCode = groupCode ?: dbHelper.getActiveCampaign()?.groupCode

        if (currentGroupCode.isNullOrBlank()) {
            android.widget.Toast.makeText(
                this,
                "Code groupe non trouvé",
                android.widget.Toast.LENGTH_SHORT
            ).show()
            return
        }

        // Dialogue de confirmation
        MaterialAlertDialogBuilder(this)
            .setTitle("📥 Télécharger les collectes")
            .setMessage(
                "Voulez-vous télécharger toutes les collectes " +
                        "synchronisées par vos agents terrain " +
                        "depuis le serveur ?"
            )
            .setPositiveButton("Télécharger") { _, _ ->
                performDownloadTeamSubmissions(currentGroupCode)
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    /**
     * ✅ Effectuer le téléchargement des collectes de l'équipe en arrière-plan
     */
    private fun performDownloadTeamSubmissions(currentGroupCode: String) {
        // Afficher dialogue de progression
        val progressDialog = MaterialAlertDialogBuilder(this)
            .setTitle("⏳ Téléchargement en cours")
            .setMessage("Récupération des collectes depuis le serveur...")
            .setCancelable(false)
            .create()

        // The dialog cannot be cancelled, and nothing in this method dismisses it. It is handed to
        // downloadTeamSubmissions together with the activity.
        progressDialog.show()

        // The coroutine is tied to the activity's lifecycle and is cancelled when the activity is
        // destroyed.
        lifecycleScope.launch {
            downloadTeamSubmissions(progressDialog, this@SubmissionsListActivity, currentGroupCode)
        }
    }

    private fun setupBottomNavigation() {
        // Set before the listener is attached, so marking this tab as selected does not trigger
        // navigation.
        bottomNavigation.selectedItemId = R.id.nav_collections

        bottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                // Every other tab starts its activity and finishes this one, so switching tabs
                // does not stack list screens; reselecting the collections tab does nothing.
                R.id.nav_home -> {
                    startActivity(Intent(this, DashboardActivity::class.java))
                    finish()
                    true
                }
                R.id.nav_forms -> {
                    startActivity(Intent(this, FormsManagerActivity::class.java))
                    finish()
                    true
                }
                R.id.nav_collections -> true
                R.id.nav_map -> {
                    startActivity(Intent(this, MapActivity::class.java))
                    finish()
                    true
                }
                R.id.nav_profile -> {
                    startActivity(Intent(this, EditProfileActivity::class.java))
                    finish()
                    true
                }
                else -> false
            }
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun setupRecyclerView() {
        // Starts empty and is filled by applyFilters. Tapping a row opens its detail, selection
        // changes drive the selection card, and a row's sync action uploads just that one
        // submission with no confirmation dialog.
        adapter = SubmissionsAdapter(
            emptyList(),
            onSubmissionClick = { submission -> openSubmissionDetail(submission) },
            onSelectionChanged = { count -> updateSelectionUI(count) },
            onSyncClick = { submission -> syncSelectedSubmissions(listOf(submission)) }
        )

        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun updateSelectionUI(count: Int) {
        // When the count falls to 0 while selection mode is still on, the card stays visible so
        // the user can still cancel. It hides only once the adapter has left selection mode.
        if (count > 0) {
            cardSelectionActions.visibility = View.VISIBLE
            tvSelectionCount.text = "$count sélectionné(s)"
        } else {
            if (!adapter.isSelectionMode) {
                cardSelectionActions.visibility = View.GONE
            }
        }
    }

    private fun setupFormFilter() {
        // Les adaptateurs seront mis à jour dans updateFormFilterDropdown
    }

    // === FILTRES ===

    /**
     * ✅ Configurer le filtre par agent (superviseur seulement)
     */
    private fun setupAgentFilter() {
        if (!isSupervisor) return

        val agentNames = mutableListOf("Tous les agents")
        agentFilterMap.clear()

        // Same list-building and click handling as updateAgentFilterDropdown: index 0 is the "all
        // agents" entry, and each later name appears once, in first-seen order.
        allSubmissions.forEach { submission ->
            if (!submission.agentName.isNullOrBlank() && !agentNames.contains(submission.agentName)) {
                agentNames.add(submission.agentName)
                agentFilterMap[submission.agentName] = submission.agentId
            }
        }

        val agentAdapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, agentNames)
        actvAgentFilter?.setAdapter(agentAdapter)

        actvAgentFilter?.setOnItemClickListener { _, _, position, _ ->
            if (position == 0) {
                selectedAgentId = null
            } else {
                val name = agentNames.getOrNull(position)
                selectedAgentId = name?.let { agentFilterMap[it] }
            }
            applyFilters()
        }
    }
    /**
     * ✅ Mettre à jour le dropdown des agents
     */

    private fun updateAgentFilterDropdown() {
        // Agents return at once, leaving agentFilterMap empty and selectedAgentId null.
        if (!isSupervisor) return

        val agentNames = mutableListOf("Tous les agents")
        agentFilterMap.clear()

        // Builds a list whose positions match the dropdown. Position 0 clears the filter, and any
        // other position looks its name up in agentFilterMap. Example: submissions by A, B, A give
        // [Tous les agents, A, B], and picking position 2 sets selectedAgentId to B's id.
        allSubmissions.forEach { submission ->
            if (!submission.agentName.isNullOrBlank() && !agentNames.contains(submission.agentName)) {
                agentNames.add(submission.agentName)
                agentFilterMap[submission.agentName] = submission.agentId
            }
        }

        val agentAdapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, agentNames)
        actvAgentFilter?.setAdapter(agentAdapter)

        actvAgentFilter?.setOnItemClickListener { _, _, position, _ ->
            if (position == 0) {
                selectedAgentId = null
            } else {
                val name = agentNames.getOrNull(position)
                selectedAgentId = name?.let { agentFilterMap[it] }
            }
            // Calls applyFilters directly rather than loadSubmissions, so choosing an agent
            // re-filters the data already in memory without reading the database.
            applyFilters()
        }
    }
    /**
     * ✅ Appliquer tous les filtres
     */
    private fun applyFilters() {
        // Filters combine with AND in the order form, agent, status. Example: selectedFormId 4
        // with statusFilter "drafts" keeps only drafts of form 4. A status string other than the
        // three known ones filters nothing.
        var filteredSubmissions = allSubmissions

        // Filtre par formulaire (si défini)
        selectedFormId?.let { formId ->
            filteredSubmissions = filteredSubmissions.filter { it.formId == formId }
        }

        // Filtre par agent (si défini)
        selectedAgentId?.let { agentId ->
            filteredSubmissions = filteredSubmissions.filter { it.agentId == agentId }
        }

        // Filtre par statut, compté comme sur les cartes de l'accueil
        when (statusFilter) {
            "pending" -> filteredSubmissions = filteredSubmissions.filter { !it.isSynced && !it.isDraft }
            "synced" -> filteredSubmissions = filteredSubmissions.filter { it.isSynced }
            "drafts" -> filteredSubmissions = filteredSubmissions.filter { it.isDraft }
        }

        // Counters are computed from the filtered list, not allSubmissions. With statusFilter
        // "pending", for example, the synced and drafts counters show 0.
        updateStats(filteredSubmissions)
        adapter.updateSubmissions(filteredSubmissions)

        if (filteredSubmissions.isEmpty()) {
            recyclerView.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
            tvEmptyTitle.text = "Aucune collecte"
            // The generic subtitle appears only when no filter is active. Any non-null
            // statusFilter counts as active, even one that matched no branch above.
            tvEmptySubtitle.text = if (selectedFormId == null && selectedAgentId == null && statusFilter == null)
                "Les formulaires remplis apparaîtront ici"
            else "Aucun résultat pour ces filtres"
        } else {
            recyclerView.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
        }
    }

    // === ACTIONS ===

    private fun setupSelectionActions() {
        // invalidateOptionsMenu makes onCreateOptionsMenu run again, so menu items are rebuilt for
        // the new mode.
        btnCancelSelection.setOnClickListener {
            adapter.isSelectionMode = false
            cardSelectionActions.visibility = View.GONE
            invalidateOptionsMenu()
        }

        btnSendSelected.setOnClickListener {
            // The selection is read when the button is tapped and captured by the dialog, so the
            // uploaded set is the one counted in the message.
            val selected = adapter.getSelectedSubmissions()
            if (selected.isEmpty()) {
                android.widget.Toast.makeText(this, "Aucune collecte sélectionnée", android.widget.Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            MaterialAlertDialogBuilder(this)
                .setTitle("📤 Envoyer les collectes")
                .setMessage("Voulez-vous envoyer ${selected.size} collecte(s) au serveur ?")
                .setPositiveButton("Envoyer") { _, _ ->
                    syncSelectedSubmissions(selected)
                }
                .setNegativeButton("Annuler", null)
                .show()
        }
    }

    private fun syncSelectedSubmissions(submissions: List<SubmissionWithForm>) {
        // Uploads run one at a time. Each uploadSubmission call runs on Dispatchers.IO and is
        // awaited before the next, and its result is handled back on the main thread. Example: 5
        // submissions with 2 failures end with "3 réussie(s), 2 échec(s)" on the warning colour.
        lifecycleScope.launch {
            try {
                var successCount = 0
                var errorCount = 0

                // Without a group code in the activity or the active campaign, an empty string is
                // passed to uploadSubmission.
                val currentGroupCode = groupCode ?: dbHelper.getActiveCampaign()?.groupCode ?: ""

                submissions.forEach { submission ->
                    try {
                        val result = withContext(Dispatchers.IO) {
                            uploadSubmission(this@SubmissionsListActivity, submission, currentGroupCode)
                        }
                        // A success marks the local row synced with the returned
                        // serverSubmissionId as a Long, or null when none came back. A failed
                        // Result or a thrown exception counts one error, and the loop moves on to
                        // the next submission.
                        result.fold(
                            onSuccess = {
                                dbHelper.markSubmissionAsSynced(submission.id, it.serverSubmissionId?.toLong())
                                successCount++
                            },
                            onFailure = {
                                errorCount++
                            }
                        )
                    } catch (e: Exception) {
                        errorCount++
                    }
                }

                // Selection is cleared and the list reloaded before the message is shown, so newly
                // synced rows already appear under their new status.
                adapter.isSelectionMode = false
                cardSelectionActions.visibility = View.GONE
                loadSubmissions()

                val message = if (errorCount == 0) {
                    "✅ $successCount collecte(s) envoyée(s) avec succès"
                } else {
                    "⚠️ $successCount réussie(s), $errorCount échec(s)"
                }

                com.google.android.material.snackbar.Snackbar.make(
                    findViewById(android.R.id.content),
                    message,
                    com.google.android.material.snackbar.Snackbar.LENGTH_LONG
                ).setBackgroundTint(
                    if (errorCount == 0) getColor(R.color.ds_success) else getColor(R.color.warning)
                ).show()
            } catch (e: Exception) {
                // Reached only for errors outside the per-submission try, such as those from
                // reloading the list or building the Snackbar; the counts are not shown in that
                // case.
                com.google.android.material.snackbar.Snackbar.make(
                    findViewById(android.R.id.content),
                    "Erreur: ${e.message}",
                    com.google.android.material.snackbar.Snackbar.LENGTH_LONG
                ).setBackgroundTint(getColor(R.color.ds_error)).show()
            }
        }
    }

    // === DATA ===

    /**
     * ✅ Charger les collectes avec toutes les métadonnées
     */
    fun loadSubmissions() {
        val campaignSubmissions: List<Submission>
        val campaignForms: List<Form>

        // A null or blank group code reads every stored submission and form; otherwise both are
        // limited to that group.
        if (groupCode.isNullOrBlank()) {
            campaignSubmissions = dbHelper.getSubmissions()
            campaignForms = dbHelper.getForms()
        } else {
            campaignSubmissions = dbHelper.getSubmissionsByGroupCode(groupCode!!)
            campaignForms = dbHelper.getFormsByGroupCode(groupCode!!)
        }

        // allForms must be set before the mapping below, which looks each form up in it, and
        // before the form dropdown is rebuilt from it.
        allForms = campaignForms
        updateFormFilterDropdown()

        // Each stored Submission becomes a SubmissionWithForm. A form missing from allForms gives
        // the title "Formulaire #<formId>" and no description, a null agentName is looked up by
        // agentId in the database, and null JSON becomes "{}".
        allSubmissions = campaignSubmissions.map { sub ->
            val form = allForms.find { it.id == sub.formId }
            val agentName = sub.agentName ?: dbHelper.getAgentName(sub.agentId)

            // JSON brut de la collecte
            val rawJson = sub.jsonData

            SubmissionWithForm(
                id = sub.id,
                formId = sub.formId,
                agentId = sub.agentId,
                jsonData = rawJson ?: "{}",
                latitude = sub.latitude,
                longitude = sub.longitude,
                collectedAt = sub.collectedAt,
                isSynced = sub.isSynced,
                isDraft = sub.isDraft,
                syncedAt = sub.syncedAt,
                formTitle = form?.title ?: "Formulaire #${sub.formId}",
                formDescription = form?.description,
                agentName = agentName,
                isModified = sub.isModified,
                modifiedBy = sub.modifiedBy,
                modifiedAt = sub.modifiedAt,
                serverId = sub.serverId
            )
        }

        // Mettre à jour le filtre des agents si superviseur
        if (isSupervisor) {
            // Rebuilt on every reload, so the dropdown lists only agents present in the current
            // data; selectedAgentId itself is kept.
            updateAgentFilterDropdown()
        }

        // Runs last, after allSubmissions is rebuilt, so filters and counters always see the fresh
        // data.
        applyFilters()
    }

    private fun updateFormFilterDropdown() {
        val formNames = mutableListOf("Tous les formulaires")
        // Dropdown order follows allForms with the "all forms" entry at index 0, so position p
        // maps to allForms[p - 1]. For example, position 3 selects the third form.
        formNames.addAll(allForms.map { it.title })

        val filterAdapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, formNames)
        actvFormFilter.setAdapter(filterAdapter)

        actvFormFilter.setOnItemClickListener { _, _, position, _ ->
            if (position == 0) {
                selectedFormId = null
            } else {
                val form = allForms.getOrNull(position - 1)
                selectedFormId = form?.id
            }
            // Unlike the agent filter, picking a form reloads from the database, which also
            // rebuilds both dropdowns before applyFilters runs.
            loadSubmissions()
        }
    }

    private fun updateStats(submissions: List<SubmissionWithForm>) {
        val total = submissions.size
        val synced = submissions.count { it.isSynced }
        // Pending means neither synced nor draft, matching the status filter and syncAllPending. A
        // row flagged both synced and draft counts in both of those counters, so the three need
        // not add up to the total.
        val pending = submissions.count { !it.isSynced && !it.isDraft }
        val drafts = submissions.count { it.isDraft }

        tvTotalCount.text = total.toString()
        tvSyncedCount.text = synced.toString()
        tvPendingCount.text = pending.toString()
        tvDraftsCount.text = drafts.toString()
    }

    private fun openSubmissionDetail(submission: SubmissionWithForm) {
        // The detail screen receives the local submission id and form title under these literal
        // keys.
        val intent = Intent(this, SubmissionDetailActivity::class.java)
        intent.putExtra("submission_id", submission.id)
        intent.putExtra("form_title", submission.formTitle)
        startActivity(intent)
    }

    // === MENU ===

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Menu visibility reads isSupervisor, which adaptInterfaceForRole sets during onCreate;
        // invalidateOptionsMenu calls elsewhere rebuild the menu with the current value.
        menuInflater.inflate(R.menu.menu_submissions, menu)

        // ✅ Afficher/masquer selon le rôle
        menu.findItem(R.id.action_download_team)?.isVisible = isSupervisor
        // Supervisors get team download and both bulk deletes; agents get only sync-all.
        menu.findItem(R.id.action_delete_synced)?.isVisible = isSupervisor  // Superviseur nettoie
        menu.findItem(R.id.action_delete_all)?.isVisible = isSupervisor
        menu.findItem(R.id.action_sync_all)?.isVisible = !isSupervisor  // Agent synchronise tout

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_search -> {
                val intent = Intent(this, AdvancedSearchActivity::class.java)
                startActivity(intent)
                true
            }
            R.id.action_download_team -> {
                downloadTeamSubmissions()
                true
            }
            R.id.action_select_mode -> {
                // Toggling on resets the shown count to 0, and toggling off hides the card; either
                // way the menu is rebuilt.
                adapter.isSelectionMode = !adapter.isSelectionMode
                if (adapter.isSelectionMode) {
                    cardSelectionActions.visibility = View.VISIBLE
                    tvSelectionCount.text = "0 sélectionné(s)"
                } else {
                    cardSelectionActions.visibility = View.GONE
                }
                invalidateOptionsMenu()
                true
            }
            R.id.action_select_all -> {
                // Forces selection mode on before selecting every row, and shows the card
                // directly.
                adapter.isSelectionMode = true
                adapter.selectAll()
                cardSelectionActions.visibility = View.VISIBLE
                true
            }
            R.id.action_sync_all -> {
                syncAllPending()
                true
            }
            R.id.action_delete_synced -> {
                deleteSyncedSubmissions()
                true
            }
            R.id.action_delete_all -> {
                deleteAllSubmissions()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // Supprimer les collectes sélectionnées
    private fun deleteSelectedSubmissions() {
        // The delete button is shown only to supervisors. The selection is read before the dialog,
        // and that same list goes to DeleteSelectedSubmissionsJob, which is invoked inside a
        // lifecycleScope coroutine once the user confirms.
        val selected = adapter.getSelectedSubmissions()
        if (selected.isEmpty()) {
            android.widget.Toast.makeText(this, "Aucune collecte sélectionnée", android.widget.Toast.LENGTH_SHORT).show()
            return
        }

        MaterialAlertDialogBuilder(this)
            .setTitle("🗑️ Supprimer")
            .setMessage("Voulez-vous vraiment supprimer ${selected.size} collecte(s) sélectionnée(s) ?\n\n" +
                    "⚠️ Cette action est irréversible.")
            .setPositiveButton("Supprimer") { _, _ ->
                lifecycleScope.launch {
                    DeleteSelectedSubmissionsJob(this@SubmissionsListActivity, selected)()
                }
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    // Supprimer les collectes synchronisées
    private fun deleteSyncedSubmissions() {
        // Counts synced rows across allSubmissions, so rows hidden by the current filters are
        // included. Example: 12 synced in the campaign but only 3 visible after a form filter
        // still shows 12 in the dialog.
        val syncedCount = allSubmissions.count { it.isSynced }

        if (syncedCount == 0) {
            android.widget.Toast.makeText(this, "Aucune collecte synchronisée", android.widget.Toast.LENGTH_SHORT).show()
            return
        }

        MaterialAlertDialogBuilder(this)
            .setTitle("🗑️ Supprimer les synchronisées")
            .setMessage("Voulez-vous supprimer les $syncedCount collecte(s) déjà synchronisées ?\n\n" +
                    "Ces données sont déjà sur le serveur.")
            .setPositiveButton("Supprimer") { _, _ ->
                lifecycleScope.launch {
                    // DeleteSyncedSubmissionsJob receives only the activity and is invoked inside
                    // a lifecycleScope coroutine after confirmation.
                    DeleteSyncedSubmissionsJob(this@SubmissionsListActivity)()
                }
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    // Vider toutes les collectes
    private fun deleteAllSubmissions() {
        if (allSubmissions.isEmpty()) {
            android.widget.Toast.makeText(this, "Aucune collecte à supprimer", android.widget.Toast.LENGTH_SHORT).show()
            return
        }

        // Drafts do not count as at risk here. Example: 10 rows with 3 pending and 2 drafts show
        // the 3-row warning and add a second confirmation, while rows that are all synced or
        // drafts go straight to performDeleteAll after one dialog.
        val notSyncedCount = allSubmissions.count { !it.isSynced && !it.isDraft }
        val warningMessage = if (notSyncedCount > 0) {
            "⚠️ ATTENTION: $notSyncedCount collecte(s) non synchronisée(s) seront perdues définitivement !"
        } else {
            "Toutes les collectes seront supprimées de cet appareil."
        }

        MaterialAlertDialogBuilder(this)
            .setTitle("🗑️ Vider toutes les collectes")
            .setMessage("Voulez-vous vraiment supprimer TOUTES les ${allSubmissions.size} collecte(s) ?\n\n$warningMessage")
            .setPositiveButton("Tout supprimer") { _, _ ->
                if (notSyncedCount > 0) {
                    // Double confirmation si données non synchronisées
                    MaterialAlertDialogBuilder(this)
                        .setTitle("⚠️ Confirmation finale")
                        .setMessage("$notSyncedCount collecte(s) non synchronisée(s) seront définitivement perdues.\n\nÊtes-vous sûr ?")
                        .setPositiveButton("Oui, supprimer") { _, _ ->
                            performDeleteAll()
                        }
                        .setNegativeButton("Annuler", null)
                        .show()
                } else {
                    performDeleteAll()
                }
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    private fun performDeleteAll() {
        lifecycleScope.launch {
            // The delete runs on Dispatchers.IO and returns the count; the Snackbar and reload run
            // back on the main thread once it finishes.
            val deletedCount = withContext(Dispatchers.IO) {
                return@withContext PerformDeleteAllDeletedCount(this@SubmissionsListActivity)()
            }

            com.google.android.material.snackbar.Snackbar.make(
                findViewById(android.R.id.content),
                "✅ $deletedCount collecte(s) supprimée(s)",
                com.google.android.material.snackbar.Snackbar.LENGTH_LONG
            ).show()

            // Recharger la liste
            loadSubmissions()
        }
    }

    private fun syncAllPending() {
        // Pending rows are taken from allSubmissions, so form and agent filters do not narrow what
        // is sent; drafts and synced rows are left out.
        val pending = allSubmissions.filter { !it.isSynced && !it.isDraft }

        if (pending.isEmpty()) {
            android.widget.Toast.makeText(this, "Aucune collecte en attente", android.widget.Toast.LENGTH_SHORT).show()
            return
        }

        MaterialAlertDialogBuilder(this)
            .setTitle("📤 Synchroniser tout")
            .setMessage("Voulez-vous envoyer ${pending.size} collecte(s) en attente ?")
            .setPositiveButton("Envoyer") { _, _ ->
                syncSelectedSubmissions(pending)
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    override fun onResume() {
        super.onResume()
        // Reloads every time the activity returns to the foreground, so changes made in other
        // screens show up. On first launch this follows the load already done in onCreate.
        loadSubmissions()
    }
}
