package com.ralrivo.karabayani.data.models

import com.google.gson.annotations.SerializedName

/**
 * Types de zone géographique
 */
enum class ZoneType {
    @SerializedName("campaign")
    CAMPAIGN, // Zone globale de la campagne

    @SerializedName("group")
    GROUP, // Zone du groupe/superviseur

    @SerializedName("agent")
    AGENT // Zone spécifique à l'agent
    /**
     * This semicolon ends the constant list so that member functions can follow.
     */
    ;

    /**
     * These exhaustive whens fail to compile until a new constant gets its own branch.
     */
    val displayName: String get() = when (this) {
        CAMPAIGN -> "Zone Campagne"
        GROUP -> "Zone Superviseur"
        AGENT -> "Zone Agent"
    }

    fun getIcon(): String = when (this) {
        CAMPAIGN -> "🗺️"
        GROUP -> "👥"
        AGENT -> "👤"
    }
}
