/*
 * Shows and edits the app's preferences. Switch states are read from SettingsManager and AppConfig
 * when the screen opens, and each switch or card then writes its change back through those helpers
 * or opens another screen or dialog. onCreate fixes the call order: views must be bound before
 * anything touches them, and saved values are loaded into the switches before listeners are
 * attached. Cards lead to dialogs for clearing the cache, exporting unsynced collections to a CSV
 * file in Downloads, and editing the server URL. Another card starts a two-step reset that wipes
 * the database, session, cache and settings, then returns to the login screen.
 */
package com.ralrivo.karabayani.ui.settings

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ralrivo.karabayani.LoginActivity
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.core.AppConfig
import com.ralrivo.karabayani.data.SessionManager
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.local.SubmissionWithFormDetails
import com.ralrivo.karabayani.ui.help.HelpActivity
import com.ralrivo.karabayani.ui.stats.StatisticsActivity
import com.ralrivo.karabayani.utils.LocaleManager
import com.ralrivo.karabayani.utils.SettingsManager
import java.io.File

class SettingsActivity : AppCompatActivity() {

    /**
     * All view fields are lateinit and assigned only in initViews, so reading any of them before
     * initViews runs throws UninitializedPropertyAccessException.
     */
    private lateinit var toolbar: MaterialToolbar
    private lateinit var switchDarkMode: SwitchMaterial
    private lateinit var switchAutoGPS: SwitchMaterial
    private lateinit var switchAutoDraft: SwitchMaterial
    private lateinit var switchStrictValidation: SwitchMaterial
    private lateinit var switchWifiOnly: SwitchMaterial
    private lateinit var switchSyncNotifications: SwitchMaterial
    private lateinit var cardClearCache: MaterialCardView
    private lateinit var tvCacheSize: TextView
    private lateinit var cardExportData: MaterialCardView
    private lateinit var switchAutoLock: SwitchMaterial
    private lateinit var cardServerConfig: MaterialCardView
    private lateinit var tvServerUrl: TextView
    private lateinit var tvAppVersion: TextView
    private lateinit var cardResetApp: MaterialCardView
    private lateinit var cardStatistics: MaterialCardView
    private lateinit var cardHelp: MaterialCardView
    /**
     * Created in onCreate; exportData uses it to read submissions and resetApplication uses it to
     * delete the database.
     */
    private lateinit var dbHelper: DatabaseHelper

