/*
 * Walks the pending submissions in order, syncing each through the activity's retrying call and
 * updating the activity's shared fields (isSyncing, currentSyncIndex, successCount), then hands
 * the final dialogs and list reload to runOnUiThread.
 */
package com.ralrivo.karabayani.ui.sync

import android.util.Log
import com.ralrivo.karabayani.data.local.Submission

/**
 * Syncs the pending submissions one by one, then reports the result on the UI thread.
 */
class SmartSyncTask(
    private val pendingSubmissions: List<Submission>,
    private val activity: SyncSubmissionsActivity,
    private val groupCode: String
) : () -> Unit {

    override fun invoke() {
        for ((index, submission) in pendingSubmissions.withIndex()) {
            // A cancelled sync stops here without reporting a result
            if (!activity.isSyncing) return
            // The index is 1-based for display, so the third submission (index 2) reads as 3 of
            // totalToSync.
            activity.currentSyncIndex = index + 1

            activity.updateSyncDialogProgress(
                activity.currentSyncIndex,
                activity.totalToSync,
                "Synchronisation en cours...",
                "Collecte #${submission.id}"
            )

            // Only a success is counted and marked synced locally; a failed submission stays
            // pending for a later run.
            val success = activity.syncSubmissionWithRetry(submission, groupCode)
            if (success) {
                activity.successCount++
                activity.dbHelper.markSubmissionAsSynced(submission.id)
                Log.d("SyncActivity", "✓ Soumission #${submission.id} synchronisée")
            }
        }

        // Reached only when the loop runs to the end uncancelled; loadData runs last so the list
        // shows the rows just marked synced.
        activity.runOnUiThread {
            activity.isSyncing = false
            activity.dismissSyncDialog()
            activity.showSyncResultDialog()
            activity.loadData()
        }
    }
}
