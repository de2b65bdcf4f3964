/*
 * Describes one file-upload field: its file kind, how many files and bytes it accepts, and its
 * capture settings.
 */
package com.ralrivo.karabayani.data.models

/**
 * The maxFileSize default of 10 * 1024 * 1024 comes to 10,485,760 bytes.
 */
data class FileFieldConfig(
    val id: String,
    val label: String,
    val type: FileFieldType,  // ✅ NON nullable - unique type field
    val required: Boolean = false,
    val maxFiles: Int = 1,
    val maxFileSize: Long = 10 * 1024 * 1024L, // 10MB
    val allowedExtensions: List<String>? = null,
    val captureMode: CaptureMode = CaptureMode.BOTH,
    val imageQuality: Int = 80,
    val maxDuration: Int? = null
)
