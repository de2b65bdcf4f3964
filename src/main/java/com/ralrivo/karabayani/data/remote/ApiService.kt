/*
 * Wraps each call the app makes to its PHP backend as a blocking HttpURLConnection request that
 * returns a Kotlin Result. Every method opens its own connection from the base URL and sends one
 * of three things: a form-encoded body, a JSON body or a GET query. It reads the reply from the
 * input stream on HTTP 200 and from the error stream otherwise, and expects a JSON envelope with a
 * success flag, a message and usually a data object. Private parsers turn that data into the app's
 * model classes. init should run first so the base URL comes from AppConfig; the stored
 * application context is the only state the methods share.
 */
package com.ralrivo.karabayani.data.remote

import android.content.Context
import android.util.Log
import com.ralrivo.karabayani.core.AppConfig
import com.ralrivo.karabayani.data.models.BindingStatus
import com.ralrivo.karabayani.data.models.Campaign
import com.ralrivo.karabayani.data.models.CampaignSupervisor
import com.ralrivo.karabayani.data.models.FieldAgent
import com.ralrivo.karabayani.data.models.Form
import com.ralrivo.karabayani.data.models.Structure
import com.ralrivo.karabayani.data.models.SubmissionUploadData
import com.ralrivo.karabayani.data.models.Supervisor
import com.ralrivo.karabayani.data.models.SyncResponse
import com.ralrivo.karabayani.data.models.SyncResult
import com.ralrivo.karabayani.data.models.UploadResponse
import com.ralrivo.karabayani.data.models.ValidationResponse
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton with no per-request state: each public method opens, uses and drops its own
 * connection, so calls are independent of one another. All of them block on network I/O, so they
 * have to run off the Android main thread.
 */
object ApiService {
    
    private const val TAG = "ApiService"
    /**
     * Connect and read timeout in milliseconds for most requests. The two batch methods raise both
     * to 60000, getTeamSubmissions raises only the read timeout, and the two status checks lower
     * both to 15000.
     */
    private const val TIMEOUT = 30000
    /**
     * Set only by init; while it is null, getBaseUrl skips AppConfig and uses the built-in
     * fallback base.
     */
    private var appContext: Context? = null

    // ✅ Initialiser le contexte
    fun init(context: Context) {
        // Keeps the application context rather than the one passed in, because this object lives
        // as long as the process and must not hold on to an activity. Calling init again just
        // replaces the stored context.
        appContext = context.applicationContext
    }

    /**
     * Every endpoint name is appended directly after this value with no separator, so whatever
     * AppConfig returns has to end with a slash. Before init, the hard-coded fallback is used
     * instead.
     */
    private fun getBaseUrl(): String {
        return appContext?.let { AppConfig.getBaseUrl(it) }
            ?: "https://survey-api.example/backend/"
    }

    /**
     * validateCode, syncDownload, checkBinding and updateAgentDevice all post to this one script
     * and are told apart only by the action field in the body.
     */
    private fun getSyncUrl(): String {
        return "${getBaseUrl()}sync-mobile.php"
    }
    
    /**
     * Used only by uploadSubmission, which also carries the JSON produced after file uploads in
     * uploadSubmissionWithFiles.
     */
    private fun getSubmitUrl(): String {
        return "${getBaseUrl()}submit-data.php"
    }
    
