/*
 * Holds edited JSON for the submission with this serverId, plus who edited it and when;
 * coordinates default to null.
 */
package com.ralrivo.karabayani.data.remote

data class ModifiedSubmissionData(
    val serverId: Long,
    val jsonData: String,
    val modifiedBy: String,
    val modifiedAt: String,
    val latitude: Double? = null,
    val longitude: Double? = null
)
