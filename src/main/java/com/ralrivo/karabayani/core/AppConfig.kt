/*
 * Keeps the server base URL in a private SharedPreferences file. init stores the default only when
 * no value exists yet. getBaseUrl falls back to the default when nothing is stored, and setBaseUrl
 * trims its input before saving. Every path goes through normalize, so callers can append a file
 * name directly.
 */
package com.ralrivo.karabayani.core

import android.content.Context
import android.content.SharedPreferences

/**
 * Configuration du serveur : l'URL de base, réglable dans les paramètres.
 * Chaque appelant y ajoute un nom de fichier (sync-mobile.php …), elle se termine donc toujours par "/".
 */
object AppConfig {

    private const val PREFS_NAME = "karabayani_config"
    private const val KEY_BASE_URL = "base_url"
    const val DEFAULT_BASE_URL = "https://app-server.example/backend/"

    private fun getPrefs(context: Context): SharedPreferences {
        // Using applicationContext means any Context reaches the same preferences file, and no
        // Activity is kept through this call.
        return context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun init(context: Context) {
        val prefs = getPrefs(context)
        if (!prefs.contains(KEY_BASE_URL)) {
            prefs.edit().putString(KEY_BASE_URL, DEFAULT_BASE_URL).apply()
        }
    }

    fun getBaseUrl(context: Context): String {
        // The default applies only when the key is missing, for example when init has not run yet;
        // a stored value is still normalized on read.
        return normalize(getPrefs(context).getString(KEY_BASE_URL, null) ?: DEFAULT_BASE_URL)
    }

    fun setBaseUrl(context: Context, url: String) {
        // Trimming comes before normalizing, so " backend " is saved as "backend/".
        getPrefs(context).edit().putString(KEY_BASE_URL, normalize(url.trim())).apply()
    }

    fun resetToDefaultUrl(context: Context) {
        getPrefs(context).edit().putString(KEY_BASE_URL, DEFAULT_BASE_URL).apply()
    }

    /**
     * A slash is added only when absent, so "backend" and "backend/" both give "backend/".
     */
    private fun normalize(url: String): String = if (url.endsWith("/")) url else "$url/"
}
