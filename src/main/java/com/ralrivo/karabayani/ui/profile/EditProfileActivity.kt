/*
 * Shows the signed-in user's profile from the local database in editable fields, saves edits
 * locally and pushes them to the server. onCreate binds the views, sets up the toolbar, loads the
 * data, then attaches listeners. loadProfileData sets profileId, isSupervisor and
 * currentGroupCode, and the save and sync paths later read these to choose which record to update
 * and what to send. Sync runs the network call on the IO dispatcher inside a scope owned by the
 * activity; on success it saves locally without asking again to sync. Picking another
 * bottom-navigation tab replaces this screen with that one.
 */
package com.ralrivo.karabayani.ui.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.models.UserRole
import com.ralrivo.karabayani.data.remote.ApiService
import com.ralrivo.karabayani.ui.dashboard.DashboardActivity
import com.ralrivo.karabayani.ui.forms.FormsManagerActivity
import com.ralrivo.karabayani.ui.map.MapActivity
import com.ralrivo.karabayani.ui.submissions.SubmissionsListActivity
import com.ralrivo.karabayani.utils.LocaleManager

import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class EditProfileActivity : AppCompatActivity() {

    private lateinit var dbHelper: DatabaseHelper

    // Views
    private lateinit var toolbar: MaterialToolbar
    private lateinit var etFirstName: TextInputEditText
    private lateinit var etLastName: TextInputEditText
    private lateinit var etPhone: TextInputEditText
    private lateinit var etEmail: TextInputEditText
    private lateinit var etCity: TextInputEditText
    private lateinit var btnSave: MaterialButton
    private lateinit var btnSync: MaterialButton
    private lateinit var loadingOverlay: View
    private lateinit var bottomNavigation: BottomNavigationView
    private lateinit var tvAvatarInitials: TextView
    private lateinit var tvProfileName: TextView
    private lateinit var tvProfileRole: TextView

    // Data
    private var currentGroupCode: String = ""
    /**
     * Stays 0 until loadProfileData finds an agent or supervisor row; save and sync send whatever
     * it holds, so with no row found they target id 0.
     */
    private var profileId: Int = 0
    /**
     * Chooses between the supervisor and agent paths in save and sync; it is set from the user's
     * role and forced to false when the fallback agent is loaded.
     */
    private var isSupervisor: Boolean = false

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, and Main lets code after
     * withContext touch views directly; onDestroy cancels the scope so a pending sync stops
     * touching this activity.
     */
    private val activityScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * The context is wrapped before any resource is read, so the layout and getString use the
     * locale that LocaleManager picks.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        dbHelper = DatabaseHelper(this)

        // Views must be bound before loadProfileData writes into them, and the listeners read
        // state that loadProfileData sets, so this order matters.
        initViews()
        setupToolbar()
        loadProfileData()
        setupListeners()
    }

    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        etFirstName = findViewById(R.id.etFirstName)
        etLastName = findViewById(R.id.etLastName)
        etPhone = findViewById(R.id.etPhone)
        etEmail = findViewById(R.id.etEmail)
        etCity = findViewById(R.id.etCity)
        btnSave = findViewById(R.id.btnSave)
        btnSync = findViewById(R.id.btnSync)
        loadingOverlay = findViewById(R.id.loadingOverlay)
        bottomNavigation = findViewById(R.id.bottomNavigation)
        tvAvatarInitials = findViewById(R.id.tvAvatarInitials)
        tvProfileName = findViewById(R.id.tvProfileName)
        tvProfileRole = findViewById(R.id.tvProfileRole)

        // Called from here because it needs bottomNavigation, which is bound just above.
        setupBottomNavigation()
    }

    private fun setupBottomNavigation() {
        // Defined selected item
        bottomNavigation.selectedItemId = R.id.nav_profile

        // The selected item is set before this listener is attached, so the initial selection does
        // not start an activity.
        bottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_home -> {
                    // Each other tab starts its screen and then finishes this one, so it is not
                    // left on the back stack; returning true marks the tab as selected.
                    startActivity(Intent(this, DashboardActivity::class.java))
                    finish()
                    true
                }
                R.id.nav_forms -> {
                    startActivity(Intent(this, FormsManagerActivity::class.java))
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
                    // Already here
                    true
                }
                else -> false
            }
        }
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Modifier mon profil"
        // The up arrow goes through the back dispatcher, so it acts like the back key, including
        // any callbacks registered on it.
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
    }

    /**
     * Group code example: user.groupCode null and the campaign's "G1" gives "G1"; if both are null
     * it becomes "", which later blocks sync.
     */
    private fun loadProfileData() {
        // Priority: Check current user first (this contains the logged-in user info)
        val user = dbHelper.getCurrentUser()
        // All three lookups run up front, even though only one of them fills the form.
        val agent = dbHelper.getCurrentAgent()
        val supervisor = dbHelper.getSupervisor()
        val activeCampaign = dbHelper.getActiveCampaign()

        // Get group code from current user or active campaign
        currentGroupCode = user?.groupCode ?: activeCampaign?.groupCode ?: ""

        // Debug: Log what we found
        android.util.Log.d("EditProfile", "Loading profile - User: $user, Agent: $agent, Supervisor: $supervisor, GroupCode: $currentGroupCode")

        // Without a current user, isSupervisor stays false, profileId stays 0 and the fields stay
        // blank.
        if (user != null) {
            // Use the current user's role as the source of truth
            isSupervisor = user.userRole == UserRole.SUPERVISOR

            // The agent branch needs a non-supervisor role and an agent row. A supervisor without
            // a supervisor row, or an agent without an agent row, falls through to the fallback.
            if (!isSupervisor && agent != null) {
                // User is an agent
                profileId = agent.id
                etFirstName.setText(agent.first_name)
                etLastName.setText(agent.last_name)
                etPhone.setText(agent.phone ?: "")
                etEmail.setText(agent.email ?: "")
                etCity.setText(agent.city ?: "")
                updateHeader(agent.first_name, agent.last_name, getString(com.ralrivo.karabayani.R.string.role_agent_label))
                android.util.Log.d("EditProfile", "Agent loaded: ${agent.first_name} ${agent.last_name}")
            } else if (isSupervisor && supervisor != null) {
                // User is a supervisor
                profileId = supervisor.id
                // Split the supervisor's name into first and last name
                val nameParts = supervisor.name.split(" ", limit = 2)
                // Splits on the first space only, so "Jean Paul Martin" gives "Jean" and "Paul
                // Martin". A single-word name leaves the last name empty, and save will then
                // refuse it until one is typed.
                val firstName = nameParts.getOrNull(0) ?: ""
                val lastName = nameParts.getOrNull(1) ?: ""
                etFirstName.setText(firstName)
                etLastName.setText(lastName)
                etPhone.setText(supervisor.phone ?: "")
                etEmail.setText(supervisor.email ?: "")
                // The supervisor path stores no city, so the field is cleared and its value is
                // ignored on save.
                etCity.setText("")
                updateHeader(firstName, lastName, getString(com.ralrivo.karabayani.R.string.role_supervisor_label))
                android.util.Log.d("EditProfile", "Supervisor loaded: $firstName $lastName")
            } else {
                // Fallback: try to load any agent data
                android.util.Log.w("EditProfile", "No agent or supervisor data found")
                // Loads whichever agent the helper returns first, even though it may not belong to
                // the current user.
                val firstAvailableAgent = dbHelper.getFirstAvailableAgent()
                if (firstAvailableAgent != null) {
                    profileId = firstAvailableAgent.id
                    // Forced to false so that save and sync update the agent record, even if the
                    // user's role was supervisor.
                    isSupervisor = false
                    etFirstName.setText(firstAvailableAgent.first_name)
                    etLastName.setText(firstAvailableAgent.last_name)
                    etPhone.setText(firstAvailableAgent.phone ?: "")
                    etEmail.setText(firstAvailableAgent.email ?: "")
                    etCity.setText(firstAvailableAgent.city ?: "")
                    updateHeader(firstAvailableAgent.first_name, firstAvailableAgent.last_name, getString(com.ralrivo.karabayani.R.string.role_agent_label))
                } else {
                    // No record was found, so profileId stays 0 and the header only shows the role
                    // taken from the user.
                    val roleStr = if (isSupervisor) getString(com.ralrivo.karabayani.R.string.role_supervisor_label) else getString(com.ralrivo.karabayani.R.string.role_agent_label)
                    updateHeader("", "", roleStr)
                    Toast.makeText(this, "Aucune donnée de profil trouvée", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            // Without a user, the fields stay blank and currentGroupCode comes only from the
            // active campaign.
            android.util.Log.e("EditProfile", "No current user found!")
            Toast.makeText(this, "Erreur: Utilisateur non connecté", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Initials take the first character of each part, uppercased: "jean", "dupont" gives "JD";
     * both empty gives "?". The name is trimmed so a single blank part leaves no stray space, and
     * an empty name shows "Utilisateur".
     */
    private fun updateHeader(firstName: String, lastName: String, role: String) {
        tvAvatarInitials.text = ("${firstName.firstOrNull()?.uppercaseChar() ?: ""}${lastName.firstOrNull()?.uppercaseChar() ?: ""}").ifEmpty { "?" }
        tvProfileName.text = "$firstName $lastName".trim().ifEmpty { "Utilisateur" }
        tvProfileRole.text = role
    }

    private fun setupListeners() {
        btnSave.setOnClickListener {
            saveProfileLocally()
        }

        btnSync.setOnClickListener {
            syncProfileWithServer()
        }
    }

    /**
     * askToSync defaults to true for the Save button. Sync passes false so that saving after a
     * successful upload does not offer to sync again.
     */
    private fun saveProfileLocally(askToSync: Boolean = true) {
        val firstName = etFirstName.text.toString().trim()
        val lastName = etLastName.text.toString().trim()
        val phone = etPhone.text.toString().trim()
        val email = etEmail.text.toString().trim()
        val city = etCity.text.toString().trim()

        // Checks stop at the first empty required field, so only one error shows at a time; phone,
        // email and city may be empty.
        if (firstName.isEmpty()) {
            etFirstName.error = "Prénom requis"
            return
        }
        if (lastName.isEmpty()) {
            etLastName.error = "Nom requis"
            return
        }

        try {
            // A supervisor is stored as one joined name that loadProfileData splits at the first
            // space. So "Jean Paul" and "Martin" are saved as "Jean Paul Martin" and reload as
            // "Jean" and "Paul Martin".
            val success = if (isSupervisor) {
                // Update supervisor record
                val fullName = "$firstName $lastName"
                dbHelper.updateSupervisor(profileId, fullName, phone, email)
            } else {
                // Update agent record
                dbHelper.updateAgent(
                    agentId = profileId,
                    firstName = firstName,
                    lastName = lastName,
                    phone = phone,
                    email = email,
                    city = city
                )
            }

            // The helper's boolean result decides the message; an exception thrown by either
            // update is caught below instead.
            if (success) {
                Toast.makeText(this, "✓ Profil mis à jour localement", Toast.LENGTH_SHORT).show()

                // Ask if user wants to sync immediately (not after a sync, which saves through here)
                if (askToSync) MaterialAlertDialogBuilder(this)
                    .setTitle("Synchronisation")
                    .setMessage("Voulez-vous synchroniser ces modifications avec le serveur ?")
                    .setPositiveButton("Synchroniser") { _, _ ->
                        syncProfileWithServer()
                    }
                    .setNegativeButton("Plus tard", null)
                    .show()
            } else {
                Toast.makeText(this, "❌ Erreur de sauvegarde", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Erreur: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Reads the text fields rather than the database, so edits that were never saved are still
     * sent.
     */
    private fun syncProfileWithServer() {
        val firstName = etFirstName.text.toString().trim()
        val lastName = etLastName.text.toString().trim()
        val phone = etPhone.text.toString().trim()
        val email = etEmail.text.toString().trim()
        val city = etCity.text.toString().trim()

        // Unlike saving, this reports only a toast and sets no field error.
        if (firstName.isEmpty() || lastName.isEmpty()) {
            Toast.makeText(this, "Veuillez remplir les champs obligatoires", Toast.LENGTH_SHORT).show()
            return
        }

        // The group code comes from loadProfileData; when it is empty the request is never sent.
        if (currentGroupCode.isEmpty()) {
            Toast.makeText(this, "Erreur: Aucune campagne active. Impossible de synchroniser.", Toast.LENGTH_LONG).show()
            return
        }

        // Disabling both buttons keeps a second save or sync from starting while this request
        // runs.
        showLoading(true)

        activityScope.launch {
            try {
                // The network call runs on IO, then the coroutine resumes on Main for the UI work
                // below.
                val result = withContext(Dispatchers.IO) {
                    ApiService.updateProfile(
                        profileId,
                        currentGroupCode,
                        isSupervisor,
                        firstName,
                        lastName,
                        phone,
                        email,
                        city
                    )
                }

                // On success the record is saved locally first, then the OK button closes the
                // screen. On failure the dialog's retry button calls this method again, which
                // rereads the fields and shows the overlay again.
                result.fold(
                    onSuccess = { response ->
                        // Save locally after successful server update
                        saveProfileLocally(askToSync = false)

                        showLoading(false)

                        MaterialAlertDialogBuilder(this@EditProfileActivity)
                            .setTitle("✓ Synchronisation réussie")
                            .setMessage("Votre profil a été mis à jour sur le serveur.")
                            .setPositiveButton("OK") { _, _ -> finish() }
                            .show()
                    },
                    onFailure = { error ->
                        showLoading(false)

                        MaterialAlertDialogBuilder(this@EditProfileActivity)
                            .setTitle("❌ Erreur de synchronisation")
                            .setMessage("Impossible de synchroniser avec le serveur:\n\n${error.message}\n\nVos modifications sont sauvegardées localement.")
                            .setPositiveButton("OK", null)
                            .setNeutralButton("Réessayer") { _, _ -> syncProfileWithServer() }
                            .show()
                    }
                )
            } catch (e: Exception) {
                // Catches exceptions thrown outside the Result, and hides the overlay so the
                // buttons are enabled again.
                showLoading(false)
                Toast.makeText(this@EditProfileActivity, "Erreur: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The same flag drives the overlay and both buttons, so they always change state together.
     */
    private fun showLoading(show: Boolean) {
        loadingOverlay.visibility = if (show) View.VISIBLE else View.GONE
        btnSave.isEnabled = !show
        btnSync.isEnabled = !show
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops a running sync from showing dialogs or changing views after the
        // activity is gone.
        activityScope.cancel()
    }
}
