/*
 * A campaign selection whose group code decides validity and is shown in parentheses after the
 * name.
 */
package com.ralrivo.karabayani.data.local

data class ActiveCampaign(
    val campaignId: Int,
    val groupCode: String,
    val campaignName: String
) {
    val isValid: Boolean
        get() = groupCode.isNotBlank()

    val displayText: String
        get() = "$campaignName ($groupCode)"
}
