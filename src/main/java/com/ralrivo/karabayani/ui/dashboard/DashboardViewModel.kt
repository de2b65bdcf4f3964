/*
 * Reads the signed-in user, the active campaign, the synced campaigns, the forms and the
 * submission counts from the local database on the IO dispatcher, then publishes them as one
 * DashboardUiState through LiveData. Separate LiveData fields carry one-shot events (form
 * navigation, campaign selector), which the UI clears by calling the matching on… method. Changing
 * the active campaign and running a manual sync both write to the database first and then call
 * loadDashboardData again, so the counters refresh. The manual sync uploads each pending
 * submission through ApiService and reports the number of successful uploads through syncResult.
 */
package com.ralrivo.karabayani.ui.dashboard

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.ralrivo.karabayani.core.AppResult
import com.ralrivo.karabayani.data.local.ActiveCampaign
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.local.SyncedCampaign
import com.ralrivo.karabayani.data.models.Form
import com.ralrivo.karabayani.data.models.UserRole
import com.ralrivo.karabayani.data.remote.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel pour le Dashboard.
 * Gère l'état de l'UI et les actions utilisateur.
 */
class DashboardViewModel(application: Application) : AndroidViewModel(application) {
    
    /**
     * Built from the application context, so it can outlive any activity; every read and write in
     * this view model goes through it.
     */
    private val dbHelper = DatabaseHelper(application)
    
    // État UI
    private val _uiState = MutableLiveData(DashboardUiState())
    val uiState: LiveData<DashboardUiState> = _uiState
    
    // Navigation event
    private val _navigateToForm = MutableLiveData<Int?>()
    val navigateToForm: LiveData<Int?> = _navigateToForm
    
    // Show campaign selector
    private val _showCampaignSelector = MutableLiveData<Boolean>()
    val showCampaignSelector: LiveData<Boolean> = _showCampaignSelector
    
    // Sync result
    private val _syncResult = MutableLiveData<AppResult<Int>>()
    val syncResult: LiveData<AppResult<Int>> = _syncResult
    
    /**
     * Loading starts at construction, so the first observer sees the default loading state and
     * then the filled state.
     */
    init {
        loadDashboardData()
    }
    
