package com.ralrivo.karabayani

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.work.Configuration
import com.ralrivo.karabayani.core.AppConfig
import com.ralrivo.karabayani.data.remote.ApiService
import com.ralrivo.karabayani.data.remote.FileSyncManager
import com.ralrivo.karabayani.utils.FileSyncService
import com.ralrivo.karabayani.utils.LocaleManager
import com.ralrivo.karabayani.utils.SettingsManager
import com.ralrivo.karabayani.workers.SyncWorker

/**
 * Classe Application personnalisée pour Karabayani.
 * Initialise les routines nécessaires au démarrage de l'app.
 */
class KarabayaniApplication : Application(), Configuration.Provider {

    companion object {
        private const val TAG = "KarabayaniApp"
    }

    override fun onCreate() {
        super.onCreate()
        
        // Charger la configuration du serveur
        initializeServerConfig()
        
        // Appliquer le mode sombre
        applyDarkMode()
        
        // Programmer la synchronisation automatique si activée
        scheduleSyncWork()
        
        Log.d(TAG, "Application initialisée")
    }

    /**
     * Initialise AppConfig, ApiService et les services de synchronisation de fichiers.
     */
    private fun initializeServerConfig() {
        // AppConfig is set up before the services below and before the log line, which reads its
        // base URL.
        AppConfig.init(this)
        
        ApiService.init(this)
        
        FileSyncManager.init(this)
        
        FileSyncService.init(this)
        
        Log.d(TAG, "Configuration serveur initialisée: ${AppConfig.getBaseUrl(this)}")
    }

    /**
     * Enveloppe le contexte avec la locale sauvegardée.
     */
    override fun attachBaseContext(base: Context) {
        // Wrapping here applies the saved locale before onCreate runs, so every resource lookup in
        // the application uses it.
        super.attachBaseContext(LocaleManager.wrapContext(base))
    }

    /**
     * Re-applique la locale lors des changements de configuration.
     */
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        // A system configuration change brings back the device locale, so the saved one is applied
        // again.
        LocaleManager.applyLocale(this)
    }

    /**
     * Applique le mode sombre selon le paramètre sauvegardé.
     */
    private fun applyDarkMode() {
        val isDarkMode = SettingsManager.isDarkModeEnabled(this)
        // Both branches set an explicit mode, so the app never follows the system night setting.
        if (isDarkMode) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
    }

    /**
     * Programme la synchronisation périodique si la synchronisation automatique est activée.
     */
    private fun scheduleSyncWork() {
        // A scheduling failure is logged and swallowed so startup continues; the app then runs
        // without periodic sync.
        try {
            if (SettingsManager.isAutoSyncEnabled(this)) {
                SyncWorker.schedulePeriodicSync(this)
                Log.d(TAG, "Synchronisation automatique activée")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erreur lors de la planification de la sync", e)
        }
    }

    /**
     * Configuration pour WorkManager.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setMinimumLoggingLevel(Log.INFO)
            .build()
}
