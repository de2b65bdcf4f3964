/*
 * Batch status change result with total, success and failure counts.
 */
package com.ralrivo.karabayani.data.remote

data class BatchStatusChangeResponse(
    val success: Boolean,
    val total: Int,
    val successCount: Int,
    val failedCount: Int,
    val message: String
)
