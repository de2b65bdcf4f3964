/*
 * Describes one downloadable form with its JSON structure text; the download flag defaults to
 * false and question count to null.
 */
package com.ralrivo.karabayani.data.models

data class FormDownloadInfo(
    val id: Int,
    val name: String,
    val description: String?,
    val priority: String?,
    val quota: Int?,
    val isAlreadyDownloaded: Boolean = false,
    val questionsCount: Int? = null,
    val jsonStructure: String
)
