/*
 * Lets the user choose which field agent, or the supervisor, this device will act as for a
 * campaign already validated and held in SessionManager. It then downloads that campaign's sync
 * data and stores it locally before opening the dashboard. onCreate reads the validation data and
 * the add-campaign flag, fills the campaign card and builds the agent list. Tapping an agent or
 * the supervisor button opens a confirmation dialog. Confirming runs the network calls on a
 * background thread, then returns to the UI thread to write the campaign, forms, agents, current
 * user and active campaign through DatabaseHelper. Each sync ends in either a non-cancelable
 * success dialog leading to DashboardActivity or an error dialog.
 */
package com.ralrivo.karabayani.ui.sync

import android.content.Intent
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
import com.google.android.material.card.MaterialCardView
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.SessionManager
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.models.FieldAgent
import com.ralrivo.karabayani.data.models.SyncResponse
import com.ralrivo.karabayani.data.models.ValidationResponse
import com.ralrivo.karabayani.data.remote.ApiService
import com.ralrivo.karabayani.ui.dashboard.DashboardActivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.concurrent.thread

import org.json.JSONObject

/**
 * validationData stays fixed for the life of the screen. The sync and save paths read it with !!,
 * relying on onCreate having finished the activity when it was null.
 */
class AgentSelectionActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "AgentSelectionActivity"
        const val EXTRA_VALIDATION_DATA = "validation_data"
        /**
         * Boolean extra read in onCreate. When true, the toolbar title changes and
         * saveSyncDataLocally skips storing the campaign's agent list.
         */
        const val EXTRA_IS_ADD_CAMPAIGN = "is_add_campaign"
    }

    /**
     * Created in onCreate and used only by the two save methods, which both run through
     * runOnUiThread.
     */
    private lateinit var dbHelper: DatabaseHelper

    // Views
    private lateinit var toolbar: MaterialToolbar
    private lateinit var cardCampaignInfo: MaterialCardView
    private lateinit var tvCampaignName: TextView
    private lateinit var tvGroupCode: TextView
    private lateinit var tvSupervisorName: TextView
    private lateinit var rvAgents: RecyclerView
    private lateinit var btnSupervisor: MaterialButton
    private lateinit var layoutNoAgents: LinearLayout
    /**
     * Shown by showLoading and hidden by hideLoading. Each sync path hides it again on both
     * success and failure.
     */
    private lateinit var loadingOverlay: View
    private lateinit var tvLoadingMessage: TextView

    // Data
    private var validationData: ValidationResponse? = null
    /**
     * Stays false when the caller passes no extra, which selects the normal agent-selection flow.
     */
    private var isAddCampaignMode: Boolean = false

    /**
     * The null check on validationData must come before initViews and the display calls, because
     * those calls and the later sync code assume it is present. On null the activity shows a
     * toast, finishes and returns before any view is looked up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agent_selection)

        dbHelper = DatabaseHelper(this)

        // Récupérer les données depuis SessionManager
        validationData = SessionManager.validationData
        // A missing extra defaults to false, i.e. the plain agent-selection mode.
        isAddCampaignMode = intent.getBooleanExtra(EXTRA_IS_ADD_CAMPAIGN, false)

        if (validationData == null) {
            Toast.makeText(this, "Erreur: données de validation manquantes", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        initViews()
        setupToolbar()
        displayCampaignInfo()
        displayAgents()
    }

    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        cardCampaignInfo = findViewById(R.id.cardCampaignInfo)
        tvCampaignName = findViewById(R.id.tvCampaignName)
        tvGroupCode = findViewById(R.id.tvGroupCode)
        tvSupervisorName = findViewById(R.id.tvSupervisorName)
        rvAgents = findViewById(R.id.rvAgents)
        btnSupervisor = findViewById(R.id.btnSupervisor)
        layoutNoAgents = findViewById(R.id.layoutNoAgents)
        loadingOverlay = findViewById(R.id.loadingOverlay)
        tvLoadingMessage = findViewById(R.id.tvLoadingMessage)

        // Lays out the agent rows as a single vertical list.
        rvAgents.layoutManager = LinearLayoutManager(this)

        // The supervisor button bypasses the agent list entirely and leads to a separate sync with
        // no agent id.
        btnSupervisor.setOnClickListener {
            onSupervisorSelected()
        }
    }

    private fun setupToolbar() {
        toolbar.setNavigationOnClickListener {
            finish()
        }

        // The title is the only visible difference between the two modes until the local save.
        if (isAddCampaignMode) {
            toolbar.title = "Ajouter une campagne"
        } else {
            toolbar.title = "Sélection d'agent"
        }
    }

    private fun displayCampaignInfo() {
        // The let block runs only when validationData is non-null, which onCreate has already
        // guaranteed at this point.
        validationData?.let { data ->
            tvCampaignName.text = data.campaign.name
            tvGroupCode.text = data.group_code
            tvSupervisorName.text = data.supervisor.name
        }
    }

    private fun displayAgents() {
        // If validationData is null, agents becomes an empty list, and the empty-state layout is
        // shown instead of the RecyclerView.
        val agents = validationData?.field_agents ?: emptyList()

        if (agents.isEmpty()) {
            rvAgents.visibility = View.GONE
            layoutNoAgents.visibility = View.VISIBLE
        } else {
            rvAgents.visibility = View.VISIBLE
            layoutNoAgents.visibility = View.GONE

            // The adapter reports taps through this lambda, so all selection logic lives in
            // onAgentSelected.
            val adapter = AgentSelectAdapter(agents) { agent ->
                onAgentSelected(agent)
            }
            rvAgents.adapter = adapter
        }
    }

    // ================================================================
    // SÉLECTION D'AGENT
    // ================================================================

    private fun onAgentSelected(agent: FieldAgent) {
        // Vérifier que l'agent est actif sur le serveur
        if (!agent.isActive()) {
            // FieldAgent.isActive decides this. An inactive agent only gets this informational
            // dialog, and no sync is started.
            AlertDialog.Builder(this)
                .setTitle("🚫 Compte inactif")
                .setMessage("Cet agent (${agent.first_name} ${agent.last_name}) n'est pas actif sur le serveur.\n\nVeuillez contacter votre administrateur pour réactiver ce compte.")
                .setPositiveButton("Compris", null)
                .show()
            return
        }

        // Construire le message de confirmation
        val message = StringBuilder().apply {
            append("📋 INFORMATIONS DE L'AGENT")
            append("\n━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            append("\n\n")
            append("👤 Nom complet: ${agent.first_name} ${agent.last_name}")
            append("\n")
            // Nullable agent fields are printed with a placeholder, so the dialog never shows the
            // word null for them.
            append("🔖 Code agent: ${agent.code ?: "N/A"}")
            append("\n")
            append("📱 Téléphone: ${agent.phone ?: "Non renseigné"}")
            append("\n")
            append("📧 Email: ${agent.email ?: "Non renseigné"}")
            append("\n")
            append("🏙️ Ville: ${agent.city ?: "Non renseigné"}")
            append("\n")
            // The campaign name falls back in order: the agent's own campaign_name, then the
            // validated campaign's name, then N/A.
            append("🎯 Campagne: ${agent.campaign_name ?: validationData?.campaign?.name ?: "N/A"}")
            append("\n\n")
            append("━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            append("\n")
            append("📊 STATUT DE SYNCHRONISATION")
            append("\n━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            append("\n\n")

            // An agent that is already synchronized gets transfer wording, but confirming still
            // calls the same startSynchronization as a fresh agent.
            if (agent.isSynchronized()) {
                append("⚠️ Statut: DÉJÀ SYNCHRONISÉ")
                append("\n")
                append("📅 Synchronisé le: ${agent.synchronized_at ?: "Date inconnue"}")
                append("\n")

                // Informations sur l'appareil
                agent.device_info?.takeIf { it.isNotBlank() }?.let { deviceInfo ->
                    try {
                        // device_info is parsed as a JSON object. Missing keys show N/A through
                        // optString, so {"manufacturer":"A","model":"B"} prints "A B" with Android
                        // N/A. A string that is not valid JSON throws and lands in the catch,
                        // which prints the raw text instead. A blank value is filtered out
                        // earlier, so nothing is appended.
                        val json = JSONObject(deviceInfo)
                        val manufacturer = json.optString("manufacturer", "N/A")
                        val model = json.optString("model", "N/A")
                        val androidVersion = json.optString("android", "N/A")

                        append("📱 Appareil actuel: $manufacturer $model")
                        append("\n")
                        append("🤖 Android: $androidVersion")
                        append("\n")
                    } catch (e: Exception) {
                        append("📱 Appareil: ${agent.device_info}")
                        append("\n")
                    }
                }

                append("\n")
                append("⚠️ En continuant, cet agent sera transféré sur ce nouvel appareil.")
                append("\n")
                append("L'ancien appareil sera automatiquement déconnecté.")
                append("\n")
            } else {
                append("✅ Statut: DISPONIBLE")
                append("\n")
                append("📱 Aucun appareil lié")
                append("\n\n")
                append("✅ Vous pouvez synchroniser cet agent sur cet appareil.")
                append("\n")
            }

            append("\n")
            append("━━━━━━━━━━━━━━━━━━━━━━━━━━━")
            append("\n")
            append("Voulez-vous continuer ?")
        }.toString()

        // Both the title and the positive button label depend on isSynchronized. Cancel simply
        // dismisses the dialog without any side effect.
        val builder = AlertDialog.Builder(this)
            .setTitle(if (agent.isSynchronized()) "⚠️ Agent déjà synchronisé" else "✅ Confirmer la synchronisation")
            .setMessage(message)
            .setPositiveButton(if (agent.isSynchronized()) "Transférer" else "Synchroniser") { _, _ ->
                startSynchronization(agent)
            }
            .setNegativeButton("Annuler", null)

        builder.show()
    }

    private fun onSupervisorSelected() {
        AlertDialog.Builder(this)
            .setTitle("🔑 Connexion Superviseur")
            .setMessage("Vous allez vous connecter en tant que superviseur de cette campagne.\n\nCampagne: ${validationData?.campaign?.name}\nSuperviseur: ${validationData?.supervisor?.name}\n\nContinuer ?")
            .setPositiveButton("Se connecter") { _, _ ->
                // Pour le superviseur, on fait la sync comme un agent mais sans agent spécifique
                startSupervisorSynchronization()
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    // ================================================================
    // SYNCHRONISATION - AGENT
    // ================================================================

    private fun startSynchronization(agent: FieldAgent) {
        // The overlay is shown on the UI thread before the worker starts, so it is already visible
        // while the network calls run.
        showLoading("Synchronisation en cours...")

        // Network work runs off the UI thread. Every view or dialog change made from inside this
        // block goes through runOnUiThread.
        thread {
            try {
                val deviceInfo = ApiService.getDeviceInfo()

                // 1. Récupérer les données de synchronisation (download)
                val syncResult = ApiService.syncDownload(
                    validationData!!.campaign_supervisor_id,
                    "agent",
                    agent.id,
                    deviceInfo
                )

                // fold runs synchronously on the worker thread. updateAgentDevice is therefore
                // called only after a successful download, and its Result is examined later on the
                // UI thread.
                syncResult.fold(
                    onSuccess = { syncData ->
                        // 2. Mettre à jour le device_info de l'agent sur le serveur
                        val updateResult = ApiService.updateAgentDevice(
                            agent.id,
                            deviceInfo,
                            true
                        )

                        runOnUiThread {
                            // Both branches call saveSyncDataLocally with the same arguments. A
                            // failed device update on the server is only logged, and the local
                            // save still proceeds.
                            updateResult.fold(
                                onSuccess = {
                                    // 3. Sauvegarder localement
                                    saveSyncDataLocally(syncData, agent, deviceInfo)
                                },
                                onFailure = { error ->
                                    Log.w(TAG, "Erreur update agent: ${error.message}")
                                    // Continuer quand même la sauvegarde locale
                                    saveSyncDataLocally(syncData, agent, deviceInfo)
                                }
                            )
                        }
                    },
                    onFailure = { error ->
                        runOnUiThread {
                            // The overlay is hidden before the error dialog so the dialog is not
                            // left behind the loading screen.
                            hideLoading()
                            showError("Erreur de synchronisation: ${error.message}")
                        }
                    }
                )

            } catch (e: Exception) {
                // Catches anything thrown on the worker thread outside the Result handling, for
                // example by getDeviceInfo, and reports it on the UI thread.
                Log.e(TAG, "Exception lors de la synchronisation", e)
                runOnUiThread {
                    hideLoading()
                    showError("Erreur: ${e.message}")
                }
            }
        }
    }

    // ================================================================
    // SYNCHRONISATION - SUPERVISEUR
    // ================================================================

    private fun startSupervisorSynchronization() {
        // The supervisor flow mirrors the agent flow, but it passes the role "supervisor" with a
        // null agent id.
        showLoading("Synchronisation superviseur en cours...")

        thread {
            try {
                val deviceInfo = ApiService.getDeviceInfo()

                // Download pour le superviseur (agentId = null)
                val syncResult = ApiService.syncDownload(
                    validationData!!.campaign_supervisor_id,
                    "supervisor",
                    null,  // Pas d'agent pour le superviseur
                    deviceInfo
                )

                // Unlike the agent path, no device-update call is made. A successful download goes
                // straight to the local save.
                syncResult.fold(
                    onSuccess = { syncData ->
                        runOnUiThread {
                            saveSupervisorSyncDataLocally(syncData)
                        }
                    },
                    onFailure = { error ->
                        runOnUiThread {
                            hideLoading()
                            showError("Erreur de synchronisation: ${error.message}")
                        }
                    }
                )

            } catch (e: Exception) {
                Log.e(TAG, "Exception lors de la synchronisation superviseur", e)
                runOnUiThread {
                    hideLoading()
                    showError("Erreur: ${e.message}")
                }
            }
        }
    }

    // ================================================================
    // SAUVEGARDE LOCALE
    // ================================================================

    private fun saveSupervisorSyncDataLocally(syncData: SyncResponse) {
        try {
            // Only the overlay message changes here, since the overlay is still visible from the
            // download step.
            showLoading("Sauvegarde des données...")

            // 1. Sauvegarder la campagne et les formulaires
            dbHelper.saveSyncedCampaign(syncData)

            // 2. Sauvegarder TOUS les agents de campagne pour le superviseur
            if (syncData.field_agents.isNotEmpty()) {
                // The supervisor stores every agent the server returned, whatever
                // isAddCampaignMode says. An empty list skips the call entirely.
                dbHelper.saveFieldAgents(syncData.field_agents)
                Log.d(TAG, "Superviseur: ${syncData.field_agents.size} agents sauvegardés")
            }

            // 3. Sauvegarder les infos du superviseur comme "user connecté"
            val supervisorId = validationData!!.supervisor.id
            val supervisorName = validationData!!.supervisor.name
            val groupCode = validationData!!.group_code

            // The supervisor's id, name and group code come from the validation data, not from the
            // sync response.
            dbHelper.setCurrentUserAsSupervisor(supervisorId, supervisorName, groupCode)

            // 4. Sauvegarder la session active
            dbHelper.setActiveCampaign(syncData.campaign.id, groupCode, syncData.campaign.name)

            // The log counts both lists from the sync response, after all the database writes
            // above have completed.
            Log.d(TAG, "Superviseur sync: ${syncData.forms.size} formulaires, ${syncData.field_agents.size} agents")

            // The overlay is hidden before the success dialog. Any exception in the writes above
            // skips this and goes to the catch instead.
            hideLoading()
            showSupervisorSuccessAndNavigate(syncData)

        } catch (e: Exception) {
            Log.e(TAG, "Erreur sauvegarde locale superviseur", e)
            hideLoading()
            showError("Erreur de sauvegarde: ${e.message}")
        }
    }

    /**
     * The dialog is non-cancelable, so the only way out is Continue, which leads to
     * navigateToDashboard.
     */
    private fun showSupervisorSuccessAndNavigate(syncData: SyncResponse) {
        AlertDialog.Builder(this)
            .setTitle("✅ Connexion réussie")
            .setMessage("Vous êtes maintenant connecté en tant que superviseur.\n\nCampagne: ${syncData.campaign.name}\nFormulaires: ${syncData.forms.size}\nAgents: ${syncData.field_agents.size}")
            .setPositiveButton("Continuer") { _, _ ->
                navigateToDashboard()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * Runs on the UI thread in a fixed order: campaign and forms, then the agent list, the agent's
     * own sync status, the current user and the active campaign. An exception at any step stops
     * the steps after it and shows a save error.
     */
    private fun saveSyncDataLocally(syncData: SyncResponse, agent: FieldAgent, deviceInfo: String) {
        try {
            showLoading("Sauvegarde des données...")

            // 1. Sauvegarder la campagne et les formulaires
            dbHelper.saveSyncedCampaign(syncData)

            // 2. Sauvegarder les agents (sauf en mode ajout de campagne)
            if (!isAddCampaignMode) {
                // In add-campaign mode the stored agent list is left untouched. Only the campaign,
                // forms, this agent's status and the session are written.
                dbHelper.saveFieldAgents(syncData.field_agents)
            }

            // 3. Mettre à jour le statut de cet agent localement
            val syncTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
            // The agent is marked synchronized locally with the same deviceInfo string sent to the
            // server. The time comes from the device clock in yyyy-MM-dd HH:mm:ss format.
            dbHelper.updateAgentSyncStatus(agent.id, true, deviceInfo, syncTime)

            // 4. Sauvegarder les infos de l'agent connecté
            val agentName = "${agent.first_name} ${agent.last_name}"
            val groupCode = validationData!!.group_code
            // The name stored for the current user is first and last name joined by one space, the
            // same form shown in the dialogs.
            dbHelper.setCurrentUserAsAgent(agent.id, agentName, groupCode)

            // 5. Sauvegarder la session active
            dbHelper.setActiveCampaign(syncData.campaign.id, groupCode, syncData.campaign.name)

            // The overlay is hidden only after every write has succeeded. The catch below hides it
            // on failure.
            hideLoading()
            showSuccessAndNavigate(syncData)

        } catch (e: Exception) {
            // A local save failure is shown as an error, but it does not undo any server-side
            // device update already sent.
            Log.e(TAG, "Erreur sauvegarde locale", e)
            hideLoading()
            showError("Erreur de sauvegarde: ${e.message}")
        }
    }

    // ================================================================
    // NAVIGATION
    // ================================================================

    private fun showSuccessAndNavigate(syncData: SyncResponse) {
        AlertDialog.Builder(this)
            .setTitle("✅ Synchronisation réussie")
            .setMessage("Vous êtes maintenant connecté en tant qu'agent.\n\nCampagne: ${syncData.campaign.name}\nFormulaires: ${syncData.forms.size}")
            .setPositiveButton("Continuer") { _, _ ->
                navigateToDashboard()
            }
            .setCancelable(false)
            .show()
    }

    /**
     * SessionManager is flagged active before the dashboard starts.
     */
    private fun navigateToDashboard() {
        // Marquer la session comme active
        SessionManager.setSessionActive(true)

        val intent = Intent(this, DashboardActivity::class.java)
        // NEW_TASK together with CLEAR_TASK removes this screen and everything before it from the
        // back stack. Back from the dashboard therefore cannot return to agent selection.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    // ================================================================
    // UI HELPERS
    // ================================================================

    private fun showLoading(message: String) {
        // Repeated calls only replace the message text on the same overlay.
        tvLoadingMessage.text = message
        loadingOverlay.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        loadingOverlay.visibility = View.GONE
    }

    /**
     * Every error message in this screen, whether from the network, an exception or the save, ends
     * up in this single dialog with an OK button.
     */
    private fun showError(message: String) {
        AlertDialog.Builder(this)
            .setTitle("Erreur")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }
}
