/*
 * Drives the home screen of an app for collecting form submissions per campaign. It first requires
 * a locally synchronized user and an active session, and sends the user to SessionLoginActivity
 * when either is missing. It then fills a profile card, a campaign list, the forms of the active
 * campaign and submission counters from DatabaseHelper. The active campaign stored in the database
 * is the shared state that most views and actions depend on: selecting, adding or opening a
 * campaign writes it, and loadData then rereads everything. Three background sources feed the
 * screen: StatusCheckService callbacks, a Handler loop that asks ApiService whether the user is
 * still bound, and a NetworkMonitor listener.
 */
package com.ralrivo.karabayani

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.navigation.NavigationView
import com.google.android.material.textfield.TextInputEditText
import com.ralrivo.karabayani.data.SessionManager
import com.ralrivo.karabayani.data.local.ActiveCampaign
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.local.SubmissionStats
import com.ralrivo.karabayani.data.models.UserRole
import com.ralrivo.karabayani.data.remote.ApiService
import com.ralrivo.karabayani.services.StatusChangeEvent
import com.ralrivo.karabayani.services.StatusCheckService
import com.ralrivo.karabayani.ui.dashboard.AgentPerformanceFragment
import com.ralrivo.karabayani.ui.form.DynamicFormActivity
import com.ralrivo.karabayani.ui.forms.FormsManagerActivity
import com.ralrivo.karabayani.ui.forms.SelectFormsDownloadActivity
import com.ralrivo.karabayani.ui.main.CampaignSelectAdapter
import com.ralrivo.karabayani.ui.main.CampaignsAdapter
import com.ralrivo.karabayani.ui.main.FormsAdapter
import com.ralrivo.karabayani.ui.map.MapActivity
import com.ralrivo.karabayani.ui.profile.EditProfileActivity
import com.ralrivo.karabayani.ui.session.SessionLoginActivity
import com.ralrivo.karabayani.ui.settings.SettingsActivity
import com.ralrivo.karabayani.ui.submissions.SubmissionsListActivity
import com.ralrivo.karabayani.ui.sync.SyncSubmissionsActivity
import com.ralrivo.karabayani.utils.NetworkMonitor
import com.ralrivo.karabayani.utils.StatsManager
import kotlin.concurrent.thread

class MainActivity : AppCompatActivity() {

    /**
     * Constants for the binding-check loop and for log tags.
     */
    companion object {
        private const val TAG = "MainActivity"
        /**
         * Delay in milliseconds between binding checks once the loop is running. The first check
         * waits 5000 ms instead, as set in startBindingCheck.
         */
        private const val BINDING_CHECK_INTERVAL = 30_000L // 30 secondes
    }

    /**
     * Local database access used by nearly every method. It is assigned in onCreate before the
     * session guards, so it is set even when onCreate redirects to login.
     */
    private lateinit var dbHelper: DatabaseHelper
    
    // Service de vérification des statuts
    private lateinit var statusCheckService: StatusCheckService

    // Drawer
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var navigationView: NavigationView
    private lateinit var btnMenu: ImageButton

    // Header elements
    private lateinit var tvUserInitials: TextView
    private lateinit var btnProfileMain: ImageButton
    private lateinit var tvToolbarSubtitle: TextView

    // Profile card
    private lateinit var tvWelcome: TextView
    private lateinit var tvUserName: TextView
    private lateinit var tvUserRole: TextView
    private lateinit var tvGroupCode: TextView
    private lateinit var tvFormsCount: TextView
    
    // Stats Manager
    private var statsManager: StatsManager? = null

    // Stats cards (cartes cliquables)
    private lateinit var cardForms: LinearLayout
    private lateinit var cardPending: LinearLayout
    private lateinit var cardSynced: LinearLayout
    private lateinit var cardDrafts: LinearLayout
    private lateinit var tvPendingCount: TextView
    private lateinit var tvSyncedCount: TextView
    private lateinit var tvDraftsCount: TextView

    // RecyclerView for forms
    private lateinit var rvForms: RecyclerView
    private lateinit var cardNoForms: MaterialCardView
    
    // RecyclerView for campaigns
    private lateinit var rvCampaigns: RecyclerView
    private lateinit var cardNoCampaigns: MaterialCardView
    private lateinit var tvCampaignsCount: TextView
    private lateinit var btnAddCampaign: LinearLayout

    // Quick actions / Actions rapides
    private lateinit var btnDownloadForms: LinearLayout
    private lateinit var btnSwitchCampaign: MaterialButton
    private lateinit var btnViewCampaigns: ImageButton

    // Collect form button
    private lateinit var btnStartForm: ImageButton
    private lateinit var tvWorkStatus: TextView
    private lateinit var tvFormsAvailable: TextView
    private lateinit var tvSyncStatus: TextView
    private lateinit var tvFormsCampaignName: TextView
    private lateinit var btnViewAllForms: MaterialButton
    private lateinit var btnDownloadFormsEmpty: MaterialButton
    private lateinit var sectionCampaigns: LinearLayout
    
    // États de synchronisation
    private lateinit var tvNetworkStatus: TextView
    private lateinit var btnSyncData: MaterialButton
    
    // Surveillance de la connectivité
    private var networkMonitor: NetworkMonitor? = null
    
    // Binding check
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the scheduled binding-check task. A non-null value means the loop is running, which
     * lets startBindingCheck ignore the second call that onResume makes right after onCreate.
     */
    private var bindingCheckRunnable: Runnable? = null
    /**
     * True while a binding request is in flight, so a new tick returns early instead of starting a
     * second request. It is cleared in the background thread's finally block, so a thrown
     * exception does not leave it set.
     */
    var isCheckingBinding = false

    /**
     * Creates the dashboard only for a user that passes both guards below. On the redirect path,
     * none of the views, loops, services or monitors are set up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // SessionManager must be initialised before isSessionActive is asked a few lines below.
        SessionManager.init(this)
        dbHelper = DatabaseHelper(this)

        // There are two guards, checked in order: a user record synchronized into the local
        // database, then a live session. Failing either finishes this activity through
        // navigateToLogin and returns before any view is looked up.
        if (!dbHelper.isUserSynchronized()) {
            navigateToLogin()
            return
        }

        if (!SessionManager.isSessionActive()) {
            navigateToLogin()
            return
        }

        // initViews must run first, because the setup methods and loadData read the lateinit view
        // fields. Reading one before it is assigned throws UninitializedPropertyAccessException.
        initViews()
        setupNavDrawer()
        setupListeners()
        setupBackPressedHandler()
        loadData()
        // onResume follows onCreate and calls startBindingCheck again. The null check on
        // bindingCheckRunnable keeps that to a single loop.
        startBindingCheck()
        
        // Démarrer le service de vérification des statuts
        startStatusCheckService()
        
        // Configurer la surveillance de la connectivité
        setupNetworkMonitor()
        
        // Initialiser les statistiques
        statsManager = StatsManager(this)
        // This runs after loadData, so its values replace what loadData wrote into tvFormsCount,
        // the three badge counts, tvWorkStatus and tvFormsAvailable. The loadData call in the
        // onResume that follows onCreate then writes those same views again.
        updateStatsDisplay()
        
        // Gérer les actions spéciales (ex: action ADD_CAMPAIGN)
        val action = intent.getStringExtra("ACTION")
        // An Intent extra ACTION equal to "ADD_CAMPAIGN" opens the code entry dialog 500 ms after
        // creation. The dialog is posted on the main-thread handler rather than shown inside
        // onCreate.
        if (action == "ADD_CAMPAIGN") {
            handler.postDelayed({
                showAddCampaignDialog()
            }, 500)
        }
    }

    /**
     * Démarre le service de vérification des statuts
     */
    private fun startStatusCheckService() {
        // The callback is assigned before start, so events from the service's first check already
        // reach this screen.
        statusCheckService = StatusCheckService.getInstance(this)
        // Both handlers show dialogs or rebind views, which Android permits only on the main
        // thread, so the callback body goes through runOnUiThread. When the callback already runs
        // on the main thread, runOnUiThread executes it immediately.
        statusCheckService.onStatusChanged = { event ->
            runOnUiThread {
                when (event) {
                    is StatusChangeEvent.CampaignStatusChanged -> {
                        handleCampaignStatusChange(event)
                    }
                    is StatusChangeEvent.AgentStatusChanged -> {
                        handleAgentStatusChange(event)
                    }
                }
            }
        }
        statusCheckService.start()
        Log.d(TAG, "Service de vérification des statuts démarré")
    }

