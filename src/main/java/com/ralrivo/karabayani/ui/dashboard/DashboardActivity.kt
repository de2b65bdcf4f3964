/*
 * Home screen that draws the DashboardUiState published by DashboardViewModel and sends clicks
 * either to the view model or to other screens. One-time events such as navigateToForm and
 * showCampaignSelector are LiveData values that the activity handles and then resets through
 * onFormNavigated and onCampaignSelectorShown. NetworkMonitor reports connectivity through this
 * activity as its listener, and the activity passes it on to the view model. Rendering also reads
 * DatabaseHelper directly, for per-form submission counts and full submission rows.
 */
package com.ralrivo.karabayani.ui.dashboard

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.ralrivo.karabayani.core.AppResult
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.local.Submission
import com.ralrivo.karabayani.data.local.SyncedCampaign
import com.ralrivo.karabayani.data.models.UserRole
import com.ralrivo.karabayani.databinding.ActivityDashboardV3Binding
import com.ralrivo.karabayani.databinding.DialogCampaignSelectorBinding
import com.ralrivo.karabayani.databinding.DialogFormSelectorBinding
import com.ralrivo.karabayani.databinding.ItemCampaignSelectorBinding
import com.ralrivo.karabayani.databinding.ItemFormSelectorBinding
import com.ralrivo.karabayani.MainActivity
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.ui.form.DynamicFormActivity
import com.ralrivo.karabayani.ui.forms.FormsManagerActivity
import com.ralrivo.karabayani.ui.map.MapActivity
import com.ralrivo.karabayani.ui.profile.EditProfileActivity
import com.ralrivo.karabayani.ui.settings.SettingsActivity
import com.ralrivo.karabayani.ui.submissions.SubmissionsListActivity
import com.ralrivo.karabayani.ui.sync.SubmissionsAdapter
import com.ralrivo.karabayani.utils.LocaleManager
import com.ralrivo.karabayani.utils.NetworkMonitor
import com.ralrivo.karabayani.utils.RoleAdaptationHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Accueil : campagne active, compteurs, formulaires et dernières collectes (état de DashboardViewModel).
 */
class DashboardActivity : AppCompatActivity(), NetworkMonitor.ConnectionListener {

    private lateinit var binding: ActivityDashboardV3Binding
    private lateinit var viewModel: DashboardViewModel
    private lateinit var networkMonitor: NetworkMonitor
    private lateinit var formsAdapter: FormsAdapterV3
    lateinit var dbHelper: DatabaseHelper
    lateinit var coordinatorLayout: CoordinatorLayout

    /**
     * The wrap is done in attachBaseContext, which runs before onCreate inflates any layout, so
     * every view uses the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDashboardV3Binding.inflate(layoutInflater)
        setContentView(binding.root)
        coordinatorLayout = binding.coordinatorLayout
        dbHelper = DatabaseHelper(this)
        // The factory passes the Application to DashboardViewModel. Scoping it to this activity
        // keeps the same instance across configuration changes.
        viewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))[DashboardViewModel::class.java]

        // The adapter starts empty and showState fills it. A form click only calls openForm; the
        // actual navigation comes back through the navigateToForm observer.
        formsAdapter = FormsAdapterV3(emptyList(), emptyMap()) { form -> viewModel.openForm(form.id) }
        binding.rvForms.layoutManager = LinearLayoutManager(this)
        binding.rvForms.adapter = formsAdapter
        binding.rvRecentCollections.layoutManager = LinearLayoutManager(this)
        // The date is formatted in French, whatever the app locale, and only once, so it does not
        // change while the screen stays open past midnight.
        binding.tvCurrentDate.text = SimpleDateFormat("EEEE d MMMM yyyy", Locale.FRENCH).format(Date())

        binding.btnSettings.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }
        // The outcome of this sync comes back through the syncResult observer below.
        binding.cardSync.setOnClickListener { viewModel.syncPendingSubmissions() }
        binding.cardMap.setOnClickListener { startActivity(Intent(this, MapActivity::class.java)) }
        binding.cardNewCollection.setOnClickListener { showFormSelector() }
        binding.fabNewCollection.setOnClickListener { showFormSelector() }
        binding.cardCampaignActive.setOnClickListener { viewModel.requestCampaignSelector() }
        binding.btnDownloadForms.setOnClickListener { startActivity(Intent(this, FormsManagerActivity::class.java)) }
        binding.btnViewAllForms.setOnClickListener { startActivity(Intent(this, FormsManagerActivity::class.java)) }
        binding.btnViewAllCollections.setOnClickListener { startActivity(Intent(this, SubmissionsListActivity::class.java)) }
        // The refresh spinner is turned off by showState, through state.isLoading, not here.
        binding.swipeRefresh.setOnRefreshListener { loadData() }
        setupBottomNavigation()

        // With the activity as lifecycle owner, these observers deliver only while it is started
        // and are removed when it is destroyed.
        viewModel.uiState.observe(this) { state -> showState(state) }
        // LiveData gives its latest value to a new observer, for example after rotation. Without
        // the null check and the reset in onFormNavigated, the same form would open again.
        viewModel.navigateToForm.observe(this) { formId ->
            if (formId != null) {
                openFormCollect(formId)
                viewModel.onFormNavigated()
            }
        }
        viewModel.showCampaignSelector.observe(this) { show ->
            if (show) {
                showCampaignSelector()
                viewModel.onCampaignSelectorShown()
            }
        }
        // Loading only changes the sync subtext, which the next showState overwrites. Success
        // shows the count held in result.data.
        viewModel.syncResult.observe(this) { result ->
            when (result) {
                is AppResult.Loading -> binding.tvSyncSubtext.text = "Synchronisation..."
                is AppResult.Success -> Snackbar.make(coordinatorLayout, "✅ ${result.data} collecte(s) synchronisée(s)", Snackbar.LENGTH_SHORT).show()
                is AppResult.Error -> Snackbar.make(coordinatorLayout, "❌ Erreur: ${result.exception.message}", Snackbar.LENGTH_LONG).show()
            }
        }

        // The listener is added before monitoring starts, so a state reported at startup reaches
        // this activity.
        networkMonitor = NetworkMonitor(this)
        networkMonitor.addListener(this)
        networkMonitor.startMonitoring()
    }

    override fun onDestroy() {
        // This mirrors the setup at the end of onCreate: the listener is detached and monitoring
        // stops before the activity goes away.
        networkMonitor.removeListener(this)
        networkMonitor.stopMonitoring()
        super.onDestroy()
    }

    /**
     * Only the dot and its text are updated directly here. The offline banner follows
     * state.isOnline in showState once the view model publishes it.
     */
    override fun onConnectionChanged(state: NetworkMonitor.ConnectionState, quality: NetworkMonitor.ConnectionQuality, isOnline: Boolean) {
        viewModel.setOnlineStatus(isOnline)
        binding.tvNetworkStatus.text = networkMonitor.getStateDescription()
        binding.viewNetworkDot.setBackgroundColor(networkMonitor.getStateColor())
    }

