package com.ralrivo.karabayani.data.local

import android.content.Context
import android.content.ContentValues
import android.util.Log
import com.ralrivo.karabayani.data.models.Form
import java.text.SimpleDateFormat
import java.util.Locale

class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {



    // ========================================================================
    // VALIDATION AVANT SAISIE
    // ========================================================================

    /**
     * Vérifie si l'agent peut créer une soumission pour une campagne
     * @return Pair<Boolean, String> (canCreate, raisonBloquage)
     */
    fun canCreateSubmission(groupCode: String): Pair<Boolean, String> {
        // 1. Vérifier que la campagne est active
        if (!isCampaignActive(groupCode)) {
            return Pair(false, "Cette campagne n'est plus active")
        }

        // 2. Vérifier que l'agent a un compte actif
        if (!hasAgentWriteAccess()) {
            return Pair(false, "Votre compte agent n'est plus actif")
        }

        // Reached only when both checks pass. The campaign check runs first, so its message is
        // returned when both conditions fail.
        return Pair(true, "OK")
    }


    fun getFormsByCampaign(campaignId: Int): List<Form> {
        val forms = mutableListOf<Form>()
        val db = readableDatabase
        val cursor = db.rawQuery(
            "SELECT * FROM forms WHERE campaign_id = ?",
            arrayOf(campaignId.toString())
        )

        while (cursor.moveToNext()) {
            val formId = cursor.getInt(cursor.getColumnIndexOrThrow("id"))
            val title = cursor.getString(cursor.getColumnIndexOrThrow("title"))
            val description = cursor.getString(cursor.getColumnIndexOrThrow("description"))
            val jsonStructure = cursor.getString(cursor.getColumnIndexOrThrow("json_structure"))

            // Quota is checked for NULL first, so "no quota" stays null instead of being read as 0
            // by getInt.
            val quota = if (cursor.isNull(cursor.getColumnIndexOrThrow("quota"))) null
            else cursor.getInt(cursor.getColumnIndexOrThrow("quota"))

            val priority = cursor.getString(cursor.getColumnIndexOrThrow("priority"))
            val instructions = cursor.getString(cursor.getColumnIndexOrThrow("instructions"))
            val startDate = cursor.getString(cursor.getColumnIndexOrThrow("start_date"))
            val endDate = cursor.getString(cursor.getColumnIndexOrThrow("end_date"))
            val assignmentStatus = cursor.getString(cursor.getColumnIndexOrThrow("assignment_status"))
            val zoneName = cursor.getString(cursor.getColumnIndexOrThrow("zone_name"))

            forms.add(Form(
                id = formId,
                title = title,
                description = description,
                jsonStructure = jsonStructure,
                quota = quota,
                priority = priority,
                instructions = instructions,
                startDate = startDate,
                endDate = endDate,
                assignmentStatus = assignmentStatus,
                zoneName = zoneName
            ))
        }
        cursor.close()
        return forms
    }

    fun getFormsByGroupCode(groupCode: String): List<Form> {
        val forms = mutableListOf<Form>()
        val db = readableDatabase
        // This uses the same row mapping as getFormsByCampaign, but filters on group_code, the
        // column that migrateOrphanForms fills for orphan forms.
        val cursor = db.rawQuery(
            "SELECT * FROM forms WHERE group_code = ?",
            arrayOf(groupCode)
        )

        while (cursor.moveToNext()) {
            val formId = cursor.getInt(cursor.getColumnIndexOrThrow("id"))
            val title = cursor.getString(cursor.getColumnIndexOrThrow("title"))
            val description = cursor.getString(cursor.getColumnIndexOrThrow("description"))
            val jsonStructure = cursor.getString(cursor.getColumnIndexOrThrow("json_structure"))

            val quota = if (cursor.isNull(cursor.getColumnIndexOrThrow("quota"))) null
            else cursor.getInt(cursor.getColumnIndexOrThrow("quota"))

            val priority = cursor.getString(cursor.getColumnIndexOrThrow("priority"))
            val instructions = cursor.getString(cursor.getColumnIndexOrThrow("instructions"))
            val startDate = cursor.getString(cursor.getColumnIndexOrThrow("start_date"))
            val endDate = cursor.getString(cursor.getColumnIndexOrThrow("end_date"))
            val assignmentStatus = cursor.getString(cursor.getColumnIndexOrThrow("assignment_status"))
            val zoneName = cursor.getString(cursor.getColumnIndexOrThrow("zone_name"))

            forms.add(Form(
                id = formId,
                title = title,
                description = description,
                jsonStructure = jsonStructure,
                quota = quota,
                priority = priority,
                instructions = instructions,
                startDate = startDate,
                endDate = endDate,
                assignmentStatus = assignmentStatus,
                zoneName = zoneName
            ))
        }
        cursor.close()
        return forms
    }

