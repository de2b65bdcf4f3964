/*
 * Defines six fixed color themes for form screens and remembers which one the user picked. Only a
 * theme id string is stored in private SharedPreferences, never the colors themselves. saveTheme
 * writes the id, getSavedThemeId reads it back with a default, and getCurrentTheme turns that id
 * into a FormTheme by searching the themes list. getThemeById does the same lookup from an id the
 * caller already holds. Any id that matches no theme resolves to the first entry of the list, so
 * callers always get a usable theme.
 */
package com.ralrivo.karabayani.utils

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color

/**
 * As a Kotlin object this is a process-wide singleton. The themes list is built once, on first
 * access, and every Color.parseColor call runs at that moment.
 */
object FormThemeManager {

    /**
     * Name of the preferences file. Renaming it would leave choices saved under the old name
     * unread, so every user would drop back to the default.
     */
    private const val PREFS_NAME = "karabayani_form_theme"
    /**
     * Key under which the chosen theme id is stored as a plain String.
     */
    private const val KEY_THEME  = "selected_theme"
    /**
     * Equals the id of the first theme in the list. The missing-key default and the find fallback
     * therefore land on the same theme, orange.
     */
    private const val DEFAULT_THEME = "orange"

    // ── Structure d'un thème ──────────────────────────────────────────────
    data class FormTheme(
        val id:                  String,
        val name:                String,
        val emoji:               String,
        // Couleur barre de titre
        val toolbarColor:        Int,
        val toolbarTextColor:    Int,
        // Couleur principale (bouton, accent)
        val accentColor:         Int,
        // Couleur de fond de la carte formulaire
        val backgroundColor:     Int,
        val cardColor:           Int,
        // Couleur bannière section
        val sectionBgColor:      Int,
        val sectionBorderColor:  Int,
        // Bouton de soumission
        val buttonColor:         Int,
        val buttonTextColor:     Int,
        // Barre de progression
        val progressColor:       Int,
        // Champ focalisé
        val fieldFocusedColor:   Int,
        // Légendes / hint
        val textPrimaryColor:    Int,
        val textSecondaryColor:  Int
    )

