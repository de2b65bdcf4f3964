/*
 * Sends one stored submission and its files to the server under the given group code and returns
 * the call's Result unchanged. The function is not suspend, so the upload runs on whatever thread
 * calls it.
 */
package com.ralrivo.karabayani.ui.submissions

import com.ralrivo.karabayani.data.models.SubmissionWithForm
import com.ralrivo.karabayani.data.models.UploadResponse
import com.ralrivo.karabayani.data.remote.ApiService

/**
 * Upload une collecte vers le serveur.
 * Appelée depuis une coroutine.
 */
internal fun uploadSubmission(
    activity: SubmissionsListActivity,
    submission: SubmissionWithForm,
    currentGroupCode: String
): Result<UploadResponse> {
    // The progress callback ignores all three arguments, so no per-file progress reaches the
    // screen.
    return ApiService.uploadSubmissionWithFiles(
        context = activity,
        submissionId = submission.id,
        formId = submission.formId,
        agentId = submission.agentId,
        groupCode = currentGroupCode,
        jsonData = submission.jsonData,
        latitude = submission.latitude,
        longitude = submission.longitude,
        collectedAt = submission.collectedAt,
        onFileProgress = { _, _, _ -> }
    )
}
