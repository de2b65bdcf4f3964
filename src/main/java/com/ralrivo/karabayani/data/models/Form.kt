package com.ralrivo.karabayani.data.models

// Form (for parsing)
data class Form(
    val id: Int,
    val title: String,
    val description: String?,
    val json_structure: String?,
    val quota: Int?,
    val priority: String?,  // ✅ Parsed as string
    val instructions: String?,
    val start_date: String?,
    val end_date: String?,
    val assignment_status: String? = null,
    val zone_name: String? = null
) {
    // Helper property for priority comparison
    val priorityLevel: Int
        get() = when (priority?.lowercase()) {
            "urgent" -> 1
            "high" -> 2
            "normal" -> 3
            "low" -> 4
            else -> 5
        }
}