    /**
     * Valider un code de groupe
     */
    fun validateCode(groupCode: String): Result<ValidationResponse> {
        // Asks the server whether a group code exists and, on success, returns the campaign,
        // supervisor, zone and both agent lists built by parseValidationResponse. Any exception is
        // logged and returned as a failure rather than thrown to the caller, whether it comes from
        // the connection, a non-JSON body or a missing key.
        try {
            val url = URL(getSyncUrl())
            val conn = url.openConnection() as HttpURLConnection
            
            conn.apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT
                readTimeout = TIMEOUT
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
            
            // The code is uppercased before encoding, so 'ab12' and 'AB12' are validated the same
            // way. downloadForms and checkCampaignStatus uppercase as well, while uploadSubmission
            // and updateProfile send the group code exactly as given.
            val postData = "action=validate_code&group_code=${URLEncoder.encode(groupCode.uppercase(), "UTF-8")}"
            // The body must be written before responseCode is read, because reading the response
            // code is what sends the request. Kotlin's toByteArray uses UTF-8 by default, and the
            // URL-encoded body is plain ASCII anyway.
            conn.outputStream.write(postData.toByteArray())
            
            val responseCode = conn.responseCode
            Log.d(TAG, "Validate Response code: $responseCode")
            
            // Only status 200 counts as a normal body. Any other status, including other 2xx
            // codes, is read from the error stream, and the JSON found there still decides between
            // success and failure.
            val stream = if (responseCode == 200) conn.inputStream else conn.errorStream
            val response = BufferedReader(InputStreamReader(stream)).use { it.readText() }
            
            Log.d(TAG, "Response: $response")
            
            // The envelope is parsed whatever the HTTP status was. getBoolean throws when
            // 'success' is absent or not a boolean, and that lands in the catch below.
            val json = JSONObject(response)
            
            return if (json.getBoolean("success")) {
                val data = json.getJSONObject("data")
                Result.success(parseValidationResponse(data))
            } else {
                // The server's message becomes the exception message, so callers can show it to
                // the user directly.
                Result.failure(Exception(json.getString("message")))
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Erreur: ${e.message}", e)
            return Result.failure(e)
        }
    }
    
    /**
     * Synchroniser les données depuis le serveur
     */
    fun syncDownload(
        campaignSupervisorId: Int,
        userRole: String,
        agentId: Int?,
        deviceInfo: String
    ): Result<SyncResponse> {
        // Downloads the whole working set for a campaign supervisor: structure, campaign,
        // supervisor, field agents and forms, all parsed by parseSyncResponse. deviceInfo comes
        // from the caller here instead of being computed with getDeviceInfo.
        try {
            val url = URL(getSyncUrl())
            val conn = url.openConnection() as HttpURLConnection
            
            conn.apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT
                readTimeout = TIMEOUT
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }
            
            // The numeric supervisor id goes in unencoded because an Int has no reserved
            // characters. Role and device info are URL-encoded, since device info is a JSON string
            // full of braces and quotes.
            var postData = "action=sync_download" +
                    "&campaign_supervisor_id=$campaignSupervisorId" +
                    "&user_role=${URLEncoder.encode(userRole, "UTF-8")}" +
                    "&device_info=${URLEncoder.encode(deviceInfo, "UTF-8")}"
            
            // agent_id is added only for the exact role string 'agent' with a non-null id. For
            // example, role 'agent' with id 7 appends '&agent_id=7', while role 'supervisor' with
            // id 7 sends no agent id at all.
            if (userRole == "agent" && agentId != null) {
                postData += "&agent_id=$agentId"
            }
            
            conn.outputStream.write(postData.toByteArray())
            
            val responseCode = conn.responseCode
            Log.d(TAG, "Sync Response code: $responseCode")
            
            val stream = if (responseCode == 200) conn.inputStream else conn.errorStream
            val response = BufferedReader(InputStreamReader(stream)).use { it.readText() }
            
            Log.d(TAG, "Response: $response")
            
            val json = JSONObject(response)
            
            return if (json.getBoolean("success")) {
                // data is required on success; without it getJSONObject throws and the sync is
                // reported as a failure.
                val data = json.getJSONObject("data")
                Result.success(parseSyncResponse(data))
            } else {
                Result.failure(Exception(json.getString("message")))
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Erreur sync: ${e.message}", e)
            return Result.failure(e)
        }
    }
    
    /**
     * Récupérer les informations du device
     */
    fun getDeviceInfo(): String {
        // Builds a small JSON object string holding the device model, manufacturer, Android
        // release and SDK level. checkBinding and uploadSubmission call it themselves, so the
        // server always gets this shape from those two calls.
        return org.json.JSONObject().apply {
            put("model", android.os.Build.MODEL)
            put("manufacturer", android.os.Build.MANUFACTURER)
            put("android", android.os.Build.VERSION.RELEASE)
            put("sdk", android.os.Build.VERSION.SDK_INT)
        }.toString()
    }

    /**
     * ✅ VÉRIFIER SI UN AGENT/SUPERVISEUR EST ENCORE LIÉ À SON APPAREIL
     */
    fun checkBinding(agentId: Int?, userRole: String): Result<BindingStatus> {
        // Asks whether the current device is still bound to the given agent or supervisor. Only a
        // well-formed reply with success false produces a failure; every thrown exception produces
        // a bound status with reason 'offline'.
        try {
            val url = URL(getSyncUrl())
            val conn = url.openConnection() as HttpURLConnection

            conn.apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT
                readTimeout = TIMEOUT
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }

            // Récupérer les infos du device actuel pour la comparaison
            val deviceInfo = getDeviceInfo()

            // device_info is computed fresh on each call, so the server compares against the
            // device that is making this request.
            var postData = "action=check_binding" +
                    "&user_role=${URLEncoder.encode(userRole, "UTF-8")}" +
                    "&device_info=${URLEncoder.encode(deviceInfo, "UTF-8")}"

            // The agent id is optional here, unlike syncDownload, which also requires the agent
            // role. A null id sends only the role and the device info.
            if (agentId != null) {
                postData += "&agent_id=$agentId"
            }

            conn.outputStream.write(postData.toByteArray())

            val responseCode = conn.responseCode
            Log.d(TAG, "CheckBinding Response code: $responseCode")

            val stream = if (responseCode == 200) conn.inputStream else conn.errorStream
            val response = BufferedReader(InputStreamReader(stream)).use { it.readText() }

            Log.d(TAG, "CheckBinding Response: $response")

            val json = JSONObject(response)

            return if (json.getBoolean("success")) {
                val data = json.getJSONObject("data")
                // reason and message fall back to empty strings when the server leaves them out.
                // is_bound is mandatory, and if it is missing the exception goes to the offline
                // fallback below.
                Result.success(BindingStatus(
                    isBound = data.getBoolean("is_bound"),
                    reason = data.optString("reason", ""),
                    message = data.optString("message", "")
                ))
            } else {
                Result.failure(Exception(json.getString("message")))
            }

        } catch (e: Exception) {
            // This catch also receives JSON errors and missing-key errors, not only network ones.
            // As a result, a malformed server reply is reported as bound and offline too.
            Log.e(TAG, "Erreur checkBinding: ${e.message}", e)
            // En cas d'erreur réseau, on considère que l'agent reste lié
            // (mode hors-ligne autorisé)
            return Result.success(BindingStatus(isBound = true, reason = "offline", message = "Mode hors-ligne"))
        }
    }

