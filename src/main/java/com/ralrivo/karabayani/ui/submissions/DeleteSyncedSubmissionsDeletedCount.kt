package com.ralrivo.karabayani.ui.submissions

internal class DeleteSyncedSubmissionsDeletedCount(
    private val activity: SubmissionsListActivity
) {
    suspend operator fun invoke(): Int {
        // Returns the count that dbHelper reports, which the snackbar then shows.
        return activity.dbHelper.deleteSyncedSubmissions()
    }
}
