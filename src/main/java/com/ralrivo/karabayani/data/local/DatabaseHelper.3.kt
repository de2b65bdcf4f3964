package com.ralrivo.karabayani.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.ralrivo.karabayani.data.models.FieldAgent
import com.ralrivo.karabayani.data.models.Form
import com.ralrivo.karabayani.data.models.FormDownloadInfo
import com.ralrivo.karabayani.data.models.Supervisor
import com.ralrivo.karabayani.data.models.UserRole

class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    // Gestion des campagnes et formulaires
    fun saveOrUpdateForms(forms: List<Form>, groupCode: String? = null, campaignId: Int? = null): Int {
        val db = writableDatabase
        var savedCount = 0

        db.beginTransaction()
        try {
            forms.forEach { form ->
                val values = ContentValues().apply {
                    put("id", form.id)
                    put("campaign_id", campaignId)
                    put("group_code", groupCode)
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

                val result = db.insertWithOnConflict(
                    "forms",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE // ← Remplace automatiquement si conflit
                )

                if (result != -1L) {
                    savedCount++
                    Log.d("DatabaseHelper", "Formulaire sauvegardé/mis à jour: ${form.id} - ${form.title} (groupe: $groupCode)")
                } else {
                    Log.e("DatabaseHelper", "Erreur sauvegarde formulaire: ${form.id} - ${form.title}")
                }
            }
            db.setTransactionSuccessful()
            Log.d("DatabaseHelper", "Total formulaires sauvegardés: $savedCount/${forms.size} pour groupe $groupCode")
        } catch (e: Exception) {
            Log.e("DatabaseHelper", "Erreur lors de la sauvegarde des formulaires", e)
        } finally {
            db.endTransaction()
        }

        return savedCount
    }

    /**
     * Sauvegarde les formulaires sélectionnés par l'utilisateur
     */
    fun saveOrUpdateSelectedForms(formInfos: List<FormDownloadInfo>, groupCode: String): Int {
        val db = writableDatabase
        var savedCount = 0

        db.beginTransaction()
        try {
            formInfos.forEach { formInfo ->
                val values = ContentValues().apply {
                    put("id", formInfo.id)
                    put("group_code", groupCode)
                    put("title", formInfo.name)
                    put("description", formInfo.description)
                    put("json_structure", formInfo.jsonStructure)
                    put("quota", formInfo.quota)
                    put("priority", formInfo.priority)
                }

                // 🔄 CONFLICT_REPLACE pour éviter doublons
                val result = db.insertWithOnConflict(
                    "forms",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE
                )

                if (result != -1L) {
                    savedCount++
                    val action = if (formInfo.isAlreadyDownloaded) "mis à jour" else "téléchargé"
                    Log.d("DatabaseHelper", "Formulaire $action: ${formInfo.id} - ${formInfo.name}")
                } else {
                    Log.e("DatabaseHelper", "Erreur sauvegarde formulaire: ${formInfo.id} - ${formInfo.name}")
                }
            }
            db.setTransactionSuccessful()
            Log.d("DatabaseHelper", "Total formulaires sauvegardés: $savedCount/${formInfos.size} pour groupe $groupCode")
        } catch (e: Exception) {
            Log.e("DatabaseHelper", "Erreur lors de la sauvegarde des formulaires sélectionnés", e)
        } finally {
            db.endTransaction()
        }

        return savedCount
    }

    fun getSupervisor(): Supervisor? {
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT * FROM supervisors LIMIT 1", null)
        return if (cursor.moveToFirst()) {
            Supervisor(
                id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                name = cursor.getString(cursor.getColumnIndexOrThrow("name")),
                phone = cursor.getString(cursor.getColumnIndexOrThrow("phone")),
                email = cursor.getString(cursor.getColumnIndexOrThrow("email"))
            ).also { cursor.close() }
        } else {
            cursor.close()
            null
        }
    }

    fun getCurrentAgent(): FieldAgent? {
        val currentUser = getCurrentUser()

        if (currentUser == null) {
            return null
        }

        // Seul un utilisateur de rôle agent avec un identifiant d'agent a un agent associé
        if (currentUser.userRole == UserRole.AGENT && currentUser.agentId != null) {
            val db = readableDatabase
            val cursor = db.rawQuery("SELECT * FROM field_agents WHERE id = ?",
                arrayOf(currentUser.agentId.toString()))

            return if (cursor.moveToFirst()) {
                FieldAgent(
                    id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                    first_name = cursor.getString(cursor.getColumnIndexOrThrow("first_name")),
                    last_name = cursor.getString(cursor.getColumnIndexOrThrow("last_name")),
                    phone = cursor.getString(cursor.getColumnIndexOrThrow("phone")),
                    email = cursor.getString(cursor.getColumnIndexOrThrow("email")),
                    city = cursor.getString(cursor.getColumnIndexOrThrow("city")),
                    is_synchronized = cursor.getInt(cursor.getColumnIndexOrThrow("is_synchronized")),
                    is_active = try { cursor.getInt(cursor.getColumnIndexOrThrow("is_active")) } catch (e: Exception) { 1 }
                ).also { cursor.close() }
            } else {
                cursor.close()
                null
            }
        }

        return null
    }

    fun hasAnyAgent(): Boolean {
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT COUNT(*) FROM field_agents", null)
        val count = if (cursor.moveToFirst()) cursor.getInt(0) else 0
        cursor.close()
        return count > 0
    }

    fun getFirstAvailableAgent(): FieldAgent? {
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT * FROM field_agents WHERE is_active = 1 ORDER BY is_synchronized DESC LIMIT 1", null)

        return if (cursor.moveToFirst()) {
            FieldAgent(
                id = cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                first_name = cursor.getString(cursor.getColumnIndexOrThrow("first_name")),
                last_name = cursor.getString(cursor.getColumnIndexOrThrow("last_name")),
                phone = cursor.getString(cursor.getColumnIndexOrThrow("phone")),
                email = cursor.getString(cursor.getColumnIndexOrThrow("email")),
                city = cursor.getString(cursor.getColumnIndexOrThrow("city")),
                is_synchronized = cursor.getInt(cursor.getColumnIndexOrThrow("is_synchronized")),
                is_active = try { cursor.getInt(cursor.getColumnIndexOrThrow("is_active")) } catch (e: Exception) { 1 }
            ).also { cursor.close() }
        } else {
            cursor.close()
            null
        }
    }

    // Méthodes de statistiques
    fun getUnsyncedSubmissionsCount(): Int {
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT COUNT(*) FROM submissions WHERE is_synced = 0 AND is_draft = 0", null)
        var count = 0
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0)
        }
        cursor.close()
        return count
    }

    fun getDraftsCount(): Int {
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT COUNT(*) FROM submissions WHERE is_draft = 1", null)
        var count = 0
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0)
        }
        cursor.close()
        return count
    }

    fun getSyncedSubmissionsCount(): Int {
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT COUNT(*) FROM submissions WHERE is_synced = 1", null)
        var count = 0
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0)
        }
        cursor.close()
        return count
    }

    fun getSubmissionCountForCampaign(campaignId: Int): Int {
        val db = readableDatabase
        val cursor = db.rawQuery(
            """
            SELECT COUNT(*) FROM submissions s
            INNER JOIN forms f ON s.form_id = f.id
            WHERE f.campaign_id = ?
            """.trimIndent(),
            arrayOf(campaignId.toString())
        )
        var count = 0
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0)
        }
        cursor.close()
        return count
    }

    // Agents
    fun updateAgentSyncStatus(agentId: Int, isSynchronized: Boolean, deviceInfo: String? = null, synchronizedAt: String? = null): Boolean {
        val db = writableDatabase

        return try {
            val values = ContentValues().apply {
                put("is_synchronized", if (isSynchronized) 1 else 0)
                deviceInfo?.let { put("device_info", it) }
                synchronizedAt?.let { put("synchronized_at", it) }
            }

            val rowsUpdated = db.update(
                "field_agents",
                values,
                "id = ?",
                arrayOf(agentId.toString())
            )

            Log.d("DatabaseHelper", "Agent $agentId sync status updated: is_synchronized=$isSynchronized, rows=$rowsUpdated")
            rowsUpdated > 0
        } catch (e: Exception) {
            Log.e("DatabaseHelper", "Error updating agent sync status", e)
            false
        }
    }

    // 🗑️ FONCTIONS SUPPRESSION SOUMISSIONS
    fun deleteSubmission(submissionId: Long): Boolean {
        val db = writableDatabase
        val rows = db.delete("submissions", "id = ?", arrayOf(submissionId.toString()))
        return rows > 0
    }

    fun deleteSubmissions(submissionIds: List<Long>): Int {
        if (submissionIds.isEmpty()) return 0

        val db = writableDatabase
        var deletedCount = 0

        db.beginTransaction()
        try {
            submissionIds.forEach { id ->
                val rows = db.delete("submissions", "id = ?", arrayOf(id.toString()))
                if (rows > 0) deletedCount++
            }
            db.setTransactionSuccessful()
            android.util.Log.d("DatabaseHelper", "$deletedCount soumissions supprimées")
        } catch (e: Exception) {
            android.util.Log.e("DatabaseHelper", "Erreur suppression soumissions: ${e.message}", e)
        } finally {
            db.endTransaction()
        }

        return deletedCount
    }

    fun deleteSyncedSubmissions(): Int {
        val db = writableDatabase
        val rows = db.delete("submissions", "is_synced = 1", null)
        android.util.Log.d("DatabaseHelper", "$rows soumissions synchronisées supprimées")
        return rows
    }

    fun deleteAllSubmissions(): Int {
        val db = writableDatabase
        val rows = db.delete("submissions", null, null)
        android.util.Log.d("DatabaseHelper", "Table submissions vidée: $rows entrées supprimées")
        return rows
    }

    // 🔐 VÉRIFICATION AUTHENTIFICATION
    fun verifyLogin(login: String, password: String): Boolean {
        return try {
            val db = readableDatabase
            val cursor = db.rawQuery(
                "SELECT COUNT(*) FROM local_users WHERE login = ? AND password = ? AND is_active = 1",
                arrayOf(login, password)
            )

            val count = if (cursor.moveToFirst()) cursor.getInt(0) else 0
            cursor.close()

            count > 0
        } catch (e: Exception) {
            Log.e("DatabaseHelper", "Error verifying login: ${e.message}")
            false
        }
    }

    fun verifyAgentLogin(login: String, password: String): Boolean {
        // 1. Vérifier dans la base de données locale (table local_users)
        if (verifyLogin(login, password)) {
            return true
        }

        // 2. Sinon, vérifier avec les données connues de l'utilisateur actuel
        val currentUser = getCurrentUser()
        if (currentUser == null) {
            return false
        }

        // 3. Vérifier si l'utilisateur connecté correspond aux données fournies
        val agent = getCurrentAgent()
        val supervisor = getSupervisor()

        val userPhone = agent?.phone ?: supervisor?.phone ?: ""
        val userEmail = agent?.email ?: supervisor?.email ?: ""

        // Vérification avec différents formats
        val phoneMatch = login.equals(userPhone, ignoreCase = true)
        val emailMatch = login.equals(userEmail, ignoreCase = true)
        val last8Match = userPhone.length >= 8 && login == userPhone.takeLast(8)

        if (phoneMatch || emailMatch || last8Match) {
            // Vérifier le mot de passe
            val acceptedPasswords = mutableListOf<String>()

            // Mot de passe par défaut pour tous
            acceptedPasswords.add("1234")

            // Numéro complet comme mot de passe
            if (userPhone.isNotEmpty()) {
                acceptedPasswords.add(userPhone)
            }

            // Derniers 4 chiffres du téléphone
            if (userPhone.length >= 4) {
                acceptedPasswords.add(userPhone.takeLast(4))
            }

            // Derniers 8 chiffres du téléphone
            if (userPhone.length >= 8) {
                acceptedPasswords.add(userPhone.takeLast(8))
            }

            return acceptedPasswords.contains(password)
        }

        return false
    }
}