    // ========================================================================
    // CAMPAGNE ACTIVE
    // ========================================================================

    data class ActiveCampaign(
        val campaignId: Int,
        val groupCode: String,
        val campaignName: String
    )

    fun setActiveCampaign(campaignId: Int, groupCode: String, campaignName: String) {
        val db = writableDatabase
        /**
         * Clearing the table before inserting keeps it to a single row, and the fixed id 1 never
         * meets an existing row.
         */
        db.delete("active_campaign", null, null)

        val values = ContentValues().apply {
            put("id", 1)
            put("campaign_id", campaignId)
            put("group_code", groupCode)
            put("campaign_name", campaignName)
        }
        db.insert("active_campaign", null, values)
        Log.d("DatabaseHelper", "Active campaign set: $campaignName ($groupCode)")
    }

    fun getActiveCampaign(): ActiveCampaign? {
        val db = readableDatabase
        // setActiveCampaign keeps at most one row, so LIMIT 1 reads that row. Null is returned
        // when no campaign has been set.
        val cursor = db.rawQuery("SELECT * FROM active_campaign LIMIT 1", null)
        var result: ActiveCampaign? = null

        if (cursor.moveToFirst()) {
            result = ActiveCampaign(
                campaignId = cursor.getInt(cursor.getColumnIndexOrThrow("campaign_id")),
                groupCode = cursor.getString(cursor.getColumnIndexOrThrow("group_code")),
                campaignName = cursor.getString(cursor.getColumnIndexOrThrow("campaign_name"))
            )
        }
        cursor.close()
        return result
    }

    fun getFormsForActiveCampaign(): List<Form> {
        val activeCampaign = getActiveCampaign()
        return if (activeCampaign != null) {
            getFormsByGroupCode(activeCampaign.groupCode)
        } else {
            // With no active campaign, every form is returned rather than an empty list.
            getForms()
        }
    }

    // ========================================================================
    // SYNC CAMPAGNES
    // ========================================================================

    fun campaignExists(groupCode: String): Boolean {
        val db = readableDatabase
        val cursor = db.rawQuery(
            "SELECT COUNT(*) FROM synced_campaigns WHERE group_code = ?",
            arrayOf(groupCode)
        )
        var exists = false
        // COUNT(*) always returns exactly one row, so moveToFirst succeeds even when the group is
        // absent.
        if (cursor.moveToFirst()) {
            exists = cursor.getInt(0) > 0
        }
        cursor.close()
        return exists
    }

    fun countFormsByCampaign(): Map<String, Int> {
        val counts = mutableMapOf<String, Int>()
        val db = readableDatabase

        // The migration has to run before the GROUP BY below, which skips rows whose group_code is
        // NULL. Forms still without a group would otherwise go uncounted. Note that this
        // read-style method therefore writes to the forms table.
        migrateOrphanForms()

        val cursor = db.rawQuery(
            "SELECT group_code, COUNT(*) as count FROM forms WHERE group_code IS NOT NULL GROUP BY group_code",
            null
        )

        while (cursor.moveToNext()) {
            val groupCode = cursor.getString(0)
            val count = cursor.getInt(1)
            if (groupCode != null) {
                counts[groupCode] = count
            }
        }
        cursor.close()

        // When no form carries a group_code, every form from getForms() is credited to the first
        // synced campaign. This happens only if at least one campaign and one form exist;
        // otherwise the map stays empty.
        if (counts.isEmpty()) {
            val campaigns = getSyncedCampaigns()
            val totalForms = getForms().size
            if (campaigns.isNotEmpty() && totalForms > 0) {
                counts[campaigns.first().groupCode] = totalForms
            }
        }

        return counts
    }

