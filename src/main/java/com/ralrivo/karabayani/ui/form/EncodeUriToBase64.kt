package com.ralrivo.karabayani.ui.form

import android.net.Uri

/**
 * Convert a uri to Base64.
 */
internal suspend fun DynamicFormActivity.encodeUriToBase64(uri: Uri): String =
    convertUriToBase64(uri)
