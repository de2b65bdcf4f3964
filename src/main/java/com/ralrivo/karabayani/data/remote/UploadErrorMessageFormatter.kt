/*
 * Usable wherever a function is expected; formats an upload result as its fileName alone.
 */
package com.ralrivo.karabayani.data.remote

internal object UploadErrorMessageFormatter : (FileSyncManager.FileUploadResult) -> CharSequence {
    override fun invoke(result: FileSyncManager.FileUploadResult): CharSequence = result.fileName
}
