package com.ralrivo.karabayani.data.models

/**
 * Enum pour les rôles utilisateur.
 */
enum class UserRole {
    /**
     * Only two roles exist, so a when over UserRole can be exhaustive.
     */
    SUPERVISOR,
    AGENT
}
