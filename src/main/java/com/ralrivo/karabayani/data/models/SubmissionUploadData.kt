/*
 * Bundles one local submission's ids, group code and JSON answers with optional coordinates and
 * collection time.
 */
package com.ralrivo.karabayani.data.models

data class SubmissionUploadData(
    val localId: Long,
    val formId: Int,
    val agentId: Int,
    val groupCode: String,
    val jsonData: String,
    val latitude: Double?,
    val longitude: Double?,
    val collectedAt: String?
)