    fun loadData() {
        viewModel.loadDashboardData()
    }

    fun openFormCollect(formId: Int) {
        startActivity(Intent(this, DynamicFormActivity::class.java).putExtra("form_id", formId))
    }

    /**
     * Runs on every state emission and rebuilds everything, including two DatabaseHelper queries
     * on the main thread and a new adapter for recent collections.
     */
    private fun showState(state: DashboardViewModel.DashboardUiState) {
        binding.swipeRefresh.isRefreshing = state.isLoading
        binding.tvUserName.text = state.userName
        binding.tvUserInitials.text = state.userInitials
        binding.tvRoleBadge.text = RoleAdaptationHelper.getRoleLabel(state.userRole)
        // RoleAdaptationHelper receives the views under these names.
        val roleViews = mapOf<String, View>(
            "fabNewCollection" to binding.fabNewCollection,
            "cardNewCollection" to binding.cardNewCollection,
            "rvForms" to binding.rvForms,
            "btnViewAllForms" to binding.btnViewAllForms,
            "cardNoForms" to binding.cardNoForms,
            "tvFormsCount" to binding.tvFormsCount,
            "tvCollectionsCount" to binding.tvCollectionsCount
        )
        if (state.userRole == UserRole.SUPERVISOR) {
            RoleAdaptationHelper.adaptInterfaceForSupervisor(roleViews)
        } else {
            RoleAdaptationHelper.adaptInterfaceForAgent(roleViews)
            // For agents this is set after the helper has run, so the empty-forms rule overrides
            // the helper's choice for cardNoForms. Supervisors keep whatever the helper set.
            binding.cardNoForms.visibility = if (state.forms.isEmpty()) View.VISIBLE else View.GONE
        }
        binding.layoutNetworkStatus.visibility = if (state.isOnline) View.GONE else View.VISIBLE

        binding.tvCampaignName.text = state.activeCampaign?.displayText ?: "Aucune campagne active"
        // This is an integer percentage: 3 synced out of 8 gives 300 / 8 = 37. With no collections
        // it shows 0 and never divides by zero.
        binding.progressCampaign.progress = if (state.collectionsCount > 0) state.syncedCount * 100 / state.collectionsCount else 0
        binding.tvCampaignProgress.text = "${state.syncedCount} / ${state.collectionsCount} collectes envoyées"
        binding.tvMapStatus.text = if (state.activeCampaign != null) "Zones de la campagne" else "Aucune campagne"

        binding.tvFormsCount.text = state.formsCount.toString()
        binding.tvCollectionsCount.text = state.collectionsCount.toString()
        binding.tvPendingCount.text = state.pendingCount.toString()
        binding.tvDraftsCount.text = state.draftsCount.toString()
        binding.tvSyncBadge.text = state.pendingCount.toString()
        binding.tvSyncSubtext.text = if (state.pendingCount > 0) "${state.pendingCount} en attente" else "À jour"

        // Counts every local submission by formId; three rows with formId 4 give 4 → 3. Forms with
        // no submissions have no entry.
        formsAdapter.updateData(state.forms, dbHelper.getSubmissions().groupingBy { it.formId }.eachCount())

        // Each recent entry is re-read by id. Entries no longer in the database are dropped by
        // mapNotNull before sorting.
        val recent = state.recentSubmissions.mapNotNull { dbHelper.getSubmissionById(it.id) }
            .sortedWith(RecentCollectionsComparator<Submission>())
        // A new adapter is made on each state. A tap on any row opens the full list, not that
        // submission.
        binding.rvRecentCollections.adapter = SubmissionsAdapter(recent, state.forms, {
            startActivity(Intent(this, SubmissionsListActivity::class.java))
        })
        binding.cardNoCollections.visibility = if (recent.isEmpty()) View.VISIBLE else View.GONE

        // errorMessage is not cleared here, so each later emission that still carries it shows the
        // toast again.
        state.errorMessage?.let { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
    }

    private fun showFormSelector() {
        // The forms come from the current state snapshot. Before any state exists the list is
        // empty and the dialog shows its empty layout.
        val forms = viewModel.uiState.value?.forms.orEmpty()
        val dialogBinding = DialogFormSelectorBinding.inflate(layoutInflater)
        val dialog = Dialog(this)
        dialog.setContentView(dialogBinding.root)
        // The listener gets the dialog and this activity, and is called with the form that was
        // tapped.
        val onFormSelected = FormSelectedListener(dialog, this)
        dialogBinding.layoutEmpty.visibility = if (forms.isEmpty()) View.VISIBLE else View.GONE
        dialogBinding.rvForms.layoutManager = LinearLayoutManager(this)
        dialogBinding.rvForms.adapter = SelectorAdapter(forms) { parent, form ->
            val row = ItemFormSelectorBinding.inflate(layoutInflater, parent, false)
            row.tvFormTitle.text = form.title
            row.tvFormDescription.text = form.description ?: ""
            row.root.setOnClickListener { onFormSelected(form) }
            row.root
        }
        dialogBinding.btnCancel.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun showCampaignSelector() {
        // The campaigns are fetched again each time the dialog opens.
        val campaigns = viewModel.getSyncedCampaigns()
        // The active campaign is found by group code. When no campaign is active this is null, and
        // no row is marked.
        val activeGroupCode = viewModel.uiState.value?.activeCampaign?.groupCode
        val dialogBinding = DialogCampaignSelectorBinding.inflate(layoutInflater)
        val dialog = Dialog(this)
        dialog.setContentView(dialogBinding.root)
        val onCampaignSelected = CampaignSelectedListener(dialog, this)
        dialogBinding.layoutEmpty.visibility = if (campaigns.isEmpty()) View.VISIBLE else View.GONE
        // The dialog is dismissed before MainActivity starts, and MainActivity receives
        // ACTION=ADD_CAMPAIGN.
        dialogBinding.btnAddCampaign.setOnClickListener { dialog.dismiss(); startActivity(Intent(this, MainActivity::class.java).putExtra("ACTION", "ADD_CAMPAIGN")) }
        dialogBinding.rvCampaigns.layoutManager = LinearLayoutManager(this)
        dialogBinding.rvCampaigns.adapter = SelectorAdapter(campaigns) { parent, campaign: SyncedCampaign ->
            val row = ItemCampaignSelectorBinding.inflate(layoutInflater, parent, false)
            row.tvCampaignName.text = campaign.campaignName
            row.tvFormsCount.text = "${campaign.formsCount} formulaires"
            row.tvCollectionsCount.text = campaign.groupCode
            row.ivActiveIndicator.visibility = if (campaign.groupCode == activeGroupCode) View.VISIBLE else View.GONE
            row.root.setOnClickListener { onCampaignSelected(campaign) }
            row.root
        }
        dialogBinding.btnCancel.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    private fun setupBottomNavigation() {
        // Comme les autres écrans : l'onglet est marqué avant le listener, et chaque onglet remplace cet écran.
        binding.bottomNavigation.selectedItemId = R.id.nav_home
        binding.bottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> true
                R.id.nav_forms -> {
                    startActivity(Intent(this, FormsManagerActivity::class.java))
                    // Calling finish after each start keeps tabs from stacking, so Back does not
                    // return through earlier tabs.
                    finish()
                    true
                }
                R.id.nav_collections -> {
                    startActivity(Intent(this, SubmissionsListActivity::class.java))
                    finish()
                    true
                }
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

    /** Rangées des deux sélecteurs (campagne, formulaire), chacune construite par [bindRow]. */
    private class SelectorAdapter<T>(
        private val items: List<T>,
        private val bindRow: (ViewGroup, T) -> View
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Each position is its own view type. onCreateViewHolder therefore gets the position as
         * viewType and builds that exact row, and onBindViewHolder has nothing left to do. Rows
         * are never recycled between positions, so every item gets its own view.
         */
        override fun getItemViewType(position: Int) = position
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(bindRow(parent, items[viewType])) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        override fun getItemCount() = items.size
    }
}
