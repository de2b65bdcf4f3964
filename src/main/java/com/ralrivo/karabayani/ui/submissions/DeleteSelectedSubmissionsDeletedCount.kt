/*
 * Deletes the given selected submissions by id through the activity's dbHelper and returns the
 * count it reports.
 */
package com.ralrivo.karabayani.ui.submissions

import com.ralrivo.karabayani.data.models.SubmissionWithForm

internal class DeleteSelectedSubmissionsDeletedCount(
    private val activity: SubmissionsListActivity,
    private val selected: List<SubmissionWithForm>
) {
    suspend operator fun invoke(): Int {
        return activity.dbHelper.deleteSubmissions(selected.map { it.id })
    }
}
