package com.ralrivo.karabayani.ui.form

import android.net.Uri

/**
 * Read file info for a picked video and bundle it back as a
 * [Triple]. Same shape as [readDocumentFileInfo].
 */
internal suspend fun DynamicFormActivity.readVideoFileInfo(uri: Uri):
        Triple<String, String, Long> = getFileInfoFromUri(uri)
