package com.ralrivo.karabayani.ui.submissions

internal class PerformDeleteAllDeletedCount(
    private val activity: SubmissionsListActivity
) {
    suspend operator fun invoke(): Int {
        // Returns the count reported by dbHelper; no ids or filter are passed.
        return activity.dbHelper.deleteAllSubmissions()
    }
}
