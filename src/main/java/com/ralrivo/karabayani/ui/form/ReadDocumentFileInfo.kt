package com.ralrivo.karabayani.ui.form

import android.net.Uri

/**
 * Read file info for a picked document and bundle it back as a
 * [Triple].
 */
internal suspend fun DynamicFormActivity.readDocumentFileInfo(uri: Uri):
        Triple<String, String, Long> = getFileInfoFromUri(uri)
