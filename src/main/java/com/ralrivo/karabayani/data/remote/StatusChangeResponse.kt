/*
 * Reports one submission's status change; oldStatus may be null, but newStatus never is.
 */
package com.ralrivo.karabayani.data.remote

data class StatusChangeResponse(
    val success: Boolean,
    val serverId: Long,
    val oldStatus: String?,
    val newStatus: String,
    val message: String
)
