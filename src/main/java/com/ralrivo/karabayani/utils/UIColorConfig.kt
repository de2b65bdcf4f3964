/*
 * Returns a fixed color int for each role string; null or any other role falls through to the else
 * value.
 */
package com.ralrivo.karabayani.utils

object UIColorConfig {

    fun getRoleBadgeColor(userRole: String?): Int {
        return when(userRole) {
            "SUPERVISOR" -> -10354450  // Violet
            "AGENT" -> -16524602       // Turquoise
            else -> -9079435           // Gris
        }
    }

    /**
     * Matches the badge colors except in the else case.
     */
    fun getRoleTextColor(userRole: String?): Int {
        return when(userRole) {
            "SUPERVISOR" -> -10354450
            "AGENT" -> -16524602
            else -> -16777216
        }
    }
}
