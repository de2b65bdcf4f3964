/*
 * Stores and reads the app's user settings in one private SharedPreferences file, and measures and
 * empties the app cache directory. Each getter and setter opens the same file through getPrefs, so
 * values persist across calls and app restarts. Auto-lock works as a pair: updateLastActivityTime
 * records a timestamp that shouldAutoLock later compares against a thirty-minute window. The cache
 * helpers walk context.cacheDir recursively, and formatSize turns their byte counts into a text
 * label.
 */
package com.ralrivo.karabayani.utils

import android.content.Context
import android.content.SharedPreferences
import java.io.File

/**
 * Gestionnaire centralisé des préférences utilisateur (SharedPreferences)
 */
object SettingsManager {

    /**
     * resetAllSettings clears this whole file, so it also wipes the stored last activity time.
     */
    private const val PREFS_NAME = "karabayani_settings"

    // Clés de préférences
    private const val KEY_DARK_MODE = "dark_mode"
    private const val KEY_AUTO_GPS = "auto_gps"
    private const val KEY_AUTO_DRAFT = "auto_draft"
    private const val KEY_STRICT_VALIDATION = "strict_validation"
    private const val KEY_AUTO_SYNC = "auto_sync"
    private const val KEY_WIFI_ONLY = "wifi_only_sync"
    private const val KEY_SYNC_NOTIFICATIONS = "sync_notifications"
    private const val KEY_AUTO_LOCK = "auto_lock"
    /**
     * Holds epoch milliseconds written by updateLastActivityTime and read by shouldAutoLock.
     */
    private const val KEY_LAST_ACTIVITY_TIME = "last_activity_time"

    private fun getPrefs(context: Context): SharedPreferences {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    // ========== SECTION APPARENCE ==========

    fun isDarkModeEnabled(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_DARK_MODE, false)
    }

    fun setDarkMode(context: Context, enabled: Boolean) {
        // apply() writes to disk in the background, but a getter called right after already sees
        // the new value.
        getPrefs(context).edit().putBoolean(KEY_DARK_MODE, enabled).apply()
    }

    // ========== SECTION COLLECTE ==========

    fun isAutoGPSEnabled(context: Context): Boolean {
        // Returns true without reading the preferences file, whatever value setAutoGPS was given.
        return true  // Toujours activé
    }

    @Deprecated("GPS toujours activé, cette méthode ne fait rien")
    fun setAutoGPS(context: Context, enabled: Boolean) {
        // Ne rien faire, GPS toujours activé
    }

    fun isAutoDraftEnabled(context: Context): Boolean {
        // Defaults differ by key: auto draft, strict validation, auto sync and sync notifications
        // start enabled, while Wi-Fi-only sync and auto-lock start disabled.
        return getPrefs(context).getBoolean(KEY_AUTO_DRAFT, true)  // Par défaut: activé
    }

    fun setAutoDraft(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_AUTO_DRAFT, enabled).apply()
    }

    fun isStrictValidationEnabled(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_STRICT_VALIDATION, true)  // Par défaut: activé
    }

    fun setStrictValidation(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_STRICT_VALIDATION, enabled).apply()
    }

    // ========== SECTION SYNCHRONISATION ==========

    fun isAutoSyncEnabled(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_AUTO_SYNC, true)  // Par défaut: activé
    }

    fun setAutoSync(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_AUTO_SYNC, enabled).apply()
    }

    fun isWifiOnlySyncEnabled(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_WIFI_ONLY, false)  // Par défaut: désactivé
    }

    fun setWifiOnlySync(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_WIFI_ONLY, enabled).apply()
    }

    fun isSyncNotificationsEnabled(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_SYNC_NOTIFICATIONS, true)  // Par défaut: activé
    }

    fun setSyncNotifications(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_SYNC_NOTIFICATIONS, enabled).apply()
    }

    // ========== SECTION SÉCURITÉ ==========

    fun isAutoLockEnabled(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_AUTO_LOCK, false)  // Par défaut: désactivé
    }

    fun setAutoLock(context: Context, enabled: Boolean) {
        getPrefs(context).edit().putBoolean(KEY_AUTO_LOCK, enabled).apply()
    }

    fun updateLastActivityTime(context: Context) {
        getPrefs(context).edit().putLong(KEY_LAST_ACTIVITY_TIME, System.currentTimeMillis()).apply()
    }

    fun shouldAutoLock(context: Context): Boolean {
        // When auto-lock is off, this returns false before the timestamp is read.
        if (!isAutoLockEnabled(context)) return false

        // If updateLastActivityTime was never called, this is 0, so the elapsed time counts from
        // the epoch and the method returns true.
        val lastActivity = getPrefs(context).getLong(KEY_LAST_ACTIVITY_TIME, 0)
        val currentTime = System.currentTimeMillis()
        // 30 * 60 * 1000 = 1,800,000 ms; the comparison is strict, so exactly 1,800,000 ms of
        // inactivity returns false and 1,800,001 returns true.
        val thirtyMinutes = 30 * 60 * 1000

        return (currentTime - lastActivity) > thirtyMinutes
    }

    // ========== SECTION DONNÉES ==========

    /**
     * Obtenir la taille du cache de l'application
     */
    fun getCacheSize(context: Context): Long {
        return calculateDirectorySize(context.cacheDir)
    }

    /**
     * Calculer la taille récursive d'un dossier
     */
    private fun calculateDirectorySize(directory: File): Long {
        var size: Long = 0

        // listFiles() returns null for a non-directory or an I/O error, which then adds 0 bytes.
        val children = directory.listFiles()
        if (children != null) {
            for (child in children) {
                if (child.isDirectory()) {
                    size += calculateDirectorySize(child)
                } else {
                    size += child.length()
                }
            }
        }

        return size
    }

    /**
     * Formater la taille en MB
     */
    fun formatSize(sizeInBytes: Long): String {
        // Divides by 1,048,576, so 5,242,880 bytes gives "5.00 MB"; the default locale may print a
        // comma as the decimal separator.
        val sizeInMB = sizeInBytes.toDouble() / (1024 * 1024)
        return String.format("%.2f MB", sizeInMB)
    }

    /**
     * Vider le cache de l'application
     */
    fun clearCache(context: Context): Boolean {
        return try {
            // Any exception during the walk makes this return false; otherwise it returns true.
            deleteDirectoryContents(context.cacheDir)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Supprimer récursivement le contenu d'un dossier
     */
    private fun deleteDirectoryContents(directory: File): Boolean {
        // Only regular files are deleted; subdirectories are emptied but kept, and true is
        // returned whatever each delete() reported.
        val children = directory.listFiles()
        if (children != null) {
            for (child in children) {
                if (child.isDirectory()) {
                    deleteDirectoryContents(child)
                } else {
                    child.delete()
                }
            }
        }
        return true
    }

    /**
     * Réinitialiser tous les paramètres
     */
    fun resetAllSettings(context: Context) {
        // Removes every key, so all getters fall back to their default values afterwards.
        getPrefs(context).edit().clear().apply()
    }
}
