package com.ralrivo.karabayani.ui.form

import android.net.Uri

/**
 * Process an incoming image uri for the given question.
 */
internal suspend fun DynamicFormActivity.processImage(
    uri: Uri,
    questionId: String
): DynamicFormActivity.ImageProcessResult {
    // Thin wrapper: all processing and any failure come from processImageFromUri.
    return processImageFromUri(uri, questionId)
}