    /**
     * The base context is wrapped through LocaleManager before the activity uses it, so resource
     * lookups in this screen, including the inflated layout, go through the wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        // Created before any listener is attached, since the export and reset actions read it.
        dbHelper = DatabaseHelper(this)

        initViews()
        setupToolbar()
        // Switch states are set here, before setupListeners, so restoring saved values fires no
        // listener: no preference is written back and no toast appears when the screen opens.
        loadSettings()
        setupListeners()
        updateCacheSize()
        loadAppVersion()
    }

    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        switchDarkMode = findViewById(R.id.switchDarkMode)
        switchAutoGPS = findViewById(R.id.switchAutoGPS)
        switchAutoDraft = findViewById(R.id.switchAutoDraft)
        switchStrictValidation = findViewById(R.id.switchStrictValidation)
        switchWifiOnly = findViewById(R.id.switchWifiOnly)
        switchSyncNotifications = findViewById(R.id.switchSyncNotifications)
        cardClearCache = findViewById(R.id.cardClearCache)
        tvCacheSize = findViewById(R.id.tvCacheSize)
        cardExportData = findViewById(R.id.cardExportData)
        switchAutoLock = findViewById(R.id.switchAutoLock)
        cardServerConfig = findViewById(R.id.cardServerConfig)
        tvServerUrl = findViewById(R.id.tvServerUrl)
        tvAppVersion = findViewById(R.id.tvAppVersion)
        cardResetApp = findViewById(R.id.cardResetApp)
        cardStatistics = findViewById(R.id.cardStatistics)
        cardHelp = findViewById(R.id.cardHelp)
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The navigation arrow just finishes this activity, returning to whatever screen started
        // it.
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun loadSettings() {
        switchDarkMode.isChecked = SettingsManager.isDarkModeEnabled(this)

        // ✅ FORCER LE GPS OBLIGATOIRE dans les paramètres
        switchAutoGPS.isChecked = true
        // The GPS switch is shown on and disabled so the user cannot turn it off; setupListeners
        // attaches no listener to it, so this screen never stores a GPS setting.
        switchAutoGPS.isEnabled = false

        switchAutoDraft.isChecked = SettingsManager.isAutoDraftEnabled(this)
        switchStrictValidation.isChecked = SettingsManager.isStrictValidationEnabled(this)
        switchWifiOnly.isChecked = SettingsManager.isWifiOnlySyncEnabled(this)
        switchSyncNotifications.isChecked = SettingsManager.isSyncNotificationsEnabled(this)
        switchAutoLock.isChecked = SettingsManager.isAutoLockEnabled(this)

        // The label shows the URL as AppConfig returns it, so it reflects a custom URL if one was
        // saved.
        tvServerUrl.text = AppConfig.getBaseUrl(this)
    }


    private fun setupListeners() {
        switchDarkMode.setOnCheckedChangeListener { _, isChecked ->
            SettingsManager.setDarkMode(this, isChecked)
            // The preference is saved first, then the night mode is applied at once; AppCompat
            // applies it to the whole app and recreates running activities, including this one.
            applyDarkMode(isChecked)
        }

        switchAutoDraft.setOnCheckedChangeListener { _, isChecked ->
            SettingsManager.setAutoDraft(this, isChecked)
            Toast.makeText(this, if (isChecked) "Sauvegarde automatique activée" else "Sauvegarde automatique désactivée", Toast.LENGTH_SHORT).show()
        }


        switchStrictValidation.setOnCheckedChangeListener { _, isChecked ->
            SettingsManager.setStrictValidation(this, isChecked)
        }

        switchWifiOnly.setOnCheckedChangeListener { _, isChecked ->
            SettingsManager.setWifiOnlySync(this, isChecked)
            // The preference is saved whatever the connection state; the toast is only a warning,
            // shown when the switch is turned on while the active network is not WiFi.
            if (isChecked && !isWifiConnected()) {
                Toast.makeText(this, "⚠️ WiFi non connecté", Toast.LENGTH_SHORT).show()
            }
        }

        switchSyncNotifications.setOnCheckedChangeListener { _, isChecked ->
            SettingsManager.setSyncNotifications(this, isChecked)
        }

        switchAutoLock.setOnCheckedChangeListener { _, isChecked ->
            SettingsManager.setAutoLock(this, isChecked)
            Toast.makeText(this, if (isChecked) "Verrouillage auto après 30 min" else "Verrouillage auto désactivé", Toast.LENGTH_SHORT).show()
        }

        // Each card either opens a dialog or starts another activity; nothing is deleted or
        // written until a dialog's positive or neutral button is pressed.
        cardClearCache.setOnClickListener { showClearCacheDialog() }
        cardExportData.setOnClickListener { exportData() }
        cardStatistics.setOnClickListener { startActivity(Intent(this, StatisticsActivity::class.java)) }
        cardHelp.setOnClickListener { startActivity(Intent(this, HelpActivity::class.java)) }
        cardServerConfig.setOnClickListener { showServerConfigDialog() }
        cardResetApp.setOnClickListener { showResetAppDialog() }
    }



    /**
     * Only two modes are used: on forces night and off forces day, so turning the switch off does
     * not go back to following the system setting.
     */
    private fun applyDarkMode(enabled: Boolean) {
        if (enabled) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
    }

    /**
     * Returns false when there is no active network or its capabilities are unavailable; otherwise
     * it returns true only if the active network uses the WiFi transport, so a device on mobile
     * data with WiFi merely enabled returns false.
     */
    private fun isWifiConnected(): Boolean {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    }

