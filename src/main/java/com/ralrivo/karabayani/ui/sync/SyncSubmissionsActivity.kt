/*
 * Lists the current user's pending collections, with database counters, a form filter and
 * multi-selection, and sends them to the server with visible progress. loadData reads the local
 * database and rebuilds the list. The buttons, the list and the retry action all lead to
 * executeSmartSync. That method resets the run's counters, shows a progress dialog built in code,
 * and starts a thread that runs SmartSyncTask with this activity. Each item goes through
 * syncSubmissionWithRetry, which either updates an existing server record or uploads a new one.
 * The volatile isSyncing flag is read by the worker and cleared by the cancel confirmation, and
 * the counters and failure list feed the result dialog.
 */
package com.ralrivo.karabayani.ui.sync

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputLayout
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.local.Submission
import com.ralrivo.karabayani.data.models.Form
import com.ralrivo.karabayani.data.remote.ApiService
import com.ralrivo.karabayani.ui.submissions.SubmissionDetailActivity
import com.ralrivo.karabayani.utils.LocaleManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * SyncSubmissionsActivity - Écran de synchronisation intelligente
 *
 * Fonctionnalités:
 * - Visualisation des collectes en attente
 * - Filtre par formulaire
 * - Synchronisation avec feedback en temps réel
 * - Reprise automatique en cas d'erreur
 * - Sélection multiple
 */
class SyncSubmissionsActivity : AppCompatActivity() {

    /**
     * Constants for the retry loop in syncSubmissionWithRetry and the log tag used by its
     * messages.
     */
    companion object {
        private const val TAG = "SyncActivity"
        /**
         * Number of tries per collection. With 3, a collection is recorded as failed only after
         * three failed requests or three network checks without a connection.
         */
        private const val MAX_RETRY_ATTEMPTS = 3
        /**
         * Base wait in milliseconds. After a failed request the wait grows with the attempt
         * number, so it is 2000 ms after try 1 and 4000 ms after try 2. A missing connection
         * always waits this fixed 2000 ms.
         */
        private const val RETRY_DELAY_MS = 2000L
    }

    /**
     * Internal visibility lets other classes in the module use the same helper. It is created in
     * onCreate before any method that reads the database runs.
     */
    internal lateinit var dbHelper: DatabaseHelper
    private lateinit var toolbar: MaterialToolbar
    private lateinit var tvPendingCount: TextView
    private lateinit var tvDraftsCount: TextView
    private lateinit var tvSyncedCount: TextView
    private lateinit var rvSubmissions: RecyclerView
    private lateinit var layoutEmpty: View
    private lateinit var layoutSyncProgress: View
    private lateinit var tvSyncStatus: TextView
    private lateinit var progressSync: ProgressBar
    private lateinit var btnSyncAll: MaterialButton
    private lateinit var tilFormFilter: TextInputLayout
    private lateinit var actvFormFilter: AutoCompleteTextView

    // Sélection multiple
    private lateinit var btnSelectMode: MaterialButton
    private lateinit var cardSelectionActions: MaterialCardView
    private lateinit var btnCancelSelection: ImageButton
    private lateinit var tvSelectionCount: TextView
    private lateinit var btnSelectAll: MaterialButton
    private lateinit var btnSendSelected: MaterialButton

    /**
     * Null whenever the filtered list is empty. Every use goes through a safe call, so the
     * selection buttons do nothing when there is no adapter.
     */
    private var adapter: SubmissionsAdapter? = null
    /**
     * Pending collections for the current group code, narrowed by selectedFormId when a form is
     * chosen. loadData rebuilds it on every call.
     */
    private var submissions: List<Submission> = emptyList()
    private var allForms: List<Form> = emptyList()
    /**
     * Null means "all forms". Otherwise it holds the id of the form picked in the dropdown.
     */
    private var selectedFormId: Int? = null

    // Sync state
    @Volatile internal var isSyncing = false
    /**
     * Handle on the worker started by executeSmartSync. It is kept after a cancel so that a new
     * run can be refused while the old thread is still alive.
     */
    private var syncThread: Thread? = null
    /**
     * These run counters are internal, so other classes in the module can read and advance them.
     * executeSmartSync zeroes them at the start of each run, and showSyncResultDialog reads them.
     */
    internal var currentSyncIndex = 0
    internal var totalToSync = 0
    internal var successCount = 0
    /**
     * Each pair is a collection and the last error message recorded for it after all its tries. It
     * feeds the result dialog and the "Réessayer" action.
     */
    private val failedSubmissions = mutableListOf<Pair<Submission, String>>()

    // Handler pour UI updates
    private val handler = Handler(Looper.getMainLooper())

    // Dialog de progression
    private var syncDialog: Dialog? = null

