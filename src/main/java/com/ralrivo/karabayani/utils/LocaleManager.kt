package com.ralrivo.karabayani.utils

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * Applique la langue sauvegardée de l'application (le français si aucune n'est sauvegardée).
 */
object LocaleManager {

    private const val PREFS_NAME = "karabayani_settings"
    private const val KEY_LANGUAGE = "app_language"
    private const val DEFAULT_LANGUAGE = "fr"

    private fun getSavedLocale(context: Context): Locale {
        val language = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_LANGUAGE, DEFAULT_LANGUAGE) ?: DEFAULT_LANGUAGE
        return Locale(language)
    }

    /**
     * Retourne un contexte dont la configuration porte la langue sauvegardée.
     */
    fun wrapContext(context: Context): Context {
        val locale = getSavedLocale(context)
        Locale.setDefault(locale)
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }

    /**
     * Ré-applique la langue sauvegardée aux ressources du contexte.
     */
    @Suppress("DEPRECATION")
    fun applyLocale(context: Context) {
        val locale = getSavedLocale(context)
        Locale.setDefault(locale)
        val resources = context.resources
        val config = Configuration(resources.configuration)
        config.setLocale(locale)
        resources.updateConfiguration(config, resources.displayMetrics)
    }
}