    // ── Les 6 thèmes disponibles ──────────────────────────────────────────
    val themes = listOf(

        // ── Thème 1 : Orange (défaut) ─────────────────────────────────
        FormTheme(
            id                 = "orange",
            name               = "Orange (défaut)",
            emoji              = "🟠",
            toolbarColor       = Color.parseColor("#E65100"),
            toolbarTextColor   = Color.WHITE,
            accentColor        = Color.parseColor("#E65100"),
            backgroundColor    = Color.parseColor("#FAFAFA"),
            cardColor          = Color.WHITE,
            sectionBgColor     = Color.parseColor("#FBE9E7"),
            sectionBorderColor = Color.parseColor("#FFCCBC"),
            buttonColor        = Color.parseColor("#E65100"),
            buttonTextColor    = Color.WHITE,
            progressColor      = Color.parseColor("#E65100"),
            fieldFocusedColor  = Color.parseColor("#E65100"),
            textPrimaryColor   = Color.parseColor("#212121"),
            textSecondaryColor = Color.parseColor("#757575")
        ),

        // ── Thème 2 : Bleu Professionnel ─────────────────────────────
        FormTheme(
            id                 = "blue",
            name               = "Bleu Professionnel",
            emoji              = "🔵",
            toolbarColor       = Color.parseColor("#1565C0"),
            toolbarTextColor   = Color.WHITE,
            accentColor        = Color.parseColor("#1565C0"),
            backgroundColor    = Color.parseColor("#FAFAFA"),
            cardColor          = Color.WHITE,
            sectionBgColor     = Color.parseColor("#E3F2FD"),
            sectionBorderColor = Color.parseColor("#BBDEFB"),
            buttonColor        = Color.parseColor("#1565C0"),
            buttonTextColor    = Color.WHITE,
            progressColor      = Color.parseColor("#1565C0"),
            fieldFocusedColor  = Color.parseColor("#1565C0"),
            textPrimaryColor   = Color.parseColor("#212121"),
            textSecondaryColor = Color.parseColor("#757575")
        ),

        // ── Thème 3 : Vert Nature ─────────────────────────────────────
        FormTheme(
            id                 = "green",
            name               = "Vert Nature",
            emoji              = "🟢",
            toolbarColor       = Color.parseColor("#2E7D32"),
            toolbarTextColor   = Color.WHITE,
            accentColor        = Color.parseColor("#2E7D32"),
            backgroundColor    = Color.parseColor("#FAFAFA"),
            cardColor          = Color.WHITE,
            sectionBgColor     = Color.parseColor("#E8F5E9"),
            sectionBorderColor = Color.parseColor("#C8E6C9"),
            buttonColor        = Color.parseColor("#2E7D32"),
            buttonTextColor    = Color.WHITE,
            progressColor      = Color.parseColor("#2E7D32"),
            fieldFocusedColor  = Color.parseColor("#2E7D32"),
            textPrimaryColor   = Color.parseColor("#212121"),
            textSecondaryColor = Color.parseColor("#757575")
        ),

        // ── Thème 4 : Turquoise ───────────────────────────────────────
        FormTheme(
            id                 = "teal",
            name               = "Turquoise",
            emoji              = "🩵",
            toolbarColor       = Color.parseColor("#00796B"),
            toolbarTextColor   = Color.WHITE,
            accentColor        = Color.parseColor("#00796B"),
            backgroundColor    = Color.parseColor("#FAFAFA"),
            cardColor          = Color.WHITE,
            sectionBgColor     = Color.parseColor("#E0F2F1"),
            sectionBorderColor = Color.parseColor("#B2DFDB"),
            buttonColor        = Color.parseColor("#00796B"),
            buttonTextColor    = Color.WHITE,
            progressColor      = Color.parseColor("#00796B"),
            fieldFocusedColor  = Color.parseColor("#00796B"),
            textPrimaryColor   = Color.parseColor("#212121"),
            textSecondaryColor = Color.parseColor("#757575")
        ),

        // ── Thème 5 : Violet Élégant ──────────────────────────────────
        FormTheme(
            id                 = "purple",
            name               = "Violet Élégant",
            emoji              = "🟣",
            toolbarColor       = Color.parseColor("#6A1B9A"),
            toolbarTextColor   = Color.WHITE,
            accentColor        = Color.parseColor("#6A1B9A"),
            backgroundColor    = Color.parseColor("#FAFAFA"),
            cardColor          = Color.WHITE,
            sectionBgColor     = Color.parseColor("#F3E5F5"),
            sectionBorderColor = Color.parseColor("#E1BEE7"),
            buttonColor        = Color.parseColor("#6A1B9A"),
            buttonTextColor    = Color.WHITE,
            progressColor      = Color.parseColor("#6A1B9A"),
            fieldFocusedColor  = Color.parseColor("#6A1B9A"),
            textPrimaryColor   = Color.parseColor("#212121"),
            textSecondaryColor = Color.parseColor("#757575")
        ),

        // ── Thème 6 : Ardoise Neutre ──────────────────────────────────
        FormTheme(
            id                 = "slate",
            name               = "Ardoise Neutre",
            emoji              = "⚫",
            toolbarColor       = Color.parseColor("#37474F"),
            toolbarTextColor   = Color.WHITE,
            accentColor        = Color.parseColor("#455A64"),
            backgroundColor    = Color.parseColor("#FAFAFA"),
            cardColor          = Color.WHITE,
            sectionBgColor     = Color.parseColor("#ECEFF1"),
            sectionBorderColor = Color.parseColor("#CFD8DC"),
            buttonColor        = Color.parseColor("#37474F"),
            buttonTextColor    = Color.WHITE,
            progressColor      = Color.parseColor("#455A64"),
            fieldFocusedColor  = Color.parseColor("#455A64"),
            textPrimaryColor   = Color.parseColor("#212121"),
            textSecondaryColor = Color.parseColor("#757575")
        )
    )

    /**
     * Opens the preferences file in MODE_PRIVATE, so only this app can read it. It is fetched
     * again on every call rather than kept in a field, so the object holds no Context.
     */
    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Returns DEFAULT_THEME when the key has never been written. The elvis only satisfies the
     * nullable return type of getString. A stored id is returned as is, even if no theme has it;
     * resolving such ids is left to getCurrentTheme.
     */
    fun getSavedThemeId(context: Context): String =
        getPrefs(context).getString(KEY_THEME, DEFAULT_THEME) ?: DEFAULT_THEME

    /**
     * Stores whatever string it receives, without checking it against the themes list.
     */
    fun saveTheme(context: Context, themeId: String) {
        // apply updates the in-memory preferences at once and writes to disk in the background. A
        // getSavedThemeId call right after this already sees the new id.
        getPrefs(context).edit().putString(KEY_THEME, themeId).apply()
    }

    /**
     * This is the usual entry point for screens: it reads the saved id and then resolves it in the
     * same way as getThemeById.
     */
    fun getCurrentTheme(context: Context): FormTheme {
        // When nothing has been saved yet, this id is "orange", which comes from DEFAULT_THEME.
        val id = getSavedThemeId(context)
        // The search is a linear scan over the six themes, and the first match wins. For example,
        // a saved "purple" gives Violet Élégant. A saved "red" matches nothing, so themes.first()
        // returns the orange theme, and the stored value is not corrected.
        return themes.find { it.id == id } ?: themes.first()
    }

    /**
     * This is the same lookup without preferences or a Context, useful for previewing a theme
     * before saving it. For example, "teal" gives the Turquoise theme, while an unknown id such as
     * "red" falls back to the first theme, orange.
     */
    fun getThemeById(id: String): FormTheme =
        themes.find { it.id == id } ?: themes.first()
}
