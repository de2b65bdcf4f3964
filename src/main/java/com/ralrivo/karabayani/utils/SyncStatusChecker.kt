/*
 * Reads submission sync counts from the local database and turns them into logs, UI text, colors,
 * badges, reports and callbacks. Every public method that needs data opens a new DatabaseHelper
 * and queries it on the caller's thread, since nothing here switches threads. checkSyncStatus is
 * the shared entry point: updateStatusTextView, checkAndNotify, getFullStatusReport and
 * checkWithCallback all start from its SubmissionSyncStatus. No state is kept between calls, so
 * each call reflects the database at that moment.
 */
package com.ralrivo.karabayani.utils

import android.content.Context
import android.util.Log
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.local.FormSubmissionStats
import com.ralrivo.karabayani.data.local.SubmissionSyncStatus
import com.ralrivo.karabayani.data.local.SubmissionWithFormDetails

/**
 * Utilitaire pour vérifier l'état de synchronisation des soumissions
 */
object SyncStatusChecker {

    private const val TAG = "SyncStatusChecker"

    /**
     * Vérifier l'état global de synchronisation
     */
    fun checkSyncStatus(context: Context): SubmissionSyncStatus {
        // A fresh helper is built on every call; the object holds no connection of its own.
        val dbHelper = DatabaseHelper(context)
        val status = dbHelper.getSubmissionsSyncStatus()

        Log.d(TAG, "📊 Statut sync: total=${status.total}, synced=${status.synced}, pending=${status.pending}, drafts=${status.drafts}")

        return status
    }

    /**
     * Obtenir le nombre de soumissions non synchronisées
     */
    fun getUnsyncedCount(context: Context): Int {
        val dbHelper = DatabaseHelper(context)
        return dbHelper.getUnsyncedSubmissionsCount()
    }

    /**
     * Vérifier si toutes les soumissions sont synchronisées
     */
    fun isAllSynced(context: Context): Boolean {
        // True whenever the unsynced count is zero, which includes a database with no submissions
        // at all.
        return getUnsyncedCount(context) == 0
    }

    /**
     * Obtenir les soumissions non synchronisées avec détails
     */
    fun getUnsyncedSubmissions(context: Context): List<SubmissionWithFormDetails> {
        val dbHelper = DatabaseHelper(context)
        return dbHelper.getUnsyncedSubmissionsWithFormDetails()
    }

    /**
     * Obtenir les statistiques par formulaire
     */
    fun getStatsByForm(context: Context): List<FormSubmissionStats> {
        val dbHelper = DatabaseHelper(context)
        return dbHelper.getSubmissionStatsByForm()
    }

    /**
     * Mettre à jour un TextView avec le statut de sync
     */
    fun updateStatusTextView(
        context: Context,
        textView: TextView,
        showDetails: Boolean = false
    ) {
        val status = checkSyncStatus(context)

        // showDetails only picks between the two texts that the status object already provides; no
        // formatting is done here.
        textView.text = if (showDetails) {
            status.detailedText
        } else {
            status.statusText
        }

        // Changer la couleur selon l'état
        val colorRes = when {
            status.total == 0 -> R.color.text_secondary
            status.isAllSynced -> R.color.success
            status.pending > 0 -> R.color.warning
            else -> R.color.text_secondary
        }

        // ContextCompat.getColor throws Resources.NotFoundException for a missing id; the catch
        // leaves the TextView's current color unchanged.
        try {
            textView.setTextColor(ContextCompat.getColor(context, colorRes))
        } catch (e: Exception) {
            Log.w(TAG, "Couleur non trouvée: $colorRes")
            // Fallback sur la couleur par défaut si la ressource n'existe pas
        }
    }

    /**
     * Mettre à jour la badge de notification sur le BottomNav
     */
    fun updateNavigationBadge(
        bottomNav: BottomNavigationView,
        menuItemId: Int,
        count: Int
    ) {
        // getOrCreateBadge reuses the existing badge after the first call, so repeated updates
        // change one badge.
        val badge = bottomNav.getOrCreateBadge(menuItemId)

        // Any count of zero or less hides the badge and clears its number; for example, count 4
        // shows "4" on the warning background.
        if (count > 0) {
            badge.isVisible = true
            badge.number = count
            badge.backgroundColor = ContextCompat.getColor(
                bottomNav.context,
                R.color.warning
            )
        } else {
            badge.isVisible = false
            badge.clearNumber()
        }
    }

    /**
     * Vérifier et notifier si des données ne sont pas synchronisées
     */
    fun checkAndNotify(
        context: Context,
        callback: (SubmissionSyncStatus) -> Unit
    ) {
        val status = checkSyncStatus(context)

        // The callback runs only when pending > 0; otherwise the only effect is a debug log.
        if (status.pending > 0) {
            Log.w(TAG, "⚠️ ${status.pending} soumission(s) non synchronisée(s)")
            callback(status)
        } else {
            Log.d(TAG, "✅ Toutes les soumissions sont synchronisées")
        }
    }

    /**
     * Obtenir un rapport détaillé de l'état de synchronisation
     */
    fun getFullStatusReport(context: Context): String {
        val status = checkSyncStatus(context)
        val statsByForm = getStatsByForm(context)

        return buildString {
            appendLine("📊 STATUT DE SYNCHRONISATION")
            appendLine("═══════════════════════════════")
            appendLine()
            appendLine("📈 Résumé global:")
            appendLine("   • Total collectes: ${status.total}")
            appendLine("   • Synchronisées: ${status.synced}")
            appendLine("   • En attente: ${status.pending}")
            appendLine("   • Brouillons: ${status.drafts}")
            appendLine("   • Progression: ${status.syncPercentage}%")
            appendLine()

            // The per-form section is left out when no form statistics are returned.
            if (statsByForm.isNotEmpty()) {
                appendLine("📋 Par formulaire:")
                statsByForm.forEach { stat ->
                    val statusIcon = if (stat.isAllSynced) "✅" else "⚠️"
                    appendLine("   $statusIcon ${stat.formTitle}")
                    appendLine("      ${stat.synced}/${stat.total} sync • ${stat.pending} en attente")
                }
            }

            appendLine()
            appendLine("═══════════════════════════════")
            appendLine(if (status.isAllSynced) "✅ TOUT EST SYNCHRONISÉ" else "⚠️ SYNCHRONISATION REQUISE")
        }
    }

    /**
     * Callback de vérification du statut
     */
    interface SyncStatusCallback {
        /**
         * Always called first, with the global status.
         */
        fun onStatusChecked(status: SubmissionSyncStatus)
        /**
         * Called only when there are pending submissions; count is the status's pending figure,
         * not the list size.
         */
        fun onUnsyncedFound(count: Int, submissions: List<SubmissionWithFormDetails>)
    }

    /**
     * Vérification avec callback
     */
    fun checkWithCallback(context: Context, callback: SyncStatusCallback) {
        // Pending 3 gives onStatusChecked(status), then one more query and onUnsyncedFound(3,
        // list). Pending 0 gives only onStatusChecked.
        val status = checkSyncStatus(context)
        callback.onStatusChecked(status)

        if (status.pending > 0) {
            val unsyncedSubmissions = getUnsyncedSubmissions(context)
            callback.onUnsyncedFound(status.pending, unsyncedSubmissions)
        }
    }
}
