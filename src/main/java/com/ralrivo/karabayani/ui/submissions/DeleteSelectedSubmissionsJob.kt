/*
 * Deletes the selected submissions on Dispatchers.IO, then leaves selection mode, hides the
 * selection action card, shows the deleted count in a snackbar and reloads the list.
 */
package com.ralrivo.karabayani.ui.submissions

import com.google.android.material.snackbar.Snackbar
import com.ralrivo.karabayani.data.models.SubmissionWithForm
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeleteSelectedSubmissionsJob(
    private val activity: SubmissionsListActivity,
    private val selected: List<SubmissionWithForm>
) {
    suspend operator fun invoke() {
        // withContext returns to the caller's dispatcher once the delete finishes, so the view
        // updates below run wherever invoke was called.
        val deletedCount = withContext(Dispatchers.IO) {
            DeleteSelectedSubmissionsDeletedCount(activity, selected).invoke()
        }
        activity.adapter.isSelectionMode = false
        activity.cardSelectionActions.visibility = android.view.View.GONE
        Snackbar.make(activity.findViewById(android.R.id.content), "\u2705 $deletedCount collecte(s) supprim\u00e9e(s)", Snackbar.LENGTH_LONG).show()
        activity.loadSubmissions()
    }
}
