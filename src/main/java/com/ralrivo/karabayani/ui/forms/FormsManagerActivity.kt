/*
 * Shows the forms stored on the device, grouped by campaign, and lets the user open, inspect,
 * delete or fetch more of them. onCreate settles a campaign filter, first from the launch extras
 * and otherwise from the active campaign, and loadData then rebuilds the adapter, the counters and
 * the flat formsList from DatabaseHelper using that filter. The user's role is read when the
 * screen is built: supervisors get a details dialog when they tap a form, and agents go straight
 * to DynamicFormActivity. Downloads and deletes run on activityScope, which does database and
 * network work on Dispatchers.IO and goes back to the main thread to update views. onDestroy
 * cancels that scope.
 */
package com.ralrivo.karabayani.ui.forms

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.models.Form
import com.ralrivo.karabayani.data.remote.ApiService
import com.ralrivo.karabayani.ui.dashboard.DashboardActivity
import com.ralrivo.karabayani.ui.form.DynamicFormActivity
import com.ralrivo.karabayani.ui.map.MapActivity
import com.ralrivo.karabayani.ui.profile.EditProfileActivity
import com.ralrivo.karabayani.ui.submissions.SubmissionsListActivity
import com.ralrivo.karabayani.utils.LocaleManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Screen listing downloaded forms by campaign, with role-dependent tap behaviour and links to
 * download, collect and campaign details.
 */
class FormsManagerActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "FormsManagerActivity"
        /**
         * Request code that onActivityResult matches to know the result came from
         * SelectFormsDownloadActivity.
         */
        private const val REQUEST_DOWNLOAD_FORMS = 1001

        /**
         * Extra keys read in onCreate to filter the list; the details dialog also sends them when
         * it reopens this screen for one campaign.
         */
        const val EXTRA_CAMPAIGN_ID = "campaign_id"
        const val EXTRA_GROUP_CODE = "group_code"
        const val EXTRA_CAMPAIGN_NAME = "campaign_name"
    }

    /**
     * Created in onCreate before any view setup, because initViews and setupRecyclerView already
     * query it for the current user.
     */
    lateinit var dbHelper: DatabaseHelper

    private lateinit var toolbar: Toolbar
    private lateinit var btnDownloadForms: MaterialButton
    private lateinit var tvTotalForms: TextView
    private lateinit var tvPendingSubmissions: TextView
    private lateinit var rvForms: RecyclerView
    private lateinit var cardNoForms: MaterialCardView
    private lateinit var loadingOverlay: View
    private lateinit var tvLoadingMessage: TextView
    private lateinit var bottomNavigation: BottomNavigationView

    private lateinit var groupedAdapter: GroupedFormsAdapter
    /**
     * Set to true and never changed by the code shown here.
     */
    private var isGroupedView = true

    /**
     * Main-dispatcher scope tied to this activity; its Job is cancelled in onDestroy so running
     * downloads or deletes stop touching views after the screen is gone.
     */
    private val activityScope = CoroutineScope(Dispatchers.Main + Job())
    /**
     * Flat list of every form in the filtered campaigns, rebuilt at the end of each loadData.
     */
    private val formsList = mutableListOf<Form>()

    /**
     * Campaign filter; a null or blank group code means every synced campaign is listed.
     */
    private var filterCampaignId: Int? = null
    private var filterGroupCode: String? = null
    private var filterCampaignName: String? = null

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context so resources resolve in the language chosen through
        // LocaleManager.
        super.attachBaseContext(LocaleManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forms_manager)

        // Must exist before initViews and setupRecyclerView, which read the current user's role
        // from it.
        dbHelper = DatabaseHelper(this)

        // Récupérer les extras pour filtrer par campagne/groupe
        filterCampaignId = intent.getIntExtra(EXTRA_CAMPAIGN_ID, -1).takeIf { it != -1 }
        // The campaign id uses -1 as "not supplied" and maps it to null. For example, an intent
        // without the extra yields -1 and then null.
        filterGroupCode = intent.getStringExtra(EXTRA_GROUP_CODE)
        filterCampaignName = intent.getStringExtra(EXTRA_CAMPAIGN_NAME)

        // Si aucun filtre n'est fourni, utiliser la campagne active
        if (filterGroupCode.isNullOrBlank()) {
            // The fallback depends only on the group code. If a caller passes a campaign id
            // without a group code, the active campaign replaces that id as well. When there is no
            // active campaign, all three filters keep their extra values, which may be null.
            dbHelper.getActiveCampaign()?.let { activeCampaign ->
                filterCampaignId = activeCampaign.campaignId
                filterGroupCode = activeCampaign.groupCode
                filterCampaignName = activeCampaign.campaignName
            }
        }

        // Order matters: views must be bound before the toolbar and list are configured, and
        // loadData needs the adapter that setupRecyclerView creates.
        initViews()
        setupToolbar()
        setupRecyclerView()
        setupListeners()
        loadData()
    }

    // ========== INITIALISATION ==========

    private fun initViews() {
        // Binds every view field; all are lateinit, so any later access fails if this has not run
        // first.
        toolbar = findViewById(R.id.toolbar)
        btnDownloadForms = findViewById(R.id.btnDownloadForms)
        tvTotalForms = findViewById(R.id.tvTotalForms)
        tvPendingSubmissions = findViewById(R.id.tvPendingSubmissions)
        rvForms = findViewById(R.id.rvForms)
        cardNoForms = findViewById(R.id.cardNoForms)
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingMessage = findViewById(R.id.tvLoadingMessage)
        bottomNavigation = findViewById(R.id.bottomNavigation)

        // Role adaptation sets the toolbar title, but setupToolbar runs afterwards in onCreate and
        // sets the action bar title again, so the later value is the one shown.
        adaptInterfaceForRole()
        setupBottomNavigation()
    }

    // ========== ADAPTATION PAR RÔLE ==========

    private fun adaptInterfaceForRole() {
        // A missing user or role yields null, which compares unequal to "SUPERVISOR", so such
        // users get the agent layout.
        val userRole = dbHelper.getCurrentUser()?.userRole?.name
        val isSupervisor = userRole == "SUPERVISOR"

        if (isSupervisor) {
            adaptForSupervisor()
        } else {
            adaptForAgent()
        }
    }

    private fun adaptForSupervisor() {
        // Both roles keep the download button visible; only its label and the toolbar title
        // differ.
        btnDownloadForms.text = "Télécharger pour modifier"
        btnDownloadForms.visibility = View.VISIBLE
        toolbar.title = "Gestion des Formulaires"
    }

    private fun adaptForAgent() {
        btnDownloadForms.text = "Télécharger"
        btnDownloadForms.visibility = View.VISIBLE
        toolbar.title = "Formulaires"
    }

    private fun setupBottomNavigation() {
        // The selection is set before the listener is attached, so marking the forms tab here does
        // not trigger navigation.
        bottomNavigation.selectedItemId = R.id.nav_forms

        // Each other tab starts its activity and finishes this one, so tab switches do not stack
        // screens. The listener returns true to accept the selection and false for unknown items.
        bottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> {
                    val intent = Intent(this, DashboardActivity::class.java)
                    startActivity(intent)
                    finish()
                    true
                }

                R.id.nav_forms -> {
                    // Déjà sur cet écran
                    true
                }

                R.id.nav_collections -> {
                    // Aller vers la gestion de collecte
                    val intent = Intent(this, SubmissionsListActivity::class.java)
                    startActivity(intent)
                    finish()
                    true
                }

                R.id.nav_map -> {
                    val intent = Intent(this, MapActivity::class.java)
                    startActivity(intent)
                    finish()
                    true
                }

                R.id.nav_profile -> {
                    val intent = Intent(this, EditProfileActivity::class.java)
                    startActivity(intent)
                    finish()
                    true
                }

                else -> false
            }
        }
    }

