/*
 * Request body listing a supervisor's agents; sort_by defaults to submissions.
 */
package com.ralrivo.karabayani.data.remote

data class AllAgentsPerformanceRequest(
    val supervisor_id: Int,
    val sort_by: String = "submissions"
)
