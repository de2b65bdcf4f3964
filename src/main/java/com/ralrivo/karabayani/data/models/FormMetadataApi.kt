package com.ralrivo.karabayani.data.models

import android.util.Log
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/**
 * Modèle pour les données reçues du backend (format API).
 */
data class FormMetadataApi(
    val id: Int,

    @SerializedName("form_name")
    val formName: String,

    val description: String?,

    @SerializedName("json_structure")
    val jsonStructure: String,

    @SerializedName("created_at")
    val createdAt: String,

    @SerializedName("updated_at")
    val updatedAt: String,

    val quota: Int?,           // Cible
    val priority: String?,     // Priorité
    val instructions: String?, // Instructions pour l'agent

    @SerializedName("assignment_start")
    val assignmentStart: String?,  // Date début

    @SerializedName("assignment_end")
    val assignmentEnd: String?     // Date fin
) {
    companion object {
        private const val TAG = "FormMetadataApi"
    }

    /**
     * Parse le JSON structure en objet KarabayaniFormStructure.
     *
     * @return KarabayaniFormStructure ou null en cas d'erreur
     */
    fun parseFormStructure(): KarabayaniFormStructure? {
        return try {
            val gson = Gson()
            val structure: KarabayaniFormStructure? = gson.fromJson(jsonStructure, KarabayaniFormStructure::class.java)

            // Gson returns null for empty input, so the safe call covers a null structure as well
            // as a missing questions list. In both cases the structure is still returned and only
            // a warning is logged.
            if (structure?.questions == null) {
                Log.w(TAG, "Formulaire $id: json_structure sans 'questions'")
            }

            structure
        } catch (e: Exception) {
            // Malformed JSON or a type mismatch ends here, and callers get null instead of an
            // exception.
            Log.e(TAG, "Erreur parsing json_structure du formulaire $id: ${e.message}", e)
            null
        }
    }

    /**
     * Vérifie que le JSON structure est valide.
     */
    fun isValidJsonStructure(): Boolean {
        return try {
            val gson = Gson()
            // This only checks that the text parses as a JSON object. Empty input yields null and
            // counts as invalid; the form layout is not checked.
            gson.fromJson(jsonStructure, Map::class.java) != null
        } catch (e: Exception) {
            false
        }
    }
}
