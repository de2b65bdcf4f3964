package com.ralrivo.karabayani.utils

/**
 * Constantes pour les types de questions
 */
object QuestionTypes {

    // Types de base
    const val TEXT = "text"
    const val INTEGER = "integer"
    const val DECIMAL = "decimal"

    // Sélection
    const val SELECT_ONE = "select_one"
    const val SELECT_MULTIPLE = "select_multiple"

    // Date et heure
    const val DATE = "date"
    const val TIME = "time"
    const val DATETIME = "datetime"

    // Géolocalisation
    const val GEOPOINT = "geopoint"
    const val GEOSHAPE = "geoshape"
    const val GEOTRACE = "geotrace"

    // Médias
    const val PHOTO = "photo"
    const val IMAGE = "image"
    const val AUDIO = "audio"
    const val VIDEO = "video"
    const val SIGNATURE = "signature"
    const val BARCODE = "barcode"

    // Contenu
    const val NOTE = "note"
    const val TEXTAREA = "textarea"

    // Structure
    const val SECTION = "section"
    const val CALCULATE = "calculate"
    const val HIDDEN = "hidden"
    const val CASCADE = "cascade"
    const val CASCADING = "cascading"

    const val TABLE = "table"

    // Vérifier si un type est supporté
    fun isSupported(type: String): Boolean {
        // lowercase() is locale-independent, so "Select_One" matches on any device. A new type
        // must also be added to this list, or it is reported as unsupported.
        return type.lowercase() in listOf(
            TEXT, TEXTAREA, INTEGER, DECIMAL,
            SELECT_ONE, SELECT_MULTIPLE,
            DATE, TIME, DATETIME,
            GEOPOINT, GEOSHAPE, GEOTRACE,
            PHOTO, IMAGE, AUDIO, VIDEO, SIGNATURE, BARCODE,
            SECTION, NOTE, HIDDEN, CALCULATE,
            TABLE, CASCADE, CASCADING
        )
    }

    // Vérifier si un type nécessite des permissions spéciales
    fun requiresPermission(type: String): Boolean {
        // SIGNATURE and BARCODE are not listed here, so neither needs a permission check.
        // SIGNATURE still counts as producing a file below.
        return type.lowercase() in listOf(
            PHOTO, IMAGE, VIDEO, AUDIO, GEOPOINT, GEOSHAPE, GEOTRACE
        )
    }

    // Vérifier si un type génère un fichier
    fun generatesFile(type: String): Boolean {
        return type.lowercase() in listOf(
            PHOTO, IMAGE, VIDEO, AUDIO, SIGNATURE
        )
    }
}
