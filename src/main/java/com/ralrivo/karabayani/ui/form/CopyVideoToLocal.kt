package com.ralrivo.karabayani.ui.form

import android.net.Uri

/**
 * Copy a picked video into the app's "videos" storage directory and
 * return the new local path.
 */
internal suspend fun DynamicFormActivity.copyVideoToLocal(
    uri: Uri,
    fileName: String
): String {
    // "videos" picks the target directory; the returned path points at the copy.
    return copyFileToLocalStorage(uri, fileName, "videos")
}
