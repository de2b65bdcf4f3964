package com.ralrivo.karabayani.data.models

import com.google.gson.annotations.SerializedName

/**
 * Définit le niveau de rigueur de la validation.
 */
enum class ValidationMode {
    /**
     * The serialized names are lowercase, so JSON must carry "none", "warning" or "strict"
     * exactly.
     */
    @SerializedName("none") NONE,
    @SerializedName("warning") WARNING,
    @SerializedName("strict") STRICT
    ;

    /**
     * Nom lisible du mode.
     */
    fun getDisplayName(): String {
        return when (this) {
            NONE -> "Aucune restriction"
            WARNING -> "Avertissement"
            STRICT -> "Strict (bloquant)"
        }
    }
}
