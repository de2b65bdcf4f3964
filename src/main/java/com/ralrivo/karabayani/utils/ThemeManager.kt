/*
 * Stores the chosen night mode in a private SharedPreferences file and applies it app-wide through
 * AppCompatDelegate. setThemeMode saves and then applies the mode. applySavedTheme re-applies the
 * stored value, and toggleTheme, isDarkMode and getThemeModeName all read it. When nothing is
 * stored, the mode reads as MODE_SYSTEM.
 */
package com.ralrivo.karabayani.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AppCompatDelegate

/**
 * Gestionnaire de thème centralisé
 */
object ThemeManager {

    /**
     * The file name and key must stay the same, or earlier saved choices read back as MODE_SYSTEM.
     */
    private const val PREFS_NAME = "theme_prefs"
    private const val KEY_THEME_MODE = "theme_mode"

    // Modes disponibles
    const val MODE_LIGHT = AppCompatDelegate.MODE_NIGHT_NO
    const val MODE_DARK = AppCompatDelegate.MODE_NIGHT_YES
    /**
     * MODE_SYSTEM is only a stored value; applyTheme maps it to MODE_NIGHT_FOLLOW_SYSTEM instead
     * of passing it on.
     */
    const val MODE_SYSTEM = 0

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Obtenir le mode de thème sauvegardé
     */
    fun getThemeMode(context: Context): Int {
        return getPrefs(context).getInt(KEY_THEME_MODE, MODE_SYSTEM)
    }

    /**
     * Sauvegarder le mode de thème
     */
    fun setThemeMode(context: Context, mode: Int) {
        // apply() writes in the background, and the theme is applied right away without waiting
        // for the write.
        getPrefs(context).edit().putInt(KEY_THEME_MODE, mode).apply()
        applyTheme(mode)
    }

    /**
     * Appliquer le thème
     */
    fun applyTheme(mode: Int) {
        // Any value that is not one of the three constants falls back to following the system.
        when (mode) {
            MODE_LIGHT -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            MODE_DARK -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            MODE_SYSTEM -> AppCompatDelegate.setDefaultNightMode(
                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            )
            else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
    }

    /**
     * Appliquer le thème sauvegardé
     */
    fun applySavedTheme(context: Context) {
        val mode = getThemeMode(context)
        applyTheme(mode)
    }

    /**
     * Basculer entre clair et sombre
     */
    fun toggleTheme(context: Context) {
        val currentMode = getThemeMode(context)
        // From system or any unknown mode, a toggle always goes to dark, never to light.
        val newMode = when (currentMode) {
            MODE_LIGHT -> MODE_DARK
            MODE_DARK -> MODE_LIGHT
            else -> MODE_DARK
        }
        setThemeMode(context, newMode)
    }

    /**
     * Vérifier si le mode sombre est actuellement actif
     */
    fun isDarkMode(context: Context): Boolean {
        val mode = getThemeMode(context)
        return when (mode) {
            MODE_DARK -> true
            MODE_LIGHT -> false
            else -> {
                // Mode système - vérifier la config actuelle
                val currentNightMode = context.resources.configuration.uiMode and
                        android.content.res.Configuration.UI_MODE_NIGHT_MASK
                currentNightMode == android.content.res.Configuration.UI_MODE_NIGHT_YES
            }
        }
    }

    /**
     * Obtenir le nom du mode actuel pour l'affichage
     */
    fun getThemeModeName(context: Context): String {
        // Unknown stored values are shown with the same name as system mode.
        return when (getThemeMode(context)) {
            MODE_LIGHT -> "Clair"
            MODE_DARK -> "Sombre"
            MODE_SYSTEM -> "Automatique"
            else -> "Automatique"
        }
    }
}
