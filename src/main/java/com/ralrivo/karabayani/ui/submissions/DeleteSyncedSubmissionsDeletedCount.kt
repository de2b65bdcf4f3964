package com.ralrivo.karabayani.ui.submissions

internal class DeleteSyncedSubmissionsDeletedCount(
    private val activity: SubmissionsListActivity
) {
    suspend operator fun invoke(): Int {
        // Only the synced rows of the list shown (this campaign's) are deleted; the snackbar shows
        // the count dbHelper reports.
        return activity.dbHelper.deleteSubmissions(activity.allSubmissions.filter { it.isSynced }.map { it.id })
    }
}