    /**
     * Called when the screen opens and after a successful clear, so the label matches the size
     * SettingsManager reports.
     */
    private fun updateCacheSize() {
        val cacheSize = SettingsManager.getCacheSize(this)
        tvCacheSize.text = SettingsManager.formatSize(cacheSize)
    }

    private fun showClearCacheDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitle("Vider le cache")
            .setMessage("Voulez-vous vraiment supprimer tous les fichiers temporaires ?")
            .setPositiveButton("Vider") { _, _ ->
                val success = SettingsManager.clearCache(this)
                // The label is refreshed only when clearCache reports success; on failure the old
                // size stays shown.
                if (success) {
                    updateCacheSize()
                    Toast.makeText(this, "✓ Cache vidé", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "Erreur lors du vidage du cache", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Annuler", null)
            .show()
    }

    private fun exportData() {
        // Only unsynced submissions are exported; when there are none, a toast is shown and no
        // dialog opens.
        val submissions = dbHelper.getUnsyncedSubmissionsWithFormDetails()
        if (submissions.isEmpty()) {
            Toast.makeText(this, "Aucune donnée à exporter", Toast.LENGTH_SHORT).show()
            return
        }
        MaterialAlertDialogBuilder(this)
            .setTitle("Exporter les données")
            .setMessage("Exporter ${submissions.size} collecte(s) au format CSV ?")
            .setPositiveButton("Exporter") { _, _ -> performExport(submissions) }
            .setNegativeButton("Annuler", null)
            .show()
    }

    private fun performExport(submissions: List<SubmissionWithFormDetails>) {
        try {
            // The millisecond timestamp gives each export its own name, so a new export does not
            // overwrite an earlier file.
            val fileName = "karabayani_export_${System.currentTimeMillis()}.csv"
            val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)
            // use closes the writer even when a write throws; the exception then reaches the catch
            // below and no success dialog is shown.
            file.bufferedWriter().use { writer ->
                writer.write("ID,Formulaire,Date de collecte,Statut,Données JSON\n")
                // Inside each quoted field, every double quote in the form title and JSON data is
                // doubled, so a title Form "A" is written as "Form ""A""". A null date becomes N/A
                // and null JSON becomes an empty quoted field; the status column maps isSynced to
                // Synchronisé or En attente.
                submissions.forEach { s ->
                    writer.write("${s.id},\"${s.formTitle.replace("\"", "\"\"")}\",\"${s.collectedAt ?: "N/A"}\",\"${if (s.isSynced) "Synchronisé" else "En attente"}\",\"${s.jsonData?.replace("\"", "\"\"") ?: ""}\"\n")
                }
            }
            MaterialAlertDialogBuilder(this)
                .setTitle("✓ Export réussi")
                .setMessage("Le fichier a été enregistré dans :\n\nTéléchargements/$fileName\n\n${submissions.size} collecte(s) exportée(s)")
                .setPositiveButton("OK", null)
                .show()
        } catch (e: Exception) {
            // Any failure, such as the Downloads directory being unwritable, ends here and shows
            // the exception message; a partly written file is not removed.
            Toast.makeText(this, "Erreur lors de l'export : ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Reset needs two confirmations: this dialog's positive button only opens the second dialog in
     * confirmResetApp, and only that one runs the reset.
     */
    private fun showResetAppDialog() {
        MaterialAlertDialogBuilder(this)
            .setTitle("⚠️ Réinitialiser l'application")
            .setMessage("Cette action va:\n\n• Supprimer toutes les données locales\n• Effacer tous les formulaires\n• Supprimer toutes les collectes non synchronisées\n• Réinitialiser tous les paramètres\n\nCette action est IRRÉVERSIBLE !")
            .setPositiveButton("Réinitialiser") { _, _ -> confirmResetApp() }
            .setNegativeButton("Annuler", null)
            .show()
    }

    private fun confirmResetApp() {
        MaterialAlertDialogBuilder(this)
            .setTitle("Confirmation finale")
            .setMessage("Êtes-vous absolument sûr(e) de vouloir réinitialiser l'application ?")
            .setPositiveButton("Oui, réinitialiser") { _, _ -> resetApplication() }
            .setNegativeButton("Annuler", null)
            .show()
    }

    private fun resetApplication() {
        try {
            // The database is deleted first, then the session flags, cached files, then preferences.
            // The login screen opens only if all four steps complete without throwing.
            dbHelper.deleteDatabase()
            SessionManager.clear()
            SettingsManager.clearCache(this)
            SettingsManager.resetAllSettings(this)
            Toast.makeText(this, "✓ Application réinitialisée", Toast.LENGTH_SHORT).show()
            val intent = Intent(this, LoginActivity::class.java)
            // NEW_TASK with CLEAR_TASK discards the whole existing task, so Back from the login
            // screen cannot return to settings or any screen behind it.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        } catch (e: Exception) {
            // Steps that ran before the exception stay done, and the user stays on this screen.
            Toast.makeText(this, "Erreur lors de la réinitialisation", Toast.LENGTH_SHORT).show()
        }
    }

    private fun loadAppVersion() {
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            // longVersionCode exists from API 28 (P); older devices use the deprecated int
            // versionCode, widened to Long so both branches give the same type.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode.toLong()
            }
            tvAppVersion.text = "Version ${pInfo.versionName} (${versionCode})"
        } catch (e: PackageManager.NameNotFoundException) {
            // Reached when the package manager cannot find this app's own package name.
            tvAppVersion.text = "Version inconnue"
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to this screen, not just on creation, so coming back from
        // statistics or help also records activity.
        SettingsManager.updateLastActivityTime(this)
    }

    private fun showServerConfigDialog() {
        val currentUrl = AppConfig.getBaseUrl(this)

        // The dialog layout is built in code: a vertical container holds the outlined text field
        // and a note below it, and these padding values are in pixels.
        val dialogView = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(48, 32, 48, 16)
        }

        val input = TextInputEditText(this).apply {
            setText(currentUrl)
            hint = "https://exemple.com/backend/"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_URI
            // The current URL is preselected so typing replaces it entirely.
            setSelectAllOnFocus(true)
        }

        val inputLayout = TextInputLayout(this).apply {
            this.hint = "URL du serveur"
            addView(input)
            boxBackgroundMode = com.google.android.material.textfield.TextInputLayout.BOX_BACKGROUND_OUTLINE
        }

        dialogView.addView(inputLayout)

        val infoText = TextView(this).apply {
            text = "⚠️ Modifiez uniquement si vous savez ce que vous faites.\n\nURL par défaut : https://app-server.example/backend/"
            setTextColor(resources.getColor(R.color.text_secondary, theme))
            textSize = 12f
            setPadding(0, 24, 0, 0)
        }
        dialogView.addView(infoText)

        MaterialAlertDialogBuilder(this)
            .setTitle("🔧 Configuration du serveur")
            .setView(dialogView)
            .setPositiveButton("Enregistrer") { _, _ ->
                val newUrl = input.text.toString().trim()
                if (newUrl.isNotEmpty() && (newUrl.startsWith("http://") || newUrl.startsWith("https://"))) {
                    AppConfig.setBaseUrl(this, newUrl)
                    // The label is reread from AppConfig rather than set from newUrl, so it shows
                    // what AppConfig actually returns after saving.
                    tvServerUrl.text = AppConfig.getBaseUrl(this)
                    Toast.makeText(this, "✓ URL du serveur mise à jour", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "❌ URL invalide", Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Annuler", null)
            .setNeutralButton("Réinitialiser") { _, _ ->
                AppConfig.resetToDefaultUrl(this)
                tvServerUrl.text = AppConfig.getBaseUrl(this)
                Toast.makeText(this, "✓ URL réinitialisée", Toast.LENGTH_SHORT).show()
            }
            .show()
    }

}