    /**
     * Charge toutes les données du dashboard.
     */
    fun loadDashboardData() {
        viewModelScope.launch {
            // This runs on Main before any IO work, so observers get isLoading right away while
            // the previous data stays visible.
            _uiState.value = _uiState.value?.copy(isLoading = true)
            
            // All database reads run on IO, and LiveData.value is only assigned after switching
            // back to Main, because setting value off the main thread throws.
            withContext(Dispatchers.IO) {
                try {
                    // Charger l'utilisateur connecté
                    val currentUser = dbHelper.getCurrentUser()
                    
                    // Charger la campagne active
                    val activeCampaign = dbHelper.getActiveCampaign()
                    
                    // Charger les campagnes synchronisees
                    val syncedCampaigns = dbHelper.getSyncedCampaigns()
                    
                    val campaignsCount = syncedCampaigns.size
                    val userRole = currentUser?.userRole
                    // The display name depends on the role, with a label as fallback when the
                    // role's row is missing; a null role gives "Utilisateur", and the state then
                    // stores AGENT as the role.
                    val userName = when (userRole) {
                        UserRole.SUPERVISOR -> dbHelper.getSupervisor()?.name ?: "Superviseur"
                        UserRole.AGENT -> dbHelper.getCurrentAgent()?.fullName ?: "Agent"
                        else -> "Utilisateur"
                    }
                    // Charger les formulaires de la campagne active
                    val forms = if (activeCampaign != null) {
                        // Forms are limited to the active campaign's group code; with no active
                        // campaign, forms is empty and formsCount is 0.
                        dbHelper.getFormsByGroupCode(activeCampaign.groupCode)
                    } else {
                        emptyList()
                    }

                    // Nombre total de collectes
                    val submissions = dbHelper.getSubmissions()
                    val collectionsCount = submissions.size

                    // Statistiques de sync (en attente / brouillons / envoyées)
                    val pendingCount = dbHelper.getUnsyncedSubmissionsCount()
                    val draftsCount = dbHelper.getDraftsCount()
                    // Derived by subtraction rather than queried: for example, 10 submissions with
                    // 3 pending and 2 drafts give 5.
                    val syncedCount = submissions.size - pendingCount - draftsCount

                    // Collectes recentes
                    val recentSubmissions = loadRecentSubmissions()
                    
                    withContext(Dispatchers.Main) {
                        // Replaces the whole state, so an earlier errorMessage is cleared and
                        // the last isOnline reported by setOnlineStatus is kept.
                        _uiState.value = DashboardUiState(
                            isLoading = false,
                            userName = userName,
                            userInitials = getInitials(userName),
                            userRole = userRole ?: UserRole.AGENT,
                            isOnline = _uiState.value?.isOnline ?: true,
                            activeCampaign = activeCampaign,
                            campaignsCount = campaignsCount,
                            formsCount = forms.size,
                            collectionsCount = collectionsCount,
                            pendingCount = pendingCount,
                            draftsCount = draftsCount,
                            syncedCount = syncedCount,
                            forms = forms,
                            recentSubmissions = recentSubmissions
                        )
                    }
                    
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        // On failure only isLoading and errorMessage change, so the previously
                        // loaded counters and lists stay on screen.
                        _uiState.value = _uiState.value?.copy(
                            isLoading = false,
                            errorMessage = e.message
                        )
                    }
                }
            }
        }
    }
    
    /**
     * Change la campagne active.
     */
    fun setActiveCampaign(campaign: SyncedCampaign) {
        // The database write runs on IO, and the reload is started from Main because
        // loadDashboardData sets the loading state synchronously before its own IO switch.
        viewModelScope.launch(Dispatchers.IO) {
            dbHelper.setActiveCampaign(campaign.campaignId, campaign.groupCode, campaign.campaignName)
            
            withContext(Dispatchers.Main) {
                loadDashboardData()
            }
        }
    }
    
    /**
     * Retourne les campagnes synchronisees disponibles.
     */
    fun getSyncedCampaigns(): List<SyncedCampaign> {
        // Unlike the loaders, this reads the database on the caller's thread, with no dispatcher
        // switch.
        return dbHelper.getSyncedCampaigns()
    }
    
    /**
     * Ouvre un formulaire pour la collecte.
     */
    fun openForm(formId: Int) {
        // The id stays in the LiveData until onFormNavigated sets it to null, and LiveData replays
        // its last value to new observers, so the observer must ignore null and reset the value
        // after navigating.
        _navigateToForm.value = formId
    }
    
    /**
     * Reset navigation event.
     */
    fun onFormNavigated() {
        _navigateToForm.value = null
    }
    
    /**
     * Demande l'affichage du selecteur de campagne.
     */
    fun requestCampaignSelector() {
        // This stays true until onCampaignSelectorShown sets it back to false; otherwise a
        // re-subscribing observer would show the selector again.
        _showCampaignSelector.value = true
    }
    
    /**
     * Reset campaign selector event.
     */
    fun onCampaignSelectorShown() {
        _showCampaignSelector.value = false
    }

    /**
     * Met a jour l'etat de connectivite (UI).
     */
    fun setOnlineStatus(isOnline: Boolean) {
        // Only isOnline changes, and loadDashboardData copies the current isOnline into each
        // rebuilt state, so the value survives reloads.
        _uiState.value = _uiState.value?.copy(isOnline = isOnline)
    }

    /**
     * Sync manuel des formulaires en attente.
     */
    fun syncPendingSubmissions() {
        viewModelScope.launch {
            // Set on Main before the IO work starts, so the UI can show progress at once.
            _syncResult.value = AppResult.Loading

            withContext(Dispatchers.IO) {
                try {
                    val pending = dbHelper.getUnsyncedSubmissionsWithFormDetails()
                    val activeCampaign = dbHelper.getActiveCampaign()
                    // Each pending submission is sent with its form's group code; the active
                    // campaign's code (or "" without one) is used only for a form that has none.
                    val syncGroupCode = activeCampaign?.groupCode ?: ""
                    // Only uploads whose result isSuccess are counted; a failed result throws
                    // nothing and leaves that submission unmarked, so the next call picks it up
                    // again.
                    var successCount = 0

                    for (submission in pending) {
                        val result = ApiService.uploadSubmissionWithFiles(
                            context = getApplication(),
                            submissionId = submission.id,
                            formId = submission.formId,
                            agentId = submission.agentId,
                            groupCode = submission.groupCode ?: syncGroupCode,
                            jsonData = submission.jsonData ?: "{}",
                            latitude = submission.latitude,
                            longitude = submission.longitude,
                            collectedAt = submission.collectedAt
                        )

                        // A submission is marked as synced only after its upload succeeds, so an
                        // interrupted run never marks one that was not sent.
                        if (result.isSuccess) {
                            dbHelper.markSubmissionAsSynced(submission.id)
                            successCount++
                        }
                    }

                    withContext(Dispatchers.Main) {
                        // This reports success even when some uploads failed or nothing was
                        // pending: for example, 4 pending with 3 uploaded gives success(3), and
                        // none pending gives success(0).
                        _syncResult.value = AppResult.success(successCount)
                        // Recharger le dashboard (compteurs + dernières collectes)
                        loadDashboardData()
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        // An exception stops the loop, but submissions already marked stay marked;
                        // the dashboard is not reloaded on this path.
                        _syncResult.value = AppResult.error(e)
                    }
                }
            }
        }
    }
    
    /**
     * Charge les dernieres collectes.
     */
    private fun loadRecentSubmissions(): List<SubmissionItem> {
        return try {
            // Loads the five most recent submissions with one form lookup each; a missing form
            // gives a title such as "Formulaire #7" for formId 7. A draft is labelled "draft" even
            // if it is also synced.
            dbHelper.getRecentSubmissions(5).map { submission ->
                val form = dbHelper.getFormById(submission.formId)
                SubmissionItem(
                    id = submission.id,
                    formTitle = form?.title ?: "Formulaire #". plus(submission.formId),
                    collectedAt = submission.collectedAt ?: "",
                    status = when {
                        submission.isDraft -> "draft"
                        submission.isSynced -> "synced"
                        else -> "pending"
                    },
                    isSynced = submission.isSynced
                )
            }
        } catch (e: Exception) {
            // Any failure here yields an empty list, so the rest of the dashboard still loads.
            emptyList()
        }
    }
    
    // Initiales des deux premiers mots du nom, "U" si aucune
    private fun getInitials(name: String): String {
        // For example, "jean paul martin" gives "JP", and a blank name gives "U"; splitting on a
        // single space with the filter makes repeated spaces harmless.
        return name.split(" ")
            .filter { it.isNotBlank() }
            .take(2)
            .mapNotNull { it.firstOrNull()?.uppercaseChar() }
            .joinToString("")
            .ifEmpty { "U" }
    }
    
    // Etats UI
    data class DashboardUiState(
        val isLoading: Boolean = true,
        val userName: String = "",
        val userInitials: String = "",
        val userRole: UserRole = UserRole.AGENT,
        val isOnline: Boolean = true,
        val activeCampaign: ActiveCampaign? = null,
        val campaignsCount: Int = 0,
        val formsCount: Int = 0,
        val collectionsCount: Int = 0,
        val pendingCount: Int = 0,
        val draftsCount: Int = 0,
        val syncedCount: Int = 0,
        val forms: List<Form> = emptyList(),
        val recentSubmissions: List<SubmissionItem> = emptyList(),
        val errorMessage: String? = null
    )
    
    /**
     * One row of the recent-collections list; status holds "draft", "synced" or "pending", as set
     * in loadRecentSubmissions.
     */
    data class SubmissionItem(
        val id: Long,
        val formTitle: String,
        val collectedAt: String,
        val status: String,
        val isSynced: Boolean
    )
}