    /**
     * Records on the server which device an agent uses and whether that agent counts as
     * synchronized. On success the result only carries true.
     */
    fun updateAgentDevice(
        agentId: Int,
        deviceInfo: String,
        isSynchronized: Boolean
    ): Result<Boolean> {
        return try {
            val url = URL(getSyncUrl())
            val conn = url.openConnection() as HttpURLConnection

            conn.apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT
                readTimeout = TIMEOUT
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }

            val postData = buildString {
                append("action=update_agent_device")
                append("&agent_id=$agentId")
                append("&device_info=${URLEncoder.encode(deviceInfo, "UTF-8")}")
                // The flag is sent as '1' or '0' rather than Kotlin's true/false text; for
                // example, isSynchronized = false becomes '&is_synchronized=0'.
                append("&is_synchronized=${if (isSynchronized) "1" else "0"}")
            }

            conn.outputStream.write(postData.toByteArray())

            val responseCode = conn.responseCode
            Log.d(TAG, "UpdateAgentDevice Response code: $responseCode")

            val response = BufferedReader(
                InputStreamReader(
                    if (responseCode == 200) conn.inputStream else conn.errorStream
                )
            ).use { it.readText() }

            Log.d(TAG, "UpdateAgentDevice Response: $response")

            // The connection is released only after the body has been fully read into a string;
            // disconnecting earlier would cut off the response.
            conn.disconnect()

            val jsonResponse = JSONObject(response)
            // optBoolean with a false default means a missing or non-boolean flag counts as
            // failure rather than throwing. The failure message falls back to 'Erreur inconnue'
            // when the server gives none.
            val success = jsonResponse.optBoolean("success", false)

            if (success) {
                Result.success(true)
            } else {
                Result.failure(Exception(jsonResponse.optString("message", "Erreur inconnue")))
            }

        } catch (e: Exception) {
            Log.e(TAG, "Erreur updateAgentDevice: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Envoyer une soumission au serveur
     */
    fun uploadSubmission(
        submissionId: Long,
        formId: Int,
        agentId: Int,
        groupCode: String,
        jsonData: String,
        latitude: Double?,
        longitude: Double?,
        collectedAt: String?
    ): Result<UploadResponse> {
        // Posts one submission's JSON answers and metadata to the submit script and returns the
        // server's id next to the local one. The local submissionId is never sent; it is only
        // copied into the response so callers can match the reply to their local record.
        try {
            val url = URL(getSubmitUrl())
            val conn = url.openConnection() as HttpURLConnection
            
            conn.apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT
                readTimeout = TIMEOUT
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            }
            
            // form_id and agent_id are plain integers, and every text field is URL-encoded. The
            // charset in the Content-Type matches the UTF-8 used by URLEncoder.
            val postData = buildString {
                append("action=submit")
                append("&form_id=$formId")
                append("&agent_id=$agentId")
                append("&group_code=${URLEncoder.encode(groupCode, "UTF-8")}")
                append("&json_data=${URLEncoder.encode(jsonData, "UTF-8")}")
                // Latitude, longitude and collection time are each optional and left out
                // independently, so a reading with a latitude but no longitude sends only the
                // latitude. Doubles are written with Kotlin's default toString; for example, 5.345
                // becomes '5.345'.
                if (latitude != null) append("&latitude=$latitude")
                if (longitude != null) append("&longitude=$longitude")
                if (collectedAt != null) append("&collected_at=${URLEncoder.encode(collectedAt, "UTF-8")}")
                // Device info describes the device doing this upload, because it is computed here
                // at send time.
                append("&device_info=${URLEncoder.encode(getDeviceInfo(), "UTF-8")}")
            }
            
            conn.outputStream.write(postData.toByteArray())
            
            val responseCode = conn.responseCode
            Log.d(TAG, "UploadSubmission Response code: $responseCode")
            
            val stream = if (responseCode == 200) conn.inputStream else conn.errorStream
            val response = BufferedReader(InputStreamReader(stream)).use { it.readText() }
            
            Log.d(TAG, "UploadSubmission Response: $response")
            
            val json = JSONObject(response)
            
            // On success, message is read with getString, so that key must be present for the call
            // to return a success.
            return if (json.getBoolean("success")) {
                val data = json.optJSONObject("data")
                val message = json.getString("message")
                
                // serverSubmissionId is null only when 'data' is absent. If data exists but has no
                // submission_id, optInt returns 0.
                Result.success(UploadResponse(
                    success = true,
                    message = message,
                    serverSubmissionId = data?.optInt("submission_id"),
                    localSubmissionId = submissionId
                ))
            } else {
                Result.failure(Exception(json.getString("message")))
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Erreur uploadSubmission: ${e.message}", e)
            return Result.failure(e)
        }
    }

    /**
     * Mettre à jour une soumission ServeR déjà synchronisée (soumission modifiée)
     */
    fun updateModifiedSubmission(
        serverId: Long,
        jsonData: String,
        modifiedBy: String,
        modifiedAt: String,
        latitude: Double? = null,
        longitude: Double? = null
    ): Result<UpdateSubmissionResponse> {
        // Replaces the answers of a submission that already exists on the server, identified by
        // serverId, and records who changed it and when. modifiedBy and modifiedAt are passed
        // through unchanged, so their format is whatever the caller supplies.
        return try {
            // This script is separate from the sync and submit scripts. The batch variant below
            // posts to the same file with action update_batch.
            val url = URL("${getBaseUrl()}api_update_submission.php")
            val conn = url.openConnection() as HttpURLConnection

            conn.apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT
                readTimeout = TIMEOUT
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            }

            val postData = buildString {
                append("action=update")
                append("&server_id=$serverId")
                append("&json_data=${URLEncoder.encode(jsonData, "UTF-8")}")
                append("&modified_by=${URLEncoder.encode(modifiedBy, "UTF-8")}")
                append("&modified_at=${URLEncoder.encode(modifiedAt, "UTF-8")}")
                if (latitude != null) append("&latitude=$latitude")
                if (longitude != null) append("&longitude=$longitude")
            }

            Log.d(TAG, "🔄 Mise à jour soumission modifiée #$serverId...")

            conn.outputStream.write(postData.toByteArray())

            val responseCode = conn.responseCode
            Log.d(TAG, "UpdateModifiedSubmission Response code: $responseCode")

            val stream = if (responseCode == 200) conn.inputStream else conn.errorStream
            val response = BufferedReader(InputStreamReader(stream)).use { it.readText() }

            Log.d(TAG, "UpdateModifiedSubmission Response: $response")

            val json = JSONObject(response)

            if (json.getBoolean("success")) {
                // data is optional on success and only supplies updatedAt. updatedAt is null when
                // data is missing and an empty string when data lacks updated_at.
                val data = json.optJSONObject("data")
                Log.d(TAG, "✓ Soumission #$serverId mise à jour avec succès")

                Result.success(UpdateSubmissionResponse(
                    success = true,
                    serverId = serverId,
                    message = json.getString("message"),
                    updatedAt = data?.optString("updated_at")
                ))
            } else {
                Log.e(TAG, "✗ Échec mise à jour #$serverId: ${json.getString("message")}")
                Result.failure(Exception(json.getString("message")))
            }

        } catch (e: Exception) {
            Log.e(TAG, "Erreur updateModifiedSubmission: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Mise à jour batch de plusieurs soumissions modifiées
     */
    fun updateModifiedSubmissionsBatch(
        submissions: List<ModifiedSubmissionData>
    ): Result<BatchUpdateResponse> {
        // Sends many edited submissions in one request as a JSON array inside a single form field,
        // then returns the server's counts. A failure result covers the whole request; outcomes
        // for individual items show up only in the success and failed counts.
        return try {
            val url = URL("${getBaseUrl()}api_update_submission.php")
            val conn = url.openConnection() as HttpURLConnection

            conn.apply {
                requestMethod = "POST"
                connectTimeout = 60000 // 60 secondes pour le batch
                readTimeout = 60000
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            }

            // Construire le JSON des soumissions
            val submissionsJson = org.json.JSONArray()
            // Each entry mirrors the fields of a single update. Latitude and longitude keys are
            // left out, not set to null, when unknown, and an empty list still sends a request
            // with '[]'.
            submissions.forEach { sub ->
                val obj = org.json.JSONObject().apply {
                    put("server_id", sub.serverId)
                    put("json_data", sub.jsonData)
                    put("modified_by", sub.modifiedBy)
                    put("modified_at", sub.modifiedAt)
                    if (sub.latitude != null) put("latitude", sub.latitude)
                    if (sub.longitude != null) put("longitude", sub.longitude)
                }
                submissionsJson.put(obj)
            }

            // The array is serialised and then URL-encoded as one value, so it arrives as a single
            // 'submissions' string. For example, '[' and ']' become %5B and %5D.
            val postData = buildString {
                append("action=update_batch")
                append("&submissions=${URLEncoder.encode(submissionsJson.toString(), "UTF-8")}")
            }

            Log.d(TAG, "🔄 Mise à jour batch de ${submissions.size} soumissions modifiées...")

            conn.outputStream.write(postData.toByteArray())

            val responseCode = conn.responseCode
            val stream = if (responseCode == 200) conn.inputStream else conn.errorStream
            val response = BufferedReader(InputStreamReader(stream)).use { it.readText() }

            Log.d(TAG, "UpdateBatch Response: $response")

            val json = JSONObject(response)

            if (json.getBoolean("success")) {
                val data = json.optJSONObject("data")
                // If 'data' is missing, total falls back to the list size and both counts to 0; if
                // data exists but a key is absent, optInt gives 0. For example, three edits with
                // no data object give total 3, success 0, failed 0.
                Result.success(BatchUpdateResponse(
                    success = true,
                    total = data?.optInt("total") ?: submissions.size,
                    successCount = data?.optInt("success") ?: 0,
                    failedCount = data?.optInt("failed") ?: 0,
                    message = json.getString("message")
                ))
            } else {
                Result.failure(Exception(json.getString("message")))
            }

        } catch (e: Exception) {
            Log.e(TAG, "Erreur updateModifiedSubmissionsBatch: ${e.message}", e)
            Result.failure(e)
        }
    }
    
    /**
     * ✅ Envoyer une soumission avec fichiers au serveur
     * Upload d'abord les fichiers, puis les données
     */
    fun uploadSubmissionWithFiles(
        context: android.content.Context,
        submissionId: Long,
        formId: Int,
        agentId: Int,
        groupCode: String,
        jsonData: String,
        latitude: Double?,
        longitude: Double?,
        collectedAt: String?,
        onFileProgress: ((Int, Int, String) -> Unit)? = null
    ): Result<UploadResponse> {
        // Runs a two-stage upload. Every attached file is first sent through
        // FileSyncManager.uploadAllFiles, which returns per-file results plus the JSON to send.
        // Only if no file failed is that returned JSON, not the original, posted through
        // uploadSubmission. onFileProgress is passed through unchanged.
        try {
            Log.d(TAG, "🔄 Upload soumission #$submissionId avec fichiers...")

            // Uploader tous les fichiers vers le serveur
            val (fileUploadResults, modifiedJsonData) = FileSyncManager.uploadAllFiles(
                context = context,
                jsonData = jsonData,
                formId = formId,
                agentId = agentId,
                submissionId = submissionId,
                onProgress = onFileProgress
            )

            // Vérifier s'il y a des erreurs
            val failedUploads = fileUploadResults.filter { !it.success }
            // A single failed file stops the submission before any JSON is posted on this path.
            if (failedUploads.isNotEmpty()) {
                // Builds 'name: error' pairs joined by commas, for example 'a.jpg: Timeout, b.jpg:
                // Erreur inconnue'. The final message then repeats the first file's error after
                // 'Détails:'.
                val errorMsg = failedUploads.joinToString(", ") { "${it.fileName}: ${it.error ?: "Erreur inconnue"}"}
                Log.e(TAG, "❌ ${failedUploads.size} fichier(s) échoué(s):")
                failedUploads.forEach {
                    Log.e(TAG, "  - ${it.fileName}: ${it.error ?: "Erreur inconnue"}")
                }

                // ✅ Échouer si des fichiers échouent (mode obligatoire)
                return Result.failure(Exception("Erreur upload fichiers: $errorMsg\nDétails: ${failedUploads.firstOrNull()?.error ?: "Erreur inconnue"}"))
            }

            // With zero files the results list is empty, so nothing counts as failed and the JSON
            // upload still goes ahead.
            Log.d(TAG, "✓ ${fileUploadResults.size} fichier(s) uploadé(s)")

            // Envoyer les données JSON (avec les références serveur)
            return uploadSubmission(
                submissionId = submissionId,
                formId = formId,
                agentId = agentId,
                groupCode = groupCode,
                jsonData = modifiedJsonData,
                latitude = latitude,
                longitude = longitude,
                collectedAt = collectedAt
            )

        } catch (e: Exception) {
            Log.e(TAG, "Erreur uploadSubmissionWithFiles: ${e.message}", e)
            return Result.failure(e)
        }
    }
    
    /**
     * ✅ Récupérer toutes les soumissions de l'équipe depuis le serveur
     */
    fun getTeamSubmissions(
        groupCode: String,
        supervisorId: Int,
        lastSyncTimestamp: String? = null
    ): Result<TeamSubmissionsResponse> {
        // Fetches the submissions of a supervisor's team, along with aggregate statistics and a
        // server sync timestamp. Unlike the form-encoded calls, the request body here is raw JSON.
        try {
            val url = URL("${getBaseUrl()}api_get_team_submissions.php")
            val conn = url.openConnection() as HttpURLConnection
            
            conn.apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT
                readTimeout = 60000 // 60s
                doOutput = true
                // Content-Type is application/json because the body below is a JSON object, not
                // form fields, so nothing in it is URL-encoded.
                setRequestProperty("Content-Type", "application/json")
            }
            
            val requestBody = JSONObject().apply {
                put("group_code", groupCode)
                put("supervisor_id", supervisorId)
                // When no timestamp is given, the key is left out of the body entirely rather than
                // sent as null.
                if (lastSyncTimestamp != null) {
                    put("last_sync_timestamp", lastSyncTimestamp)
                }
            }
            
            conn.outputStream.write(requestBody.toString().toByteArray())
            
            val responseCode = conn.responseCode
            Log.d(TAG, "getTeamSubmissions Response code: $responseCode")
            
            val stream = if (responseCode == 200) conn.inputStream else conn.errorStream
            val response = BufferedReader(InputStreamReader(stream)).use { it.readText() }
            
            // Only the first 500 characters are logged because this reply can hold a whole team's
            // submissions.
            Log.d(TAG, "getTeamSubmissions Response: ${response.take(500)}")
            
            val json = JSONObject(response)
            
            return if (json.getBoolean("success")) {
                // data, its submissions array and its statistics object are all required. If any
                // of them is missing, the parse throws and the whole call fails.
                val data = json.getJSONObject("data")
                
                // Parser les soumissions
                val submissionsArray = data.getJSONArray("submissions")
                val submissions = mutableListOf<ServerSubmission>()
                
                for (i in 0 until submissionsArray.length()) {
                    val subJson = submissionsArray.getJSONObject(i)
                    // server_id, form_id, agent_id and json_data are required in each row.
                    // Coordinates become Kotlin null when the key is JSON null or missing, since
                    // isNull covers both. Text fields fall back to defaults such as status
                    // 'synced', title 'Formulaire' and agent name 'Agent inconnu', or otherwise to
                    // empty strings.
                    submissions.add(ServerSubmission(
                        serverId = subJson.getInt("server_id"),
                        formId = subJson.getInt("form_id"),
                        agentId = subJson.getInt("agent_id"),
                        jsonData = subJson.getString("json_data"),
                        latitude = if (subJson.isNull("latitude")) null else subJson.getDouble("latitude"),
                        longitude = if (subJson.isNull("longitude")) null else subJson.getDouble("longitude"),
                        collectedAt = subJson.optString("collected_at"),
                        syncedAt = subJson.optString("synced_at"),
                        status = subJson.optString("status", "synced"),
                        formTitle = subJson.optString("form_title", "Formulaire"),
                        formDescription = subJson.optString("form_description"),
                        agentCode = subJson.optString("agent_code"),
                        agentFirstName = subJson.optString("agent_first_name"),
                        agentLastName = subJson.optString("agent_last_name"),
                        agentName = subJson.optString("agent_name", "Agent inconnu"),
                        agentPhone = subJson.optString("agent_phone"),
                        agentEmail = subJson.optString("agent_email")
                    ))
                }
                
                // Parser les statistiques
                val statsJson = data.getJSONObject("statistics")
                // Missing counters become 0 and last_sync an empty string, so once the statistics
                // object exists its parse cannot fail.
                val statistics = TeamStatistics(
                    totalSubmissions = statsJson.optInt("total_submissions", 0),
                    totalAgents = statsJson.optInt("total_agents", 0),
                    totalForms = statsJson.optInt("total_forms", 0),
                    validatedCount = statsJson.optInt("validated_count", 0),
                    pendingCount = statsJson.optInt("pending_count", 0),
                    lastSync = statsJson.optString("last_sync")
                )
                
                // syncTimestamp is an empty string when the server leaves it out.
                Result.success(TeamSubmissionsResponse(
                    success = true,
                    message = json.getString("message"),
                    submissions = submissions,
                    statistics = statistics,
                    syncTimestamp = data.optString("sync_timestamp", "")
                ))
            } else {
                Result.failure(Exception(json.getString("message")))
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Erreur getTeamSubmissions: ${e.message}", e)
            return Result.failure(e)
        }
    }
    
    /**
     * Synchroniser toutes les soumissions en attente
     */
    fun syncAllSubmissions(
        submissions: List<SubmissionUploadData>,
        onProgress: ((Int, Int, Boolean) -> Unit)? = null
    ): SyncResult {
        // Uploads pending submissions one at a time in list order and tallies the outcomes.
        // uploadSubmission turns every error into a failure result, so one bad item does not stop
        // the loop. Only the JSON path is used here; no files are uploaded.
        var successCount = 0
        var failCount = 0
        val errors = mutableListOf<String>()
        
        // forEachIndexed keeps the position so that progress can be reported counting from 1.
        submissions.forEachIndexed { index, submission ->
            val result = uploadSubmission(
                submissionId = submission.localId,
                formId = submission.formId,
                agentId = submission.agentId,
                groupCode = submission.groupCode,
                jsonData = submission.jsonData,
                latitude = submission.latitude,
                longitude = submission.longitude,
                collectedAt = submission.collectedAt
            )
            
            // Progress reports the number done, the total and the current item's outcome. For
            // example, three items where the second fails call back with (1,3,true), (2,3,false),
            // (3,3,true). Errors are recorded as 'localId: message'.
            result.fold(
                onSuccess = { response ->
                    successCount++
                    onProgress?.invoke(index + 1, submissions.size, true)
                },
                onFailure = { error ->
                    failCount++
                    errors.add("${submission.localId}: ${error.message}")
                    onProgress?.invoke(index + 1, submissions.size, false)
                }
            )
        }
        
        // totalCount equals successCount plus failCount, because each item takes exactly one
        // branch of fold. An empty list gives all zeros and an empty error list.
        return SyncResult(
            totalCount = submissions.size,
            successCount = successCount,
            failCount = failCount,
            errors = errors
        )
    }
    
    /**
     * Parser la réponse de validation
     */
    private fun parseValidationResponse(data: JSONObject): ValidationResponse {
        // Turns the validate_code data object into a ValidationResponse. campaign, supervisor and
        // both agent arrays are required and throw if absent, which validateCode then reports as a
        // failure.
        val campaign = data.getJSONObject("campaign")
        val supervisor = data.getJSONObject("supervisor")
        val availableAgents = parseAgentsList(data.getJSONArray("available_agents"))
        val synchronizedAgents = parseAgentsList(data.getJSONArray("synchronized_agents"))
        
        // zone, plus the campaign description and dates and the supervisor phone and email, fall
        // back to empty strings. The ids, names, campaign status and group code must be present.
        return ValidationResponse(
            campaign_supervisor_id = data.getInt("campaign_supervisor_id"),
            group_code = data.getString("group_code"),
            campaign = Campaign(
                id = campaign.getInt("id"),
                name = campaign.getString("name"),
                description = campaign.optString("description"),
                status = campaign.getString("status"),
                start_date = campaign.optString("start_date"),
                end_date = campaign.optString("end_date")
            ),
            supervisor = Supervisor(
                id = supervisor.getInt("id"),
                name = supervisor.getString("name"),
                phone = supervisor.optString("phone"),
                email = supervisor.optString("email")
            ),
            zone = data.optString("zone"),
            available_agents = availableAgents,
            synchronized_agents = synchronizedAgents
        )
    }
    
    /**
     * Parser la réponse de synchronisation
     */
    private fun parseSyncResponse(data: JSONObject): SyncResponse {
        // All four objects, field_agents and forms must be present; otherwise the parse throws and
        // syncDownload returns a failure.
        val structure = data.getJSONObject("structure")
        val campaign = data.getJSONObject("campaign")
        val campaignSupervisor = data.getJSONObject("campaign_supervisor")
        val supervisor = data.getJSONObject("supervisor")
        
        // Structure fields are all optional, with id 0 and empty strings by default. Campaign id,
        // name and status, campaign supervisor id and group code, and supervisor id and name are
        // required.
        return SyncResponse(
            structure = Structure(
                id = structure.optInt("id", 0),
                structure_code = structure.optString("structure_code"),
                organisation = structure.optString("organisation"),
                adresse = structure.optString("adresse"),
                ville = structure.optString("ville"),
                pays = structure.optString("pays"),
                email = structure.optString("email"),
                telephone = structure.optString("telephone")
            ),
            campaign = Campaign(
                id = campaign.getInt("id"),
                name = campaign.getString("name"),
                description = campaign.optString("description"),
                status = campaign.getString("status"),
                start_date = campaign.optString("start_date"),
                end_date = campaign.optString("end_date")
            ),
            campaign_supervisor = CampaignSupervisor(
                id = campaignSupervisor.getInt("id"),
                group_code = campaignSupervisor.getString("group_code"),
                intervention_zone = campaignSupervisor.optString("intervention_zone")
            ),
            supervisor = Supervisor(
                id = supervisor.getInt("id"),
                name = supervisor.getString("name"),
                phone = supervisor.optString("phone"),
                email = supervisor.optString("email")
            ),
            field_agents = parseAgentsList(data.getJSONArray("field_agents")),
            forms = parseFormsList(data.getJSONArray("forms"))
        )
    }
    
    /**
     * Parser une liste d'agents
     */
    private fun parseAgentsList(array: JSONArray): List<FieldAgent> {
        // Parses agent entries in array order; an empty array gives an empty list. id, first_name
        // and last_name are required.
        val list = mutableListOf<FieldAgent>()
        for (i in 0 until array.length()) {
            val agent = array.getJSONObject(i)
            // Status fields default to is_synchronized 0, is_active 1 and agent_status 'active',
            // and every other text field to an empty string.
            list.add(FieldAgent(
                id = agent.getInt("id"),
                first_name = agent.getString("first_name"),
                last_name = agent.getString("last_name"),
                phone = agent.optString("phone"),
                email = agent.optString("email"),
                city = agent.optString("city"),
                is_synchronized = agent.optInt("is_synchronized", 0),
                is_active = agent.optInt("is_active", 1),
                agent_status = agent.optString("agent_status", "active"),
                synchronized_at = agent.optString("synchronized_at"),
                device_info = agent.optString("device_info")
            ))
        }
        return list
    }
    
    /**
     * Parser une liste de formulaires
     */
    private fun parseFormsList(array: JSONArray): List<Form> {
        // Parses forms from the sync payload. Compare parseFormsFromApi, which reads different key
        // names from the get-forms-by-group reply.
        val list = mutableListOf<Form>()
        for (i in 0 until array.length()) {
            val form = array.getJSONObject(i)
            // quota is null when missing or JSON null. The optional text fields turn empty strings
            // into null, while description and json_structure stay as empty strings.
            list.add(Form(
                id = form.getInt("id"),
                title = form.getString("title"),
                description = form.optString("description"),
                json_structure = form.optString("json_structure"),
                quota = if (form.has("quota") && !form.isNull("quota")) form.getInt("quota") else null,
                priority = form.optString("priority")?.ifEmpty { null },
                instructions = form.optString("instructions")?.ifEmpty { null },
                start_date = form.optString("start_date")?.ifEmpty { null },
                end_date = form.optString("end_date")?.ifEmpty { null },
                assignment_status = form.optString("assignment_status")?.ifEmpty { null },
                zone_name = form.optString("zone_name")?.ifEmpty { null }
            ))
        }
        return list
    }

    /**
     * Télécharger les formulaires assignés à un groupe depuis le serveur
     * Récupère les formulaires via le group_code
     */
    fun downloadForms(groupCode: String): Result<DownloadFormsResponse> {
        // Fetches a group's assigned forms with a GET request, putting the uppercased group code
        // in the query string. The forms sit at the top level under 'forms', not inside 'data'.
        try {
            val formsUrl = "${getBaseUrl()}get-forms-by-group.php"
            val url = URL("$formsUrl?group_code=${URLEncoder.encode(groupCode.uppercase(), "UTF-8")}")

            Log.d(TAG, "Downloading forms from: $url")

            val conn = url.openConnection() as HttpURLConnection

            conn.apply {
                requestMethod = "GET"
                connectTimeout = TIMEOUT
                readTimeout = TIMEOUT
                setRequestProperty("Accept", "application/json")
            }

            val responseCode = conn.responseCode
            Log.d(TAG, "DownloadForms Response code: $responseCode")

            val stream = if (responseCode == 200) conn.inputStream else conn.errorStream
            // This reader names UTF-8 explicitly; the others use InputStreamReader's default
            // charset.
            val response = BufferedReader(InputStreamReader(stream, "UTF-8")).use { it.readText() }

            Log.d(TAG, "DownloadForms Response: ${response.take(500)}...")

            val json = JSONObject(response)

            if (json.getBoolean("success")) {
                val formsArray = json.getJSONArray("forms")
                val forms = parseFormsFromApi(formsArray)

                // When the server gives no message, one is built from the count; for example, four
                // forms yield '4 formulaire(s) trouvé(s)'.
                return Result.success(DownloadFormsResponse(
                    success = true,
                    message = json.optString("message", "${forms.size} formulaire(s) trouvé(s)"),
                    forms = forms
                ))
            } else {
                return Result.failure(Exception(json.optString("message", "Erreur inconnue")))
            }

        } catch (e: Exception) {
            Log.e(TAG, "Erreur downloadForms: ${e.message}", e)
            return Result.failure(e)
        }
    }

    /**
     * Vérifier le statut d'une campagne sur le serveur
     */
    fun checkCampaignStatus(groupCode: String): Result<CampaignStatusResponse> {
        // Sends a GET to the status script with type=campaign. A success false reply and any
        // exception both give a failure, unlike checkAgentStatus, which falls back to a success.
        return try {
            val statusUrl = "${getBaseUrl()}check-status.php"
            val url = URL("$statusUrl?type=campaign&group_code=${URLEncoder.encode(groupCode.uppercase(), "UTF-8")}")

            val conn = url.openConnection() as HttpURLConnection
            conn.apply {
                requestMethod = "GET"
                // Status checks use a 15 s connect and read timeout, shorter than the 30 s used by
                // most other calls.
                connectTimeout = 15000
                readTimeout = 15000
            }

            val responseCode = conn.responseCode
            Log.d(TAG, "Check campaign status response code: $responseCode")

            val response = BufferedReader(
                InputStreamReader(
                    if (responseCode == 200) conn.inputStream else conn.errorStream
                )
            ).use { it.readText() }

            Log.d(TAG, "Campaign status response: $response")
            conn.disconnect()

            val jsonResponse = JSONObject(response)
            val success = jsonResponse.optBoolean("success", false)

            if (success) {
                val data = jsonResponse.optJSONObject("data")
                // Without a data object, the campaign id is 0 and the status is 'active'. If data
                // exists but lacks a key, optInt gives 0 and the status defaults to 'active'.
                val campaignId = data?.optInt("campaign_id") ?: 0
                val status = data?.optString("status", "active") ?: "active"
                val message = jsonResponse.optString("message", "")

                Result.success(CampaignStatusResponse(campaignId, status, message))
            } else {
                // Si erreur, échec : le statut local reste tel quel
                Result.failure(Exception(jsonResponse.optString("message", "Statut par défaut")))
            }

        } catch (e: Exception) {
            Log.e(TAG, "Erreur checkCampaignStatus: ${e.message}", e)
            // En cas d'erreur réseau, échec : le statut local reste tel quel
            Result.failure(e)
        }
    }

    /**
     * Vérifier le statut d'un agent sur le serveur
     */
    fun checkAgentStatus(agentId: Int): Result<AgentStatusResponse> {
        // Checks an agent's status through the same script with type=agent. Every path returns a
        // success: a success false reply or any exception yields status 'active' and synchronized
        // true. The two fallbacks differ only in their message.
        return try {
            val statusUrl = "${getBaseUrl()}check-status.php"
            val url = URL("$statusUrl?type=agent&agent_id=$agentId")

            val conn = url.openConnection() as HttpURLConnection
            conn.apply {
                requestMethod = "GET"
                connectTimeout = 15000
                readTimeout = 15000
            }

            val responseCode = conn.responseCode
            Log.d(TAG, "Check agent status response code: $responseCode")

            val response = BufferedReader(
                InputStreamReader(
                    if (responseCode == 200) conn.inputStream else conn.errorStream
                )
            ).use { it.readText() }

            Log.d(TAG, "Agent status response: $response")
            conn.disconnect()

            val jsonResponse = JSONObject(response)
            val success = jsonResponse.optBoolean("success", false)

            if (success) {
                val data = jsonResponse.optJSONObject("data")
                // Without data, the fallbacks are the requested id, status 'active' and
                // synchronized true. If data exists but has no agent_id, optInt gives 0 rather
                // than the requested id.
                val id = data?.optInt("agent_id") ?: agentId
                val status = data?.optString("status", "active") ?: "active"
                val isSynchronized = data?.optBoolean("is_synchronized", true) ?: true
                val message = jsonResponse.optString("message", "")

                Result.success(AgentStatusResponse(id, status, isSynchronized, message))
            } else {
                Result.success(AgentStatusResponse(agentId, "active", true, "Statut par défaut"))
            }

        } catch (e: Exception) {
            Log.e(TAG, "Erreur checkAgentStatus: ${e.message}", e)
            Result.success(AgentStatusResponse(agentId, "active", true, "Erreur de vérification"))
        }
    }

    /**
     * Parser les formulaires depuis la réponse de l'API get-forms-by-group.php
     */
    private fun parseFormsFromApi(array: JSONArray): List<Form> {
        // Parses forms from the get-forms-by-group reply. The title comes from form_name, then
        // name, then 'Sans titre'; the dates come from assignment_start and assignment_end.
        val list = mutableListOf<Form>()
        for (i in 0 until array.length()) {
            val form = array.getJSONObject(i)
            // quota is null when missing or JSON null, because isNull covers both. priority
            // defaults to 'medium' only when its key is absent. The other optional text fields,
            // including description and json_structure here, turn empty strings into null.
            list.add(Form(
                id = form.getInt("id"),
                title = form.optString("form_name", form.optString("name", "Sans titre")),
                description = form.optString("description").ifEmpty { null },
                json_structure = form.optString("json_structure").ifEmpty { null },
                quota = if (form.isNull("quota")) null else form.optInt("quota"),
                priority = form.optString("priority", "medium"),
                instructions = form.optString("instructions").ifEmpty { null },
                start_date = form.optString("assignment_start").ifEmpty { null },
                end_date = form.optString("assignment_end").ifEmpty { null },
                assignment_status = form.optString("assignment_status").ifEmpty { null },
                zone_name = form.optString("zone_name").ifEmpty { null }
            ))
        }
        return list
    }

    /**
     * Mettre à jour le profil utilisateur vers le serveur
     */
    fun updateProfile(
        agentId: Int,
        groupCode: String,
        isSupervisor: Boolean,
        firstName: String,
        lastName: String,
        phone: String,
        email: String,
        city: String
    ): Result<UpdateProfileResponse> {
        // Pushes an agent's or supervisor's edited profile fields, told apart by is_supervisor.
        // Common failures become short messages a user can read: HTML replies, an empty body,
        // non-JSON text, no network and timeouts.
        try {
            val url = URL("${getBaseUrl()}update-profile.php")

            Log.d(TAG, "Update profile URL: $url")

            val conn = url.openConnection() as HttpURLConnection
            conn.apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT
                readTimeout = TIMEOUT
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }

            // Unlike the other form posts there is no action field, so the URL alone selects the
            // operation. Every text field is URL-encoded, including phone and email, which may
            // contain '+' or '@'.
            val postData = buildString {
                append("agent_id=$agentId")
                append("&group_code=${URLEncoder.encode(groupCode, "UTF-8")}")
                append("&is_supervisor=${if (isSupervisor) "1" else "0"}")
                append("&first_name=${URLEncoder.encode(firstName, "UTF-8")}")
                append("&last_name=${URLEncoder.encode(lastName, "UTF-8")}")
                append("&phone=${URLEncoder.encode(phone, "UTF-8")}")
                append("&email=${URLEncoder.encode(email, "UTF-8")}")
                append("&city=${URLEncoder.encode(city, "UTF-8")}")
            }

            Log.d(TAG, "Update profile request: $postData")

            conn.outputStream.write(postData.toByteArray())

            val responseCode = conn.responseCode
            Log.d(TAG, "Update profile response code: $responseCode")

            // For a non-200 reply with no error stream, the code falls back to the input stream so
            // it still tries to read a body.
            val stream = if (responseCode == 200) conn.inputStream else (conn.errorStream ?: conn.inputStream)
            val response = BufferedReader(InputStreamReader(stream)).use { it.readText() }

            Log.d(TAG, "Update profile response: $response")

            // Vérifier si c'est du HTML
            val trimmedResponse = response.trim()
            // A body that starts with '<' or contains '<br' or '<html' is treated as an HTML page
            // and reported as a server error before any JSON parse is attempted.
            if (trimmedResponse.startsWith("<") || trimmedResponse.contains("<br") || trimmedResponse.contains("<html")) {
                Log.e(TAG, "Réponse HTML détectée (erreur serveur): $response")
                return Result.failure(Exception("Erreur serveur. Le fichier update-profile.php n'existe peut-être pas ou contient une erreur."))
            }

            // This check runs on the trimmed text, so a body made only of whitespace also counts
            // as empty.
            if (trimmedResponse.isEmpty()) {
                Log.e(TAG, "Réponse vide du serveur")
                return Result.failure(Exception("Le serveur n'a pas répondu. Vérifiez que l'API est disponible."))
            }

            // A parse error is caught locally so the user sees a fixed message instead of the raw
            // JSON exception. The return inside the catch leaves the whole method.
            val json = try {
                JSONObject(trimmedResponse)
            } catch (e: Exception) {
                Log.e(TAG, "Erreur parsing JSON: $trimmedResponse", e)
                return Result.failure(Exception("Réponse invalide du serveur. Contactez l'administrateur."))
            }

            // success defaults to false, and both the success and failure messages have French
            // fallbacks when the server omits one.
            return if (json.optBoolean("success", false)) {
                val message = json.optString("message", "Profil mis à jour avec succès")
                Result.success(UpdateProfileResponse(true, message))
            } else {
                Result.failure(Exception(json.optString("message", "Erreur lors de la mise à jour")))
            }

        } catch (e: UnknownHostException) {
            // These two specific catches must stay above the generic Exception catch. Kotlin uses
            // the first matching clause, so placed below it they would never run.
            Log.e(TAG, "Pas de connexion internet", e)
            return Result.failure(Exception("Pas de connexion internet"))
        } catch (e: SocketTimeoutException) {
            Log.e(TAG, "Timeout serveur", e)
            return Result.failure(Exception("Le serveur met trop de temps à répondre"))
        } catch (e: Exception) {
            Log.e(TAG, "Erreur updateProfile", e)
            return Result.failure(e)
        }
    }

    // ============================================
    // STATUTS DES SOUMISSIONS - SUPPRESSION SUPERVISEUR
    // Appelle api_submission_status.php
    // ============================================

    /**
     * SUPPRIMER une soumission ServeR = Passer son statut en "draft"
     * Aucune vraie suppression, juste un changement de statut
     */
    fun setSubmissionAsDraft(
        serverId: Long,
        deletedBy: String,
        reason: String = "Supprimé par superviseur"
    ): Result<StatusChangeResponse> {
        // Marks one server submission as draft through the status script, recording who did it and
        // why; the default reason applies when the caller gives none.
        return try {
            val url = URL("${getBaseUrl()}api_submission_status.php")
            val conn = url.openConnection() as HttpURLConnection

            conn.apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT
                readTimeout = TIMEOUT
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            }

            val postData = buildString {
                append("action=set_draft")
                append("&server_id=$serverId")
                append("&deleted_by=${URLEncoder.encode(deletedBy, "UTF-8")}")
                append("&reason=${URLEncoder.encode(reason, "UTF-8")}")
            }

            Log.d(TAG, "🗑️ Passage en brouillon de la soumission #$serverId...")

            conn.outputStream.write(postData.toByteArray())

            val responseCode = conn.responseCode
            val stream = if (responseCode == 200) conn.inputStream else conn.errorStream
            val response = BufferedReader(InputStreamReader(stream)).use { it.readText() }

            Log.d(TAG, "SetDraft Response: $response")

            val json = JSONObject(response)

            if (json.getBoolean("success")) {
                val data = json.optJSONObject("data")
                Log.d(TAG, "✓ Soumission #$serverId passée en brouillon")

                // newStatus falls back to 'draft' only when data is missing; if data exists
                // without new_status, it is an empty string. oldStatus is null without data and an
                // empty string when data lacks the key.
                Result.success(StatusChangeResponse(
                    success = true,
                    serverId = serverId,
                    oldStatus = data?.optString("old_status"),
                    newStatus = data?.optString("new_status") ?: "draft",
                    message = json.getString("message")
                ))
            } else {
                Log.e(TAG, "✗ Échec changement statut #$serverId: ${json.getString("message")}")
                Result.failure(Exception(json.getString("message")))
            }

        } catch (e: Exception) {
            Log.e(TAG, "Erreur setSubmissionAsDraft: ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Mettre en brouillon plusieurs soumissions d'un coup
     */
    fun setSubmissionsAsDraftBatch(
        serverIds: List<Long>,
        deletedBy: String,
        reason: String = "Supprimé par superviseur"
    ): Result<BatchStatusChangeResponse> {
        // Applies the same draft change to many ids in one request. The counts use the same
        // fallbacks as updateModifiedSubmissionsBatch.
        return try {
            val url = URL("${getBaseUrl()}api_submission_status.php")
            val conn = url.openConnection() as HttpURLConnection

            conn.apply {
                requestMethod = "POST"
                connectTimeout = 60000 // 60s pour le batch
                readTimeout = 60000
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            }

            // The JSONArray built from the list keeps the ids in order; for example, [12, 15]
            // becomes '[12,15]' before URL encoding. An empty list still posts '[]'.
            val idsJson = org.json.JSONArray(serverIds)
            val postData = buildString {
                append("action=set_draft_batch")
                append("&server_ids=${URLEncoder.encode(idsJson.toString(), "UTF-8")}")
                append("&deleted_by=${URLEncoder.encode(deletedBy, "UTF-8")}")
                append("&reason=${URLEncoder.encode(reason, "UTF-8")}")
            }

            Log.d(TAG, "🗑️ Passage en brouillon de ${serverIds.size} soumissions...")

            conn.outputStream.write(postData.toByteArray())

            val responseCode = conn.responseCode
            val stream = if (responseCode == 200) conn.inputStream else conn.errorStream
            val response = BufferedReader(InputStreamReader(stream)).use { it.readText() }

            val json = JSONObject(response)

            if (json.getBoolean("success")) {
                val data = json.optJSONObject("data")
                // Without data, total is the number of ids sent and both counts are 0. With data
                // present, any missing count is 0.
                Result.success(BatchStatusChangeResponse(
                    success = true,
                    total = data?.optInt("total") ?: serverIds.size,
                    successCount = data?.optInt("success") ?: 0,
                    failedCount = data?.optInt("failed") ?: 0,
                    message = json.getString("message")
                ))
            } else {
                Result.failure(Exception(json.getString("message")))
            }

        } catch (e: Exception) {
            Log.e(TAG, "Erreur setSubmissionsAsDraftBatch: ${e.message}", e)
            Result.failure(e)
        }
    }
}
