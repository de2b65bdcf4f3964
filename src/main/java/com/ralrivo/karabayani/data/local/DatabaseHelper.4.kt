package com.ralrivo.karabayani.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.ralrivo.karabayani.data.models.SyncResponse
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val TABLE_LOCAL_USERS = "local_users"

private const val COL_ID = "id"
private const val COL_NAME = "name"
private const val COL_LOGIN = "login"
private const val COL_PASSWORD = "password"
private const val COL_DISPLAY_NAME = "display_name"
private const val COL_ROLE = "role"
private const val COL_IS_ACTIVE = "is_active"
private const val COL_CAMPAIGN_ID = "campaign_id"
private const val COL_IS_SYNCHRONIZED = "is_synchronized"
private const val COL_CREATED_AT = "created_at"

private const val COL_FIRST_NAME = "first_name"
private const val COL_LAST_NAME = "last_name"
private const val COL_PHONE = "phone"

private const val TABLE_CAMPAIGNS = "campaigns"
private const val TABLE_SUPERVISORS = "supervisors"
private const val TABLE_CAMPAIGN_SUPERVISORS = "campaign_supervisors"
private const val TABLE_STRUCTURE = "structure"
private const val TABLE_FORMS = "forms"
private const val TABLE_SYNCED_CAMPAIGNS = "synced_campaigns"

private const val COL_DESCRIPTION = "description"
private const val COL_STATUS = "status"
private const val COL_START_DATE = "start_date"
private const val COL_END_DATE = "end_date"
private const val COL_CAMPAIGN_NAME = "campaign_name"
private const val COL_CAMPAIGN_STATUS = "campaign_status"
private const val COL_GROUP_CODE = "group_code"
private const val COL_INTERVENTION_ZONE = "intervention_zone"
private const val COL_CAMPAIGN_SUPERVISOR_ID = "campaign_supervisor_id"
private const val COL_SUPERVISOR_ID = "supervisor_id"
private const val COL_SUPERVISOR_NAME = "supervisor_name"
private const val COL_FORMS_COUNT = "forms_count"
private const val COL_AGENTS_COUNT = "agents_count"
private const val COL_SYNCED_AT = "synced_at"

private const val COL_TITLE = "title"
private const val COL_JSON_STRUCTURE = "json_structure"
private const val COL_QUOTA = "quota"
private const val COL_PRIORITY = "priority"
private const val COL_INSTRUCTIONS = "instructions"
private const val COL_ASSIGNMENT_STATUS = "assignment_status"
private const val COL_ZONE_NAME = "zone_name"

