/*
 * Holds a zone as Gson parses it from the API and turns it into the app's CampaignZone. The
 * conversion maps free-text type and validation strings onto enums and gives every nullable field
 * a default, so the result carries no nulls.
 */
package com.ralrivo.karabayani.data.models

import com.google.gson.annotations.SerializedName

/**
 * Zone telle que retournée par l'API
 */
data class ZoneApiData(
        val id: Int,
        val name: String,
        val type: String,
        val polygon: com.google.gson.JsonObject?,
        val color: String?,
        @SerializedName("fill_opacity") val fillOpacity: Float?,
        @SerializedName("stroke_width") val strokeWidth: Int?,
        val validation: String?,
        @SerializedName("area_sqm") val areaSqm: Double?
) {
    /**
     * Both string matches ignore case: "Group" becomes GROUP, any other type becomes CAMPAIGN, and
     * "Strict" becomes STRICT while a null or unknown validation becomes NONE. A missing polygon
     * is stored as the text "{}".
     */
    fun toCampaignZone(campaignId: Int, syncAt: String) =
            com.ralrivo.karabayani.data.models.CampaignZone(
                    id = id,
                    campaignId = campaignId,
                    name = name,
                    type =
                            when (type.lowercase()) {
                                "group" -> ZoneType.GROUP
                                "agent" -> ZoneType.AGENT
                                else -> ZoneType.CAMPAIGN
                            },
                    polygonJson = polygon?.toString() ?: "{}",
                    color = color ?: "#3b82f6",
                    fillOpacity = fillOpacity ?: 0.15f,
                    strokeWidth = strokeWidth ?: 3,
                    validation =
                            when (validation?.lowercase()) {
                                "warning" -> ValidationMode.WARNING
                                "strict" -> ValidationMode.STRICT
                                else -> ValidationMode.NONE
                            },
                    areaSqm = areaSqm ?: 0.0,
                    syncedAt = syncAt
            )
}
