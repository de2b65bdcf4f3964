package com.ralrivo.karabayani.data.models

import com.google.gson.Gson

/**
 * Représente une valeur sélectionnée dans un filtre cascading
 */
data class CascadingValue(
    val regionCode: String? = null,
    val regionName: String? = null,
    val departementCode: String? = null,
    val departementName: String? = null,
    val commune: String? = null
) {
    /**
     * Convertit en format de stockage selon format
     */
    fun toStorageFormat(format: String): Any {
        // "last" keeps the deepest name set, falling back commune, then departement, then region,
        // and gives "" when none is set. "path" drops nulls, so region "A" with commune "C" gives
        // "A / C". Any other format keeps the codes in a nested map.
        return when (format) {
            "last" -> {
                // Ne stocker que le dernier niveau renseigné
                commune ?: departementName ?: regionName ?: ""
            }
            "path" -> {
                // Stocker le chemin complet
                listOfNotNull(regionName, departementName, commune).joinToString(" / ")
            }
            else -> {
                // Stocker l'objet complet
                mapOf(
                    "region" to mapOf("code" to regionCode, "name" to regionName),
                    "departement" to mapOf("code" to departementCode, "name" to departementName),
                    "commune" to commune
                )
            }
        }
    }
    
    /**
     * Convertit en JSON pour le stockage
     */
    fun toJson(): String {
        val gson = Gson()
        return gson.toJson(this)
    }
    
    companion object {
        /**
         * Crée à partir d'un JSON
         */
        fun fromJson(json: String?): CascadingValue? {
            // Null, blank and unparsable input all give null, so callers cannot tell a bad value
            // from a missing one.
            if (json.isNullOrBlank()) return null
            return try {
                val gson = Gson()
                gson.fromJson(json, CascadingValue::class.java)
            } catch (e: Exception) {
                null
            }
        }
        
        /**
         * Crée une valeur vide
         */
        fun empty(): CascadingValue = CascadingValue()
    }
    
    /**
     * Vérifie si tous les niveaux requis sont renseignés
     */
    fun isComplete(showDepartement: Boolean, showCommune: Boolean): Boolean {
        // Region and departement are checked by code, but commune by its name, since commune has
        // no code.
        if (regionCode == null) return false
        if (showDepartement && departementCode == null) return false
        if (showCommune && commune == null) return false
        return true
    }
    
    /**
     * Représentation textuelle pour l'affichage
     */
    fun toDisplayString(): String {
        val parts = mutableListOf<String>()
        regionName?.let { parts.add(it) }
        departementName?.let { parts.add(it) }
        commune?.let { parts.add(it) }
        return parts.joinToString(" > ").ifEmpty { "" }
    }
}