    /**
     * Resources and strings of this screen are resolved through the context returned by
     * LocaleManager.wrapContext rather than through the raw base context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sync_submissions)

        dbHelper = DatabaseHelper(this)

        // The order matters. The views must be bound before the toolbar, listeners and back
        // handler use them, and loadData fills those views last.
        initViews()
        setupToolbar()
        setupListeners()
        setupBackPressHandler()
        loadData()
    }

    /**
     * While a run is active, back asks for confirmation instead of leaving the screen.
     */
    private fun setupBackPressHandler() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (isSyncing) {
                    showCancelSyncConfirmation()
                } else {
                    // The callback is disabled before the dispatcher is re-invoked. Otherwise the
                    // dispatcher would call this same callback again instead of doing the default
                    // back action.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })
    }

    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        tvPendingCount = findViewById(R.id.tvPendingCount)
        tvDraftsCount = findViewById(R.id.tvDraftsCount)
        tvSyncedCount = findViewById(R.id.tvSyncedCount)
        rvSubmissions = findViewById(R.id.rvSubmissions)
        layoutEmpty = findViewById(R.id.layoutEmpty)
        layoutSyncProgress = findViewById(R.id.layoutSyncProgress)
        tvSyncStatus = findViewById(R.id.tvSyncStatus)
        progressSync = findViewById(R.id.progressSync)
        btnSyncAll = findViewById(R.id.btnSyncAll)
        tilFormFilter = findViewById(R.id.tilFormFilter)
        actvFormFilter = findViewById(R.id.actvFormFilter)

        // Éléments de sélection multiple
        btnSelectMode = findViewById(R.id.btnSelectMode)
        cardSelectionActions = findViewById(R.id.cardSelectionActions)
        btnCancelSelection = findViewById(R.id.btnCancelSelection)
        tvSelectionCount = findViewById(R.id.tvSelectionCount)
        btnSelectAll = findViewById(R.id.btnSelectAll)
        btnSendSelected = findViewById(R.id.btnSendSelected)