    private fun migrateOrphanForms() {
        val db = writableDatabase
        val campaigns = getSyncedCampaigns()
        // With no synced campaign there is nowhere to attach orphans, so forms with a NULL
        // group_code are left as they are.
        if (campaigns.isEmpty()) return

        val orphanCursor = db.rawQuery("SELECT COUNT(*) FROM forms WHERE group_code IS NULL", null)
        var orphanCount = 0
        if (orphanCursor.moveToFirst()) {
            orphanCount = orphanCursor.getInt(0)
        }
        orphanCursor.close()

        if (orphanCount > 0) {
            Log.d("DatabaseHelper", "Migration de $orphanCount formulaires orphelins...")
            val firstCampaign = campaigns.first()
            val values = ContentValues().apply {
                put("group_code", firstCampaign.groupCode)
                put("campaign_id", firstCampaign.campaignId)
            }
            // Every orphan goes to the first entry getSyncedCampaigns() returns, and gets both its
            // group_code and its campaign_id. For example, 3 orphans are all moved to that one
            // campaign, and 3 is logged.
            val updated = db.update("forms", values, "group_code IS NULL", null)
            Log.d("DatabaseHelper", "$updated formulaires migrés vers la campagne ${firstCampaign.campaignName}")
        }
    }

    // ========================================================================
    // COMPTEURS DE SOUMISSIONS PAR CAMPAGNE
    // ========================================================================

    /**
     * Compte toutes les soumissions d'un groupe (peu importe l'état).
     */
    fun countSubmissionsByCampaignCode(groupCode: String): Int {
        // The join counts only submissions whose form_id matches a forms row with this group_code.
        // Submissions pointing at a missing form are not counted here.
        val db = readableDatabase

        // D'abord essayer avec la jointure par group_code
        val query = """
            SELECT COUNT(*) FROM submissions s
            INNER JOIN forms f ON s.form_id = f.id
            WHERE f.group_code = ?
        """
        val cursor = db.rawQuery(query, arrayOf(groupCode))
        var count = 0
        if (cursor.moveToFirst()) {
            count = cursor.getInt(0)
        }
        cursor.close()

        // Si 0 résultats, essayer sans jointure (fallback)
        if (count == 0) {
            // A zero from the join falls back to the count of all submissions, whatever their form
            // or group. An empty submissions table still yields 0.
            val fallbackQuery = "SELECT COUNT(*) FROM submissions"
            val fallbackCursor = db.rawQuery(fallbackQuery, null)
            if (fallbackCursor.moveToFirst()) {
                count = fallbackCursor.getInt(0)
            }
            fallbackCursor.close()
        }

        return count
    }

