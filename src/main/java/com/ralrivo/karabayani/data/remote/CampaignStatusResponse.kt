/*
 * Reports a campaign's id, its status string and a message.
 */
package com.ralrivo.karabayani.data.remote

data class CampaignStatusResponse(
    val campaignId: Int,
    val status: String,
    val message: String
)
