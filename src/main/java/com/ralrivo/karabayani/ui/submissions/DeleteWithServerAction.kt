/*
 * Deletes a submission by first asking the server, through ApiService, to turn it back into a
 * draft with a fixed reason and the supervisor's name, then handles the outcome on the UI thread.
 * On success it removes the local row, tells whether that worked, and closes the detail screen
 * with RESULT_OK. On failure it shows the error and offers a local-only deletion through the
 * activity. progressDialog is dismissed in both outcomes, before any message appears.
 */
package com.ralrivo.karabayani.ui.submissions

import android.app.Activity
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.ralrivo.karabayani.data.remote.ApiService

internal class DeleteWithServerAction(
    private val serverId: Long,
    private val supervisorName: String,
    private val activity: SubmissionDetailActivity,
    private val progressDialog: AlertDialog,
) : () -> Unit {
    override fun invoke() {
        val result =
            ApiService.setSubmissionAsDraft(
                serverId,
                supervisorName,
                "Supprim\u00e9 via l\'application mobile",
            )
        // Toasts, dialogs and finish touch views, so the result is handled inside runOnUiThread,
        // while setSubmissionAsDraft itself runs on whatever thread calls invoke.
        activity.runOnUiThread {
            progressDialog.dismiss()
            // On success the server change is already done, so a failed local delete still ends
            // with RESULT_OK and the screen closing; only the toast text differs.
            result.fold(
                onSuccess = { response ->
                    val deleted = activity.dbHelper.deleteSubmission(activity.currentSubmissionId)
                    if (deleted) {
                        Toast
                            .makeText(
                                activity,
                                "\u2713 Collecte supprim\u00e9e et pass\u00e9e en brouillon sur le serveur",
                                Toast.LENGTH_LONG,
                            ).show()
                    } else {
                        Toast
                            .makeText(
                                activity,
                                "\u26a0\ufe0f Pass\u00e9e en brouillon sur le serveur mais erreur locale",
                                Toast.LENGTH_LONG,
                            ).show()
                    }
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                },
                onFailure = { error ->
                    AlertDialog
                        .Builder(activity)
                        .setTitle("\u274c Erreur")
                        .setMessage(
                            "Impossible de communiquer avec le serveur:\n\n${error.message}\n\nVoulez-vous supprimer uniquement localement?",
                        ).setPositiveButton("Supprimer localement") { _, _ -> activity.deleteLocalOnly() }
                        .setNegativeButton("Annuler", null)
                        .show()
                },
            )
        }
    }
}