    /**
     * Retourne les soumissions.
     * @param unsyncedOnly Si true, retourne UNIQUEMENT les non-synchronisées (hors brouillons)
     */
    fun getSubmissions(unsyncedOnly: Boolean = false): List<Submission> {
        val submissions = mutableListOf<Submission>()
        val db = readableDatabase

        // unsyncedOnly excludes drafts as well as synced rows, leaving only finished, unsent
        // submissions. Both queries sort collected_at as text, which is chronological for the
        // "yyyy-MM-dd HH:mm:ss" form parsed elsewhere in this class.
        val query = if (unsyncedOnly) {
            "SELECT * FROM submissions WHERE is_synced = 0 AND is_draft = 0 ORDER BY collected_at DESC"
        } else {
            "SELECT * FROM submissions ORDER BY collected_at DESC"
        }

        val cursor = db.rawQuery(query, null)

        while (cursor.moveToNext()) {
            // ✅ Gestion sécurisée de agent_name (peut être NULL)
            val agentNameIndex = cursor.getColumnIndex("agent_name")
            // getColumnIndex returns -1 for a missing column, so this works on tables that lack
            // agent_name. Missing and NULL both give null.
            val agentName = if (agentNameIndex >= 0 && !cursor.isNull(agentNameIndex)) {
                cursor.getString(agentNameIndex)
            } else null

            // ✅ Gestion sécurisée de is_modified (peut être NULL → 0)
            val isModifiedIndex = cursor.getColumnIndex("is_modified")
            // A missing column, NULL, or any value other than 1 all read as false.
            val isModified = if (isModifiedIndex >= 0 &&
                !cursor.isNull(isModifiedIndex) &&
                cursor.getInt(isModifiedIndex) == 1) true else false

            // modified_by
            val modifiedByIndex = cursor.getColumnIndex("modified_by")
            val modifiedBy = if (modifiedByIndex >= 0 && !cursor.isNull(modifiedByIndex)) {
                cursor.getString(modifiedByIndex)
            } else null

            // modified_at
            val modifiedAtIndex = cursor.getColumnIndex("modified_at")
            val modifiedAt = if (modifiedAtIndex >= 0 && !cursor.isNull(modifiedAtIndex)) {
                cursor.getString(modifiedAtIndex)
            } else null

            // server_id
            val serverIdIndex = cursor.getColumnIndex("server_id")
            // server_id is read with getLong and kept null when absent, so a submission never sent
            // to the server is not confused with id 0.
            val serverId = if (serverIdIndex >= 0 && !cursor.isNull(serverIdIndex)) {
                cursor.getLong(serverIdIndex)
            } else null

            submissions.add(
                Submission(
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
                    syncedAt = cursor.getString(cursor.getColumnIndexOrThrow("synced_at")),
                    isModified = isModified,
                    modifiedBy = modifiedBy,
                    modifiedAt = modifiedAt,
                    serverId = serverId
                )
            )
        }
        cursor.close()
        return submissions
    }

    /**
     * Récupère une soumission par son ID
     */
    fun getSubmissionById(submissionId: Long): Submission? {
        val db = readableDatabase
        val cursor = db.rawQuery(
            "SELECT * FROM submissions WHERE id = ?",
            arrayOf(submissionId.toString())
        )

        var submission: Submission? = null

        // The id is bound as a string parameter. Null is returned when no row matches.
        if (cursor.moveToFirst()) {
            // ✅ Gestion sécurisée de agent_name (peut être NULL)
            val agentNameIndex = cursor.getColumnIndex("agent_name")
            val agentName = if (agentNameIndex >= 0 && !cursor.isNull(agentNameIndex)) {
                cursor.getString(agentNameIndex)
            } else null

            // ✅ Gestion sécurisée de is_modified (peut être NULL → 0)
            val isModifiedIndex = cursor.getColumnIndex("is_modified")
            val isModified = if (isModifiedIndex >= 0 &&
                !cursor.isNull(isModifiedIndex) &&
                cursor.getInt(isModifiedIndex) == 1) true else false

            // modified_by
            val modifiedByIndex = cursor.getColumnIndex("modified_by")
            val modifiedBy = if (modifiedByIndex >= 0 && !cursor.isNull(modifiedByIndex)) {
                cursor.getString(modifiedByIndex)
            } else null

            // modified_at
            val modifiedAtIndex = cursor.getColumnIndex("modified_at")
            val modifiedAt = if (modifiedAtIndex >= 0 && !cursor.isNull(modifiedAtIndex)) {
                cursor.getString(modifiedAtIndex)
            } else null

            // server_id
            val serverIdIndex = cursor.getColumnIndex("server_id")
            val serverId = if (serverIdIndex >= 0 && !cursor.isNull(serverIdIndex)) {
                cursor.getLong(serverIdIndex)
            } else null

            submission = Submission(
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
                syncedAt = cursor.getString(cursor.getColumnIndexOrThrow("synced_at")),
                isModified = isModified,
                modifiedBy = modifiedBy,
                modifiedAt = modifiedAt,
                serverId = serverId
            )
        }
        cursor.close()
        return submission
    }

