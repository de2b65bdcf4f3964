/*
 * Batch update result with total, succeeded and failed counts, plus message.
 */
package com.ralrivo.karabayani.data.remote

data class BatchUpdateResponse(
    val success: Boolean,
    val total: Int,
    val successCount: Int,
    val failedCount: Int,
    val message: String
)
