package com.ralrivo.karabayani.data.local

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.ralrivo.karabayani.data.models.CampaignZone
import com.ralrivo.karabayani.data.models.Form
import com.ralrivo.karabayani.data.models.ValidationMode
import com.ralrivo.karabayani.data.models.ZoneType
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * DatabaseHelper - Base de données locale SQLite pour les agents terrain
 */
class DatabaseHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val TAG = "DatabaseHelper"
        private const val DATABASE_NAME = "karabayani_terrain.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs. Each new
         * table or column then needs a matching step there as well as in onCreate.
         */
        private const val DATABASE_VERSION = 11

        // Tables
        private const val TABLE_FORMS = "forms"
        private const val TABLE_AGENT_ASSIGNMENTS = "agent_assignments"
        private const val TABLE_SUBMISSIONS = "submissions"
        private const val TABLE_API_KEYS = "api_keys"
        private const val TABLE_ACTIVE_CAMPAIGN = "active_campaign"
        // Table for offline map zones
        private const val TABLE_CAMPAIGN_ZONES = "campaign_zones"
    }

    /**
     * SQLite enforces the FOREIGN KEY clauses here, including the cascade on campaign_zones, only
     * when foreign-key enforcement is turned on for the connection. This class never turns it on.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("""
            CREATE TABLE $TABLE_FORMS (
                id INTEGER PRIMARY KEY,
                title TEXT NOT NULL,
                description TEXT,
                json_structure TEXT NOT NULL,
                quota INTEGER,
                priority TEXT,
                instructions TEXT,
                start_date TEXT,
                end_date TEXT,
                downloaded_at TEXT NOT NULL
            )
        """)

        db.execSQL("""
            CREATE TABLE $TABLE_AGENT_ASSIGNMENTS (
                id INTEGER PRIMARY KEY,
                agent_id INTEGER NOT NULL,
                agent_name TEXT NOT NULL,
                campaign_name TEXT,
                form_id INTEGER NOT NULL,
                form_title TEXT NOT NULL,
                quota INTEGER,
                start_date TEXT,
                end_date TEXT,
                priority TEXT,
                instructions TEXT,
                downloaded_at TEXT NOT NULL,
                FOREIGN KEY (form_id) REFERENCES $TABLE_FORMS(id)
            )
        """)

        // AUTOINCREMENT means a submission id is never reused, even after rows are deleted.
        db.execSQL("""
            CREATE TABLE $TABLE_SUBMISSIONS (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                form_id INTEGER NOT NULL,
                agent_id INTEGER NOT NULL,
                json_data TEXT NOT NULL,
                latitude REAL,
                longitude REAL,
                collected_at TEXT NOT NULL,
                is_synced INTEGER DEFAULT 0,
                is_draft INTEGER DEFAULT 0,
                synced_at TEXT,
                FOREIGN KEY (form_id) REFERENCES $TABLE_FORMS(id)
            )
        """)

        db.execSQL(
            """
            CREATE TABLE $TABLE_API_KEYS (
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                name TEXT NOT NULL,
                key TEXT NOT NULL,
                endpoint TEXT NOT NULL
            )
        """
        )

        // id is a plain INTEGER PRIMARY KEY. Rows inserted without an id get the next free rowid.
        db.execSQL(
            """
            CREATE TABLE $TABLE_ACTIVE_CAMPAIGN (
                id INTEGER PRIMARY KEY,
                campaign_id INTEGER NOT NULL,
                campaign_name TEXT NOT NULL,
                form_id INTEGER NOT NULL,
                form_title TEXT NOT NULL,
                activated_at TEXT NOT NULL
            )
        """
        )

        // Table campaign_zones for offline map layers
        db.execSQL("""
            CREATE TABLE $TABLE_CAMPAIGN_ZONES (
                id INTEGER PRIMARY KEY,
                campaign_id INTEGER NOT NULL,
                name TEXT NOT NULL,
                type TEXT NOT NULL,
                polygon_json TEXT NOT NULL,
                color TEXT,
                fill_opacity REAL DEFAULT 0.3,
                stroke_width INTEGER DEFAULT 2,
                validation TEXT DEFAULT 'none',
                area_sqm REAL,
                synced_at TEXT NOT NULL,
                FOREIGN KEY (campaign_id) REFERENCES $TABLE_ACTIVE_CAMPAIGN(campaign_id) ON DELETE CASCADE
            )
        """)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any database older than version 11 gets campaign_zones created here. This definition
        // must stay identical to the one in onCreate, or fresh installs and upgraded installs will
        // differ.
        if (oldVersion < 11) {
            // Add campaign_zones table for offline map layers
            db.execSQL("""
                CREATE TABLE $TABLE_CAMPAIGN_ZONES (
                    id INTEGER PRIMARY KEY,
                    campaign_id INTEGER NOT NULL,
                    name TEXT NOT NULL,
                    type TEXT NOT NULL,
                    polygon_json TEXT NOT NULL,
                    color TEXT,
                    fill_opacity REAL DEFAULT 0.3,
                    stroke_width INTEGER DEFAULT 2,
                    validation TEXT DEFAULT 'none',
                    area_sqm REAL,
                    synced_at TEXT NOT NULL,
                    FOREIGN KEY (campaign_id) REFERENCES $TABLE_ACTIVE_CAMPAIGN(campaign_id) ON DELETE CASCADE
                )
            """)
        }
    }

    // ═══════════════════════════════════════════════════════════════════
    // GPS TRACKING - Continuous Location Tracking
    // ═══════════════════════════════════════════════════════════════════

    fun getGPSTrackingPoints(agentId: Int, limit: Int?): List<GPSTrackingPoint> {
        val points = mutableListOf<GPSTrackingPoint>()
        val db = readableDatabase
        // The LIMIT clause is added only when limit is non-null. With null, every point for the
        // agent is returned, newest first.
        val query = """
            SELECT * FROM gps_tracking 
            WHERE agent_id = ? 
            ORDER BY timestamp DESC
            ${if (limit != null) "LIMIT $limit" else ""}
        """

        val cursor = db.rawQuery(query, arrayOf(agentId.toString()))

        while (cursor.moveToNext()) {
            points.add(
                GPSTrackingPoint(
                    id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                    agentId = cursor.getInt(cursor.getColumnIndexOrThrow("agent_id")),
                    latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                    longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                    accuracy = if (cursor.isNull(cursor.getColumnIndexOrThrow("accuracy"))) null
                    else cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy")),
                    altitude = if (cursor.isNull(cursor.getColumnIndexOrThrow("altitude"))) null
                    else cursor.getDouble(cursor.getColumnIndexOrThrow("altitude")),
                    speed = if (cursor.isNull(cursor.getColumnIndexOrThrow("speed"))) null
                    else cursor.getFloat(cursor.getColumnIndexOrThrow("speed")),
                    bearing = if (cursor.isNull(cursor.getColumnIndexOrThrow("bearing"))) null
                    else cursor.getFloat(cursor.getColumnIndexOrThrow("bearing")),
                    timestamp = cursor.getString(cursor.getColumnIndexOrThrow("timestamp")),
                    activityType = cursor.getString(cursor.getColumnIndexOrThrow("activity_type")),
                    isSynced = cursor.getInt(cursor.getColumnIndexOrThrow("is_synced")) == 1,
                    syncedAt = cursor.getString(cursor.getColumnIndexOrThrow("synced_at"))
                )
            )
        }

        cursor.close()
        return points
    }

    fun getAllGPSTrackingPoints(agentId: Int): List<GPSTrackingPoint> {
        // Passing null as the limit means no LIMIT clause, so all points are returned.
        return getGPSTrackingPoints(agentId, null)
    }

    fun getGPSTrackingPointsByDateRange(
        agentId: Int,
        startDate: String,
        endDate: String
    ): List<GPSTrackingPoint> {
        return getGPSTrackingByDateRange(agentId, startDate, endDate)
    }

    fun getGPSTrackingByDateRange(agentId: Int, startDate: String, endDate: String): List<GPSTrackingPoint> {
        val points = mutableListOf<GPSTrackingPoint>()
        val db = readableDatabase

        // BETWEEN includes both bounds and compares timestamps as text. startDate and endDate must
        // use the same fixed-width format as the stored timestamps, or text order will not match
        // time order.
        val cursor = db.rawQuery("""
            SELECT * FROM gps_tracking 
            WHERE agent_id = ? 
            AND timestamp BETWEEN ? AND ?
            ORDER BY timestamp ASC
        """, arrayOf(agentId.toString(), startDate, endDate))

        while (cursor.moveToNext()) {
            points.add(
                GPSTrackingPoint(
                    id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                    agentId = cursor.getInt(cursor.getColumnIndexOrThrow("agent_id")),
                    latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                    longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                    accuracy = if (cursor.isNull(cursor.getColumnIndexOrThrow("accuracy"))) null
                    else cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy")),
                    altitude = if (cursor.isNull(cursor.getColumnIndexOrThrow("altitude"))) null
                    else cursor.getDouble(cursor.getColumnIndexOrThrow("altitude")),
                    speed = if (cursor.isNull(cursor.getColumnIndexOrThrow("speed"))) null
                    else cursor.getFloat(cursor.getColumnIndexOrThrow("speed")),
                    bearing = if (cursor.isNull(cursor.getColumnIndexOrThrow("bearing"))) null
                    else cursor.getFloat(cursor.getColumnIndexOrThrow("bearing")),
                    timestamp = cursor.getString(cursor.getColumnIndexOrThrow("timestamp")),
                    activityType = cursor.getString(cursor.getColumnIndexOrThrow("activity_type")),
                    isSynced = cursor.getInt(cursor.getColumnIndexOrThrow("is_synced")) == 1,
                    syncedAt = cursor.getString(cursor.getColumnIndexOrThrow("synced_at"))
                )
            )
        }

        cursor.close()
        return points
    }

    fun countGPSPoints(agentId: Int): Int {
        val db = readableDatabase
        val cursor = db.rawQuery(
            "SELECT COUNT(*) FROM gps_tracking WHERE agent_id = ?",
            arrayOf(agentId.toString())
        )

        // COUNT(*) always yields one row. The 0 fallback covers only the case where the cursor has
        // no row.
        val count = if (cursor.moveToFirst()) cursor.getInt(0) else 0
        cursor.close()
        return count
    }

    fun markGPSPointsAsSynced(pointIds: List<Long>) {
        // An empty list returns early, so no writable database is opened and nothing is logged.
        if (pointIds.isEmpty()) return

        val db = writableDatabase
        val values = ContentValues().apply {
            put("is_synced", 1)
            // One timestamp is computed per call and written to every id in the batch. It uses the
            // same "yyyy-MM-dd HH:mm:ss" pattern as the cutoff in deleteOldGPSPoints.
            put("synced_at", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
        }

        // Each id is updated separately. An id with no matching row updates nothing and raises no
        // error.
        pointIds.forEach { id ->
            db.update("gps_tracking", values, "id = ?", arrayOf(id.toString()))
        }

        Log.d(TAG, "${pointIds.size} GPS points marked as synced")
    }

    fun getUnsyncedGPSPoints(agentId: Int): List<GPSTrackingPoint> {
        val points = mutableListOf<GPSTrackingPoint>()
        val db = readableDatabase

        val cursor = db.rawQuery("""
            SELECT * FROM gps_tracking 
            WHERE agent_id = ? AND is_synced = 0
            ORDER BY timestamp ASC
        """, arrayOf(agentId.toString()))

        while (cursor.moveToNext()) {
            points.add(
                GPSTrackingPoint(
                    id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                    agentId = cursor.getInt(cursor.getColumnIndexOrThrow("agent_id")),
                    latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                    longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                    accuracy = if (cursor.isNull(cursor.getColumnIndexOrThrow("accuracy"))) null
                    else cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy")),
                    altitude = if (cursor.isNull(cursor.getColumnIndexOrThrow("altitude"))) null
                    else cursor.getDouble(cursor.getColumnIndexOrThrow("altitude")),
                    speed = if (cursor.isNull(cursor.getColumnIndexOrThrow("speed"))) null
                    else cursor.getFloat(cursor.getColumnIndexOrThrow("speed")),
                    bearing = if (cursor.isNull(cursor.getColumnIndexOrThrow("bearing"))) null
                    else cursor.getFloat(cursor.getColumnIndexOrThrow("bearing")),
                    timestamp = cursor.getString(cursor.getColumnIndexOrThrow("timestamp")),
                    activityType = cursor.getString(cursor.getColumnIndexOrThrow("activity_type")),
                    isSynced = false,
                    syncedAt = null
                )
            )
        }

        cursor.close()
        return points
    }

    fun deleteOldGPSPoints(daysToKeep: Int = 30): Int {
        val db = writableDatabase

        val calendar = Calendar.getInstance()
        // The cutoff is the current clock time moved back daysToKeep days. For example, with the
        // default 30, any synced point stamped earlier than this moment 30 days ago is removed.
        calendar.add(Calendar.DAY_OF_YEAR, -daysToKeep)
        val cutoffDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            .format(calendar.time)

        // Only synced points are deleted. Unsynced points are kept however old they are, and the
        // text comparison relies on timestamps sharing the cutoff's format.
        val rowsDeleted = db.delete(
            "gps_tracking",
            "timestamp < ? AND is_synced = 1",
            arrayOf(cutoffDate)
        )

        Log.d(TAG, "Deleted $rowsDeleted old GPS points (older than $daysToKeep days)")
        return rowsDeleted
    }

    fun clearGPSTrackingPoints(agentId: Int): Int {
        val db = writableDatabase
        // This removes every point for the agent, whether synced or not.
        val rowsDeleted = db.delete("gps_tracking", "agent_id = ?", arrayOf(agentId.toString()))
        Log.d(TAG, "Cleared $rowsDeleted GPS tracking points for agent $agentId")
        return rowsDeleted
    }

    fun getRecentSubmissions(limit: Int = 5): List<Submission> {
        val submissions = mutableListOf<Submission>()
        val db = readableDatabase

        // LIMIT is bound as a string parameter. Rows are ordered by collected_at as text, newest
        // first.
        val cursor = db.rawQuery("""
            SELECT * FROM $TABLE_SUBMISSIONS
            ORDER BY collected_at DESC
            LIMIT ?
        """, arrayOf(limit.toString()))

        while (cursor.moveToNext()) {
            // agent_name may not exist in older databases
            val agentNameIndex = cursor.getColumnIndex("agent_name")
            val agentName = if (agentNameIndex >= 0 && !cursor.isNull(agentNameIndex)) {
                cursor.getString(agentNameIndex)
            } else null

            submissions.add(Submission(
                id = cursor.getLong(cursor.getColumnIndexOrThrow("id")),
                formId = cursor.getInt(cursor.getColumnIndexOrThrow("form_id")),
                agentId = cursor.getInt(cursor.getColumnIndexOrThrow("agent_id")),
                agentName = agentName,
                jsonData = cursor.getString(cursor.getColumnIndexOrThrow("json_data")),
                latitude = if (cursor.isNull(cursor.getColumnIndexOrThrow("latitude"))) null
                else cursor.getDouble(cursor.getColumnIndexOrThrow("latitude")),
                longitude = if (cursor.isNull(cursor.getColumnIndexOrThrow("longitude"))) null
                else cursor.getDouble(cursor.getColumnIndexOrThrow("longitude")),
                collectedAt = cursor.getString(cursor.getColumnIndexOrThrow("collected_at")),
                isSynced = cursor.getInt(cursor.getColumnIndexOrThrow("is_synced")) == 1,
                isDraft = cursor.getInt(cursor.getColumnIndexOrThrow("is_draft")) == 1,
                syncedAt = cursor.getString(cursor.getColumnIndexOrThrow("synced_at"))
            ))
        }

        cursor.close()
        return submissions
    }

    fun getFormById(formId: Int): Form? {
        val db = readableDatabase
        var form: Form? = null

        val cursor = db.query(
            TABLE_FORMS,
            null,
            "id = ?",
            arrayOf(formId.toString()),
            null, null, null
        )

        if (cursor.moveToFirst()) {
            // Safe column access for quota fields (may not exist in DB yet)
            form = Form(
                id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                title = cursor.getString(cursor.getColumnIndexOrThrow("title")),
                description = cursor.getString(cursor.getColumnIndexOrThrow("description")),
                jsonStructure = cursor.getString(cursor.getColumnIndexOrThrow("json_structure")),
                quota = try { cursor.getInt(cursor.getColumnIndexOrThrow("quota")) } catch(e: Exception) { null },
                priority = try { cursor.getString(cursor.getColumnIndexOrThrow("priority")) } catch(e: Exception) { null },
                instructions = try { cursor.getString(cursor.getColumnIndexOrThrow("instructions")) } catch(e: Exception) { null },
                startDate = try { cursor.getString(cursor.getColumnIndexOrThrow("start_date")) } catch(e: Exception) { null },
                endDate = try { cursor.getString(cursor.getColumnIndexOrThrow("end_date")) } catch(e: Exception) { null }
            )
        }

        cursor.close()
        return form
    }

    // ═══════════════════════════════════════════════════════════════════
    // ZONE OF INTEREST - Carte statique offline
    // ═══════════════════════════════════════════════════════════════════

    /**
     * Synchronise les zones d'une campagne dans la base locale
     * @param zones Liste des zones à synchroniser
     * @return Nombre de zones insérées/mises à jour
     */
    fun syncCampaignZones(zones: List<CampaignZone>): Int {
        val db = writableDatabase
        var count = 0

        // All zones are written in one transaction. If any insert throws, setTransactionSuccessful
        // is skipped and endTransaction rolls back every zone in the batch. The error is only
        // logged, not rethrown.
        db.beginTransaction()
        try {
            for (zone in zones) {
                val values = ContentValues().apply {
                    put("id", zone.id)
                    put("campaign_id", zone.campaignId)
                    put("name", zone.name)
                    // Enum names are stored in lowercase. cursorToZone matches "campaign", "group"
                    // and "agent" in lowercase, so these two must stay in step.
                    put("type", zone.type.name.lowercase())
                    put("polygon_json", zone.polygonJson)
                    put("color", zone.color)
                    put("fill_opacity", zone.fillOpacity)
                    put("stroke_width", zone.strokeWidth)
                    // Stored in lowercase to match "warning" and "strict" in cursorToZone and the
                    // column default 'none'.
                    put("validation", zone.validation.name.lowercase())
                    put("area_sqm", zone.areaSqm)
                    put("synced_at", zone.syncedAt)
                }

                // CONFLICT_REPLACE keys on the zone id primary key, so re-syncing a zone already
                // stored replaces that row instead of adding a second copy; with REPLACE the old
                // row is deleted and a new one inserted.
                val rowId = db.insertWithOnConflict(
                    TABLE_CAMPAIGN_ZONES, null, values, SQLiteDatabase.CONFLICT_REPLACE
                )
                // insertWithOnConflict returns -1 when the row could not be written, so only rows
                // actually written are counted.
                if (rowId > 0) count++
            }
            db.setTransactionSuccessful()
            Log.d(TAG, "Synced $count zones for campaign")
        } catch (e: Exception) {
            Log.e(TAG, "Error syncing zones: ${e.message}")
        } finally {
            db.endTransaction()
        }

        return count
    }

    /**
     * Récupère toutes les zones d'une campagne
     * @param campaignId ID de la campagne
     * @return Liste des zones
     */
    fun getZonesForCampaign(campaignId: Int): List<CampaignZone> {
        val zones = mutableListOf<CampaignZone>()
        val db = readableDatabase

        // type is sorted as text in descending order, so rows come back as "group", then
        // "campaign", then "agent".
        val cursor = db.rawQuery(
            "SELECT * FROM $TABLE_CAMPAIGN_ZONES WHERE campaign_id = ? ORDER BY type DESC",
            arrayOf(campaignId.toString())
        )

        cursor.use {
            while (it.moveToNext()) {
                zones.add(cursorToZone(it))
            }
        }

        return zones
    }

    /**
     * Récupère les zones de la campagne active
     * @return Liste des zones de la campagne active
     */
    fun getZonesForActiveCampaign(): List<CampaignZone> {
        // Without an active campaign there is nothing to look up, so the result is empty instead
        // of null.
        val activeCampaign = getActiveCampaign()
        if (activeCampaign == null) {
            return emptyList()
        }
        return getZonesForCampaign(activeCampaign.campaignId)
    }

    /**
     * Supprime les zones d'une campagne
     * @param campaignId ID de la campagne
     * @return Nombre de zones supprimées
     */
    fun deleteZonesForCampaign(campaignId: Int): Int {
        // Returns the number of rows removed, which is 0 when the campaign has no zones.
        val db = writableDatabase
        return db.delete(TABLE_CAMPAIGN_ZONES, "campaign_id = ?", arrayOf(campaignId.toString()))
    }

    /**
     * Vérifie si des zones existent pour une campagne
     * @param campaignId ID de la campagne
     * @return true si des zones existent
     */
    fun hasZonesForCampaign(campaignId: Int): Boolean {
        val db = readableDatabase
        val cursor = db.rawQuery(
            "SELECT COUNT(*) FROM $TABLE_CAMPAIGN_ZONES WHERE campaign_id = ?",
            arrayOf(campaignId.toString())
        )
        // true as soon as at least one zone row exists for the campaign.
        val count = if (cursor.moveToFirst()) cursor.getInt(0) else 0
        cursor.close()
        return count > 0
    }

    /**
     * Convertit un cursor en CampaignZone
     */
    private fun cursorToZone(cursor: Cursor): CampaignZone {
        val typeStr = cursor.getString(cursor.getColumnIndexOrThrow("type"))
        val validationStr = cursor.getString(cursor.getColumnIndexOrThrow("validation"))

        return CampaignZone(
            id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
            campaignId = cursor.getInt(cursor.getColumnIndexOrThrow("campaign_id")),
            name = cursor.getString(cursor.getColumnIndexOrThrow("name")),
            type = when (typeStr.lowercase()) {
                "campaign" -> ZoneType.CAMPAIGN
                "group" -> ZoneType.GROUP
                "agent" -> ZoneType.AGENT
                else -> ZoneType.CAMPAIGN
            },
            polygonJson = cursor.getString(cursor.getColumnIndexOrThrow("polygon_json")),
            color = cursor.getString(cursor.getColumnIndexOrThrow("color")) ?: "#3b82f6",
            fillOpacity = cursor.getFloat(cursor.getColumnIndexOrThrow("fill_opacity")),
            strokeWidth = cursor.getInt(cursor.getColumnIndexOrThrow("stroke_width")),
            validation = when (validationStr?.lowercase()) {
                "warning" -> ValidationMode.WARNING
                "strict" -> ValidationMode.STRICT
                else -> ValidationMode.NONE
            },
            areaSqm = cursor.getDouble(cursor.getColumnIndexOrThrow("area_sqm")),
            syncedAt = cursor.getString(cursor.getColumnIndexOrThrow("synced_at")) ?: ""
        )
    }

}
