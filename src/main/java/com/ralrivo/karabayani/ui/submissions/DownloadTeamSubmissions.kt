/*
 * Fetches the team's submissions for a group code on the IO dispatcher, then reports back on the
 * screen. The fetch gives a Result. On success with submissions, they are saved on IO and a
 * summary dialog appears, and its OK button reloads the list. On success with no submissions, or
 * on failure, a snackbar is shown instead. Views are touched after each withContext returns, so
 * the caller should be on the main thread.
 */
package com.ralrivo.karabayani.ui.submissions

import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.ralrivo.karabayani.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Télécharge les collectes d'équipe.
 * Téléchargement et sauvegarde en IO, puis mise à jour de l'UI.
 */
internal suspend fun downloadTeamSubmissions(
    progressDialog: AlertDialog,
    activity: SubmissionsListActivity,
    currentGroupCode: String
) {
    try {
        // 1. Appel réseau en IO
        val result = withContext(Dispatchers.IO) {
            // The helper is built and invoked at once. Its Result feeds the fold below, while any
            // exception it throws goes to the catch block.
            PerformDownloadTeamResult(currentGroupCode, activity)()
        }

        // The dialog is dismissed before the save step, so saving runs with no progress dialog on
        // screen.
        progressDialog.dismiss()

        result.fold(
            onSuccess = { response ->
                if (response.submissions.isNotEmpty()) {
                    // 2. Sauvegarde en IO
                    val savedCount = withContext(Dispatchers.IO) {
                        // This is only reached when the response holds at least one submission.
                        // The returned count is the number the dialog reports as new.
                        PerformDownloadTeamSavedCount(activity, response)()
                    }

                    // 3. Affichage du bilan
                    MaterialAlertDialogBuilder(activity)
                        .setTitle("✅ Téléchargement terminé")
                        .setMessage("""
                            📊 Statistiques de l'équipe:
                            
                            • Total collectes: ${response.statistics.totalSubmissions}
                            • Agents actifs: ${response.statistics.totalAgents}
                            • Formulaires: ${response.statistics.totalForms}
                            
                            📥 $savedCount nouvelle(s) collecte(s) téléchargée(s)
                        """.trimIndent())
                        .setPositiveButton("OK") { _, _ ->
                            activity.loadSubmissions()
                        }
                        .show()
                } else {
                    // Aucune soumission
                    Snackbar.make(
                        activity.findViewById(android.R.id.content),
                        "Aucune nouvelle collecte à télécharger",
                        Snackbar.LENGTH_LONG
                    ).show()
                }
            },
            onFailure = { error ->
                Snackbar.make(
                    activity.findViewById(android.R.id.content),
                    "❌ Erreur: ${error.message}",
                    Snackbar.LENGTH_LONG
                ).setBackgroundTint(activity.getColor(R.color.ds_error)).show()
            }
        )
    } catch (e: Exception) {
        // This covers exceptions from the fetch, the save, or building the UI. If the save threw,
        // the dialog was already dismissed above.
        progressDialog.dismiss()
        // Logs the full stack trace under the activity's tag, while the user only sees the message
        // text.
        Log.e("SubmissionsListActivity", "Erreur téléchargement", e)
        Snackbar.make(
            activity.findViewById(android.R.id.content),
            "❌ Erreur: ${e.message}",
            Snackbar.LENGTH_LONG
        ).setBackgroundTint(activity.getColor(R.color.ds_error)).show()
    }
}
