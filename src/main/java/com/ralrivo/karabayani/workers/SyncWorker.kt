/*
 * Uploads locally stored form submissions to the server as a WorkManager background job and
 * reports the counts back as output data. doWork first sends submissions that were never synced as
 * inserts, smallest JSON first, then sends locally edited rows that carry a server id as updates.
 * Both phases read and mark rows through the same DatabaseHelper, and the server id saved by an
 * insert is what a later update needs. Each submission gets up to MAX_ATTEMPTS_PER_SUBMISSION
 * tries with a blocking pause between them, and the run asks for a retry only when nothing
 * succeeded. The companion functions enqueue the job either as a unique 15-minute periodic request
 * or as a one-off expedited request, both requiring a connected network.
 */
package com.ralrivo.karabayani.workers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ForegroundInfo
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.local.Submission
import com.ralrivo.karabayani.data.local.SubmissionWithFormDetails
import com.ralrivo.karabayani.data.remote.ApiService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Worker de synchronisation avec retry
 *
 * - Phase 1 : envoi des nouvelles collectes (INSERT)
 * - Phase 2 : envoi des modifications (UPDATE)
 * - Logging détaillé de chaque étape
 */
class SyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    /**
     * One helper per worker instance; every query and every markSubmissionAsSynced call in both
     * phases goes through it.
     */
    private val dbHelper = DatabaseHelper(applicationContext)

    /**
     * Runs on Dispatchers.IO because the database calls, network calls and Thread.sleep pauses
     * below all block the thread. The three counters are shared by both phases, so failedCount
     * mixes insert and update failures.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        Log.d(TAG, "═══════════════════════════════════════")
        Log.d(TAG, "🔄 Démarrage de la synchronisation auto")
        Log.d(TAG, "═══════════════════════════════════════")

        var syncedCount = 0
        var updatedCount = 0
        var failedCount = 0

        try {
            // ══════════════════════════════════════════════════════════════
            // PHASE 1 : ENVOYER LES NOUVELLES COLLECTES (INSERT)
            // ══════════════════════════════════════════════════════════════
            
            val unsyncedCount = dbHelper.getUnsyncedSubmissionsCount()
            Log.d(TAG, "📊 Phase 1: $unsyncedCount nouvelle(s) collecte(s) en attente")

            // A zero count skips only phase 1; phase 2 still runs, since it queries modified rows
            // on its own.
            if (unsyncedCount > 0) {
                // Edited rows already on the server (is_modified with a server_id) are left to
                // phase 2, which sends them as updates.
                val modifiedIds = dbHelper.getModifiedUnsyncedSubmissions().map { it.id }.toSet()
                // A row returned by both queries is sent only in phase 2. For example, unsynced
                // ids {1, 2, 3} and modified ids {3} leave 1 and 2 for phase 1.
                val unsyncedSubmissions = dbHelper.getUnsyncedSubmissionsWithFormDetails().filter { it.id !in modifiedIds }
                val campaign = dbHelper.getActiveCampaign()
                // Each submission is sent with its form's group code. Only a form without one
                // takes the active campaign's code, or an empty one without an active campaign.
                val groupCode = campaign?.groupCode ?: ""

                // Trier par taille (du plus léger au plus lourd)
                val sortedSubmissions = unsyncedSubmissions.sortedBy { it.jsonData?.length ?: 0 }

                // Rows were sorted by ascending JSON length, with a null jsonData counted as 0 and
                // so sent first. isStopped is checked only between submissions, so an upload
                // already under way, retries included, runs to its end.
                for (submission in sortedSubmissions) {
                    if (isStopped) {
                        Log.w(TAG, "⏹ Worker arrêté, interruption de la sync")
                        break
                    }

                    // The submission's own group code wins; the campaign-derived value is used
                    // only when it is null.
                    val success = syncNewSubmission(submission, submission.groupCode ?: groupCode)
                    if (success) {
                        syncedCount++
                    } else {
                        failedCount++
                    }
                }

                Log.d(TAG, "📊 Phase 1 terminée: $syncedCount réussie(s), $failedCount échouée(s)")
            }

            // ══════════════════════════════════════════════════════════════
            // PHASE 2 : ENVOYER LES MODIFICATIONS (UPDATE)
            // ══════════════════════════════════════════════════════════════
            
            if (!isStopped) {
                // Reached only if the worker was not stopped during phase 1.
                val modifiedSubmissions = dbHelper.getModifiedUnsyncedSubmissions()
                Log.d(TAG, "📊 Phase 2: ${modifiedSubmissions.size} modification(s) en attente")

                for (submission in modifiedSubmissions) {
                    if (isStopped) {
                        Log.w(TAG, "⏹ Worker arrêté, interruption de la sync")
                        break
                    }

                    val success = syncModifiedSubmission(submission)
                    if (success) {
                        updatedCount++
                    } else {
                        failedCount++
                    }
                }

                Log.d(TAG, "📊 Phase 2 terminée: $updatedCount mise(s) à jour réussie(s)")
            }

            // ══════════════════════════════════════════════════════════════
            // BILAN FINAL
            // ══════════════════════════════════════════════════════════════
            
            val totalProcessed = syncedCount + updatedCount + failedCount
            
            Log.d(TAG, "═══════════════════════════════════════")
            Log.d(TAG, "✅ Sync terminée: $syncedCount INSERT, $updatedCount UPDATE, $failedCount échoué(s)")
            Log.d(TAG, "═══════════════════════════════════════")

            // totalProcessed counts submissions actually attempted, so a stopped run reports fewer
            // than the pending counts logged above. Observers read these values under the KEY_
            // constants from the work's output.
            val outputData = workDataOf(
                KEY_SYNCED_COUNT to syncedCount,
                KEY_UPDATED_COUNT to updatedCount,
                KEY_FAILED_COUNT to failedCount,
                KEY_TOTAL_COUNT to totalProcessed
            )

            // Retry si échecs mais rien n'a réussi
            if (failedCount > 0 && syncedCount == 0 && updatedCount == 0) {
                // Retry happens only when every attempted submission failed. Example: 0 inserted,
                // 0 updated, 3 failed gives retry; 1 inserted and 3 failed gives success, and the
                // 3 stay unsynced for the next run. With nothing pending, all counters are 0 and
                // the result is success.
                Result.retry()
            } else {
                Result.success(outputData)
            }

        } catch (e: Exception) {
            Log.e(TAG, "❌ Erreur fatale de synchronisation", e)
            // Exceptions from outside the per-submission try blocks, such as the database queries,
            // land here; the retry carries no output data, and the counts so far are only logged.
            Result.retry()
        }
    }

    /**
     * Notification shown when the expedited request runs as foreground work (Android 11 and older).
     */
    override suspend fun getForegroundInfo(): ForegroundInfo {
        // WorkManager calls this for expedited work that must run as a foreground service.
        // Channels exist only from API 26, hence the version check; creating a channel with the
        // same id again does not add a second one.
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(NOTIFICATION_CHANNEL_ID, "Synchronisation", NotificationManager.IMPORTANCE_LOW)
            )
        }
        // Ongoing, so the user cannot swipe it away while the sync is running.
        val notification = NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Synchronisation en cours")
            .setOngoing(true)
            .build()
        return ForegroundInfo(NOTIFICATION_ID, notification)
    }

    /**
     * Synchronise une collecte avec retry
     */
    private fun syncNewSubmission(submission: SubmissionWithFormDetails, groupCode: String): Boolean {
        // A null jsonData is sent as "{}". A "local_path" or "localPath" key selects the file
        // upload; a "data" key alone counts only above 50000 characters. For example, a
        // 60000-character JSON with "data" goes as files, a 40000-character one does not.
        val jsonData = submission.jsonData ?: "{}"
        val hasFiles = jsonData.contains("\"local_path\"") || 
                       jsonData.contains("\"localPath\"") ||
                       (jsonData.contains("\"data\"") && jsonData.length > 50000)

        Log.d(TAG, "📤 INSERT #${submission.id} (${submission.formTitle}) hasFiles=$hasFiles, size=${jsonData.length}")

        // Returns true on the first successful attempt. An error result and a thrown exception
        // each use up one attempt.
        for (attempt in 1..MAX_ATTEMPTS_PER_SUBMISSION) {
            try {
                val result = if (hasFiles) {
                    // The progress callback only logs each file.
                    ApiService.uploadSubmissionWithFiles(
                        context = applicationContext,
                        submissionId = submission.id,
                        formId = submission.formId,
                        agentId = submission.agentId,
                        groupCode = groupCode,
                        jsonData = jsonData,
                        latitude = submission.latitude,
                        longitude = submission.longitude,
                        collectedAt = submission.collectedAt
                    ) { current, total, fileName ->
                        Log.d(TAG, "   📁 Fichier $current/$total: $fileName")
                    }
                } else {
                    ApiService.uploadSubmission(
                        submissionId = submission.id,
                        formId = submission.formId,
                        agentId = submission.agentId,
                        groupCode = groupCode,
                        jsonData = jsonData,
                        latitude = submission.latitude,
                        longitude = submission.longitude,
                        collectedAt = submission.collectedAt
                    )
                }

                if (result.isSuccess) {
                    val serverId = result.getOrNull()?.serverSubmissionId
                    // Saves the server id, which phase 2 requires later to send this row as an
                    // update; if the response has no id, null is stored.
                    dbHelper.markSubmissionAsSynced(submission.id, serverId?.toLong())
                    Log.d(TAG, "   ✅ #${submission.id} synchronisée (server_id=$serverId)")
                    
                    return true
                } else {
                    val error = result.exceptionOrNull()?.message ?: "Erreur inconnue"
                    Log.w(TAG, "   ⚠️ Tentative $attempt/$MAX_ATTEMPTS_PER_SUBMISSION: $error")
                    // The wait grows with the attempt number, 2000 ms × attempt. With
                    // MAX_ATTEMPTS_PER_SUBMISSION = 2, only one 2 s pause happens, after attempt 1.
                    // This blocks the IO thread it runs on.
                    if (attempt < MAX_ATTEMPTS_PER_SUBMISSION) Thread.sleep(2000L * attempt)
                }
            } catch (e: Exception) {
                Log.e(TAG, "   ❌ Exception tentative $attempt: ${e.message}")
                // Same pause as the error-result branch, so exceptions and error results are
                // retried alike.
                if (attempt < MAX_ATTEMPTS_PER_SUBMISSION) Thread.sleep(2000L * attempt)
            }
        }

        Log.e(TAG, "   ❌ Échec définitif INSERT #${submission.id}")
        return false
    }

    /**
     * Synchronise une modification avec retry
     */
    private fun syncModifiedSubmission(submission: Submission): Boolean {
        // No request is made without a server id; doWork counts the row as failed.
        val serverId = submission.serverId
        if (serverId == null) {
            Log.e(TAG, "   ❌ UPDATE #${submission.id} impossible: pas de server_id")
            return false
        }

        Log.d(TAG, "📤 UPDATE #${submission.id} (server_id=$serverId)")

        for (attempt in 1..MAX_ATTEMPTS_PER_SUBMISSION) {
            try {
                // A missing modifiedBy becomes "Superviseur", and a missing modifiedAt becomes the
                // current device time as yyyy-MM-dd HH:mm:ss in the default time zone. Locale.US
                // keeps the digits ASCII whatever the device locale.
                val result = ApiService.updateModifiedSubmission(
                    serverId = serverId,
                    jsonData = submission.jsonData ?: "{}",
                    modifiedBy = submission.modifiedBy ?: "Superviseur",
                    modifiedAt = submission.modifiedAt ?: SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss",
                        Locale.US
                    ).format(Date()),
                    latitude = submission.latitude,
                    longitude = submission.longitude
                )

                if (result.isSuccess) {
                    // The existing server id is stored again unchanged.
                    dbHelper.markSubmissionAsSynced(submission.id, serverId)
                    Log.d(TAG, "   ✅ UPDATE #${submission.id} synchronisée")
                    return true
                } else {
                    val error = result.exceptionOrNull()?.message ?: "Erreur inconnue"
                    Log.w(TAG, "   ⚠️ UPDATE tentative $attempt: $error")
                    if (attempt < MAX_ATTEMPTS_PER_SUBMISSION) Thread.sleep(2000L * attempt)
                }
            } catch (e: Exception) {
                Log.e(TAG, "   ❌ UPDATE exception tentative $attempt: ${e.message}")
                if (attempt < MAX_ATTEMPTS_PER_SUBMISSION) Thread.sleep(2000L * attempt)
            }
        }

        Log.e(TAG, "   ❌ Échec définitif UPDATE #${submission.id}")
        return false
    }

    companion object {
        private const val TAG = "SyncWorker"
        private const val NOTIFICATION_CHANNEL_ID = "sync_worker_channel"
        private const val NOTIFICATION_ID = 4201
        /**
         * Shared by inserts and updates. The pause is 2000 ms × attempt, so raising this to 3
         * gives pauses of 2 s and then 4 s per failing submission.
         */
        private const val MAX_ATTEMPTS_PER_SUBMISSION = 2  // 2 tentatives par collecte
        
        /**
         * Keys of the Data returned with Result.success; a retry or a caught exception returns
         * none of them.
         */
        const val KEY_SYNCED_COUNT = "synced_count"
        const val KEY_UPDATED_COUNT = "updated_count"
        const val KEY_FAILED_COUNT = "failed_count"
        const val KEY_TOTAL_COUNT = "total_count"
        
        /**
         * Only the periodic request is enqueued under this unique name; requests from syncNow are
         * not.
         */
        const val WORK_NAME = "sync_submissions_work"

        /**
         * Planifie une synchronisation automatique périodique
         * Vérifie les nouvelles collectes toutes les 15 minutes
         */
        fun schedulePeriodicSync(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // 15 minutes is the shortest interval WorkManager allows for periodic work. When
            // doWork returns retry, the backoff starts at 10 s and grows exponentially.
            val syncRequest = PeriodicWorkRequestBuilder<SyncWorker>(
                15, TimeUnit.MINUTES
            )
                .setConstraints(constraints)
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    10_000L,
                    TimeUnit.MILLISECONDS
                )
                .addTag("periodic_sync")
                .build()

            // With KEEP, an existing periodic work of this name stays and the new request is
            // dropped, so repeated calls do not reset the schedule or replace its settings.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                syncRequest
            )

            Log.d(TAG, "Synchronisation périodique planifiée")
        }

        /**
         * Déclenche une synchronisation immédiate
         */
        fun syncNow(context: Context): OneTimeWorkRequest {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val syncRequest = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(constraints)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .addTag("immediate_sync")
                .build()

            // Each call enqueues a new, separate request with no unique name and WorkManager's
            // default backoff.
            WorkManager.getInstance(context).enqueue(syncRequest)

            Log.d(TAG, "Synchronisation immédiate lancée")
            // Returned so the caller can observe this request by its id.
            return syncRequest
        }

        /**
         * Annule toutes les synchronisations
         */
        fun cancelAll(context: Context) {
            // Cancels only the periodic work under WORK_NAME; requests from syncNow stay enqueued.
            WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
            Log.d(TAG, "Synchronisations annulées")
        }
    }
}
