package com.ralrivo.karabayani.ui.submissions

internal class PerformDeleteAllDeletedCount(
    private val activity: SubmissionsListActivity
) {
    suspend operator fun invoke(): Int {
        // Deletes the rows of the list shown (this campaign's), not every campaign's; returns the
        // count reported by dbHelper.
        return activity.dbHelper.deleteSubmissions(activity.allSubmissions.map { it.id })
    }
}
