/*
 * Deletes the synced submissions of the shown list on Dispatchers.IO, then, back on the caller's
 * dispatcher, shows the count dbHelper reports in a snackbar and reloads the list.
 */
package com.ralrivo.karabayani.ui.submissions

import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeleteSyncedSubmissionsJob(
    private val activity: SubmissionsListActivity
) {
    suspend operator fun invoke() {
        val deletedCount = withContext(Dispatchers.IO) {
            DeleteSyncedSubmissionsDeletedCount(activity).invoke()
        }
        Snackbar.make(activity.findViewById(android.R.id.content), "\u2705 $deletedCount collecte(s) supprim\u00e9e(s)", Snackbar.LENGTH_LONG).show()
        activity.loadSubmissions()
    }
}