    /**
     * Retourne toutes les soumissions d'un groupe
     */
    fun getSubmissionsByGroupCode(groupCode: String): List<Submission> {
        val submissions = mutableListOf<Submission>()
        val db = readableDatabase
        // The INNER JOIN drops submissions whose form_id has no forms row, so they never appear
        // for any group.
        val cursor = db.rawQuery(
            """
            SELECT s.* FROM submissions s
            INNER JOIN forms f ON s.form_id = f.id
            WHERE f.group_code = ?
            ORDER BY s.collected_at DESC
        """,
            arrayOf(groupCode)
        )

        while (cursor.moveToNext()) {
            // ✅ Gestion sécurisée de agent_name (peut être NULL)
            val agentNameIndex = cursor.getColumnIndex("agent_name")
            val agentName = if (agentNameIndex >= 0 && !cursor.isNull(agentNameIndex)) {
                cursor.getString(agentNameIndex)
            } else null

            // Only agent_name among the optional columns is read here. isModified, modifiedBy,
            // modifiedAt and serverId are not passed, so these objects carry whatever Submission
            // defaults to, not the stored values.
            submissions.add(
                Submission(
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
                )
            )
        }
        cursor.close()
        return submissions
    }

    /**
     * Récupère la date de dernière collecte pour un formulaire
     */
    fun getLastSubmissionDateForForm(formId: Int): String? {
        val db = readableDatabase
        // Sorting by text and taking LIMIT 1 gives the latest collection for this form. No row
        // gives null.
        val cursor = db.rawQuery(
            """
            SELECT collected_at FROM submissions 
            WHERE form_id = ? 
            ORDER BY collected_at DESC 
            LIMIT 1
        """,
            arrayOf(formId.toString())
        )

        var result: String? = null
        if (cursor.moveToFirst()) {
            val dateStr: String? = cursor.getString(0)
            try {
                // Conversion simple : "2026-01-15 10:30:00" -> "15/01 à 10:30"
                val inputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val outputFormat = SimpleDateFormat("dd/MM à HH:mm", Locale.FRANCE)
                val date = inputFormat.parse(dateStr)
                // The output drops the year and seconds. If parse returns null, the first 10
                // characters of the raw string are kept, which is the yyyy-MM-dd part of the
                // expected format.
                result = if (date != null) outputFormat.format(date) else dateStr?.take(10)
            } catch (e: Exception) {
                // A string that does not match the input pattern falls back to its first 10
                // characters. A NULL collected_at makes parse throw, and the result then stays
                // null through ?.take.
                result = dateStr?.take(10)
            }
        }
        cursor.close()
        return result
    }

    /**
     * Compte les soumissions par statut pour un groupe
     */
    fun countSubmissionStatsByGroupCode(groupCode: String): SubmissionStats {
        val db = readableDatabase
        // The pending count excludes drafts, but the synced count does not. A row with both flags
        // set counts in synced and in drafts, so pending + synced + drafts can differ from total.
        val cursor = db.rawQuery(
            """
            SELECT 
                SUM(CASE WHEN s.is_synced = 0 AND s.is_draft = 0 THEN 1 ELSE 0 END) as pending,
                SUM(CASE WHEN s.is_synced = 1 THEN 1 ELSE 0 END) as synced,
                SUM(CASE WHEN s.is_draft = 1 THEN 1 ELSE 0 END) as drafts,
                COUNT(*) as total
            FROM submissions s
            INNER JOIN forms f ON s.form_id = f.id
            WHERE f.group_code = ?
        """,
            arrayOf(groupCode)
        )

        // The aggregate query always returns one row. With no matching submission, the SUM columns
        // are NULL and getInt reads them as 0, giving all-zero stats.
        var stats = SubmissionStats(0, 0, 0, 0)
        if (cursor.moveToFirst()) {
            stats = SubmissionStats(
                pending = cursor.getInt(0),
                synced = cursor.getInt(1),
                drafts = cursor.getInt(2),
                total = cursor.getInt(3)
            )
        }
        cursor.close()
        return stats
    }

}
