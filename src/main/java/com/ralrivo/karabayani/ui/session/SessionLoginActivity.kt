/*
 * Lets a user whose account is already synchronized into the local SQLite database log back in
 * offline. onCreate initialises SessionManager and the database, then leaves early: an active
 * session goes straight to DashboardActivity, and a device with no synchronized user goes to
 * LoginActivity. Otherwise it fills the header from the stored user, agent or supervisor and
 * campaign, pre-fills the identifier and waits for a password. attemptLogin checks the credentials
 * against the local data and marks the session active before opening the dashboard. The
 * change-account dialog deletes the database and session flags, then returns to LoginActivity.
 */
package com.ralrivo.karabayani.ui.session

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.button.MaterialButton
import com.ralrivo.karabayani.LoginActivity
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.SessionManager
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.models.UserRole
import com.ralrivo.karabayani.ui.dashboard.DashboardActivity
import com.ralrivo.karabayani.utils.LocaleManager

/**
 * Activité de login simplifiée
 *
 * - Affiche le nom et rôle de l'utilisateur (depuis SQLite)
 * - Auto-rempli le champ login avec téléphone ou email
 * - L'utilisateur entre uniquement son mot de passe
 * - Vérification offline avec les données synchronisées
 */
class SessionLoginActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before either early exit, because both the routing checks and every
     * later screen method read through it.
     */
    private lateinit var dbHelper: DatabaseHelper

    // Views
    private lateinit var tvSessionUserName: TextView
    /**
     * These views are bound only when onCreate reaches initViews, so they stay unset on the two
     * early-exit paths.
     */
    private lateinit var tvSessionUserRole: TextView
    private lateinit var etLogin: EditText
    private lateinit var etPassword: EditText
    private lateinit var tvSessionError: TextView
    private lateinit var btnSessionLogin: MaterialButton
    private lateinit var progressSession: ProgressBar
    private lateinit var tvChangeAccount: TextView
    private lateinit var tvSessionCampaign: TextView
    private lateinit var tvSessionCode: TextView

    /**
     * Wraps the base context before the activity's resources are used, so getString and layout
     * inflation resolve through the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_session_login)

        // Initialiser SessionManager (pour lire/écrire l'état de session)
        SessionManager.init(this)

        dbHelper = DatabaseHelper(this)
        dbHelper.ensureDefaultUser()

        // ✅ Si session active → aller directement au main
        if (SessionManager.isSessionActive()) {
            // The return keeps the views unbound and the listeners unset, because
            // navigateToDashboard already finishes this activity.
            navigateToDashboard()
            return
        }

        // Si pas d'utilisateur → retour écran de sync
        if (!dbHelper.isUserSynchronized()) {
            navigateToSync()
            return
        }

        // The order matters: loadUserData and setupListeners touch the lateinit views, and reading
        // them before initViews throws UninitializedPropertyAccessException.
        initViews()
        loadUserData()
        setupListeners()
    }

    private fun initViews() {
        tvSessionUserName = findViewById(R.id.tvSessionUserName)
        tvSessionUserRole = findViewById(R.id.tvSessionUserRole)
        etLogin = findViewById(R.id.etLogin)
        etPassword = findViewById(R.id.etPassword)
        tvSessionError = findViewById(R.id.tvSessionError)
        btnSessionLogin = findViewById(R.id.btnSessionLogin)
        progressSession = findViewById(R.id.progressSession)
        tvChangeAccount = findViewById(R.id.tvChangeAccount)
        tvSessionCampaign = findViewById(R.id.tvSessionCampaign)
        tvSessionCode = findViewById(R.id.tvSessionCode)
    }

    private fun loadUserData() {
        val currentUser = dbHelper.getCurrentUser()
        val agent = dbHelper.getCurrentAgent()
        val campaign = dbHelper.getActiveCampaign()

        // With no current user, the name, role, code and identifier fields keep their layout
        // defaults, while the campaign line below is still filled.
        if (currentUser != null) {
            val isSupervisor = (currentUser.userRole == UserRole.SUPERVISOR)

            // Rôle selon type utilisateur
            val roleText = getString(
                if (isSupervisor) R.string.role_supervisor else R.string.role_agent
            )
            tvSessionUserRole.text = roleText
            tvSessionCode.text = getString(R.string.code_format, currentUser.groupCode)

            // The branch depends on whether an agent record exists, not on the role, so a
            // supervisor-role user with an agent record takes this path.
            if (agent != null) {
                // Pour les agents : afficher nom et prérenseigner l’identifiant
                tvSessionUserName.text = "${agent.first_name} ${agent.last_name}"
                // The phone is used only when it is non-null and non-empty; otherwise the email is
                // used, or "" if it is null. For example, phone "" and email "a@b" gives "a@b".
                val identifier = if (!agent.phone.isNullOrEmpty()) agent.phone else agent.email ?: ""
                etLogin.setText(identifier)
            } else {
                // Pour les superviseurs : afficher infos superviseur
                val supervisor = dbHelper.getSupervisor()
                tvSessionUserName.text = supervisor?.name ?: getString(R.string.loading)

                // Here the phone wins whenever it is non-null, even if empty, and the email is
                // used only when the phone is null or no supervisor exists.
                val identifier = supervisor?.phone ?: supervisor?.email ?: ""
                etLogin.setText(identifier)
            }
        }

        if (campaign != null) {
            tvSessionCampaign.text = "Campagne: ${campaign.campaignName}"
        }
    }

    private fun setupListeners() {
        btnSessionLogin.setOnClickListener {
            attemptLogin()
        }

        // Login au clavier (bouton "Terminé")
        etPassword.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                attemptLogin()
                true
            } else {
                false
            }
        }

        tvChangeAccount.setOnClickListener {
            showChangeAccountConfirmation()
        }
    }

    private fun attemptLogin() {
        // Only the identifier is trimmed, so spaces around the password are kept and compared.
        val login = etLogin.text.toString().trim()
        val password = etPassword.text.toString()

        if (login.isEmpty()) {
            showError("Veuillez entrer votre identifiant")
            etLogin.requestFocus()
            return
        }

        if (password.isEmpty()) {
            showError("Veuillez entrer votre mot de passe")
            etPassword.requestFocus()
            return
        }

        hideError()
        showLoading(true)

        // Vérification avec les données synchronisées dans SQLite
        val loginSuccess = dbHelper.verifyAgentLogin(login, password)

        showLoading(false)

        if (loginSuccess) {
            // ✅ Marquer la session active
            SessionManager.setSessionActive(true)

            Toast.makeText(this, "Connexion réussie", Toast.LENGTH_SHORT).show()
            navigateToDashboard()
        } else {
            showError("Identifiants incorrects")
            // Only the password is cleared, so the pre-filled identifier stays for the next
            // attempt.
            etPassword.text.clear()
            etPassword.requestFocus()
        }
    }

    private fun showChangeAccountConfirmation() {
        AlertDialog.Builder(this)
            .setTitle("Changer de compte")
            .setMessage("Voulez-vous vous déconnecter et changer de compte?\n\nToutes les données locales seront supprimées.")
            .setPositiveButton("Changer") { _, _ ->
                // Supprimer les données : DB + flags de session
                dbHelper.deleteDatabase()
                // Runs after the database is deleted, so session flags and data are both gone
                // before navigateToSync clears the task.
                SessionManager.clear()

                navigateToSync()
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    private fun showLoading(show: Boolean) {
        progressSession.visibility = if (show) View.VISIBLE else View.GONE
        // Disabling the button and both fields while loading blocks a second submission or edits
        // during verification.
        btnSessionLogin.isEnabled = !show
        etLogin.isEnabled = !show
        etPassword.isEnabled = !show
    }

    private fun showError(message: String) {
        tvSessionError.text = message
        tvSessionError.visibility = View.VISIBLE
    }

    private fun hideError() {
        tvSessionError.visibility = View.GONE
    }

    private fun navigateToDashboard() {
        val intent = Intent(this, DashboardActivity::class.java)
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back from the
        // dashboard cannot return to this screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    private fun navigateToSync() {
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * moveTaskToBack(true) sends the whole task to the background without finishing, so this
     * screen and its entered text remain when the app is reopened.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Ne pas permettre le retour arrière → mettre l'app en arrière-plan
        moveTaskToBack(true)
    }
}