    /**
     * Gère le changement de statut d'une campagne
     */
    private fun handleCampaignStatusChange(event: StatusChangeEvent.CampaignStatusChanged) {
        Log.w(TAG, "Campagne '${event.campaignName}' : ${event.oldStatus} -> ${event.newStatus}")
        
        // Any status other than exactly "active" counts as a deactivation, so "paused" and
        // "closed" both open the blocking alert. The comparison is case sensitive, so "Active"
        // also counts as deactivated.
        if (event.newStatus != "active") {
            // Campagne désactivée - afficher une alerte
            AlertDialog.Builder(this)
                .setTitle("⚠️ Campagne désactivée")
                .setMessage("La campagne \"${event.campaignName}\" n'est plus active.\n\nVous ne pourrez plus créer de nouvelles collectes pour cette campagne.")
                .setPositiveButton("Compris") { dialog, _ ->
                    dialog.dismiss()
                    // The alert cannot be cancelled, so the reload happens only once the user
                    // presses the button.
                    loadData() // Recharger les données
                }
                .setCancelable(false)
                .show()
        } else {
            // Campagne réactivée
            Toast.makeText(
                this,
                getString(R.string.campaign_reactivated, event.campaignName),
                Toast.LENGTH_SHORT
            ).show()
            // A reactivation needs no confirmation; the toast is shown and the dashboard is
            // reloaded at once.
            loadData() // Recharger les données
        }
    }

