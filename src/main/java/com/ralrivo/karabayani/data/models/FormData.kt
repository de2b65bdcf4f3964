/*
 * Collects one form's answers in a mutable map keyed by field id, stamping the start time when the
 * object is created.
 */
package com.ralrivo.karabayani.data.models

// FormData (responses)
data class FormData(
    val formId: Int,
    val values: MutableMap<String, Any?> = mutableMapOf(),
    val startedAt: Long = System.currentTimeMillis(),
    var completedAt: Long? = null,
    var latitude: Double? = null,
    var longitude: Double? = null
) {
    fun setValue(fieldId: String, value: Any?) {
        values[fieldId] = value
    }

    fun getValue(fieldId: String): Any? = values[fieldId]

    /**
     * A missing or null answer gives "", and any other value gives its toString(), so 5 becomes
     * "5".
     */
    fun getStringValue(fieldId: String): String = values[fieldId]?.toString() ?: ""

    fun isComplete(): Boolean = completedAt != null
}