// ========== TOOLBAR ==========

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            // A campaign name from the extras or from the active campaign turns the title into a
            // generic label with the name as subtitle.
            if (!filterCampaignName.isNullOrBlank()) {
                title = "Formulaires"
                subtitle = filterCampaignName
            } else {
                title = "Mes Formulaires"
            }
        }
        // The up arrow simply finishes this activity rather than navigating to a parent.
        toolbar.setNavigationOnClickListener {
            finish()
        }
    }

    // ========== RECYCLERVIEW ==========

    private fun setupRecyclerView() {
        // The role is read once and captured by the click lambdas below. A role change while this
        // screen is open is not seen until the activity is recreated.
        val userRole = dbHelper.getCurrentUser()?.userRole?.name
        val isSupervisor = userRole == "SUPERVISOR"

        // The adapter starts empty; loadData fills it with section headers and form rows.
        // Supervisors only see details or get a refusal toast, and agents start a collection from
        // either click.
        groupedAdapter = GroupedFormsAdapter(
            items = emptyList(),
            onFormClick = { form ->
                if (isSupervisor) {
                    // Superviseur : uniquement consulter
                    showFormDetails(form)
                } else {
                    // Agent : ouvrir le formulaire pour collecter des données
                    startCollect(form)
                }
            },
            onCollectClick = { form ->
                if (isSupervisor) {
                    // Superviseur : ne peut PAS collecter
                    Toast.makeText(
                        this,
                        "Les superviseurs ne peuvent pas remplir les formulaires",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    // Agent : peut collecter
                    startCollect(form)
                }
            },
            onSectionClick = { header ->
                // Toujours afficher les détails pour tous les rôles
                showCampaignDetailsDialog(header)
            },
            onFormLongClick = { form -> showFormMenu(form, rvForms) }
        )

        // Vertical linear list; headers and forms share one scrolling sequence.
        rvForms.layoutManager = LinearLayoutManager(this)
        rvForms.adapter = groupedAdapter
    }

    /**
     * Builds a custom dialog summarising one campaign section from the header's counts, enriched
     * with synced campaign data when a campaign with the same group code exists.
     */
    private fun showCampaignDetailsDialog(header: FormListItem.SectionHeader) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_campaign_details, null)

        val tvCampaignBadge = dialogView.findViewById<TextView>(R.id.tvCampaignBadge)
        val tvCampaignName = dialogView.findViewById<TextView>(R.id.tvCampaignName)
        val tvGroupCode = dialogView.findViewById<TextView>(R.id.tvGroupCode)
        val tvFormsCount = dialogView.findViewById<TextView>(R.id.tvFormsCount)
        val tvSubmissionsCount = dialogView.findViewById<TextView>(R.id.tvSubmissionsCount)
        val btnConsult = dialogView.findViewById<MaterialButton>(R.id.btnConsult)
        val btnClose = dialogView.findViewById<MaterialButton>(R.id.btnClose)

        // Configurer les données
        val color = Color.parseColor(
            GroupedFormsAdapter.SECTION_COLORS[header.colorIndex % GroupedFormsAdapter.SECTION_COLORS.size]
        )
        // The badge shows the 1-based section number and is tinted with the palette colour. The
        // colour index wraps with modulo, so with a palette of 6 colours an index of 7 picks entry
        // 1.
        tvCampaignBadge.text = "${header.sectionIndex}"
        tvCampaignBadge.background.setTint(color)
        tvCampaignName.text = header.campaignName
        tvGroupCode.text = "Code: ${header.groupCode}"
        tvFormsCount.text = "${header.formsCount}"
        tvSubmissionsCount.text = "${header.submissionsCount}"

        // Afficher les informations supplémentaires si disponibles
        val campaign = dbHelper.getSyncedCampaigns().find { it.groupCode == header.groupCode }
        // Each optional field is hidden when null or blank. The extra-info block is made visible
        // only if at least one of the three had text.
        if (campaign != null) {
            val layoutExtraInfo = dialogView.findViewById<View>(R.id.layoutExtraInfo)
            val tvSyncDate = dialogView.findViewById<TextView>(R.id.tvSyncDate)
            val tvSupervisor = dialogView.findViewById<TextView>(R.id.tvSupervisor)
            val tvZone = dialogView.findViewById<TextView>(R.id.tvZone)

            var hasExtraInfo = false

            // Date de synchronisation
            campaign.syncedAt?.let {
                if (it.isNotBlank()) {
                    tvSyncDate.text = getString(R.string.synced_on_format, it)
                    hasExtraInfo = true
                } else {
                    tvSyncDate.visibility = View.GONE
                }
            } ?: run { tvSyncDate.visibility = View.GONE }

            // Superviseur
            campaign.supervisorName?.let { supervisorName ->
                if (supervisorName.isNotBlank()) {
                    tvSupervisor.text = getString(R.string.supervisor_format, supervisorName)
                    hasExtraInfo = true
                } else {
                    tvSupervisor.visibility = View.GONE
                }
            } ?: run { tvSupervisor.visibility = View.GONE }

            // Zone d'intervention
            campaign.interventionZone?.let { zone ->
                if (zone.isNotBlank()) {
                    tvZone.text = getString(R.string.zone_format, zone)
                    hasExtraInfo = true
                } else {
                    tvZone.visibility = View.GONE
                }
            } ?: run { tvZone.visibility = View.GONE }

            if (hasExtraInfo) {
                layoutExtraInfo.visibility = View.VISIBLE
            }
        }

        // Created before the listeners are wired so both buttons can dismiss it.
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()

        // Rouvrir cet écran filtré sur la campagne sélectionnée
        btnConsult.setOnClickListener {
            dialog.dismiss()

            // Starts a new instance on top of this one, which stays open. Its non-blank group code
            // extra stops the new onCreate from falling back to the active campaign.
            val intent = Intent(this, FormsManagerActivity::class.java).apply {
                putExtra(FormsManagerActivity.EXTRA_CAMPAIGN_ID, header.campaignId)
                putExtra(FormsManagerActivity.EXTRA_GROUP_CODE, header.groupCode)
                putExtra(FormsManagerActivity.EXTRA_CAMPAIGN_NAME, header.campaignName)
            }
            startActivity(intent)
        }

        btnClose.setOnClickListener { dialog.dismiss() }

        // A transparent window background leaves only the custom layout's own background visible.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.show()
    }

    // ========== LISTENERS ==========

    private fun setupListeners() {
        btnDownloadForms.setOnClickListener {
            openFormSelectionForDownload()
        }
    }

    private fun openFormSelectionForDownload() {
        // Takes the group code from the screen filter and falls back to the active campaign.
        // Without either, a toast is shown and nothing opens.
        val groupCode = filterGroupCode ?: dbHelper.getActiveCampaign()?.groupCode
        if (groupCode.isNullOrBlank()) {
            Toast.makeText(this, "Code groupe non trouvé", Toast.LENGTH_SHORT).show()
            return
        }

        val intent = Intent(this, SelectFormsDownloadActivity::class.java)
        intent.putExtra(SelectFormsDownloadActivity.EXTRA_GROUP_CODE, groupCode)
        // The selection screen reports back through onActivityResult with REQUEST_DOWNLOAD_FORMS.
        startActivityForResult(intent, REQUEST_DOWNLOAD_FORMS)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The list is reloaded only when the selection screen returns RESULT_OK; cancelling leaves
        // the current list as is.
        if (requestCode == REQUEST_DOWNLOAD_FORMS && resultCode == RESULT_OK) {
            // Recharger les formulaires après téléchargement
            loadData()
            Toast.makeText(this, "Formulaires téléchargés avec succès", Toast.LENGTH_SHORT).show()
        }
    }

    // ========== CHARGEMENT DES DONNÉES ==========

    private fun loadData() {
        val campaigns = dbHelper.getSyncedCampaigns()
            .let { all ->
                if (!filterGroupCode.isNullOrBlank()) {
                    all.filter { it.groupCode == filterGroupCode }
                } else {
                    all
                }
            }

        // Déterminer si on est en mode campagne unique (pas besoin du header)
        val isSingleCampaignMode = !filterGroupCode.isNullOrBlank() && campaigns.size == 1

        val formsGrouped = mutableListOf<FormListItem>()
        var totalForms = 0
        var totalPending = 0

        // Campaigns without forms are skipped, but the index still advances. With campaigns A (no
        // forms) and B, B's header gets section 2 and colour index 1.
        for ((index, campaign) in campaigns.withIndex()) {
            val campaignForms = dbHelper.getFormsByGroupCode(campaign.groupCode)
            if (campaignForms.isNotEmpty()) {
                // Compter les soumissions par formulaire
                val allSubmissions = dbHelper.getSubmissionsByGroupCode(campaign.groupCode)
                // Maps each form id to its submission count. For example, submissions for forms 3,
                // 3 and 5 give {3=2, 5=1}, and a form with no submissions reads 0 below.
                val submissionCountByForm = allSubmissions.groupBy { it.formId }
                    .mapValues { it.value.size }

                val campaignSubmissionsCount = allSubmissions.size
                // Pending means saved but neither synced nor a draft; drafts are excluded even
                // when unsynced.
                val campaignPendingCount = allSubmissions.count { !it.isSynced && !it.isDraft }

                // Ajouter le header sauf en mode campagne unique
                if (!isSingleCampaignMode) {
                    formsGrouped.add(
                        FormListItem.SectionHeader(
                            campaignId = campaign.campaignId,
                            campaignName = campaign.campaignName,
                            groupCode = campaign.groupCode,
                            formsCount = campaignForms.size,
                            submissionsCount = campaignSubmissionsCount,
                            sectionIndex = index + 1,
                            colorIndex = index
                        )
                    )
                }

                // Ajouter les formulaires
                for ((formIndex, form) in campaignForms.withIndex()) {
                    // formIndex restarts at 1 for each campaign, so numbering is per section.
                    formsGrouped.add(
                        FormListItem.FormItem(
                            form = form,
                            submissionCount = submissionCountByForm[form.id] ?: 0,
                            formIndex = formIndex + 1
                        )
                    )
                }

                // Totals cover only campaigns that have forms, matching what the list shows.
                totalForms += campaignForms.size
                totalPending += campaignPendingCount
            }
        }

        // Mettre à jour l'adaptateur
        groupedAdapter.updateItems(formsGrouped)

        // Mettre à jour les statistiques
        tvTotalForms.text = "$totalForms"
        tvPendingSubmissions.text = "$totalPending"

        // Afficher/cacher message vide
        if (formsGrouped.isEmpty()) {
            // The empty card replaces the list whenever no rows were built, whether there are no
            // campaigns or no forms.
            cardNoForms.visibility = View.VISIBLE
            rvForms.visibility = View.GONE
        } else {
            cardNoForms.visibility = View.GONE
            rvForms.visibility = View.VISIBLE
        }

        // Garder la liste plate des formulaires
        formsList.clear()
        // Queries the forms a second time per campaign, including campaigns skipped above because
        // they had no forms; for those the query adds nothing.
        campaigns.forEach { campaign ->
            formsList.addAll(dbHelper.getFormsByGroupCode(campaign.groupCode))
        }
    }
    // ========== TÉLÉCHARGEMENT DES FORMULAIRES ==========

    private fun downloadForms() {
        // Unlike openFormSelectionForDownload, the fallback here is the current user's group code,
        // not the active campaign's.
        val groupCode = filterGroupCode ?: dbHelper.getCurrentUser()?.groupCode

        if (groupCode.isNullOrBlank()) {
            Toast.makeText(this, "Erreur: Code groupe non trouvé", Toast.LENGTH_LONG).show()
            Log.e(TAG, "Code groupe non trouvé dans la session")
            return
        }

        Log.d(TAG, "Téléchargement des formulaires pour le groupe: $groupCode")

        // The overlay is shown and the button disabled until the request ends. Every exit path
        // below, including the empty response, the failure and the caught exception, hides the
        // overlay and re-enables the button.
        showLoading("Téléchargement des formulaires...")
        btnDownloadForms.isEnabled = false

        activityScope.launch {
            try {
                // The network call runs on IO and returns a Result, so expected failures arrive
                // through onFailure; anything thrown instead lands in the catch block.
                val result = withContext(Dispatchers.IO) {
                    ApiService.downloadForms(groupCode)
                }

                result.fold(
                    onSuccess = { response ->
                        Log.d(TAG, "Formulaires reçus: ${response.forms.size}")

                        if (response.forms.isEmpty()) {
                            hideLoading()
                            btnDownloadForms.isEnabled = true
                            showNoFormsDialog()
                            // Leaves only the success lambda, so nothing is saved and the active
                            // campaign is not changed.
                            return@fold
                        }

                        showLoading("Sauvegarde des formulaires...")

                        val savedCount = withContext(Dispatchers.IO) {
                            // Saving runs on IO and returns how many forms were stored. That count
                            // is compared with the response size to choose the message.
                            dbHelper.saveOrUpdateForms(response.forms, groupCode)
                        }

                        val activeCampaign = dbHelper.getSyncedCampaigns().find { it.groupCode == groupCode }
                        activeCampaign?.let {
                            // After saving, the synced campaign with this group code, if any,
                            // becomes the active campaign. Later screens that fall back to the
                            // active campaign then use it.
                            dbHelper.setActiveCampaign(it.campaignId, it.groupCode, it.campaignName)
                        }

                        hideLoading()
                        btnDownloadForms.isEnabled = true

                        loadData()

                        val message = if (savedCount == response.forms.size) {
                            "✓ $savedCount formulaire(s) téléchargé(s) et sauvegardé(s)"
                        } else {
                            "⚠️ $savedCount/${response.forms.size} formulaire(s) sauvegardé(s)"
                        }

                        Toast.makeText(this@FormsManagerActivity, message, Toast.LENGTH_LONG).show()
                        Log.d(TAG, message)
                    },
                    onFailure = { error ->
                        hideLoading()
                        btnDownloadForms.isEnabled = true

                        val errorMessage = error.message ?: "Erreur inconnue"
                        Log.e(TAG, "Erreur téléchargement: $errorMessage", error)

                        showErrorDialog("Erreur de téléchargement", errorMessage)
                    }
                )
            } catch (e: Exception) {
                // Shows the same retry-capable dialog as a Result failure, using a generic message
                // when the exception has none.
                hideLoading()
                btnDownloadForms.isEnabled = true
                Log.e(TAG, "Exception lors du téléchargement", e)
                showErrorDialog("Erreur", e.message ?: "Une erreur est survenue")
            }
        }
    }

    private fun showNoFormsDialog() {
        AlertDialog.Builder(this)
            .setTitle("Aucun formulaire")
            .setMessage("Aucun formulaire n'a été trouvé pour votre groupe.\n\nVeuillez contacter votre superviseur pour vérifier que les formulaires ont bien été assignés à votre équipe.")
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Error dialog whose neutral button calls downloadForms again with the same group-code lookup.
     */
    private fun showErrorDialog(title: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("OK", null)
            .setNeutralButton("Réessayer") { _, _ ->
                downloadForms()
            }
            .show()
    }

    // ========== ACTIONS SUR FORMULAIRE ==========

    fun showFormDetails(form: Form) {
        // Afficher les détails du formulaire
        val questionsCount = countQuestions(form.json_structure)
        // Loads all submissions and filters them in memory by form id. Each submission is counted
        // once: drafts go to drafts whatever their sync flag, and the rest go to synced or
        // pending.
        val allSubmissions = dbHelper.getSubmissions()
        val formSubmissions = allSubmissions.filter { it.formId == form.id }
        val totalSubmissions = formSubmissions.size
        val pendingSubmissions = formSubmissions.count { !it.isSynced && !it.isDraft }
        val draftsCount = formSubmissions.count { it.isDraft }
        val syncedCount = formSubmissions.count { it.isSynced && !it.isDraft }
        val lastSubmissionDate = dbHelper.getLastSubmissionDateForForm(form.id)

        val details = buildString {
            append("📋 ${form.title}\n\n")
            append("🔢 ID: ${form.id}\n")
            append("❓ Questions: $questionsCount\n")
            // A null priority is shown as "Normal".
            append("⭐ Priorité: ${form.priority ?: "Normal"}\n\n")

            append("📊 Statistiques:\n")
            append("   • Total collectes: $totalSubmissions\n")
            append("   • Synchronisées: $syncedCount\n")
            append("   • En attente: $pendingSubmissions\n")
            append("   • Brouillons: $draftsCount\n")

            // The last-collection line appears only when the database returns a date for this
            // form.
            if (lastSubmissionDate != null) {
                append("\n🕐 Dernière collecte: $lastSubmissionDate\n")
            }
        }

        AlertDialog.Builder(this)
            .setTitle("Détails du formulaire")
            .setMessage(details)
            .setPositiveButton("Fermer", null)
            .setNeutralButton("Nouvelle collecte") { _, _ ->
                startCollect(form)
            }
            .show()
    }

    fun startCollect(form: Form) {
        // A null or blank structure stops the collection with an explanatory dialog instead of
        // opening an empty form.
        if (form.json_structure.isNullOrBlank()) {
            AlertDialog.Builder(this)
                .setTitle("Formulaire invalide")
                .setMessage("Ce formulaire n'a pas de structure définie.\n\nVeuillez contacter votre superviseur pour mettre à jour le formulaire.")
                .setPositiveButton("OK", null)
                .show()
            return
        }

        // Ouvrir l'activité de collecte
        val intent = Intent(this, DynamicFormActivity::class.java)
        // DynamicFormActivity receives only the form id under the "form_id" key.
        intent.putExtra("form_id", form.id)
        startActivity(intent)
    }

    /**
     * The popup is anchored to the view passed in; the long-click handler passes the RecyclerView
     * itself, not the pressed row.
     */
    private fun showFormMenu(form: Form, anchorView: View) {
        val popup = PopupMenu(this, anchorView)
        popup.menuInflater.inflate(R.menu.menu_form_item, popup.menu)

        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_view_details -> {
                    showFormDetails(form)
                    true
                }

                R.id.action_delete -> {
                    confirmDeleteForm(form)
                    true
                }

                else -> false
            }
        }

        popup.show()
    }

    /**
     * Confirmation step; deletion happens only through the positive button.
     */
    private fun confirmDeleteForm(form: Form) {
        AlertDialog.Builder(this)
            .setTitle("Supprimer le formulaire")
            .setMessage("Voulez-vous vraiment supprimer le formulaire \"${form.title}\" ?\n\nCette action est irréversible.")
            .setPositiveButton("Supprimer") { _, _ ->
                deleteForm(form)
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    private fun deleteForm(form: Form) {
        // Deletes the row from the "forms" table by id on IO. Success means at least one row was
        // affected, and it triggers a reload so the list and counters drop the form.
        activityScope.launch {
            try {
                val success = withContext(Dispatchers.IO) {
                    val db = dbHelper.writableDatabase
                    val deleted = db.delete(
                        "forms",
                        "id = ?",
                        arrayOf(form.id.toString())
                    )
                    // Zero affected rows, for example a form already removed, counts as failure
                    // and shows the error toast without reloading.
                    deleted > 0
                }

                if (success) {
                    Toast.makeText(this@FormsManagerActivity, "Formulaire supprimé", Toast.LENGTH_SHORT).show()
                    loadData()
                } else {
                    Toast.makeText(this@FormsManagerActivity, "Erreur lors de la suppression", Toast.LENGTH_SHORT).show()
                }

            } catch (e: Exception) {
                Log.e(TAG, "Erreur suppression formulaire", e)
                Toast.makeText(this@FormsManagerActivity, "Erreur: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // ========== HELPERS ==========
    private fun countQuestions(jsonStructure: String?): Int {
        // Null or blank input counts as zero questions.
        if (jsonStructure.isNullOrBlank()) return 0
        return try {
            // Compter les questions (pas les sections)
            val regex = "\"type\"\\s*:\\s*\"(?!section)".toRegex()
            regex.findAll(jsonStructure).count()
        } catch (e: Exception) {
            0
        }
    }

    /**
     * Sets the message before showing the overlay, so a second call during a download just swaps
     * the text.
     */
    private fun showLoading(message: String) {
        tvLoadingMessage.text = message
        loadingOverlay.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        loadingOverlay.visibility = View.GONE
    }

    override fun onDestroy() {
        // The scope is cancelled before super.onDestroy, so coroutines still running stop before
        // the activity is torn down.
        activityScope.cancel()
        super.onDestroy()
    }
}
