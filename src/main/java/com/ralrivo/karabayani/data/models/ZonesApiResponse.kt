/*
 * Describes a campaign's zones response as Gson parses it, mapping snake_case JSON keys to
 * camelCase properties.
 */
package com.ralrivo.karabayani.data.models

import com.google.gson.annotations.SerializedName

/**
 * All fields except success are nullable, so keys absent from the JSON leave them null.
 */
data class ZonesApiResponse(
    val success: Boolean,
    @SerializedName("campaign_id") val campaignId: Int?,
    @SerializedName("campaign_name") val campaignName: String?,
    @SerializedName("campaign_description") val campaignDescription: String?,
    val zones: List<ZoneApiData>?,
    val total: Int?,
    val bounds: ZoneBounds?,
    @SerializedName("sync_at") val syncAt: String?,
    val message: String?
)
