/*
 * Takes an activation code and checks its length locally, then validates it with ApiService on a
 * background thread. On success it stores the response in SessionManager and moves to agent
 * selection. The add_campaign extra is read once in onCreate and passed on as is_add_campaign. In
 * that mode this activity also stays open. showLoading disables the login button while a request
 * is pending, so it cannot be sent twice.
 */
package com.ralrivo.karabayani

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ralrivo.karabayani.data.SessionManager
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.remote.ApiService
import com.ralrivo.karabayani.ui.sync.AgentSelectionActivity
import com.ralrivo.karabayani.utils.LocaleManager

/**
 * Activity de connexion pour l'application Karabayani.
 * Permet à l'utilisateur de saisir le code d'activation.
 * Gère également le mode "add_campaign" pour ajouter une nouvelle campagne.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * dbHelper is set in onCreate and the views in initViews, so reading any of them earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var dbHelper: DatabaseHelper
    private lateinit var tilCode: TextInputLayout
    private lateinit var etCode: TextInputEditText
    private lateinit var btnLogin: MaterialButton
    private lateinit var progressBar: ProgressBar
    private lateinit var tvError: TextView
    
    // Mode "add_campaign" (ajout d'une campagne)
    private var isAddCampaignMode = false

    /**
     * Wrap context with the user's saved locale preference.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Lets the layout draw behind the system bars, so insets are left to the layout itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContentView(R.layout.activity_login)

        dbHelper = DatabaseHelper(this)
        
        // Vérifier si on est en mode "ajout de campagne"
        isAddCampaignMode = intent.getBooleanExtra("add_campaign", false)

        // Must follow reading isAddCampaignMode, because initViews picks the hint from it.
        // setupListeners in turn needs btnLogin already bound.
        initViews()
        setupListeners()
    }

    private fun initViews() {
        tilCode = findViewById(R.id.tilCode)
        etCode = findViewById(R.id.etCode)
        btnLogin = findViewById(R.id.btnLogin)
        progressBar = findViewById(R.id.progressBar)
        tvError = findViewById(R.id.tvError)
        
        // Ajuster le libellé selon le mode
        if (isAddCampaignMode) {
            // Only add-campaign mode changes the field hint. The button label is the same in both
            // branches.
            tilCode.hint = getString(R.string.login_code_hint)
            btnLogin.text = getString(R.string.login_button)
        } else {
            btnLogin.text = getString(R.string.login_button)
        }
    }

    private fun setupListeners() {
        btnLogin.setOnClickListener {
            // Length is checked after trimming and uppercasing, so " ab12cd34ef56 " becomes
            // "AB12CD34EF56", passes with 12 characters and is sent in uppercase.
            val code = etCode.text.toString().trim().uppercase()
            
            if (code.isEmpty()) {
                showError(getString(R.string.login_error_empty))
                return@setOnClickListener
            }
            
            // Le code d'activation doit comporter 12 caractères
            if (code.length != 12) {
                showError(getString(R.string.login_error_invalid_format))
                return@setOnClickListener
            }
            
            validateCode(code)
        }
    }

    private fun validateCode(code: String) {
        showLoading(true)
        hideError()

        // ApiService.validateCode returns its result directly, so it runs on a plain thread. The
        // outcome is applied through runOnUiThread because views may only be changed on the main
        // thread.
        Thread {
            val result = ApiService.validateCode(code)
            
            runOnUiThread {
                showLoading(false)
                
                // A failure whose exception has a null message falls back to the generic network
                // error text.
                result.fold(
                    onSuccess = { response ->
                        // Stocker la réponse de validation dans la session
                        SessionManager.validationData = response
                        
                        // Naviguer vers l'écran de sélection d'agent
                        navigateToAgentSelection()
                    },
                    onFailure = { error ->
                        showError(error.message ?: getString(R.string.login_error_network))
                    }
                )
            }
        }.start()
    }

    private fun showLoading(show: Boolean) {
        progressBar.visibility = if (show) android.view.View.VISIBLE else android.view.View.GONE
        btnLogin.isEnabled = !show
        // Restores login_button when loading ends, whatever label initViews set.
        btnLogin.text = if (show) getString(R.string.login_button_loading) else getString(R.string.login_button)
    }

    private fun showError(message: String) {
        tvError.text = message
        tvError.visibility = android.view.View.VISIBLE
    }

    private fun hideError() {
        tvError.visibility = android.view.View.GONE
    }

    private fun navigateToAgentSelection() {
        val intent = Intent(this, AgentSelectionActivity::class.java).apply {
            putExtra("is_add_campaign", isAddCampaignMode)
        }
        startActivity(intent)
        // Ne pas finir si on est en mode ajout
        if (!isAddCampaignMode) {
            // In add-campaign mode this screen stays on the back stack, so pressing back from
            // agent selection returns here.
            finish()
        }
    }
}