    /**
     * Gère le changement de statut d'un agent
     */
    private fun handleAgentStatusChange(event: StatusChangeEvent.AgentStatusChanged) {
        Log.w(TAG, "Agent '${event.agentName}' : nouveau statut = ${event.newStatus}, accès écriture = ${event.hasWriteAccess}")
        
        // Only a loss of write access has a visible effect; every other agent change is only
        // logged above. The dialog cannot be cancelled, and its button only closes it, with no
        // logout or navigation.
        if (!event.hasWriteAccess) {
            // Agent désactivé - afficher un dialogue
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.account_disabled_title))
                .setMessage(getString(R.string.account_disabled_message))
                .setPositiveButton(getString(R.string.understood)) { dialog, _ ->
                    dialog.dismiss()
                }
                .setCancelable(false)
                .show()
        }
    }

    /**
     * Runs every time the screen returns to the foreground, for example after a form was filled in
     * or a campaign was chosen in another activity.
     */
    override fun onResume() {
        super.onResume()
        // Recharger les données au retour sur l'activité
        if (::dbHelper.isInitialized && dbHelper.isUserSynchronized()) {
            // The isUserSynchronized check skips the reload once the user's local record no longer
            // counts as synchronized.
            loadData()
        }
        // Restarts the binding loop that onPause stopped. Repeated calls do nothing while the loop
        // runs.
        startBindingCheck()
    }

    override fun onPause() {
        super.onPause()
        // Stops polling while the screen is hidden, so no binding request and no unbound dialog
        // can start in the background.
        stopBindingCheck()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A second stop after onPause only clears a field that is already null.
        stopBindingCheck()
        // Arrêter la surveillance de la connectivité
        networkMonitor?.stopMonitoring()
        // Dropping the reference matches updateNetworkIndicator's null fallback for the text
        // colour.
        networkMonitor = null
        
        // Arrêter le service de vérification des statuts
        if (::statusCheckService.isInitialized) {
            // The service is assigned only when onCreate passed the login guards. The
            // isInitialized test avoids UninitializedPropertyAccessException on the redirect path,
            // where onDestroy also runs.
            statusCheckService.stop()
        }
    }

    /**
     * Binds every lateinit view of activity_main and attaches the click listeners that do not
     * depend on loaded data. The stat-card listeners that need counts are attached later, in
     * loadSubmissionStats, on each reload.
     */
    private fun initViews() {
        // Drawer
        drawerLayout = findViewById(R.id.drawerLayout)
        navigationView = findViewById(R.id.navigationView)
        btnMenu = findViewById(R.id.btnMenu)

        // Header
        tvUserInitials = findViewById(R.id.tvUserInitials)
        btnProfileMain = findViewById(R.id.btnProfileMain)
        tvToolbarSubtitle = findViewById(R.id.tvToolbarSubtitle)

        // Profile card
        tvWelcome = findViewById(R.id.tvWelcome)
        tvUserName = findViewById(R.id.tvUserName)
        tvUserRole = findViewById(R.id.tvUserRole)
        tvGroupCode = findViewById(R.id.tvGroupCode)
        tvFormsCount = findViewById(R.id.tvFormsCount)

        // Stats (cartes cliquables)
        cardForms = findViewById(R.id.cardForms)
        cardPending = findViewById(R.id.cardPending)
        cardSynced = findViewById(R.id.cardSynced)
        cardDrafts = findViewById(R.id.cardDrafts)
        tvPendingCount = findViewById(R.id.tvPendingCount)
        tvSyncedCount = findViewById(R.id.tvSyncedCount)
        tvDraftsCount = findViewById(R.id.tvDraftsCount)
        tvSyncStatus = findViewById(R.id.tvSyncStatus)

        // RecyclerView for forms
        rvForms = findViewById(R.id.rvForms)
        cardNoForms = findViewById(R.id.cardNoForms)
        
        // RecyclerView for campaigns
        rvCampaigns = findViewById(R.id.rvCampaigns)
        cardNoCampaigns = findViewById(R.id.cardNoCampaigns)
        tvCampaignsCount = findViewById(R.id.tvCampaignsCount)
        btnAddCampaign = findViewById(R.id.btnAddCampaign)

        // Quick actions
        btnDownloadForms = findViewById(R.id.btnDownloadForms)
        btnSwitchCampaign = findViewById(R.id.btnSwitchCampaign)
        btnViewCampaigns = findViewById(R.id.btnViewCampaigns)

        // Collect form
        btnStartForm = findViewById(R.id.btnStartForm)
        tvWorkStatus = findViewById(R.id.tvWorkStatus)
        tvFormsAvailable = findViewById(R.id.tvFormsAvailable)
        tvFormsCampaignName = findViewById(R.id.tvFormsCampaignName)
        btnViewAllForms = findViewById(R.id.btnViewAllForms)
        btnDownloadFormsEmpty = findViewById(R.id.btnDownloadFormsEmpty)
        sectionCampaigns = findViewById(R.id.sectionCampaigns)
        
        // États de synchronisation
        btnSyncData = findViewById(R.id.btnSyncData)

        // Setup RecyclerView
        rvForms.layoutManager = LinearLayoutManager(this)
        // Both lists scroll vertically. Their adapters are created anew in loadData on every
        // reload.
        rvCampaigns.layoutManager = LinearLayoutManager(this)
        
        // Setup campaign switch button
        btnSwitchCampaign.setOnClickListener {
            showCampaignSelector()
        }
        
        // Stats cards
        cardForms.setOnClickListener {
            // Navigate to forms list
            val intent = Intent(this, FormsManagerActivity::class.java)
            // cardForms, btnViewAllForms and btnDownloadFormsEmpty open FormsManagerActivity
            // without extras. The campaign-specific paths pass campaign_id, group_code and
            // campaign_name instead.
            startActivity(intent)
        }
        // Profile button
        btnProfileMain.setOnClickListener {
            showProfileDialog()
        }
        
        // Buttons
        btnViewAllForms.setOnClickListener {
            val intent = Intent(this, FormsManagerActivity::class.java)
            startActivity(intent)
        }
        
        btnDownloadFormsEmpty.setOnClickListener {
            val intent = Intent(this, FormsManagerActivity::class.java)
            startActivity(intent)
        }
        
        btnViewCampaigns.setOnClickListener {
            // Campaigns are read at click time rather than taken from the last load. With none,
            // the user goes to the add-campaign flow; otherwise the selector opens, and it shows a
            // dialog only for two or more campaigns.
            val campaigns = dbHelper.getSyncedCampaigns()
            if (campaigns.isEmpty()) {
                navigateToAddCampaign()
            } else {
                showCampaignSelector()
            }
        }
        
        // Start form button
        btnStartForm.setOnClickListener {
            showFormSelectionDialog()
        }
        
        // Bouton de synchronisation
        btnSyncData.setOnClickListener {
            openSyncScreen()
        }
    }
    
    /**
     * Offers the forms of the active campaign in a dialog, with a submission count for each form.
     */
    private fun showFormSelectionDialog() {
        val activeCampaign = dbHelper.getActiveCampaign()
        // Without an active campaign there is nothing to filter forms by, so the user is pointed
        // to the campaign selector instead.
        if (activeCampaign == null) {
            Toast.makeText(this, getString(R.string.please_select_campaign), Toast.LENGTH_SHORT).show()
            showCampaignSelector()
            return
        }
        
        val forms = dbHelper.getFormsByGroupCode(activeCampaign.groupCode)
        // An empty form list for the campaign ends in a dialog whose positive button opens
        // FormsManagerActivity.
        if (forms.isEmpty()) {
            AlertDialog.Builder(this)
                .setTitle("📋 Aucun formulaire")
                .setMessage("Aucun formulaire disponible pour la campagne \"${activeCampaign.campaignName}\".\n\nTéléchargez des formulaires depuis le menu.")
                .setPositiveButton("Télécharger") { _, _ ->
                    val intent = Intent(this, FormsManagerActivity::class.java)
                    startActivity(intent)
                }
                .setNegativeButton("Annuler", null)
                .show()
            return
        }
        
        // Get submissions for counting
        val submissions = dbHelper.getSubmissionsByGroupCode(activeCampaign.groupCode)
        // Counts submissions per form id. For example, submissions with form ids 3, 3 and 7 give
        // {3=2, 7=1}, which FormsAdapter receives along with the forms.
        val submissionsMap = submissions.groupBy { it.formId }.mapValues { it.value.size }
        
        // Create and show the form selection dialog
        val dialogView = layoutInflater.inflate(R.layout.dialog_select_form, null)
        val rvForms = dialogView.findViewById<RecyclerView>(R.id.rvForms)
        val tvCampaignName = dialogView.findViewById<TextView>(R.id.tvCampaignName)
        
        tvCampaignName.text = "📋 ${activeCampaign.campaignName}"
        rvForms.layoutManager = LinearLayoutManager(this)
        
        // The dialog is created but not shown before the adapter is built, because
        // FormSelectionHandler receives this dialog instance together with the activity.
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle("Choisir un formulaire")
            .setView(dialogView)
            .setNegativeButton("Annuler", null)
            .create()
        
        rvForms.adapter = FormsAdapter(forms, submissionsMap, FormSelectionHandler(dialog, this))
        
        dialog.show()
    }

    /**
     * Called only from onCreate, so the drawer header is filled once per activity instance. The
     * profile card, by contrast, is refreshed by every loadData.
     */
    private fun setupNavDrawer() {
        // Setup nav header
        val headerView = navigationView.getHeaderView(0)
        val tvNavUserName = headerView.findViewById<TextView>(R.id.tvNavUserName)
        val tvNavUserRole = headerView.findViewById<TextView>(R.id.tvNavUserRole)
        val tvNavUserEmail = headerView.findViewById<TextView>(R.id.tvNavUserEmail)

        val user = dbHelper.getCurrentUser()
        val agent = dbHelper.getCurrentAgent()
        
        // Without a user, the header texts keep their layout values.
        if (user != null) {
            val roleResId = when (user.userRole) {
                UserRole.SUPERVISOR -> R.string.role_supervisor
                else -> R.string.role_agent
            }
            tvNavUserRole.text = getString(roleResId)
            
            if (agent != null) {
                tvNavUserName.text = "${agent.first_name} ${agent.last_name}"
                // The contact line falls back from email to phone to "-" only on null, so an empty
                // email string is shown as it is.
                tvNavUserEmail.text = agent.email ?: agent.phone ?: "-"
            } else {
                val supervisor = dbHelper.getSupervisor()
                tvNavUserName.text = supervisor?.name ?: getString(R.string.loading)
                tvNavUserEmail.text = supervisor?.email ?: "-"
            }
        }

        // Setup nav menu listener
        navigationView.setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.nav_dashboard -> {
                    drawerLayout.closeDrawers()
                }
                R.id.nav_forms -> {
                    drawerLayout.closeDrawers()
                    openFormsManager()
                }
                R.id.nav_map -> {
                    drawerLayout.closeDrawers()
                    openMap()
                }
                R.id.nav_pending -> {
                    drawerLayout.closeDrawers()
                    openSyncSubmissions()
                }
                R.id.nav_add_campaign -> {
                    drawerLayout.closeDrawers()
                    navigateToAddCampaign()
                }
                R.id.nav_download_forms -> {
                    drawerLayout.closeDrawers()
                    downloadForms()
                }
                R.id.nav_campaign_info -> {
                    drawerLayout.closeDrawers()
                    showCampaignInfo()
                }
                R.id.nav_team -> {
                    drawerLayout.closeDrawers()
                    // Only supervisors get the team view. It replaces the whole content root,
                    // android.R.id.content, and goes on the back stack that the back handler pops.
                    // Agents get a toast instead.
                    if (dbHelper.getCurrentUser()?.userRole == UserRole.SUPERVISOR) {
                        supportFragmentManager.beginTransaction().replace(android.R.id.content, AgentPerformanceFragment()).addToBackStack(null).commit()
                    } else {
                        Toast.makeText(this, getString(R.string.my_team), Toast.LENGTH_SHORT).show()
                    }
                }
                R.id.nav_profile -> {
                    drawerLayout.closeDrawers()
                    showProfileDialog()
                }
                R.id.nav_settings -> {
                    drawerLayout.closeDrawers()
                    openSettings()
                }
                R.id.nav_logout -> {
                    drawerLayout.closeDrawers()
                    showLogoutConfirmation()
                }
                else -> return@setNavigationItemSelectedListener false
            }
            true
        }
    }

    private fun setupListeners() {
        btnMenu.setOnClickListener {
            // The drawer opens from the start edge, the same GravityCompat.START edge that the
            // back handler checks.
            drawerLayout.openDrawer(GravityCompat.START)
        }

        btnAddCampaign.setOnClickListener {
            navigateToAddCampaign()
        }

        btnDownloadForms.setOnClickListener {
            downloadForms()
        }
    }

    /**
     * Back is resolved in three steps: an open drawer is closed, then a fragment on the back stack
     * is popped, and otherwise the task is sent to the background so the activity is kept rather
     * than destroyed.
     */
    private fun setupBackPressedHandler() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START)
                } else if (supportFragmentManager.backStackEntryCount > 0) {
                    // The team view (AgentPerformanceFragment) is left with Back.
                    supportFragmentManager.popBackStack()
                } else {
                    // moveTaskToBack returns false when the task could not be moved; only then is
                    // the activity finished.
                    if (!moveTaskToBack(true)) {
                        finish()
                    }
                }
            }
        })
    }

    private fun navigateToAddCampaign() {
        // Adding a campaign from here goes through LoginActivity with add_campaign set to true.
        // showAddCampaignDialog, by contrast, validates and downloads the campaign in place.
        val intent = Intent(this, LoginActivity::class.java)
        intent.putExtra("add_campaign", true)
        startActivity(intent)
    }

    private fun openSyncSubmissions() {
        val intent = Intent(this, com.ralrivo.karabayani.ui.sync.SyncSubmissionsActivity::class.java)
        startActivity(intent)
    }

    private fun downloadForms() {
        val intent = Intent(this, SelectFormsDownloadActivity::class.java)
        // The group_code extra is null when no campaign is active.
        intent.putExtra("group_code", dbHelper.getActiveCampaign()?.groupCode)
        startActivity(intent)
    }

    private fun openFormsManager() {
        val intent = Intent(this, FormsManagerActivity::class.java)
        startActivity(intent)
    }
    
    private fun openMap() {
        // The map needs a local agent record. A supervisor, who has none, only gets the toast.
        val agent = dbHelper.getCurrentAgent()
        if (agent == null) {
            Toast.makeText(this, "Vous devez être connecté en tant qu'agent pour accéder à la carte", Toast.LENGTH_SHORT).show()
            return
        }
        val intent = Intent(this, MapActivity::class.java)
        startActivity(intent)
    }

    private fun openSettings() {
        val intent = Intent(this, com.ralrivo.karabayani.ui.settings.SettingsActivity::class.java)
        startActivity(intent)
    }

    /**
     * Rebuilds the dashboard from the database: profile card, campaign list, forms of the active
     * campaign and submission counters. It runs from onCreate, onResume and after each campaign
     * change or status event, and it creates new adapters each time instead of updating the old
     * ones.
     */
    private fun loadData() {
        val user = dbHelper.getCurrentUser()
        val agent = dbHelper.getCurrentAgent()
        
        // Without a user, the profile card keeps its previous values, but campaigns, forms and
        // stats are still loaded.
        if (user != null) {
            // User info
            val roleResId = when (user.userRole) {
                UserRole.SUPERVISOR -> R.string.role_supervisor
                else -> R.string.role_agent
            }
            tvUserRole.text = getString(roleResId)
            // Show group code initially, will be updated by active campaign later
            tvGroupCode.text = user.groupCode
            
            // Agent info
            if (agent != null) {
                tvUserName.text = "${agent.first_name} ${agent.last_name}"
                
                // Générer les initiales
                val initials = generateInitials(agent.first_name, agent.last_name)
                // Takes the first letter of each name, so "jean" and "dupont" give "JD".
                tvUserInitials.text = initials
            } else {
                // Supervisor
                val supervisor = dbHelper.getSupervisor()
                // A missing supervisor shows the loading string as the name, and the initials are
                // built from that same text.
                val name = supervisor?.name ?: getString(R.string.loading)
                tvUserName.text = name
                
                // Générer les initiales pour le superviseur
                val initials = generateInitials(name)
                tvUserInitials.text = initials
            }
        }

        // Load campaigns (synced campaigns)
        val campaigns = dbHelper.getSyncedCampaigns()
        tvCampaignsCount.text = getString(R.string.campaigns_count_format, campaigns.size)
        
        // Form counts per campaign are passed to CampaignsAdapter unchanged.
        val formsCountMap = dbHelper.countFormsByCampaign()
        
        // Count submissions for each campaign
        val submissionsCountMap = mutableMapOf<String, Int>()
        // One count query per campaign, keyed by group code; three campaigns mean three calls to
        // countSubmissionsByCampaignCode.
        campaigns.forEach { campaign ->
            submissionsCountMap[campaign.groupCode] = dbHelper.countSubmissionsByCampaignCode(campaign.groupCode)
        }
        
        // Without campaigns, the empty card replaces the list and the work status switches to the
        // waiting text and warning colours.
        if (campaigns.isEmpty()) {
            cardNoCampaigns.visibility = View.VISIBLE
            rvCampaigns.visibility = View.GONE
            tvToolbarSubtitle.text = getString(R.string.no_campaign)
            tvWorkStatus.text = getString(R.string.status_waiting)
            tvWorkStatus.setTextColor(getColor(R.color.warning))
            tvWorkStatus.setBackgroundColor(getColor(R.color.warning_light))
        } else {
            cardNoCampaigns.visibility = View.GONE
            rvCampaigns.visibility = View.VISIBLE
            
            // Setup campaigns adapter with form counts and submissions count
            rvCampaigns.adapter = CampaignsAdapter(
                campaigns = campaigns,
                formsCountMap = formsCountMap,
                submissionsCountMap = submissionsCountMap,
                onCampaignClick = { campaign ->
                    showCampaignDetails(campaign)
                },
                onViewFormsClick = { campaign ->
                    openFormsByCampaign(campaign)
                },
                onViewSubmissionsClick = { campaign ->
                    openSubmissionsList(campaign)
                }
            )
            
            // Update toolbar
            tvToolbarSubtitle.text = getString(R.string.campaigns_active_format, campaigns.size)
            
            tvWorkStatus.text = getString(R.string.status_ready)
            tvWorkStatus.setTextColor(getColor(R.color.success))
            tvWorkStatus.setBackgroundColor(getColor(R.color.success_light))
            
            // Show/hide switch button based on campaigns count
            if (campaigns.size > 1) {
                // The switch button appears only when there is something to switch to, meaning two
                // or more campaigns. With zero campaigns its visibility is left as it was.
                btnSwitchCampaign.visibility = View.VISIBLE
            } else {
                btnSwitchCampaign.visibility = View.GONE
            }
        }

        // Load active campaign for forms section
        val activeCampaign = dbHelper.getActiveCampaign()
        
        // Update displays if active campaign is available
        if (activeCampaign != null) {
            // An active campaign overwrites the user's group code and the campaign count written
            // above, so the toolbar subtitle ends up showing the campaign name.
            tvGroupCode.text = activeCampaign.groupCode
            btnSwitchCampaign.text = "📋 ${activeCampaign.campaignName}"
            tvToolbarSubtitle.text = activeCampaign.campaignName
            tvFormsCampaignName.text = activeCampaign.campaignName
        } else {
            tvFormsCampaignName.text = getString(R.string.no_campaign_selected)
        }
        
        // Load forms for the active campaign
        val forms = if (activeCampaign != null) {
            // With an active campaign only its forms are listed; without one, every stored form is
            // listed. Submissions are chosen the same way below, so the per-form counts match the
            // list.
            dbHelper.getFormsByGroupCode(activeCampaign.groupCode)
        } else {
            dbHelper.getForms()
        }
        
        // Update forms count
        tvFormsCount.text = forms.size.toString()
        tvFormsAvailable.text = getString(R.string.forms_available_format, forms.size)
        
        // Count submissions per form
        val submissions = if (activeCampaign != null) {
            dbHelper.getSubmissionsByGroupCode(activeCampaign.groupCode)
        } else {
            dbHelper.getSubmissions()
        }
        // Same per-form grouping as in showFormSelectionDialog; forms with no submissions have no
        // key in the map.
        val submissionsMap = submissions.groupBy { it.formId }.mapValues { it.value.size }
        
        if (forms.isEmpty()) {
            cardNoForms.visibility = View.VISIBLE
            rvForms.visibility = View.GONE
        } else {
            // A click on a form goes through openFormCollect. That method checks again that the
            // form belongs to the active campaign before starting DynamicFormActivity.
            cardNoForms.visibility = View.GONE
            rvForms.visibility = View.VISIBLE
            
            // Setup forms adapter
            rvForms.adapter = FormsAdapter(forms, submissionsMap) { form ->
                openFormCollect(form.id, form.title)
            }
        }
        
        // Mettre à jour les statistiques de soumissions en utilisant SubmissionStats
        loadSubmissionStats(activeCampaign)
    }
    
    /**
     * Charge et affiche les statistiques des soumissions
     * et configure les clics pour la navigation filtrée.
     */
    private fun loadSubmissionStats(activeCampaign: ActiveCampaign?) {
        // With an active campaign, the counts come from a database query on its group code;
        // without one, they are computed here over all stored submissions.
        val stats = if (activeCampaign != null) {
            dbHelper.countSubmissionStatsByGroupCode(activeCampaign.groupCode)
        } else {
            val submissions = dbHelper.getSubmissions()
            // Pending means neither synced nor draft. For example, one synced, one draft and one
            // plain submission give pending 1, synced 1, drafts 1 and total 3. A record flagged
            // both synced and draft counts in both synced and drafts.
            SubmissionStats(
                pending = submissions.count { !it.isSynced && !it.isDraft },
                synced = submissions.count { it.isSynced },
                drafts = submissions.count { it.isDraft },
                total = submissions.size
            )
        }
        
        // Animation des badges
        animateBadgeValue(tvPendingCount, stats.pending)
        animateBadgeValue(tvSyncedCount, stats.synced)
        // tvSyncStatus, set next, is also rewritten by updateNetworkIndicator on every
        // connectivity change, so whichever runs last is shown.
        animateBadgeValue(tvDraftsCount, stats.drafts)
        
        // Mettre à jour le statut de synchronisation
        tvSyncStatus.text = if (stats.pending > 0) {
            "${stats.pending} à envoyer"
        } else {
            "Tout est synchronisé"
        }
        
        // ========================================
        // NAVIGATION FILTRÉE : Configurer les clics sur les cartes
        // ========================================
        cardPending.setOnClickListener {
            // The listeners close over this stats snapshot and are reattached on every reload, so
            // a click reflects the counts of the last loadData rather than live counts. The filter
            // extra sent is "pending", "synced" or "drafts".
            if (stats.pending > 0) {
                navigateToSubmissionsWithFilter("pending")
            } else {
                Toast.makeText(this, "Aucune collecte en attente", Toast.LENGTH_SHORT).show()
            }
        }
        
        cardSynced.setOnClickListener {
            if (stats.synced > 0) {
                navigateToSubmissionsWithFilter("synced")
            } else {
                Toast.makeText(this, "Aucune collecte envoyée", Toast.LENGTH_SHORT).show()
            }
        }
        
        cardDrafts.setOnClickListener {
            if (stats.drafts > 0) {
                navigateToSubmissionsWithFilter("drafts")
            } else {
                Toast.makeText(this, getString(R.string.no_drafts), Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    /**
     * Animation simple pour les valeurs de badge
     */
    private fun animateBadgeValue(textView: TextView, value: Int) {
        // The value is set first; then only the view's alpha fades from 0 to 1 over 300 ms, so the
        // number itself does not count up.
        textView.text = value.toString()
        // Animation fade-in simple
        textView.alpha = 0f
        textView.animate()
            .alpha(1f)
            .setDuration(300)
            .start()
    }
    
    /**
     * Navigue vers SubmissionsListActivity avec le filtre approprié
     */
    private fun navigateToSubmissionsWithFilter(filter: String) {
        // Récupérer la campagne active
        val activeCampaign = dbHelper.getActiveCampaign()
        // Prefers the active campaign. Without one, it falls back to the first synced campaign in
        // the order getSyncedCampaigns returns, and only with no campaign at all does it show a
        // toast.
        if (activeCampaign != null) {
            val intent = Intent(this, SubmissionsListActivity::class.java)
            intent.putExtra("campaign_id", activeCampaign.campaignId)
            intent.putExtra("campaign_name", activeCampaign.campaignName)
            intent.putExtra("group_code", activeCampaign.groupCode)
            intent.putExtra("filter", filter)
            startActivity(intent)
        } else {
            // Ouvrir la première campagne disponible
            val campaigns = dbHelper.getSyncedCampaigns()
            if (campaigns.isNotEmpty()) {
                val firstCampaign = campaigns.first()
                val intent = Intent(this, SubmissionsListActivity::class.java)
                intent.putExtra("campaign_id", firstCampaign.campaignId)
                intent.putExtra("campaign_name", firstCampaign.campaignName)
                intent.putExtra("group_code", firstCampaign.groupCode)
                intent.putExtra("filter", filter)
                startActivity(intent)
            } else {
                Toast.makeText(this, getString(R.string.no_campaign_available), Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    /**
     * Ouvre directement l'écran Formulaires pour cette campagne
     */
    private fun openFormsByCampaign(campaign: com.ralrivo.karabayani.data.local.SyncedCampaign) {
        // Définir comme campagne active
        dbHelper.setActiveCampaign(campaign.campaignId, campaign.groupCode, campaign.campaignName)
        
        // Ouvrir l'écran Formulaires
        val intent = Intent(this, FormsManagerActivity::class.java)
        // setActiveCampaign runs before the activity starts, so when the user comes back,
        // onResume's loadData shows this campaign as active. The same campaign is also passed as
        // three extras.
        intent.putExtra("campaign_id", campaign.campaignId)
        intent.putExtra("group_code", campaign.groupCode)
        intent.putExtra("campaign_name", campaign.campaignName)
        startActivity(intent)
    }
    
    /**
     * Opens a selection dialog only for two or more campaigns; zero and one each end with a
     * different toast.
     */
    private fun showCampaignSelector() {
        val campaigns = dbHelper.getSyncedCampaigns()
        
        if (campaigns.isEmpty()) {
            Toast.makeText(this, getString(R.string.no_campaign_available), Toast.LENGTH_SHORT).show()
            return
        }
        
        if (campaigns.size == 1) {
            // Only one campaign, no need to show selector
            Toast.makeText(this, getString(R.string.single_campaign_available), Toast.LENGTH_SHORT).show()
            return
        }
        
        // The active campaign's group code, null when none is set, is handed to
        // CampaignSelectAdapter together with the two count maps.
        val activeCampaign: ActiveCampaign? = dbHelper.getActiveCampaign()
        val activeGroupCode = activeCampaign?.groupCode
        
        // Get form counts and submissions counts
        val formsCountMap = dbHelper.countFormsByCampaign()
        // The submission counts are built the same way as in loadData, one query per campaign.
        val submissionsCountMap = mutableMapOf<String, Int>()
        campaigns.forEach { campaign ->
            submissionsCountMap[campaign.groupCode] = dbHelper.countSubmissionsByCampaignCode(campaign.groupCode)
        }
        
        // Create custom dialog
        val dialogView = layoutInflater.inflate(R.layout.dialog_select_campaign, null)
        
        val rvCampaignsDialog = dialogView.findViewById<RecyclerView>(R.id.rvCampaigns)
        val btnAddCampaignDialog = dialogView.findViewById<com.google.android.material.button.MaterialButton>(R.id.btnAddCampaign)
        
        rvCampaignsDialog.layoutManager = LinearLayoutManager(this)
        
        // Create dialog with custom view
        val dialog = MaterialAlertDialogBuilder(this)
            .setView(dialogView)
            .create()
        
        // Setup adapter
        rvCampaignsDialog.adapter = CampaignSelectAdapter(
            campaigns,
            activeGroupCode,
            formsCountMap,
            submissionsCountMap
        ) { selectedCampaign ->
            // Set as active
            dbHelper.setActiveCampaign(
                selectedCampaign.campaignId,
                selectedCampaign.groupCode,
                selectedCampaign.campaignName
            )
            // Order matters: the new active campaign is stored first and the dialog closed, and
            // only then does loadData reread, so it sees the new value.
            dialog.dismiss()
            loadData()
            Toast.makeText(
                this,
                "Campagne active: ${selectedCampaign.campaignName}",
                Toast.LENGTH_SHORT
            ).show()
        }
        
        // Setup add campaign button
        btnAddCampaignDialog.setOnClickListener {
            // The selector is dismissed first, so the code entry dialog is not stacked on top of
            // it.
            dialog.dismiss()
            showAddCampaignDialog()
        }
        
        dialog.show()
    }
    
    /**
     * Asks for a campaign code and starts a sync only for a new, well-formed code.
     */
    private fun showAddCampaignDialog() {
        // Dialogue avec champ de saisie du code
        val dialogView = layoutInflater.inflate(R.layout.dialog_add_campaign_code, null)
        val etGroupCode = dialogView.findViewById<TextInputEditText>(R.id.etGroupCode)
        
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle("Ajouter une campagne")
            .setMessage("Entrez le code équipe fourni par votre superviseur")
            .setView(dialogView)
            .setPositiveButton("Valider") { _, _ ->
                val code = etGroupCode.text?.toString()?.uppercase()?.trim()
                // The input is uppercased, then trimmed, before the checks. " abcd1234 " becomes
                // "ABCD1234", which has length 8 and passes; "abc12" fails the 8-character
                // minimum. A code already stored locally is rejected without any network call.
                if (code.isNullOrBlank() || code.length < 8) {
                    Toast.makeText(this, getString(R.string.invalid_code_min_chars), Toast.LENGTH_SHORT).show()
                } else if (dbHelper.campaignExists(code)) {
                    Toast.makeText(this, getString(R.string.campaign_already_added), Toast.LENGTH_SHORT).show()
                } else {
                    // The dialog has already closed when the positive button fired, so sync
                    // progress and errors appear as a progress dialog and toasts.
                    syncNewCampaign(code)
                }
            }
            .setNegativeButton("Annuler", null)
            .create()
        
        dialog.show()
    }
    
    private fun syncNewCampaign(groupCode: String) {
        // The progress dialog cannot be cancelled, so every path below must dismiss it: validation
        // failure, sync result and exception. A screen destroyed in the meantime took the dialog's
        // window with it, so only the dismiss is skipped; the campaign is still saved.
        val progressDialog = ProgressDialog(this).apply {
            setMessage("Synchronisation de la campagne...")
            setCancelable(false)
            show()
        }
        
        // The network calls run on a plain thread, and every UI change goes back through
        // runOnUiThread.
        Thread {
            try {
                // Validation du code d'abord
                val validateResult = ApiService.validateCode(groupCode)
                if (validateResult.isFailure) {
                    runOnUiThread {
                        if (!isDestroyed) progressDialog.dismiss()
                        Toast.makeText(this, "Code invalide: ${validateResult.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
                    }
                    return@Thread
                }
                
                // Télécharger et sauvegarder les données
                val deviceInfo = ApiService.getDeviceInfo()
                val currentUser = dbHelper.getCurrentUser()
                // The role sent with the download is "supervisor" for a SUPERVISOR user, and
                // "agent" for any other role or when no user is found.
                val role = if (currentUser?.userRole == UserRole.SUPERVISOR) "supervisor" else "agent"
                // Only agents send their id; supervisors send null.
                val agentId = if (role == "agent") dbHelper.getCurrentAgent()?.id else null
                
                // The !! cannot throw here, because the isFailure branch above has already
                // returned, so the validation result holds a value.
                val syncResult = ApiService.syncDownload(
                    campaignSupervisorId = validateResult.getOrNull()!!.campaign_supervisor_id,
                    userRole = role,
                    agentId = agentId,
                    deviceInfo = deviceInfo
                )
                
                runOnUiThread {
                    if (!isDestroyed) progressDialog.dismiss()
                    
                    if (syncResult.isSuccess) {
                        // Saving and activating happen on the main thread after the dismiss. The
                        // active campaign takes its group code from the sync response, not from
                        // the code the user typed.
                        val syncData = syncResult.getOrNull()!!
                        
                        // Sauvegarder la campagne automatiquement
                        dbHelper.saveSyncedCampaign(syncData)
                        
                        // Définir comme campagne active
                        dbHelper.setActiveCampaign(
                            syncData.campaign.id,
                            syncData.campaign_supervisor.group_code,
                            syncData.campaign.name
                        )
                        
                        // The reload shows the new campaign in the list and its forms in the forms
                        // section.
                        loadData()
                        Toast.makeText(
                            this,
                            "✅ Campagne \"${syncData.campaign.name}\" ajoutée avec ${syncData.forms.size} formulaire(s)",
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        Toast.makeText(this, "Erreur: ${syncResult.exceptionOrNull()?.message}", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                // Catches exceptions thrown on this background thread, such as those from
                // validateCode, getDeviceInfo or syncDownload. Code inside the runOnUiThread
                // blocks runs later on the main thread, outside this try.
                runOnUiThread {
                    if (!isDestroyed) progressDialog.dismiss()
                    Toast.makeText(this, "Erreur: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }.start()
    }
    
    /**
     * Public, unlike most methods here. It refuses to open a form when no campaign is active or
     * when the id is not among the active campaign's forms, such as a form that belongs to another
     * campaign.
     */
    fun openFormCollect(formId: Int, formTitle: String?) {
        val activeCampaign = dbHelper.getActiveCampaign()
        if (activeCampaign == null) {
            Toast.makeText(
                this, 
                getString(R.string.no_active_campaign_select), 
                Toast.LENGTH_LONG
            ).show()
            return
        }
        
        // Vérifier que le formulaire appartient bien à la campagne active
        val forms = dbHelper.getFormsByGroupCode(activeCampaign.groupCode)
        val formExists = forms.any { it.id == formId }
        
        if (!formExists) {
            Toast.makeText(
                this,
                "Ce formulaire n'est pas disponible pour cette campagne",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        
        // Lancer l'activité de formulaire dynamique
        val intent = Intent(this, DynamicFormActivity::class.java).apply {
            // Only the form id travels in the intent; the campaign is not included.
            putExtra("form_id", formId)
        }
        startActivity(intent)
        
        // The log line comes after startActivity, which returns immediately.
        Log.d(TAG, "Ouverture du formulaire: $formTitle (ID: $formId) pour la campagne: ${activeCampaign.campaignName}")
    }
    
    private fun openSubmissionsList(campaign: com.ralrivo.karabayani.data.local.SyncedCampaign) {
        // Opens the submissions of the given campaign with no filter extra, and without changing
        // the active campaign.
        val intent = Intent(this, SubmissionsListActivity::class.java)
        intent.putExtra("campaign_id", campaign.campaignId)
        intent.putExtra("campaign_name", campaign.campaignName)
        intent.putExtra("group_code", campaign.groupCode)
        startActivity(intent)
    }
    
    private fun showCampaignDetails(campaign: com.ralrivo.karabayani.data.local.SyncedCampaign) {
        // Dialogue de détails de la campagne
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_campaign_details, null)
        
        val tvCampaignBadge = dialogView.findViewById<TextView>(R.id.tvCampaignBadge)
        val tvCampaignName = dialogView.findViewById<TextView>(R.id.tvCampaignName)
        val tvGroupCode = dialogView.findViewById<TextView>(R.id.tvGroupCode)
        val tvFormsCount = dialogView.findViewById<TextView>(R.id.tvFormsCount)
        val tvSubmissionsCount = dialogView.findViewById<TextView>(R.id.tvSubmissionsCount)
        val layoutExtraInfo = dialogView.findViewById<LinearLayout>(R.id.layoutExtraInfo)
        val tvSyncDate = dialogView.findViewById<TextView>(R.id.tvSyncDate)
        val tvSupervisor = dialogView.findViewById<TextView>(R.id.tvSupervisor)
        val tvZone = dialogView.findViewById<TextView>(R.id.tvZone)
        val btnConsult = dialogView.findViewById<com.google.android.material.button.MaterialButton>(R.id.btnConsult)
        val btnClose = dialogView.findViewById<com.google.android.material.button.MaterialButton>(R.id.btnClose)
        
        // Remplir les données
        tvCampaignBadge.text = "1"
        tvCampaignName.text = campaign.campaignName
        tvGroupCode.text = getString(R.string.code_format, campaign.groupCode)
        // The form count comes from the stored campaign row, while the submission count is queried
        // live by campaign id.
        tvFormsCount.text = campaign.formsCount.toString()
        
        // Informations de synchronisation
        val submissionsCount = dbHelper.getSubmissionCountForCampaign(campaign.campaignId)
        tvSubmissionsCount.text = submissionsCount.toString()
        
        layoutExtraInfo.visibility = View.VISIBLE
        // Afficher les résultats de la synchronisation
        val syncDate = campaign.syncedAt?.take(16) ?: "-"
        tvSyncDate.text = getString(R.string.synced_on_format, syncDate)
        tvSupervisor.text = getString(R.string.supervisor_format, campaign.supervisorName ?: "-")
        // The zone shows "-" both when it is null and when it is empty.
        tvZone.text = getString(R.string.zone_format, campaign.interventionZone?.takeIf { it.isNotEmpty() } ?: "-")
        
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()
        // Clearing the window background leaves only the inflated layout's own background visible.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        
        // Gérer les clics
        btnConsult.setOnClickListener {
            // Consult repeats what openFormsByCampaign does: close the dialog, make the campaign
            // active, and open FormsManagerActivity with the three extras.
            dialog.dismiss()
            // Définir comme campagne active et ouvrir les formulaires
            dbHelper.setActiveCampaign(campaign.campaignId, campaign.groupCode, campaign.campaignName)
            val intent = Intent(this, FormsManagerActivity::class.java)
            intent.putExtra("campaign_id", campaign.campaignId)
            intent.putExtra("group_code", campaign.groupCode)
            intent.putExtra("campaign_name", campaign.campaignName)
            startActivity(intent)
        }
        
        btnClose.setOnClickListener {
            dialog.dismiss()
        }
        
        dialog.show()
    }
    
    private fun showProfileDialog() {
        val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_profile, null)
        
        val tvProfileName = dialogView.findViewById<TextView>(R.id.tvProfileName)
        val tvProfileRole = dialogView.findViewById<TextView>(R.id.tvProfileRole)
        val tvProfilePhone = dialogView.findViewById<TextView>(R.id.tvProfilePhone)
        val tvProfileEmail = dialogView.findViewById<TextView>(R.id.tvProfileEmail)
        val tvProfileCity = dialogView.findViewById<TextView>(R.id.tvProfileCity)
        val tvProfileDevice = dialogView.findViewById<TextView>(R.id.tvProfileDevice)
        val tvProfileLastSync = dialogView.findViewById<TextView>(R.id.tvProfileLastSync)
        
        // Charger les informations de l'agent depuis la base de données locale
        val user = dbHelper.getCurrentUser()
        val agent = dbHelper.getCurrentAgent()
        
        if (user != null) {
            val roleResId = when (user.userRole) {
                UserRole.SUPERVISOR -> R.string.role_supervisor
                else -> R.string.role_agent
            }
            tvProfileRole.text = getString(roleResId)
            
            if (agent != null) {
                tvProfileName.text = "${agent.first_name} ${agent.last_name}"
                // Agent fields treat null and empty alike and show "-". The supervisor fields
                // below replace only null, so an empty supervisor phone shows as empty.
                tvProfilePhone.text = agent.phone?.takeIf { it.isNotEmpty() } ?: "-"
                tvProfileEmail.text = agent.email?.takeIf { it.isNotEmpty() } ?: "-"
                tvProfileCity.text = agent.city?.takeIf { it.isNotEmpty() } ?: "-"
            } else {
                // Superviseur
                val supervisor = dbHelper.getSupervisor()
                tvProfileName.text = supervisor?.name ?: "-"
                tvProfilePhone.text = supervisor?.phone ?: "-"
                tvProfileEmail.text = supervisor?.email ?: "-"
                // There is no city for a supervisor, so the field is always "-" on that path.
                tvProfileCity.text = "-"
            }
        }
        
        // Informations de l'appareil
        tvProfileDevice.text = "${Build.MANUFACTURER} ${Build.MODEL}"
        
        // Dernière synchronisation
        tvProfileLastSync.text = getString(R.string.synced)
        
        // Dialogue de profil
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.nav_profile))
            .setView(dialogView)
            .setPositiveButton(getString(R.string.profile_edit)) { _, _ ->
                val intent = Intent(this, EditProfileActivity::class.java)
                // When EditProfileActivity returns, onResume reloads the main profile card, but
                // the drawer header keeps the text set in onCreate.
                startActivity(intent)
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .show()
    }

    private fun showCampaignInfo() {
        // Finds the synced campaign whose group code equals the active campaign's.
        // getActiveCampaign is queried once per element inside find. With no active campaign the
        // comparison is against null, so no synced campaign with a non-null group code matches and
        // every campaign line shows "-".
        val campaign = dbHelper.getSyncedCampaigns().find { it.groupCode == dbHelper.getActiveCampaign()?.groupCode }
        // The supervisor is looked up by the campaign's own supervisor id, and only when a
        // campaign was found.
        val supervisor = campaign?.let { dbHelper.getSupervisor(it.supervisorId) }
        val user = dbHelper.getCurrentUser()
        
        val info = buildString {
            append("📋 Campagne: ${campaign?.campaignName ?: "-"}\n")
            // The Zone line prints the user's group code, not a field of the campaign.
            append("📍 Zone: ${user?.groupCode ?: "-"}\n")
            append("👤 Superviseur: ${supervisor?.name ?: "-"}\n")
            append("📞 Tél: ${supervisor?.phone ?: "-"}\n")
            append("📧 Email: ${supervisor?.email ?: "-"}\n\n")
            append("📅 Début: ${campaign?.startDate ?: "-"}\n")
            append("📅 Fin: ${campaign?.endDate ?: "-"}\n")
            append("🔄 Statut: ${campaign?.campaignStatus ?: "-"}\n")
        }
        
        AlertDialog.Builder(this)
            .setTitle("Infos Campagne")
            .setMessage(info)
            .setPositiveButton("Fermer", null)
            .show()
    }

    private fun showLogoutConfirmation() {
        AlertDialog.Builder(this)
            .setTitle("Déconnexion")
            .setMessage("Voulez-vous vous déconnecter?\n\nLes données locales non synchronisées seront conservées.")
            .setPositiveButton("Déconnexion") { _, _ ->
                logout()
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    private fun logout() {
        // Differs from forceLogout only in the toast text and duration; both end in
        // navigateToLogin.
        SessionManager.logout()
        Toast.makeText(this, getString(R.string.logout_successful), Toast.LENGTH_SHORT).show()
        navigateToLogin()
    }

    private fun navigateToLogin() {
        val intent = Intent(this, SessionLoginActivity::class.java)
        // NEW_TASK together with CLEAR_TASK removes every activity of the current task, so Back
        // cannot return to the dashboard. finish() ends this instance right away.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    // ==========================================
    // Contrôle de liaison avec le superviseur
    // ==========================================

    private fun startBindingCheck() {
        // Prevents a second loop when onResume follows onCreate, or when onResume runs without a
        // preceding onPause stop.
        if (bindingCheckRunnable != null) return
        
        // The runnable reposts itself after each check, so checks repeat every 30 s until
        // stopBindingCheck removes it. The check only starts a thread and returns, so the main
        // thread is not held up.
        bindingCheckRunnable = object : Runnable {
            override fun run() {
                checkBindingStatus()
                handler.postDelayed(this, BINDING_CHECK_INTERVAL)
            }
        }
        
        // Première vérification après 5 secondes
        handler.postDelayed(bindingCheckRunnable!!, 5000)
        Log.d(TAG, "Binding check started")
    }

    private fun stopBindingCheck() {
        // removeCallbacks drops the pending post, and clearing the field lets the next
        // startBindingCheck create a fresh loop.
        bindingCheckRunnable?.let { handler.removeCallbacks(it) }
        bindingCheckRunnable = null
        Log.d(TAG, "Binding check stopped")
    }

    private fun checkBindingStatus() {
        // A request that takes 40 s is still running at the 30 s tick, so that tick returns here
        // without starting another.
        if (isCheckingBinding) return
        isCheckingBinding = true

        val user = dbHelper.getCurrentUser()
        // Without a user there is nothing to check. The flag is reset so that later ticks can try
        // again.
        if (user == null) {
            isCheckingBinding = false
            return
        }

        val role = if (user.userRole == UserRole.SUPERVISOR) "supervisor" else "agent"
        
        // Vérification en arrière-plan ; la session est terminée si la liaison n'est plus valide
        thread {
            try {
                // getOrNull turns a failed Result into null, so network failures end the check
                // silently. Only a successful response with isBound false ends the session;
                // exceptions are logged below.
                val response = ApiService.checkBinding(user.agentId, role).getOrNull()
                if (response != null && !response.isBound) {
                    runOnUiThread {
                        // A fallback message is used when the response carries none.
                        showUnboundDialog(response.message ?: "Votre session n'est plus valide.")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Erreur vérification liaison", e)
            } finally {
                isCheckingBinding = false
            }
        }
    }

    /**
     * The loop stops first, so no later tick can open another dialog. The dialog cannot be
     * cancelled, so OK, which always logs out, is the only way to leave it.
     */
    internal fun showUnboundDialog(message: String) {
        stopBindingCheck()
        
        AlertDialog.Builder(this)
            .setTitle("Session expirée")
            .setMessage("$message\n\nVous allez être redirigé vers la page de connexion.")
            .setPositiveButton("OK") { _, _ ->
                forceLogout()
            }
            .setCancelable(false)
            .show()
    }

    private fun forceLogout() {
        // Clears the session before redirecting, so the login screen's checks see no active
        // session.
        SessionManager.logout()
        Toast.makeText(this, getString(R.string.session_terminated), Toast.LENGTH_LONG).show()
        navigateToLogin()
    }
    
    private fun openSyncScreen() {
        // Naviguer vers l'écran de synchronisation des soumissions
        val intent = Intent(this, SyncSubmissionsActivity::class.java)
        startActivity(intent)
    }
    
    /**
     * Génère les initiales à partir du nom et prénom
     */
    private fun generateInitials(firstName: String, lastName: String? = null): String {
        // With a non-blank last name, the initials are the first letters of both names: "jean" and
        // "dupont" give "JD". With an empty first name, ("", "Dupont") gives "D".
        return if (lastName != null && lastName.isNotBlank()) {
            val first = firstName.firstOrNull()?.uppercaseChar()?.toString() ?: ""
            val last = lastName.firstOrNull()?.uppercaseChar()?.toString() ?: ""
            "$first$last"
        } else {
            // Si un seul nom, prendre les deux premières lettres
            val trimmed = firstName.trim()
            when {
                // With a single or blank second name, the first two letters of the trimmed first
                // name are used: "marie" gives "MA", "a" gives "A", and a blank name gives "U".
                // ("Jean", " ") also lands here and gives "JE".
                trimmed.length >= 2 -> "${trimmed[0].uppercaseChar()}${trimmed[1].uppercaseChar()}"
                trimmed.isNotEmpty() -> trimmed[0].uppercaseChar().toString()
                else -> "U"
            }
        }
    }
    
    /**
     * Configure la surveillance de la connectivité réseau
     */
    private fun setupNetworkMonitor() {
        // The monitor is created with one listener and then started; onDestroy stops it and drops
        // the reference.
        networkMonitor = NetworkMonitor(this).apply {
            addListener(object : NetworkMonitor.ConnectionListener {
                override fun onConnectionChanged(
                    state: NetworkMonitor.ConnectionState,
                    quality: NetworkMonitor.ConnectionQuality,
                    isOnline: Boolean
                ) {
                    updateNetworkIndicator(state, quality, isOnline)
                }
            })
        }
        networkMonitor?.startMonitoring()
        Log.d(TAG, "📶 Moniteur réseau démarré")
    }
    
    /**
     * Met à jour l'indicateur de qualité réseau
     */
    private fun updateNetworkIndicator(
        state: NetworkMonitor.ConnectionState,
        quality: NetworkMonitor.ConnectionQuality,
        isOnline: Boolean
    ) {
        // Mise à jour du texte indicateur réseau
        tvSyncStatus.text = when {
            // The offline test comes before any quality test, so an offline state never shows a
            // quality label. Qualities not listed fall through to "📶 Connexion".
            !isOnline -> "📵 Hors ligne"
            quality == NetworkMonitor.ConnectionQuality.EXCELLENT -> "📶 Excellent"
            quality == NetworkMonitor.ConnectionQuality.GOOD -> "📶 Bon"
            quality == NetworkMonitor.ConnectionQuality.MODERATE -> "📶 Moyen"
            quality == NetworkMonitor.ConnectionQuality.POOR -> "📶 Faible"
            else -> "📶 Connexion"
        }
        
        // Changer la couleur du texte selon l'état
        val stateColor = networkMonitor?.getStateColor() ?: 0xFF888888.toInt()
        tvSyncStatus.setTextColor(stateColor)
        
        // Notifier l'utilisateur si la connexion est perdue
        if (!isOnline && state == NetworkMonitor.ConnectionState.OFFLINE) {
            Toast.makeText(this, getString(R.string.connection_lost_offline), Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Met à jour l'affichage des statistiques dans l'interface
     */
    private fun updateStatsDisplay() {
        // Does nothing until statsManager exists. It is called only from onCreate, right after
        // statsManager is assigned.
        statsManager?.let { manager ->
            try {
                // Takes the daily, weekly and global snapshots first. An exception while reading
                // or displaying them is logged and stops the remaining updates, leaving the labels
                // already written.
                val daily = manager.getDailyStats()
                val weekly = manager.getWeeklyStats()
                val global = manager.getGlobalStats()
                
                // Mettre à jour les compteurs de la carte d'accueil
                tvFormsCount.text = global.totalForms.toString()
                tvPendingCount.text = global.pendingSync.toString()
                tvSyncedCount.text = global.syncedCollections.toString()
                tvDraftsCount.text = global.drafts.toString()
                
                // Mettre à jour le message du statut selon la progression
                val motivationalMessage = manager.getMotivationalMessage(daily, weekly)
                tvWorkStatus.text = motivationalMessage
                
                // Si une série de plusieurs jours est en cours, afficher un message spécial
                if (daily.streak > 1) {
                    // A streak of 2 or more days shows the streak text; a streak of 0 or 1 shows
                    // the form count from the global stats.
                    tvFormsAvailable.text = getString(R.string.streak_days_format, daily.streak)
                } else {
                    tvFormsAvailable.text = getString(R.string.forms_available_format, global.totalForms)
                }
                
                Log.d(TAG, "📊 Stats mises à jour: ${daily.collectionsToday} aujourd'hui, streak=${daily.streak}")
            } catch (e: Exception) {
                Log.e(TAG, "Erreur mise à jour stats", e)
            }
        }
    }
}