class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val TAG = "DatabaseHelper"
        private const val COL_EMAIL = "email"
        private const val COL_CITY = "city"
        private const val TABLE_FIELD_AGENTS = "field_agents"
        private const val COL_STRUCTURE_CODE = "structure_code"
        private const val COL_ADDRESS = "adresse"
        private const val COL_CITY_TABLE = "ville"
        private const val COL_COUNTRY = "pays"
        private const val COL_ORGANIZATION = "organisation"
        private const val COL_TELEPHONE = "telephone"
    }

    fun addLocalUser(login: String, password: String, displayName: String, role: String): Long {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(COL_LOGIN, login)
            put(COL_PASSWORD, password)
            put(COL_DISPLAY_NAME, displayName)
            put(COL_ROLE, role)
        }
        return db.insert(TABLE_LOCAL_USERS, null, values)
    }

    fun updatePassword(login: String, newPassword: String): Boolean {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(COL_PASSWORD, newPassword)
        }
        val rows = db.update(TABLE_LOCAL_USERS, values, "$COL_LOGIN = ?", arrayOf(login))
        return rows > 0
    }

    fun ensureDefaultUser() {
        val db = this.writableDatabase

        try {
            // Créer la table si elle n'existe pas
            db.execSQL("""
                CREATE TABLE IF NOT EXISTS $TABLE_LOCAL_USERS (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    $COL_LOGIN TEXT UNIQUE NOT NULL,
                    $COL_PASSWORD TEXT NOT NULL,
                    $COL_DISPLAY_NAME TEXT,
                    $COL_ROLE TEXT DEFAULT 'user',
                    $COL_IS_ACTIVE INTEGER DEFAULT 1,
                    $COL_CREATED_AT TEXT DEFAULT CURRENT_TIMESTAMP
                )
            """)

            // Vérifier si l'utilisateur admin existe
            val cursor = db.rawQuery(
                "SELECT COUNT(*) FROM $TABLE_LOCAL_USERS WHERE $COL_LOGIN = 'admin'",
                null
            )
            var count = 0
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0)
            }
            cursor.close()

            if (count == 0) {
                // Insérer l'utilisateur par défaut
                db.execSQL("""
                    INSERT OR IGNORE INTO $TABLE_LOCAL_USERS ($COL_LOGIN, $COL_PASSWORD, $COL_DISPLAY_NAME, $COL_ROLE) 
                    VALUES ('admin', '1234', 'Administrateur', 'admin')
                """)
                Log.d(TAG, "Default admin user created")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error ensuring default user: ${e.message}")
        }
    }
    fun saveSyncedCampaign(data: SyncResponse) {
        val db = this.writableDatabase
        db.beginTransaction()

        try {
            // Sauvegarder le superviseur
            val supervisorValues = ContentValues().apply {
                put("id", data.supervisor.id)
                put(COL_NAME, data.supervisor.name)
                put(COL_PHONE, data.supervisor.phone)
                put(COL_EMAIL, data.supervisor.email)
            }
            db.insertWithOnConflict(TABLE_SUPERVISORS, null, supervisorValues, SQLiteDatabase.CONFLICT_REPLACE)

            Log.d(TAG, "Superviseur sauvegardé: ${data.supervisor.name} (ID: ${data.supervisor.id})")

            // Sauvegarder la campagne principale
            val campaignValues = ContentValues().apply {
                put("id", data.campaign.id)
                put(COL_NAME, data.campaign.name)
                put(COL_DESCRIPTION, data.campaign.description)
                put(COL_STATUS, data.campaign.status)
                put(COL_START_DATE, data.campaign.start_date)
                put(COL_END_DATE, data.campaign.end_date)
            }
            db.insertWithOnConflict(TABLE_CAMPAIGNS, null, campaignValues, SQLiteDatabase.CONFLICT_REPLACE)

            // Sauvegarder la relation campaign-supervisor
            val campaignSupervisorValues = ContentValues().apply {
                put("id", data.campaign_supervisor.id)
                put(COL_GROUP_CODE, data.campaign_supervisor.group_code)
                put(COL_INTERVENTION_ZONE, data.campaign_supervisor.intervention_zone)
                put(COL_CAMPAIGN_ID, data.campaign.id)
            }
            db.insertWithOnConflict(TABLE_CAMPAIGN_SUPERVISORS, null, campaignSupervisorValues, SQLiteDatabase.CONFLICT_REPLACE)

            // Sauvegarder la structure
            if (data.structure.id > 0) {
                val structureValues = ContentValues().apply {
                    put("id", data.structure.id)
                    put(COL_STRUCTURE_CODE, data.structure.structure_code)
                    put(COL_ORGANIZATION, data.structure.organisation)
                    put(COL_ADDRESS, data.structure.adresse)
                    put(COL_CITY_TABLE, data.structure.ville)
                    put(COL_COUNTRY, data.structure.pays)
                    put(COL_EMAIL, data.structure.email)
                    put(COL_TELEPHONE, data.structure.telephone)
                }
                db.insertWithOnConflict(TABLE_STRUCTURE, null, structureValues, SQLiteDatabase.CONFLICT_REPLACE)
            }

            // Sauvegarder la campagne synchronisée
            val syncedCampaignValues = ContentValues().apply {
                put(COL_CAMPAIGN_ID, data.campaign.id)
                put(COL_CAMPAIGN_NAME, data.campaign.name)
                put(COL_CAMPAIGN_STATUS, data.campaign.status)
                put(COL_GROUP_CODE, data.campaign_supervisor.group_code)
                put(COL_INTERVENTION_ZONE, data.campaign_supervisor.intervention_zone)
                put(COL_CAMPAIGN_SUPERVISOR_ID, data.campaign_supervisor.id)
                put(COL_SUPERVISOR_ID, data.supervisor.id)
                put(COL_SUPERVISOR_NAME, data.supervisor.name)
                put(COL_FORMS_COUNT, data.forms.size)
                put(COL_AGENTS_COUNT, data.field_agents.size)
                put(COL_SYNCED_AT, SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
                put(COL_START_DATE, data.campaign.start_date)
                put(COL_END_DATE, data.campaign.end_date)
                put(COL_IS_ACTIVE, 1)
            }
            db.insertWithOnConflict(TABLE_SYNCED_CAMPAIGNS, null, syncedCampaignValues, SQLiteDatabase.CONFLICT_REPLACE)

            // Sauvegarder les formulaires
            for (form in data.forms) {
                val formValues = ContentValues().apply {
                    put("id", form.id)
                    put(COL_CAMPAIGN_ID, data.campaign.id)
                    put(COL_GROUP_CODE, data.campaign_supervisor.group_code)
                    put(COL_TITLE, form.title)
                    put(COL_DESCRIPTION, form.description)
                    put(COL_JSON_STRUCTURE, form.json_structure)
                    put(COL_QUOTA, form.quota)
                    put(COL_PRIORITY, form.priority)
                    put(COL_INSTRUCTIONS, form.instructions)
                    put(COL_START_DATE, form.start_date)
                    put(COL_END_DATE, form.end_date)
                    put(COL_ASSIGNMENT_STATUS, form.assignment_status)
                    put(COL_ZONE_NAME, form.zone_name)
                }
                db.insertWithOnConflict(TABLE_FORMS, null, formValues, SQLiteDatabase.CONFLICT_REPLACE)
            }

            db.setTransactionSuccessful()
            Log.d(TAG, "Synced campaign saved: ${data.campaign.name} (${data.campaign_supervisor.group_code}) with ${data.forms.size} forms")
        } catch (e: Exception) {
            Log.e(TAG, "Error saving synced campaign", e)
            throw e
        } finally {
            db.endTransaction()
        }
    }

    fun getSyncedCampaigns(): List<SyncedCampaign> {
        val campaigns = mutableListOf<SyncedCampaign>()
        val db = this.readableDatabase
        val cursor = db.rawQuery("SELECT * FROM $TABLE_SYNCED_CAMPAIGNS WHERE $COL_IS_ACTIVE = 1 ORDER BY $COL_SYNCED_AT DESC", null)

        while (cursor.moveToNext()) {
            campaigns.add(SyncedCampaign(
                id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                campaignId = cursor.getInt(cursor.getColumnIndexOrThrow(COL_CAMPAIGN_ID)),
                campaignName = cursor.getString(cursor.getColumnIndexOrThrow(COL_CAMPAIGN_NAME)),
                campaignStatus = cursor.getString(cursor.getColumnIndexOrThrow(COL_CAMPAIGN_STATUS)),
                groupCode = cursor.getString(cursor.getColumnIndexOrThrow(COL_GROUP_CODE)),
                interventionZone = cursor.getString(cursor.getColumnIndexOrThrow(COL_INTERVENTION_ZONE)),
                campaignSupervisorId = cursor.getInt(cursor.getColumnIndexOrThrow(COL_CAMPAIGN_SUPERVISOR_ID)),
                supervisorId = cursor.getInt(cursor.getColumnIndexOrThrow(COL_SUPERVISOR_ID)),
                supervisorName = cursor.getString(cursor.getColumnIndexOrThrow(COL_SUPERVISOR_NAME)),
                formsCount = cursor.getInt(cursor.getColumnIndexOrThrow(COL_FORMS_COUNT)),
                agentsCount = cursor.getInt(cursor.getColumnIndexOrThrow(COL_AGENTS_COUNT)),
                syncedAt = cursor.getString(cursor.getColumnIndexOrThrow(COL_SYNCED_AT)),
                startDate = cursor.getString(cursor.getColumnIndexOrThrow(COL_START_DATE)),
                endDate = cursor.getString(cursor.getColumnIndexOrThrow(COL_END_DATE)),
                isActive = cursor.getInt(cursor.getColumnIndexOrThrow(COL_IS_ACTIVE)) == 1
            ))
        }
        cursor.close()
        return campaigns
    }

    fun getSyncedCampaignsCount(): Int {
        val db = this.readableDatabase
        val cursor = db.rawQuery("SELECT COUNT(*) FROM $TABLE_SYNCED_CAMPAIGNS WHERE $COL_IS_ACTIVE = 1", null)
        var count = 0
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0)
        }
        cursor.close()
        return count
    }

    fun removeSyncedCampaign(campaignId: Int, groupCode: String): Boolean {
        val db = this.writableDatabase
        val rows = db.delete(
            TABLE_SYNCED_CAMPAIGNS,
            "$COL_CAMPAIGN_ID = ? AND $COL_GROUP_CODE = ?",
            arrayOf(campaignId.toString(), groupCode)
        )
        return rows > 0
    }

    fun updateCampaignStatus(campaignId: Int, groupCode: String, newStatus: String) {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(COL_CAMPAIGN_STATUS, newStatus)
            put(COL_IS_ACTIVE, if (newStatus.lowercase() == "active") 1 else 0)
        }
        val rows = db.update(
            TABLE_SYNCED_CAMPAIGNS,
            values,
            "$COL_CAMPAIGN_ID = ? AND $COL_GROUP_CODE = ?",
            arrayOf(campaignId.toString(), groupCode)
        )
        Log.d(TAG, "Statut campagne $campaignId mis à jour: $newStatus (rows: $rows)")
    }

    fun isCampaignActive(groupCode: String): Boolean {
        val db = this.readableDatabase
        val cursor = db.rawQuery(
            "SELECT $COL_CAMPAIGN_STATUS, $COL_IS_ACTIVE FROM $TABLE_SYNCED_CAMPAIGNS WHERE $COL_GROUP_CODE = ?",
            arrayOf(groupCode)
        )

        var isActive = true
        if (cursor.moveToFirst()) {
            val status = cursor.getString(0)?.lowercase()?.trim() ?: "active"
            val activeFlag = cursor.getInt(1)
            isActive = (status == "active" || status == "actif") && activeFlag == 1
        }
        cursor.close()
        return isActive
    }

    fun updateAgentStatus(agentId: Int, newStatus: String, isSynchronized: Boolean) {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(COL_STATUS, newStatus)
            put(COL_IS_SYNCHRONIZED, if (isSynchronized) 1 else 0)
        }
        val rows = db.update(TABLE_FIELD_AGENTS, values, "$COL_ID = ?", arrayOf(agentId.toString()))
        Log.d(TAG, "Statut agent $agentId mis à jour: $newStatus, sync: $isSynchronized (rows: $rows)")
    }

    fun hasAgentWriteAccess(): Boolean {
        val agent = getCurrentAgent()
        if (agent == null) {
            Log.w(TAG, "hasAgentWriteAccess: Aucun agent courant trouvé")
            val user = getCurrentUser()
            if (user != null) {
                Log.d(TAG, "hasAgentWriteAccess: Utilisateur local trouvé, accès autorisé")
                return true
            }
            return false
        }

        val db = this.readableDatabase
        val cursor = db.rawQuery(
            "SELECT $COL_STATUS FROM $TABLE_FIELD_AGENTS WHERE $COL_ID = ?",
            arrayOf(agent.id.toString())
        )

        var hasAccess = false
        if (cursor.moveToFirst()) {
            val status = cursor.getString(0) ?: "active"
            Log.d(TAG, "hasAgentWriteAccess: Agent ${agent.id}, status=$status")
            val normalizedStatus = status.lowercase().trim()
            hasAccess = normalizedStatus == "active" ||
                    normalizedStatus == "actif" ||
                    normalizedStatus.isBlank()
        } else {
            Log.d(TAG, "hasAgentWriteAccess: Agent ${agent.id} non trouvé en local, accès autorisé par défaut")
            hasAccess = true
        }
        cursor.close()
        return hasAccess
    }
    fun updateAgent(agentId: Int, firstName: String, lastName: String, phone: String, email: String, city: String): Boolean {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(COL_FIRST_NAME, firstName)
            put(COL_LAST_NAME, lastName)
            put(COL_PHONE, phone)
            put(COL_EMAIL, email)
            put(COL_CITY, city)
        }
        return try {
            val rows = db.update("field_agents", values, "id = ?", arrayOf(agentId.toString()))
            Log.d(TAG, "Agent $agentId mis à jour: $rows lignes")
            rows > 0
        } catch (e: Exception) {
            Log.e(TAG, "Erreur updateAgent", e)
            false
        }
    }

    fun updateSupervisor(supervisorId: Int, name: String, phone: String, email: String): Boolean {
        val db = this.writableDatabase
        val values = ContentValues().apply {
            put(COL_NAME, name)
            put(COL_PHONE, phone)
            put(COL_EMAIL, email)
        }
        return try {
            val rows = db.update("supervisors", values, "id = ?", arrayOf(supervisorId.toString()))
            Log.d(TAG, "Superviseur $supervisorId mis à jour: $rows lignes")
            rows > 0
        } catch (e: Exception) {
            Log.e(TAG, "Erreur updateSupervisor", e)
            false
        }
    }
}
