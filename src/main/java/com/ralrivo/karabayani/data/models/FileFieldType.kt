package com.ralrivo.karabayani.data.models

/**
 * Without SerializedName, Gson matches JSON against constant names such as FILE_IMAGE.
 */
enum class FileFieldType {
    FILE,        // File générique
    FILE_IMAGE,  // Image uniquement
    FILE_DOCUMENT, // Document uniquement
    FILE_VIDEO,  // Vidéo uniquement
    FILE_AUDIO   // Audio uniquement
}
