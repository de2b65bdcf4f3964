package com.ralrivo.karabayani.ui.form

/**
 * Save a new submission (not an edit, not a draft update).
 * Returns the row id.
 */
internal suspend fun DynamicFormActivity.saveNewSubmission(
    formId: Int,
    agentId: Int,
    jsonData: String
): Long = dbHelper.saveSubmission(
    formId, agentId, jsonData,
    currentLatitude, currentLongitude
)
