package com.ralrivo.karabayani.data.local

import android.content.Context
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.ralrivo.karabayani.data.models.Campaign
import com.ralrivo.karabayani.data.models.FieldAgent
import com.ralrivo.karabayani.data.models.Form
import com.ralrivo.karabayani.data.models.SyncResponse
import java.util.Date
import java.util.Locale

class DatabaseHelper(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) : 
    SQLiteOpenHelper(context, name, factory, version) {

    /**
     * Replaces the whole local snapshot with one server response. Wiping and refilling run in a
     * single transaction, so a failure at any step leaves the previous data in place.
     */
    fun saveSyncData(data: SyncResponse, userRole: String, agentId: Int?) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Must run inside the transaction. If it ran before beginTransaction, a later failure
            // would leave the tables empty.
            clearAllData(db)

            // Sauvegarder la structure
            val structureValues = ContentValues().apply {
                put("id", data.structure.id)
                put("structure_code", data.structure.structure_code)
                put("organisation", data.structure.organisation)
                put("adresse", data.structure.adresse)
                put("ville", data.structure.ville)
                put("pays", data.structure.pays)
                put("email", data.structure.email)
                put("telephone", data.structure.telephone)
            }
            db.insert("structure", null, structureValues)

            // Sauvegarder la campagne
            val campaignValues = ContentValues().apply {
                put("id", data.campaign.id)
                put("name", data.campaign.name)
                put("description", data.campaign.description)
                put("status", data.campaign.status)
                put("start_date", data.campaign.start_date)
                put("end_date", data.campaign.end_date)
            }
            db.insert("campaigns", null, campaignValues)

            // Sauvegarder le campaign_supervisor
            val cs = data.campaign_supervisor
            val csValues = ContentValues().apply {
                put("id", cs.id)
                put("group_code", cs.group_code)
                put("intervention_zone", cs.intervention_zone)
                put("campaign_id", data.campaign.id)
            }
            db.insert("campaign_supervisors", null, csValues)

            // Sauvegarder le superviseur
            val supervisorValues = ContentValues().apply {
                put("id", data.supervisor.id)
                put("name", data.supervisor.name)
                put("phone", data.supervisor.phone)
                put("email", data.supervisor.email)
            }
            db.insert("supervisors", null, supervisorValues)

            // Sauvegarder les agents de terrain
            data.field_agents.forEach { agent ->
                val agentValues = ContentValues().apply {
                    put("id", agent.id)
                    put("first_name", agent.first_name)
                    put("last_name", agent.last_name)
                    put("phone", agent.phone)
                    put("email", agent.email)
                    put("city", agent.city)
                    put("is_synchronized", agent.is_synchronized)
                    put("is_active", agent.is_active)
                    // Toujours mettre un status non-null
                    val agentStatus = agent.agent_status ?: if (agent.is_active == 1) "active" else "inactive"
                    put("status", agentStatus)
                    put("synchronized_at", agent.synchronized_at)
                    put("device_info", agent.device_info)
                }
                // With CONFLICT_REPLACE, a repeated agent id replaces the earlier row, so the last
                // entry in field_agents wins.
                db.insertWithOnConflict("field_agents", null, agentValues, SQLiteDatabase.CONFLICT_REPLACE)
            }

            // Sauvegarder les formulaires
            data.forms.forEach { form ->
                val formValues = ContentValues().apply {
                    put("id", form.id)
                    put("campaign_id", data.campaign.id)
                    // Every form is stamped with the group code of the single campaign_supervisor
                    // in this response.
                    put("group_code", data.campaign_supervisor.group_code)
                    put("title", form.title)
                    put("description", form.description)
                    put("json_structure", form.json_structure)
                    put("quota", form.quota)
                    put("priority", form.priority)
                    put("instructions", form.instructions)
                    put("start_date", form.start_date)
                    put("end_date", form.end_date)
                    put("assignment_status", form.assignment_status)
                    put("zone_name", form.zone_name)
                }
                // Plain insert returns -1 instead of throwing when a row breaks a constraint. Such
                // a form is skipped and the sync still commits.
                db.insert("forms", null, formValues)
            }

            // IMPORTANT: Définir l'utilisateur courant
            val userValues = ContentValues().apply {
                // current_user always holds one row with id 1. The setCurrentUser methods rely on
                // the same fixed id.
                put("id", 1)
                put("user_role", userRole)
                // A null agentId is stored as 0, the same "no agent" value the setters use.
                // getAgentName returns null for it.
                put("agent_id", agentId ?: 0)
                put("supervisor_id", data.supervisor.id)
                put("campaign_supervisor_id", data.campaign_supervisor.id)
                put("group_code", data.campaign_supervisor.group_code)
                // synced_at is epoch milliseconds as text. The updated_at and synced_at columns
                // further down hold formatted local time instead.
                put("synced_at", System.currentTimeMillis().toString())
            }
            db.insert("current_user", null, userValues)

            // Sauvegarder les métadonnées
            val metaValues = ContentValues().apply {
                put("meta_key", "last_sync")
                put("meta_value", System.currentTimeMillis().toString())
                put("updated_at", java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
            }
            db.insert("sync_metadata", null, metaValues)

            // Sauvegarder dans synced_campaigns
            val syncedCampaignValues = ContentValues().apply {
                put("campaign_id", data.campaign.id)
                put("campaign_name", data.campaign.name)
                put("campaign_status", data.campaign.status)
                put("group_code", data.campaign_supervisor.group_code)
                put("intervention_zone", data.campaign_supervisor.intervention_zone)
                put("campaign_supervisor_id", data.campaign_supervisor.id)
                put("supervisor_id", data.supervisor.id)
                put("supervisor_name", data.supervisor.name)
                // forms_count and agents_count are the sizes of the response lists, not the number
                // of rows actually inserted.
                put("forms_count", data.forms.size)
                put("agents_count", data.field_agents.size)
                put("synced_at", java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()))
                put("start_date", data.campaign.start_date)
                put("end_date", data.campaign.end_date)
                put("is_active", 1)
            }
            // The row is keyed by whatever unique constraint the table has. A resync of the same
            // campaign replaces its summary, and other campaigns' rows stay.
            db.insertWithOnConflict("synced_campaigns", null, syncedCampaignValues, SQLiteDatabase.CONFLICT_REPLACE)

            db.setTransactionSuccessful()
            android.util.Log.d("DatabaseHelper", "Sync data saved successfully")
        } catch (e: Exception) {
            android.util.Log.e("DatabaseHelper", "Error saving sync data", e)
            // Rethrown after logging so the caller sees the failure. The finally block then ends
            // the transaction without the success mark, which rolls it back.
            throw e
        } finally {
            db.endTransaction()
        }
    }

    /**
     * synced_campaigns is left out here on purpose of the code as written, so its rows survive
     * each sync. Every other table holds only the latest snapshot.
     */
    private fun clearAllData(db: SQLiteDatabase) {
        db.delete("structure", null, null)
        db.delete("campaigns", null, null)
        db.delete("campaign_supervisors", null, null)
        db.delete("supervisors", null, null)
        db.delete("field_agents", null, null)
        db.delete("forms", null, null)
        db.delete("sync_metadata", null, null)
        db.delete("current_user", null, null)
    }

    /**
     * Returns how many insertWithOnConflict calls did not return -1. Agents with an existing id
     * are replaced, not duplicated.
     */
    fun saveFieldAgents(agents: List<FieldAgent>): Int {
        val db = writableDatabase
        var savedCount = 0

        db.beginTransaction()
        try {
            agents.forEach { agent ->
                val values = ContentValues().apply {
                    put("id", agent.id)
                    put("first_name", agent.first_name)
                    put("last_name", agent.last_name)
                    put("phone", agent.phone)
                    put("email", agent.email)
                    put("city", agent.city)
                    put("is_synchronized", agent.is_synchronized)
                    put("is_active", agent.is_active)

                    // synchronized_at and device_info are only put when non-null, so a null value
                    // leaves any column default in effect.
                    try {
                        agent.synchronized_at?.let { put("synchronized_at", it) }
                        agent.device_info?.let { put("device_info", it) }
                        // Toujours un status par défaut
                        put("status", agent.agent_status ?: if (agent.is_active == 1) "active" else "inactive")
                    } catch (e: Exception) {
                        android.util.Log.w("DatabaseHelper", "Colonnes optionnelles non disponibles: ${e.message}")
                    }
                }

                val result = db.insertWithOnConflict("field_agents", null, values, SQLiteDatabase.CONFLICT_REPLACE)
                if (result != -1L) {
                    savedCount++
                }
            }
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            android.util.Log.e("DatabaseHelper", "Erreur lors de la sauvegarde des agents: ${e.message}")

            // The fallback writes every agent again with only the core columns. It runs inside the
            // same open transaction, and savedCount keeps its value from the first attempt.
            try {
                agents.forEach { agent ->
                    val basicValues = ContentValues().apply {
                        put("id", agent.id)
                        put("first_name", agent.first_name)
                        put("last_name", agent.last_name)
                        put("phone", agent.phone)
                        put("email", agent.email)
                        put("city", agent.city)
                        put("is_synchronized", agent.is_synchronized)
                        put("is_active", agent.is_active)
                    }

                    val result = db.insertWithOnConflict("field_agents", null, basicValues, SQLiteDatabase.CONFLICT_REPLACE)
                    if (result != -1L) {
                        savedCount++
                    }
                }
                db.setTransactionSuccessful()
            } catch (e2: Exception) {
                android.util.Log.e("DatabaseHelper", "Erreur critique lors de la sauvegarde des agents: ${e2.message}")
            }
        } finally {
            db.endTransaction()
        }

        android.util.Log.d("DatabaseHelper", "$savedCount agents sauvegardés")
        return savedCount
    }

    /**
     * Ids of 0 or below are treated as "no agent" without querying.
     */
    fun getAgentName(agentId: Int): String? {
        if (agentId <= 0) return null
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT first_name, last_name FROM field_agents WHERE id = ?", arrayOf(agentId.toString()))
        var name: String? = null
        if (cursor.moveToFirst()) {
            val firstName = cursor.getString(0) ?: ""
            val lastName = cursor.getString(1) ?: ""
            // Missing parts become empty strings and the result is trimmed. For example, "Ali"
            // with a null last name gives "Ali", and two nulls give null.
            name = "$firstName $lastName".trim().ifEmpty { null }
        }
        cursor.close()
        return name
    }

    /**
     * Delete and insert are not wrapped in a transaction. The supervisor ids are set to 0 because
     * an agent session has none.
     */
    fun setCurrentUserAsAgent(agentId: Int, agentName: String, groupCode: String) {
        val db = writableDatabase
        db.delete("current_user", null, null)

        val values = ContentValues().apply {
            put("id", 1)
            put("user_role", "agent")
            put("agent_id", agentId)
            put("supervisor_id", 0)
            put("campaign_supervisor_id", 0)
            put("group_code", groupCode)
            put("synced_at", System.currentTimeMillis().toString())
        }

        db.insert("current_user", null, values)
        android.util.Log.d("DatabaseHelper", "Utilisateur défini comme agent: $agentName (ID: $agentId)")
    }

    /**
     * Mirrors setCurrentUserAsAgent. agent_id and campaign_supervisor_id are 0 for a supervisor
     * session.
     */
    fun setCurrentUserAsSupervisor(supervisorId: Int, supervisorName: String, groupCode: String) {
        val db = writableDatabase
        db.delete("current_user", null, null)

        val values = ContentValues().apply {
            put("id", 1)
            put("user_role", "supervisor")
            put("agent_id", 0)
            put("supervisor_id", supervisorId)
            put("campaign_supervisor_id", 0)
            put("group_code", groupCode)
            put("synced_at", System.currentTimeMillis().toString())
        }

        db.insert("current_user", null, values)
        android.util.Log.d("DatabaseHelper", "Utilisateur défini comme superviseur: $supervisorName (ID: $supervisorId)")
    }

    fun getCampaign(): Campaign? {
        val db = readableDatabase
        // saveSyncData clears campaigns and inserts exactly one, so the first row is the current
        // campaign.
        val cursor = db.rawQuery("SELECT * FROM campaigns LIMIT 1", null)
        return if (cursor.moveToFirst()) {
            Campaign(
                id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                name = cursor.getString(cursor.getColumnIndexOrThrow("name")),
                description = cursor.getString(cursor.getColumnIndexOrThrow("description")),
                status = cursor.getString(cursor.getColumnIndexOrThrow("status")),
                start_date = cursor.getString(cursor.getColumnIndexOrThrow("start_date")),
                end_date = cursor.getString(cursor.getColumnIndexOrThrow("end_date"))
            ).also { cursor.close() }
        } else {
            cursor.close()
            null
        }
    }

    /**
     * Returns an empty list when no forms are stored.
     */
    fun getForms(): List<Form> {
        val forms = mutableListOf<Form>()
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT * FROM forms", null)

        while (cursor.moveToNext()) {
            // quota is checked with isNull first, because getInt would turn a NULL quota into 0.
            forms.add(
                Form(
                    id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                    title = cursor.getString(cursor.getColumnIndexOrThrow("title")),
                    description = cursor.getString(cursor.getColumnIndexOrThrow("description")),
                    json_structure = cursor.getString(cursor.getColumnIndexOrThrow("json_structure")),
                    quota = if (cursor.isNull(cursor.getColumnIndexOrThrow("quota"))) null else cursor.getInt(cursor.getColumnIndexOrThrow("quota")),
                    priority = cursor.getString(cursor.getColumnIndexOrThrow("priority")),
                    instructions = cursor.getString(cursor.getColumnIndexOrThrow("instructions")),
                    start_date = cursor.getString(cursor.getColumnIndexOrThrow("start_date")),
                    end_date = cursor.getString(cursor.getColumnIndexOrThrow("end_date")),
                    assignment_status = cursor.getString(cursor.getColumnIndexOrThrow("assignment_status")),
                    zone_name = cursor.getString(cursor.getColumnIndexOrThrow("zone_name"))
                )
            )
        }
        cursor.close()
        return forms
    }

}
