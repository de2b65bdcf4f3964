package com.ralrivo.karabayani.ui.form

/**
 * Save or update a draft. If we already have a draft submission id
 * for this session we update it. Otherwise we open a new draft
 * and remember the new id.
 */
internal suspend fun DynamicFormActivity.autoSaveDraft(
    formId: Int,
    agentId: Int,
    jsonData: String
) {
    draftSubmissionId?.let {
        // Each update overwrites the stored location with the current coordinates, not those from
        // the first save.
        dbHelper.updateDraft(it, jsonData, currentLatitude, currentLongitude)
    } ?: run {
        draftSubmissionId = dbHelper.saveDraft(
            formId, agentId, jsonData,
            currentLatitude, currentLongitude
        )
    }
}
