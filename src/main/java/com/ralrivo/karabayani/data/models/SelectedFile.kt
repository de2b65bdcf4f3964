/*
 * Describes a chosen file; the thumbnail path defaults to null.
 */
package com.ralrivo.karabayani.data.models

data class SelectedFile(
    val uri: String,
    val fileName: String,
    val mimeType: String,
    val fileSize: Long,
    val thumbnailPath: String? = null
)
