package com.ralrivo.karabayani.ui.form

/**
 * Save the edits to an existing submission. The DB layer takes the
 * submission id being edited, the new JSON, the current GPS, and
 * the supervisor name.
 */
internal suspend fun DynamicFormActivity.updateSubmission(
    jsonData: String,
    supervisorName: String?
): Boolean = dbHelper.updateSubmission(
    editSubmissionId,
    jsonData,
    currentLatitude,
    currentLongitude,
    modifiedBy = supervisorName
)