        rvSubmissions.layoutManager = LinearLayoutManager(this)
    }

    /**
     * The toolbar's up arrow follows the same rule as the back button: it confirms a cancel during
     * a run and closes the screen otherwise.
     */
    private fun setupToolbar() {
        toolbar.setNavigationOnClickListener {
            if (isSyncing) {
                showCancelSyncConfirmation()
            } else {
                finish()
            }
        }
    }

    private fun setupListeners() {
        // Repeated taps during a run are ignored. executeSmartSync also refuses to start while the
        // previous thread is alive.
        btnSyncAll.setOnClickListener {
            if (!isSyncing) {
                startSmartSync()
            }
        }

        // Mode sélection
        btnSelectMode.setOnClickListener {
            toggleSelectionMode()
        }

        // This leaves selection mode without clearing anything beyond hiding the action card. What
        // the adapter does with its own selection is left to the adapter.
        btnCancelSelection.setOnClickListener {
            adapter?.isSelectionMode = false
            cardSelectionActions.visibility = View.GONE
        }

        btnSelectAll.setOnClickListener {
            adapter?.selectAll()
        }

        // The list is read from the adapter before any check. An absent adapter counts as an empty
        // selection, so only the toast is shown.
        btnSendSelected.setOnClickListener {
            val selected = adapter?.selectedSubmissions ?: emptyList()
            if (selected.isEmpty()) {
                Toast.makeText(this, "Aucune collecte sélectionnée", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The group code sent with new uploads comes from the current user. Without a user
            // nothing is sent.
            val currentUser = dbHelper.getCurrentUser()
            if (currentUser == null) {
                Toast.makeText(this, "Utilisateur non connecté", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Confirmation before sending. Accepting closes selection mode first, so the list is
            // not in selection state while the run shows its dialog.
            AlertDialog.Builder(this)
                .setTitle("📤 Envoyer les collectes")
                .setMessage("Voulez-vous envoyer ${selected.size} collecte(s) au serveur ?")
                .setPositiveButton("Envoyer") { _, _ ->
                    adapter?.isSelectionMode = false
                    cardSelectionActions.visibility = View.GONE
                    // This skips the network check and the confirmation with a size estimate used
                    // by startSmartSync. It goes straight to the run with the selected items.
                    executeSmartSync(selected, currentUser.groupCode)
                }
                .setNegativeButton("Annuler", null)
                .show()
        }
    }

    /**
     * This flips the adapter's mode and shows or hides the action card to match. With no adapter,
     * which is the case when the list is empty, nothing happens.
     */
    private fun toggleSelectionMode() {
        adapter?.let { adpt ->
            adpt.isSelectionMode = !adpt.isSelectionMode
            if (adpt.isSelectionMode) {
                cardSelectionActions.visibility = View.VISIBLE
                tvSelectionCount.text = "0 sélectionné(s)"
            } else {
                cardSelectionActions.visibility = View.GONE
            }
        }
    }

    /**
     * Called by the adapter with the new count. The card is only ever shown here, never hidden, so
     * hiding it is left to the cancel and send actions.
     */
    private fun updateSelectionUI(count: Int) {
        tvSelectionCount.text = "$count sélectionné(s)"
        // Afficher les actions dès qu'une sélection existe
        if (count > 0 && adapter?.isSelectionMode == true) {
            cardSelectionActions.visibility = View.VISIBLE
        }
    }

    /**
     * This rebuilds the dropdown on every loadData so that it tracks the forms currently in the
     * database.
     */
    private fun setupFormFilter() {
        // Entry 0 is the "all forms" item. Entry n maps to allForms[n - 1].
        val formNames = mutableListOf("Tous les formulaires")
        formNames.addAll(allForms.map { it.title })

        val filterAdapter = ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, formNames)
        actvFormFilter.setAdapter(filterAdapter)

        // Position 0 clears the filter. For example, position 3 selects allForms[2].id. Any
        // out-of-range position also yields null, which means no filter.
        actvFormFilter.setOnItemClickListener { _, _, position, _ ->
            selectedFormId = if (position == 0) null else allForms.getOrNull(position - 1)?.id
            loadData()
        }
    }

    // ========================================
    // SYNCHRONISATION INTELLIGENTE
    // ========================================

    /**
     * Vérifie la disponibilité de la connexion réseau
     */
    private fun isNetworkAvailable(): Boolean {
        // This returns false when there is no active network or its capabilities cannot be read.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        // The check looks only at the INTERNET capability of the active network. It is repeated
        // before every send attempt.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Détermine le type de réseau
     */
    private fun getNetworkType(): String {
        // The label shown in the sync confirmation is derived from the same active-network lookup
        // as isNetworkAvailable.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return "Aucune connexion"
        val capabilities = cm.getNetworkCapabilities(network) ?: return "Inconnue"

        // Wi-Fi is tested first, so a network that reports both Wi-Fi and cellular transport is
        // shown as "WiFi".
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Données mobiles"
            else -> "Autre"
        }
    }

    /**
     * Lance la synchronisation intelligente
     */
    private fun startSmartSync() {
        // The "Synchroniser tout" path has three gates in order: the network, the current user,
        // then at least one pending item. Each gate stops with a dialog or a toast.
        if (!isNetworkAvailable()) {
            showNoConnectionDialog()
            return
        }

        val currentUser = dbHelper.getCurrentUser()
        if (currentUser == null) {
            Toast.makeText(this, "Utilisateur non connecté", Toast.LENGTH_SHORT).show()
            return
        }

        // Only items of the user's group code that report isPending are sent. This is the same set
        // loadData lists before the form filter is applied.
        val pendingSubmissions = dbHelper.getSubmissionsByGroupCode(currentUser.groupCode).filter { it.isPending() }
        if (pendingSubmissions.isEmpty()) {
            Toast.makeText(this, "Aucune donnée à synchroniser", Toast.LENGTH_SHORT).show()
            return
        }

        // Afficher la confirmation avant de démarrer
        showSyncConfirmationDialog(pendingSubmissions, currentUser.groupCode)
    }

    /**
     * Dialog de confirmation avec estimation
     */
    private fun showSyncConfirmationDialog(
        pendingSubmissions: List<Submission>,
        groupCode: String
    ) {
        // The network label and the media estimate are computed once, when the dialog is built.
        // They are not refreshed if the connection changes while it is open.
        val networkType = getNetworkType()
        // The size line is shown only when the estimate is positive, which means at least one
        // collection's JSON is longer than 10000 characters.
        val totalMediaSize = estimateMediaSize(pendingSubmissions)

        val message = buildString {
            appendLine("📊 ${pendingSubmissions.size} collecte(s) à synchroniser")
            appendLine("📶 Connexion: $networkType")
            if (totalMediaSize > 0) {
                appendLine("📎 Fichiers: ~${formatSize(totalMediaSize)}")
            }
            appendLine()
            appendLine("⚡ La synchronisation protège vos données:")
            appendLine("• Reprise automatique en cas d'erreur")
            appendLine("• Sauvegarde locale préservée")
            // The stated number of tries comes from MAX_RETRY_ATTEMPTS, so the text stays in step
            // with the loop in syncSubmissionWithRetry.
            appendLine("• Retry intelligent (max $MAX_RETRY_ATTEMPTS essais)")
        }

        AlertDialog.Builder(this)
            .setTitle("🔄 Synchronisation")
            .setMessage(message)
            .setPositiveButton("Démarrer") { _, _ ->
                executeSmartSync(pendingSubmissions, groupCode)
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    /**
     * Estime la taille totale des médias base64 (en octets)
     */
    private fun estimateMediaSize(submissions: List<Submission>): Long {
        // The estimate is built only from the length of each collection's JSON text. A null JSON
        // counts as 0 characters.
        var totalSize = 0L
        for (submission in submissions) {
            // For example, a 20000-character JSON adds 15000 bytes. A 9000-character JSON adds
            // nothing because it is at or below the threshold.
            val jsonLength = submission.jsonData?.length ?: 0
            // Détecter les chaînes base64 (généralement > 10000 caractères)
            if (jsonLength > 10000) {
                // Estimation: base64 est ~33% plus grand que le binaire original
                totalSize += (jsonLength * 0.75).toLong()
            }
        }
        // The result is in bytes and is passed to formatSize for display.
        return totalSize
    }

    /**
     * Exécute la synchronisation avec feedback
     */
    private fun executeSmartSync(
        pendingSubmissions: List<Submission>,
        groupCode: String
    ) {
        // While a cancelled run's thread is still ending, a new run is refused with a message;
        // the user starts it again once that thread has stopped.
        if (syncThread?.isAlive == true) {
            // The old thread is still alive here. isSyncing is left unchanged, so the cancelled
            // state of the previous run is kept.
            Toast.makeText(this, "Synchronisation précédente en cours d'arrêt", Toast.LENGTH_SHORT).show()
            return
        }
        // Each accepted call starts a fresh run: totals, counters and the failure list are reset,
        // so a retry run reports only its own items.
        isSyncing = true
        // totalToSync is the size of the list passed in. For a single item or a retry, that is the
        // subset, not the whole pending list.
        totalToSync = pendingSubmissions.size
        currentSyncIndex = 0
        successCount = 0
        failedSubmissions.clear()

        // Afficher le dialog de progression
        showSyncProgressDialog()

        // Thread de synchronisation : SmartSyncTask marque chaque collecte envoyée et s'arrête à l'annulation
        syncThread = thread(block = SmartSyncTask(pendingSubmissions, this, groupCode))
    }

    /**
     * Synchronise une soumission avec retry automatique
     */
    internal fun syncSubmissionWithRetry(
        submission: Submission,
        groupCode: String
    ): Boolean {
        // This holds the message of the most recent failed try. It is what gets stored in
        // failedSubmissions if every try fails.
        var lastError = ""

        // Déterminer le type d'opération
        val isModifiedSubmission = submission.isModified && submission.serverId != null

        // Debug trace of the choice between updating a server record and inserting a new one, with
        // the fields that decide it.
        Log.d(TAG, "╔════════════════════════════════════════")
        Log.d(TAG, "║ Soumission #${submission.id}")
        Log.d(TAG, "║ isModified: ${submission.isModified}")
        Log.d(TAG, "║ serverId: ${submission.serverId}")
        Log.d(TAG, "║ modifiedBy: ${submission.modifiedBy}")
        Log.d(TAG, "║ → isModifiedSubmission: $isModifiedSubmission")
        Log.d(TAG, "║ → Action: ${if (isModifiedSubmission) "UPDATE" else "INSERT"}")
        Log.d(TAG, "╚════════════════════════════════════════")

        // This method sleeps on the calling thread between tries. Calling it on the main thread
        // would freeze the UI for up to 6000 ms of waits per collection.
        for (attempt in 1..MAX_RETRY_ATTEMPTS) {
            // The cancel confirmation clears isSyncing. The flag is checked at the start of each
            // try, so a request already in flight still completes. A cancelled item returns false
            // without being added to failedSubmissions.
            if (!isSyncing) return false
            try {
                // Vérifier la connexion avant chaque tentative
                if (!isNetworkAvailable()) {
                    // A lost connection uses up one try without contacting the server. It waits
                    // the fixed delay even after the last try.
                    lastError = "Connexion perdue"
                    Thread.sleep(RETRY_DELAY_MS)
                    continue
                }

                // Mettre à jour l'UI
                val statusText = if (isModifiedSubmission) {
                    // For example, the second update try shows "Mise à jour 2/3...". First tries
                    // show a plain message without the counter.
                    if (attempt > 1) "Mise à jour ${attempt}/$MAX_RETRY_ATTEMPTS..."
                    else "Mise à jour sur le serveur..."
                } else {
                    if (attempt > 1) "Tentative $attempt/$MAX_RETRY_ATTEMPTS..."
                    else "Envoi des données..."
                }

                // The index shown is currentSyncIndex as it stands when the try starts. The code
                // that drives the run owns that index.
                updateSyncDialogProgress(
                    currentSyncIndex,
                    totalToSync,
                    statusText,
                    "Collecte #${submission.id}${if (isModifiedSubmission) " (modifiée)" else ""}"
                )

                // Choisir entre mise à jour (modification) et envoi (nouveau)
                val result: Result<Unit> = if (isModifiedSubmission) {
                    // MODE MISE À JOUR
                    Log.d(TAG, "🔄 UPDATE soumission modifiée #${submission.id} (server_id=${submission.serverId})")

                    // serverId is non-null here because isModifiedSubmission requires it. Missing
                    // fields fall back to "{}" for the data, "Superviseur" for the author and the
                    // current device time as "yyyy-MM-dd HH:mm:ss" with Locale.US digits.
                    ApiService.updateModifiedSubmission(
                        submission.serverId!!,
                        submission.jsonData ?: "{}",
                        submission.modifiedBy ?: "Superviseur",
                        submission.modifiedAt
                            ?: SimpleDateFormat(
                                "yyyy-MM-dd HH:mm:ss",
                                Locale.US
                            ).format(Date()),
                        submission.latitude,
                        submission.longitude
                    ).fold(
                        onSuccess = { Result.success(Unit) },
                        onFailure = { Result.failure(it) }
                    )
                } else {
                    // MODE NOUVEAU
                    ApiService.uploadSubmissionWithFiles(
                        this,
                        submission.id,
                        submission.formId,
                        submission.agentId,
                        groupCode,
                        submission.jsonData ?: "{}",
                        submission.latitude,
                        submission.longitude,
                        submission.collectedAt
                    ) { current, total, fileName ->
                        runOnUiThread {
                            updateSyncDialogFileProgress(current, total, fileName)
                        }
                    }.fold(
                        onSuccess = { Result.success(Unit) },
                        onFailure = { Result.failure(it) }
                    )
                }

                // Both branches were folded into Result<Unit>, so a single null test on the
                // exception tells success from failure.
                val exception = result.exceptionOrNull()

                // The first successful try returns at once. Any remaining tries and delays are
                // skipped.
                if (exception == null) {
                    return true
                }

                // A failure without a message is stored as "Erreur inconnue", so the result dialog
                // always has text to show.
                lastError = exception.message ?: "Erreur inconnue"
                Log.w(TAG, "Tentative $attempt échouée pour #${submission.id}: $lastError")

                // Attendre avant retry
                if (attempt < MAX_RETRY_ATTEMPTS) {
                    // The backoff is linear. The wait is 2000 ms after try 1 and 4000 ms after try
                    // 2, and there is no wait after the last try.
                    Thread.sleep(RETRY_DELAY_MS * attempt)
                }

            } catch (e: Exception) {
                // Exceptions thrown while preparing or sending, including by the sleeps inside the
                // try, count as a failed try with the same backoff as a failed result.
                lastError = e.message ?: "Erreur système"
                Log.e(TAG, "Exception sync #${submission.id}: $lastError", e)

                if (attempt < MAX_RETRY_ATTEMPTS) {
                    Thread.sleep(RETRY_DELAY_MS * attempt)
                }
            }
        }

        // Échec après tous les retry
        failedSubmissions.add(submission to lastError)
        // The item is recorded only after every try has failed. An item that returned early
        // because of a cancel is never recorded here.
        Log.e(TAG, "✗ Échec définitif pour #${submission.id}: $lastError")
        return false
    }

    // ========================================
    // UI DIALOGS
    // ========================================

    /**
     * Dialog de progression
     */
    private fun showSyncProgressDialog() {
        // This may be called from any thread. The dialog is built on the main thread, and any
        // dialog left from an earlier run is dismissed before the new one replaces it.
        runOnUiThread {
            syncDialog?.dismiss()

            syncDialog = Dialog(this).apply {
                requestWindowFeature(Window.FEATURE_NO_TITLE)
                // The dialog cannot be closed by the back key or by touching outside it.
                // Cancelling is only possible through its "Annuler" button and the confirmation.
                setCancelable(false)
                setCanceledOnTouchOutside(false)

                val container = LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER
                    setPadding(60, 60, 60, 60)
                    setBackgroundResource(R.drawable.bg_dialog_rounded)

                    // Icône animée
                    addView(TextView(context).apply {
                        text = "🔄"
                        textSize = 48f
                        gravity = Gravity.CENTER
                        // These tags are how the update methods find each view later. Each tag
                        // string must match the one used in the findViewWithTag calls.
                        tag = "iconSync"
                    })

                    // Titre
                    addView(TextView(context).apply {
                        text = "Synchronisation en cours"
                        textSize = 18f
                        setTextColor(ContextCompat.getColor(context, R.color.form_text_primary))
                        gravity = Gravity.CENTER
                        setPadding(0, 24, 0, 16)
                        tag = "tvTitle"
                    })

                    // Barre de progression
                    addView(ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                        // The horizontal style is needed so that max and progress are drawn as a
                        // bar. updateSyncDialogProgress later replaces max with the item count.
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply { setMargins(0, 16, 0, 16) }
                        max = 100
                        progress = 0
                        tag = "progressBar"
                    })

                    // Statut
                    addView(TextView(context).apply {
                        // This text is later rewritten as "current / total", for example "2 / 5".
                        text = "0 / 0"
                        textSize = 14f
                        setTextColor(ContextCompat.getColor(context, R.color.form_text_secondary))
                        gravity = Gravity.CENTER
                        tag = "tvProgress"
                    })

                    // Message détaillé
                    addView(TextView(context).apply {
                        text = "Préparation..."
                        textSize = 12f
                        setTextColor(ContextCompat.getColor(context, R.color.form_text_secondary))
                        gravity = Gravity.CENTER
                        setPadding(0, 8, 0, 0)
                        tag = "tvStatus"
                    })

                    // Info fichier (masqué par défaut)
                    addView(TextView(context).apply {
                        // Hidden until an upload reports file progress. Each new item hides it
                        // again.
                        text = ""
                        textSize = 11f
                        setTextColor(ContextCompat.getColor(context, R.color.primary))
                        gravity = Gravity.CENTER
                        setPadding(0, 8, 0, 0)
                        tag = "tvFileInfo"
                        visibility = View.GONE
                    })

                    // Bouton annuler
                    addView(MaterialButton(context).apply {
                        text = "Annuler"
                        setBackgroundColor(android.graphics.Color.TRANSPARENT)
                        setTextColor(ContextCompat.getColor(context, R.color.form_text_secondary))
                        setPadding(0, 24, 0, 0)
                        // This only asks for confirmation. The run stops through the isSyncing
                        // flag that the confirmation clears.
                        setOnClickListener { showCancelSyncConfirmation() }
                    })
                }

                // The transparent window background lets the rounded background drawable of the
                // container show as the dialog's shape.
                setContentView(container)
                window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
                // The width is 85 percent of the screen. For example, on a screen 1080 pixels wide
                // the dialog is 918 pixels wide.
                window?.setLayout(
                    (resources.displayMetrics.widthPixels * 0.85).toInt(),
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }

            // The icon animation starts only after the dialog is shown, because its loop stops as
            // soon as the dialog is not showing.
            syncDialog?.show()

            // Animation de rotation
            animateSyncIcon()
        }
    }

    /**
     * Animation de l'icône de synchronisation
     */
    private fun animateSyncIcon() {
        syncDialog?.let { dialog ->
            val iconView = dialog.findViewById<TextView>(
                dialog.window?.decorView?.findViewWithTag<View>("iconSync")?.id ?: return
            )
        }

        // The loop adds 30 degrees every 100 ms, so it makes a full turn in 1.2 s. It stops
        // rescheduling itself once the dialog is hidden or isSyncing is false.
        var rotation = 0f
        val runnable = object : Runnable {
            override fun run() {
                if (syncDialog?.isShowing == true && isSyncing) {
                    rotation += 30f
                    syncDialog?.window?.decorView?.findViewWithTag<TextView>("iconSync")
                        ?.rotation = rotation
                    // The runnable is posted on the main-looper handler. onDestroy removes these
                    // pending posts.
                    handler.postDelayed(this, 100)
                }
            }
        }
        handler.post(runnable)
    }

    /**
     * Met à jour la progression du dialog
     */
    internal fun updateSyncDialogProgress(current: Int, total: Int, status: String, submissionInfo: String) {
        // Posted to the main thread because it is called while items are being sent. It does
        // nothing if the dialog has already been dismissed.
        runOnUiThread {
            val dialog = syncDialog ?: return@runOnUiThread
            val root = dialog.window?.decorView ?: return@runOnUiThread

            root.findViewWithTag<ProgressBar>("progressBar")?.apply {
                // The bar uses the item count as its maximum. For example, total 5 and current 2
                // fill it to 40 percent.
                max = total
                progress = current
            }

            root.findViewWithTag<TextView>("tvProgress")?.text = "$current / $total"
            root.findViewWithTag<TextView>("tvStatus")?.text = "$status\n$submissionInfo"

            // Masquer le file info par défaut
            root.findViewWithTag<TextView>("tvFileInfo")?.visibility = View.GONE
        }
    }

    /**
     * Met à jour l'info fichier pendant l'upload
     * Affiche le fichier en cours: "📎 Fichier 2/4: photo123.jpg"
     */
    private fun updateSyncDialogFileProgress(current: Int, total: Int, fileName: String) {
        // It does nothing when the dialog is gone. For example, a file update arriving after a
        // cancel is dropped.
        runOnUiThread {
            val dialog = syncDialog ?: return@runOnUiThread
            val root = dialog.window?.decorView ?: return@runOnUiThread

            root.findViewWithTag<TextView>("tvFileInfo")?.apply {
                visibility = View.VISIBLE
                // Names longer than 25 characters are cut to 22 and followed by "...". A
                // 30-character name therefore shows as 25 characters, and a name of exactly 25
                // characters is kept whole.
                val shortName = if (fileName.length > 25) fileName.take(22) + "..." else fileName
                text = "📎 Fichier $current/$total: $shortName"
            }
        }
    }

    /**
     * Ferme le dialog de synchronisation
     */
    internal fun dismissSyncDialog() {
        // The field is set to null so that the update methods and the icon loop treat the dialog
        // as gone.
        runOnUiThread {
            syncDialog?.dismiss()
            syncDialog = null
        }
    }

    /**
     * Affiche le résultat de la synchronisation
     */
    internal fun showSyncResultDialog() {
        // This builds an AlertDialog, so it must run on the main thread. It reads the counters and
        // failures left by the run.
        val failCount = failedSubmissions.size

        // The result is chosen from the two counts. No failures gives success. Some failures with
        // at least one success gives a partial result. Otherwise it is a failure. For example, 3
        // sent out of 4 gives "⚠️ Synchronisation partielle".
        val icon = when {
            failCount == 0 -> "✅"
            successCount > 0 -> "⚠️"
            else -> "❌"
        }

        val title = when {
            failCount == 0 -> "Synchronisation réussie"
            successCount > 0 -> "Synchronisation partielle"
            else -> "Échec de synchronisation"
        }

        val message = buildString {
            appendLine("$successCount/$totalToSync collecte(s) synchronisée(s)")

            if (failCount > 0) {
                appendLine()
                appendLine("❌ $failCount erreur(s):")
                // At most five failures are listed. With 7 failures, five lines are shown followed
                // by "... et 2 autre(s)".
                failedSubmissions.take(5).forEach { (submission, error) ->
                    appendLine("• #${submission.id}: $error")
                }
                if (failCount > 5) {
                    appendLine("... et ${failCount - 5} autre(s)")
                }
                appendLine()
                appendLine("💡 Les données non synchronisées sont")
                appendLine("   conservées localement et pourront")
                appendLine("   être renvoyées ultérieurement.")
            }
        }

        AlertDialog.Builder(this)
            .setTitle("$icon $title")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .apply {
                // The retry button is offered only when something failed.
                if (failCount > 0) {
                    setNeutralButton("Réessayer") { _, _ ->
                        retryFailedSubmissions()
                    }
                }
            }
            .show()
    }

    /**
     * Réessaie les soumissions échouées
     */
    private fun retryFailedSubmissions() {
        // It returns early when there is nothing to retry or no current user.
        if (failedSubmissions.isEmpty()) return

        val currentUser = dbHelper.getCurrentUser() ?: return
        // The collections are copied out before clearing, because executeSmartSync clears the same
        // list when it starts.
        val toRetry = failedSubmissions.map { it.first }
        failedSubmissions.clear()

        // The retry is a fresh run over the failed items only, so its totals and result dialog
        // cover just those items.
        executeSmartSync(toRetry, currentUser.groupCode)
    }

    /**
     * Confirmation d'annulation de synchronisation
     */
    private fun showCancelSyncConfirmation() {
        // Confirming clears isSyncing, which is the flag the worker checks. Items already sent
        // stay sent, and the rest stay pending.
        AlertDialog.Builder(this)
            .setTitle("Annuler la synchronisation?")
            .setMessage("Les collectes déjà synchronisées seront conservées.\n" +
                    "Les autres resteront en attente.")
            .setPositiveButton("Annuler la sync") { _, _ ->
                isSyncing = false
                // The dialog is closed and the list is reloaded right away, while the worker may
                // still finish its current request in the background.
                dismissSyncDialog()
                loadData()
            }
            .setNegativeButton("Continuer", null)
            .show()
    }

    /**
     * Dialog quand pas de connexion
     */
    private fun showNoConnectionDialog() {
        // The "Paramètres" button opens the system wireless settings screen.
        AlertDialog.Builder(this)
            .setTitle("📵 Pas de connexion")
            .setMessage("Impossible de synchroniser sans connexion internet.\n\n" +
                    "Vos données sont sauvegardées localement et seront " +
                    "synchronisées dès que la connexion sera rétablie.")
            .setPositiveButton("OK", null)
            .setNeutralButton("Paramètres") { _, _ ->
                startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
            }
            .show()
    }

    /**
     * Integer division rounds down. For example, 15000 becomes "14 Ko" and 1048576 becomes "1 Mo".
     */
    private fun formatSize(bytes: Long): String {
        return when {
            bytes < 1024 -> "$bytes o"
            bytes < 1024 * 1024 -> "${bytes / 1024} Ko"
            else -> "${bytes / (1024 * 1024)} Mo"
        }
    }

    // ========================================
    // DATA LOADING
    // ========================================

    internal fun loadData() {
        // The three counters come from whole-database queries. The list below is limited to the
        // current group code and the form filter.
        val pending = dbHelper.getUnsyncedSubmissionsCount()
        val drafts = dbHelper.getDraftsCount()
        val allSubmissions = dbHelper.getSubmissions()
        // The synced count is taken from the full list of collections by counting those marked
        // isSynced.
        val synced = allSubmissions.count { it.isSynced }

        tvPendingCount.text = pending.toString()
        tvDraftsCount.text = drafts.toString()
        tvSyncedCount.text = synced.toString()

        // The forms are reloaded before the filter is rebuilt, because positions in the dropdown
        // map to indexes in allForms.
        allForms = dbHelper.getForms()
        setupFormFilter()

        // Only the current campaign's pending collections are listed, as "Synchroniser tout" sends them.
        submissions = dbHelper.getSubmissionsByGroupCode(dbHelper.getCurrentUser()?.groupCode ?: "").filter { it.isPending() }

        // When a form is chosen, only that form's collections stay in the list.
        selectedFormId?.let { formId ->
            submissions = submissions.filter { it.formId == formId }
        }

        // With nothing pending, the list is hidden and the sync button disabled. The previous
        // adapter and the selection actions are cleared.
        if (submissions.isEmpty()) {
            // The adapter is set to null so that the selection buttons, which use safe calls,
            // become no-ops while the list is empty.
            adapter = null
            rvSubmissions.adapter = null
            cardSelectionActions.visibility = View.GONE
            rvSubmissions.visibility = View.GONE
            layoutEmpty.visibility = View.VISIBLE
            btnSyncAll.isEnabled = false
            btnSyncAll.text = "Rien à synchroniser"
        } else {
            rvSubmissions.visibility = View.VISIBLE
            layoutEmpty.visibility = View.GONE
            btnSyncAll.isEnabled = true
            btnSyncAll.text = "🔄 Synchroniser tout (${submissions.size})"

            // A new adapter is built on each reload, so any earlier selection is lost. The three
            // lambdas are passed by position: tap on an item, selection count change, and sending
            // a single item.
            adapter = SubmissionsAdapter(
                submissions,
                allForms,
                { submission ->
                    showSubmissionOptions(submission)
                },
                { count ->
                    updateSelectionUI(count)
                },
                { submission ->
                    syncSingleSubmission(submission)
                }
            )
            rvSubmissions.adapter = adapter
        }
    }

    private fun showSubmissionOptions(submission: Submission) {
        // The forms are read again from the database. When none matches, the title falls back to
        // "Formulaire #" plus the id.
        val form = dbHelper.getForms().find { it.id == submission.formId }
        val formTitle = form?.title ?: "Formulaire #${submission.formId}"

        // Analyser les médias
        val mediaInfo = countMediaInSubmission(submission.jsonData ?: "{}")

        val message = buildString {
            // Keeps the first 16 characters of the timestamp and replaces "T" with a space, so an
            // ISO-style value shows down to the minute.
            appendLine("📅 Collecté: ${submission.collectedAt?.take(16)?.replace("T", " ") ?: "-"}")
            // "Oui" depends only on the latitude being present.
            appendLine("📍 Position: ${if (submission.latitude != null) "Oui" else "Non"}")
            appendLine("📤 Status: ${if (submission.isSynced) "Synchronisé" else "En attente"}")

            if (mediaInfo.isNotEmpty()) {
                appendLine()
                appendLine("📎 Fichiers joints:")
                mediaInfo.forEach { (type, count) ->
                    appendLine("   $type: $count")
                }
            }
        }

        AlertDialog.Builder(this)
            .setTitle(formTitle)
            .setMessage(message)
            .setPositiveButton("🔄 Synchroniser") { _, _ ->
                syncSingleSubmission(submission)
            }
            .setNegativeButton("🗑️ Supprimer") { _, _ ->
                confirmDelete(submission)
            }
            .setNeutralButton("👁️ Voir détails") { _, _ ->
                openSubmissionDetail(submission, formTitle)
            }
            .show()
    }

    /**
     * Ouvre la vue détails de la soumission
     */
    private fun openSubmissionDetail(submission: Submission, formTitle: String) {
        val intent = Intent(this, SubmissionDetailActivity::class.java).apply {
            putExtra("submission_id", submission.id)
            putExtra("form_title", formTitle)
        }
        startActivity(intent)
    }

    /**
     * Compte les médias dans une soumission
     */
    private fun countMediaInSubmission(jsonData: String): Map<String, Int> {
        // Only categories with a positive count are put in the map. An empty map makes the caller
        // skip the attachments section.
        val counts = mutableMapOf<String, Int>()

        try {
            // Chercher les patterns de médias dans le JSON
            val imagePatterns = listOf("data:image", "/9j/", "iVBOR", "R0lGO", "UklGR")
            // Each category's count is how many of its marker strings occur at least once in the
            // text, so a category scores at most the size of its list.
            val docPatterns = listOf("data:application/pdf", "JVBER", "data:application/msword")
            val videoPatterns = listOf("data:video", "AAAA", "localPath")
            val audioPatterns = listOf("data:audio", "//uQ", "T2dn", "SUQz")

            var imageCount = 0
            var docCount = 0
            var videoCount = 0
            var audioCount = 0

            // Matching is by plain substring, so each marker is counted at most once no matter how
            // often it appears.
            imagePatterns.forEach { pattern ->
                if (jsonData.contains(pattern)) imageCount++
            }
            docPatterns.forEach { pattern ->
                if (jsonData.contains(pattern)) docCount++
            }
            videoPatterns.forEach { pattern ->
                if (jsonData.contains(pattern)) videoCount++
            }
            audioPatterns.forEach { pattern ->
                if (jsonData.contains(pattern)) audioCount++
            }

            // The map keys are the labels printed in the options dialog, in insertion order.
            if (imageCount > 0) counts["📷 Images"] = imageCount
            if (docCount > 0) counts["📄 Documents"] = docCount
            if (videoCount > 0) counts["🎬 Vidéos"] = videoCount
            if (audioCount > 0) counts["🎤 Audios"] = audioCount

        } catch (e: Exception) {
            // Ignorer les erreurs
        }

        return counts
    }

    /**
     * Deletion requires a second confirmation. The list reloads only when deleteSubmission returns
     * true.
     */
    private fun confirmDelete(submission: Submission) {
        AlertDialog.Builder(this)
            .setTitle("⚠️ Supprimer?")
            .setMessage("Cette collecte sera définitivement supprimée.\n\n" +
                    "⚠️ Les données ne pourront pas être récupérées!")
            .setPositiveButton("Supprimer") { _, _ ->
                if (dbHelper.deleteSubmission(submission.id)) {
                    // Nothing is shown when deleteSubmission returns false.
                    Toast.makeText(this, "Collecte supprimée", Toast.LENGTH_SHORT).show()
                    loadData()
                }
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    /**
     * Used by the options dialog and by the adapter's third lambda. It checks the network, then
     * runs a one-item sync without a confirmation dialog.
     */
    private fun syncSingleSubmission(submission: Submission) {
        if (!isNetworkAvailable()) {
            showNoConnectionDialog()
            return
        }

        // With no current user, it returns silently, without a toast.
        val currentUser = dbHelper.getCurrentUser() ?: return
        executeSmartSync(listOf(submission), currentUser.groupCode)
    }

    /**
     * The reload is skipped during a run so that the list and the adapter are not rebuilt while
     * items are being sent.
     */
    override fun onResume() {
        super.onResume()
        if (!isSyncing) {
            loadData()
        }
    }

    /**
     * The dialog is dismissed because a dialog still showing when its activity is destroyed leaks
     * its window.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Removes the icon rotation runnables still queued on the main-looper handler.
        handler.removeCallbacksAndMessages(null)
        syncDialog?.dismiss()
    }
}
