package com.ralrivo.karabayani.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.ralrivo.karabayani.data.remote.ServerSubmission
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class DatabaseHelper(private val context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    // ========== SOUMISSIONS SYNCHRONISÉES ==========

    fun markSubmissionAsSynced(submissionId: Long, serverId: Long?): Boolean {
        val db = writableDatabase
        // The "yyyy-MM-dd HH:mm:ss" local-time text sorts the same as time order. For example,
        // "2024-03-05 09:00:00" sorts before "2024-03-05 10:00:00", so the ORDER BY on these
        // columns is chronological.
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        val values = ContentValues().apply {
            put("is_synced", 1)
            put("synced_at", now)
            put("updated_at", now)
            if (serverId != null) {
                put("server_id", serverId)
            }
        }

        return try {
            val rowsUpdated = db.update("submissions", values, "id = ?", arrayOf(submissionId.toString()))
            Log.d("DatabaseHelper", "Soumission $submissionId marquée comme synchronisée (server_id=$serverId): rows=$rowsUpdated")
            rowsUpdated > 0
        } catch (e: Exception) {
            Log.e("DatabaseHelper", "Erreur marquage soumission comme synchronisée", e)
            false
        }
    }

    /**
     * Returns rows that were uploaded once (server_id set) and edited since. Newest edit comes
     * first.
     */
    fun getModifiedUnsyncedSubmissions(): List<Submission> {
        val submissions = mutableListOf<Submission>()
        val db = readableDatabase

        val cursor = db.rawQuery(
            """
            SELECT * FROM submissions 
            WHERE is_modified = 1 AND is_synced = 0 AND server_id IS NOT NULL
            ORDER BY modified_at DESC
        """,
            null
        )

        while (cursor.moveToNext()) {
            // getColumnIndex returns -1 for an absent column. Optional columns therefore read as
            // null or false instead of throwing. Required columns below use getColumnIndexOrThrow.
            val agentNameColumnIndex = cursor.getColumnIndex("agent_name")
            val agentName: String? = if (agentNameColumnIndex >= 0 && !cursor.isNull(agentNameColumnIndex)) {
                cursor.getString(agentNameColumnIndex)
            } else {
                null
            }

            val isModifiedColumnIndex = cursor.getColumnIndex("is_modified")
            val isModified = isModifiedColumnIndex >= 0 && !cursor.isNull(isModifiedColumnIndex) &&
                    cursor.getInt(isModifiedColumnIndex) == 1

            var modifiedBy: String? = null
            val modifiedByColumnIndex = cursor.getColumnIndex("modified_by")
            if (modifiedByColumnIndex >= 0 && !cursor.isNull(modifiedByColumnIndex)) {
                modifiedBy = cursor.getString(modifiedByColumnIndex)
            }

            var modifiedAt: String? = null
            val modifiedAtColumnIndex = cursor.getColumnIndex("modified_at")
            if (modifiedAtColumnIndex >= 0 && !cursor.isNull(modifiedAtColumnIndex)) {
                modifiedAt = cursor.getString(modifiedAtColumnIndex)
            }

            var serverId: Long? = null
            val serverIdColumnIndex = cursor.getColumnIndex("server_id")
            if (serverIdColumnIndex >= 0 && !cursor.isNull(serverIdColumnIndex)) {
                serverId = cursor.getLong(serverIdColumnIndex)
            }

            submissions.add(Submission(
                id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                formId = cursor.getInt(cursor.getColumnIndexOrThrow("form_id")),
                agentId = cursor.getInt(cursor.getColumnIndexOrThrow("agent_id")),
                agentName = agentName,
                jsonData = cursor.getString(cursor.getColumnIndexOrThrow("json_data")),
                latitude = if (cursor.isNull(cursor.getColumnIndexOrThrow("latitude")))
                    null else cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                longitude = if (cursor.isNull(cursor.getColumnIndexOrThrow("longitude")))
                    null else cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                collectedAt = cursor.getString(cursor.getColumnIndexOrThrow("collected_at")),
                isSynced = false,
                isDraft = cursor.getInt(cursor.getColumnIndexOrThrow("is_draft")) == 1,
                syncedAt = cursor.getString(cursor.getColumnIndexOrThrow("synced_at")),
                isModified = isModified,
                modifiedBy = modifiedBy,
                modifiedAt = modifiedAt,
                serverId = serverId
            ))
        }
        cursor.close()
        Log.d("DatabaseHelper", "${submissions.size} soumission(s) modifiée(s) à re-synchroniser")
        return submissions
    }

    /**
     * Inserts server rows as already synced and returns how many inserts succeeded.
     */
    fun saveServerSubmissions(submissions: List<ServerSubmission>): Int {
        val db = writableDatabase
        var savedCount = 0

        // All lookups and inserts run in one transaction. Any exception skips
        // setTransactionSuccessful, so endTransaction rolls back every insert from this call.
        db.beginTransaction()
        try {
            for (submission in submissions) {
                // A row counts as a duplicate when form, agent and collection time all match. This
                // stops repeated downloads from adding copies.
                val collectedAt = submission.collectedAt ?: ""
                val cursor = db.rawQuery(
                    "SELECT id FROM submissions WHERE form_id = ? AND agent_id = ? AND collected_at = ?",
                    arrayOf(submission.formId.toString(), submission.agentId.toString(), collectedAt)
                )
                val exists = cursor.moveToFirst()
                cursor.close()

                if (!exists) {
                    val values = ContentValues().apply {
                        put("form_id", submission.formId)
                        put("agent_id", submission.agentId)
                        put("agent_name", submission.agentName)
                        put("json_data", submission.jsonData)
                        put("latitude", submission.latitude)
                        put("longitude", submission.longitude)
                        put("collected_at", submission.collectedAt)
                        put("is_synced", 1)
                        put("is_draft", 0)
                        put("synced_at", submission.syncedAt)
                        put("server_id", submission.serverId)
                    }
                    val result = db.insert("submissions", null, values)
                    // insert returns -1 on failure, and such a row is not counted.
                    if (result != -1L) savedCount++
                }
            }
            db.setTransactionSuccessful()
            Log.d("DatabaseHelper", "Sauvegardé $savedCount soumissions du serveur")
        } catch (e: Exception) {
            Log.e("DatabaseHelper", "Erreur sauvegarde soumissions serveur: ${e.message}", e)
        } finally {
            db.endTransaction()
        }

        return savedCount
    }

    /**
     * An aggregate without GROUP BY always yields one row. On an empty table the SUMs are NULL,
     * and getInt reads them as 0.
     */
    fun getSubmissionsSyncStatus(): SubmissionSyncStatus {
        val db = readableDatabase
        val cursor = db.rawQuery("""
            SELECT 
                COUNT(*) as total,
                SUM(CASE WHEN is_synced = 1 THEN 1 ELSE 0 END) as synced,
                SUM(CASE WHEN is_synced = 0 AND is_draft = 0 THEN 1 ELSE 0 END) as pending,
                SUM(CASE WHEN is_draft = 1 THEN 1 ELSE 0 END) as drafts
            FROM submissions
        """, null)

        return if (cursor.moveToFirst()) {
            SubmissionSyncStatus(
                total = cursor.getInt(0),
                synced = cursor.getInt(1),
                pending = cursor.getInt(2),
                drafts = cursor.getInt(3)
            )
        } else {
            SubmissionSyncStatus(0, 0, 0, 0)
        }.also { cursor.close() }
    }

    /**
     * Drafts are excluded. The INNER JOIN drops submissions whose form_id has no row in forms.
     */
    fun getUnsyncedSubmissionsWithFormDetails(): List<SubmissionWithFormDetails> {
        val submissions = mutableListOf<SubmissionWithFormDetails>()
        val db = readableDatabase

        val cursor = db.rawQuery("""
            SELECT 
                s.id,
                s.form_id,
                s.agent_id,
                s.json_data,
                s.latitude,
                s.longitude,
                s.collected_at,
                s.is_synced,
                s.is_draft,
                s.synced_at,
                f.title as form_title,
                f.description as form_description
            FROM submissions s
            INNER JOIN forms f ON s.form_id = f.id
            WHERE s.is_synced = 0 AND s.is_draft = 0
            ORDER BY s.collected_at DESC
        """, null)

        while (cursor.moveToNext()) {
            // Indexes are positions in the SELECT list above, so reordering those columns needs
            // the same change here.
            val id = cursor.getLong(0)
            val formId = cursor.getInt(1)
            val agentId = cursor.getInt(2)
            val jsonData = cursor.getString(3)
            val latitude = if (cursor.isNull(4)) null else cursor.getDouble(4)
            val longitude = if (cursor.isNull(5)) null else cursor.getDouble(5)
            val collectedAt = cursor.getString(6)
            val isSynced = cursor.getInt(7) == 1
            val isDraft = cursor.getInt(8) == 1
            val syncedAt = cursor.getString(9)
            val formTitle = cursor.getString(10)
            val formDescription = cursor.getString(11)

            submissions.add(SubmissionWithFormDetails(
                id = id,
                formId = formId,
                formTitle = formTitle,
                formDescription = formDescription,
                agentId = agentId,
                jsonData = jsonData,
                latitude = latitude,
                longitude = longitude,
                collectedAt = collectedAt,
                isSynced = isSynced,
                isDraft = isDraft,
                syncedAt = syncedAt
            ))
        }

        cursor.close()
        return submissions
    }

    fun getSubmissionStatsByForm(): List<FormSubmissionStats> {
        val stats = mutableListOf<FormSubmissionStats>()
        val db = readableDatabase

        // The WHERE on s.id removes forms with no submissions, so only forms with at least one
        // submission are listed. COUNT(*) then counts that form's submissions.
        val cursor = db.rawQuery("""
            SELECT 
                f.id as form_id,
                f.title as form_title,
                COUNT(*) as total,
                SUM(CASE WHEN s.is_synced = 1 THEN 1 ELSE 0 END) as synced,
                SUM(CASE WHEN s.is_synced = 0 AND s.is_draft = 0 THEN 1 ELSE 0 END) as pending,
                SUM(CASE WHEN s.is_draft = 1 THEN 1 ELSE 0 END) as drafts
            FROM forms f
            LEFT JOIN submissions s ON f.id = s.form_id
            WHERE s.id IS NOT NULL
            GROUP BY f.id, f.title
            ORDER BY f.title
        """, null)

        while (cursor.moveToNext()) {
            val formId = cursor.getInt(0)
            val formTitle = cursor.getString(1)
            val total = cursor.getInt(2)
            val synced = cursor.getInt(3)
            val pending = cursor.getInt(4)
            val drafts = cursor.getInt(5)

            stats.add(FormSubmissionStats(
                formId = formId,
                formTitle = formTitle,
                totalSubmissions = total,
                syncedCount = synced,
                pendingCount = pending,
                draftCount = drafts
            ))
        }

        cursor.close()
        return stats
    }

    // ========== GESTION DES SOUMISSIONS ==========

    fun saveSubmission(
        formId: Int,
        agentId: Int,
        jsonData: String,
        latitude: Double? = null,
        longitude: Double? = null,
        isDraft: Boolean = false
    ): Long {
        val db = writableDatabase
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        // collected_at is always the save time, not a time supplied by the caller.
        val values = ContentValues().apply {
            put("form_id", formId)
            put("agent_id", agentId)
            put("json_data", jsonData)
            put("latitude", latitude)
            put("longitude", longitude)
            put("collected_at", now)
            put("is_synced", 0)
            put("is_draft", if (isDraft) 1 else 0)
            put("updated_at", now)
        }

        return try {
            val id = db.insert("submissions", null, values)
            Log.d("DatabaseHelper", "Soumission sauvegardée: ID=$id, form=$formId, agent=$agentId, draft=$isDraft")
            id
        } catch (e: Exception) {
            Log.e("DatabaseHelper", "Erreur sauvegarde soumission", e)
            -1
        }
    }

    fun updateSubmission(
        submissionId: Long,
        jsonData: String,
        latitude: Double? = null,
        longitude: Double? = null,
        isDraft: Boolean = false,
        modifiedBy: String? = null
    ): Boolean {
        val db = writableDatabase
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        // latitude and longitude are always written, so passing null clears stored coordinates.
        val values = ContentValues().apply {
            put("json_data", jsonData)
            put("latitude", latitude)
            put("longitude", longitude)
            put("is_draft", if (isDraft) 1 else 0)
            put("updated_at", now)

            // Only an edit that names who made it flags the row as modified and resets is_synced.
            // That resets the row into getModifiedUnsyncedSubmissions when it has a server_id.
            // Without modifiedBy, the sync flags stay as they were.
            if (modifiedBy != null) {
                put("is_modified", 1)
                put("modified_by", modifiedBy)
                put("modified_at", now)
                put("is_synced", 0)
            }
        }

        return try {
            val rowsUpdated = db.update("submissions", values, "id = ?", arrayOf(submissionId.toString()))
            Log.d("DatabaseHelper", "Soumission mise à jour: ID=$submissionId, rows=$rowsUpdated, modifiedBy=$modifiedBy")
            rowsUpdated > 0
        } catch (e: Exception) {
            Log.e("DatabaseHelper", "Erreur mise à jour soumission", e)
            false
        }
    }

    fun saveDraft(
        formId: Int,
        agentId: Int,
        jsonData: String,
        latitude: Double? = null,
        longitude: Double? = null
    ): Long {
        return saveSubmission(formId, agentId, jsonData, latitude, longitude, true)
    }

    fun updateDraft(
        submissionId: Long,
        jsonData: String,
        latitude: Double? = null,
        longitude: Double? = null
    ): Boolean {
        // No modifiedBy is passed, so editing a draft never changes its sync flags.
        return updateSubmission(submissionId, jsonData, latitude, longitude, true)
    }

    fun deleteDatabase(): Boolean {
        return try {
            // Opening and closing the connection releases the file before it is removed. The
            // function returns true whenever no exception is thrown, whether or not a file was
            // there to delete.
            val db = writableDatabase
            db.close()
            context.deleteDatabase("karabayani.db")
            Log.d("DatabaseHelper", "Base de données supprimée avec succès")
            true
        } catch (e: Exception) {
            Log.e("DatabaseHelper", "Erreur lors de la suppression de la base de données", e)
            false
        }
    }

    // ========== GESTION DU TRACKING GPS ==========

    fun saveGPSPoint(
        agentId: Int,
        latitude: Double,
        longitude: Double,
        accuracy: Float? = null,
        altitude: Double? = null,
        speed: Float? = null,
        bearing: Float? = null,
        activityType: String? = null
    ): Long {
        // Neither GPS insert catches exceptions. A failed insert returns -1.
        val db = writableDatabase
        val values = ContentValues().apply {
            put("agent_id", agentId)
            put("latitude", latitude)
            put("longitude", longitude)
            put("accuracy", accuracy)
            put("altitude", altitude)
            put("speed", speed)
            put("bearing", bearing)
            // Stamped with the current local time. saveGPSTrackingPoint instead stores the
            // caller's timestamp text unchanged.
            put("timestamp", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
            put("activity_type", activityType)
            put("is_synced", 0)
        }
        val id = db.insert("gps_tracking", null, values)
        Log.d("DatabaseHelper", "GPS point saved: lat=$latitude, lon=$longitude, id=$id")
        return id
    }

    fun saveGPSTrackingPoint(
        agentId: Int,
        latitude: Double,
        longitude: Double,
        accuracy: Float? = null,
        altitude: Double? = null,
        speed: Float? = null,
        bearing: Float? = null,
        timestamp: String,
        activityType: String? = null
    ): Long {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("agent_id", agentId)
            put("latitude", latitude)
            put("longitude", longitude)
            put("accuracy", accuracy)
            put("altitude", altitude)
            put("speed", speed)
            put("bearing", bearing)
            put("timestamp", timestamp)
            put("activity_type", activityType)
            put("is_synced", 0)
        }

        val id = db.insert("gps_tracking", null, values)
        Log.d("DatabaseHelper", "GPS tracking point saved: lat=$latitude, lon=$longitude, timestamp=$timestamp, id=$id")
        return id
    }
}
