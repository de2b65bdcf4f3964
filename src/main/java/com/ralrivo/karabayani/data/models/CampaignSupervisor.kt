/*
 * Immutable record of a supervisor: integer id, group code, and a nullable intervention zone.
 */
package com.ralrivo.karabayani.data.models

data class CampaignSupervisor(
    val id: Int,
    val group_code: String,
    val intervention_zone: String?
)
