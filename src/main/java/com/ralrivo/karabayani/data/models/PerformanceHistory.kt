/*
 * Holds one dated record of submission, sync, quality and response-time figures.
 */
package com.ralrivo.karabayani.data.models

data class PerformanceHistory(
    val date: String,
    val submissions_count: Int,
    val sync_count: Int,
    val data_quality_score: Double,
    val average_response_time: Int
)
