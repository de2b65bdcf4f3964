/*
 * Campaign record whose description, start date and end date may be null.
 */
package com.ralrivo.karabayani.data.models

data class Campaign(
    val id: Int,
    val name: String,
    val description: String?,
    val status: String,
    val start_date: String?,
    val end_date: String?
)
