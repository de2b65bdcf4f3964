/*
 * Uploads locally stored answer files to a sync server over form-encoded HTTP POSTs and turns each
 * JSON reply into a result object. The server base URL comes from the context saved by init, with
 * a fixed fallback. syncAllPendingFiles takes the pending list from FileStorageManager, asks the
 * server once to create directories for the submission, then calls uploadFile for each file in
 * turn. Each successful upload marks its file as synced, so failed files stay pending for the next
 * run.
 */
package com.ralrivo.karabayani.utils

import android.annotation.SuppressLint
import android.content.Context
import android.util.Base64
import android.util.Log
import com.ralrivo.karabayani.core.AppConfig
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object FileSyncService {

    private const val TAG = "FileSyncService"
    private const val UPLOAD_ENDPOINT = "upload-file.php"
    private const val CREATE_DIR_ENDPOINT = "create-directories.php"
    /**
     * Milliseconds, used as both the connect and read timeout of every request.
     */
    private const val TIMEOUT = 60000 // 60 secondes

    /**
     * Holds only the application context, never an activity; it stays null until init runs, and
     * until then getBaseUrl uses the fallback URL.
     */
    @SuppressLint("StaticFieldLeak")
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * The endpoint name is appended directly, so the base URL has to end with a slash for the
     * result to be a valid path.
     */
    private fun getBaseUrl(): String {
        return appContext?.let { AppConfig.getBaseUrl(it) } ?: "https://sync-server.example/backend/"
    }

    /**
     * serverPath and serverUrl are filled only on success; org.json optString gives an empty
     * string, not null, when the reply lacks the key.
     */
    data class SyncResult(
        val success: Boolean,
        val message: String,
        val serverPath: String? = null,
        val serverUrl: String? = null
    )

    /**
     * Each pending file adds exactly one entry to results, so totalFiles always equals
     * successCount plus failedCount.
     */
    data class BatchSyncResult(
        val totalFiles: Int,
        val successCount: Int,
        val failedCount: Int,
        val results: List<FileSyncResult>
    )

    data class FileSyncResult(
        val localPath: String,
        val success: Boolean,
        val serverPath: String? = null,
        val errorMessage: String? = null
    )

    /**
     * Initialise les répertoires sur le serveur pour une soumission
     */
    suspend fun initializeServerDirectories(submissionId: Long): SyncResult = withContext(Dispatchers.IO) {
        try {
            val endpoint = getBaseUrl() + CREATE_DIR_ENDPOINT
            val url = URL(endpoint)

            val connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT
                readTimeout = TIMEOUT
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }

            // The id is numeric, so it needs no URL encoding.
            val postData = "submission_id=$submissionId"

            OutputStreamWriter(connection.outputStream).use { writer ->
                writer.write(postData)
                writer.flush()
            }

            val responseCode = connection.responseCode
            // Any code other than 200 is read from the error stream, so a JSON error body still
            // reaches the parsing below and its message is kept.
            val stream = if (responseCode == 200) connection.inputStream else connection.errorStream
            val response = BufferedReader(InputStreamReader(stream)).use { it.readText() }

            Log.d(TAG, "Init directories response: $response")

            // Only text starting with a brace goes to JSONObject, so an HTML error page returns a
            // plain failure; a malformed body that does start with a brace throws JSONException,
            // which the catch below turns into a failure.
            if (response.trim().startsWith("{")) {
                val jsonResponse = JSONObject(response)
                val success = jsonResponse.optBoolean("success", false)

                if (success) {
                    SyncResult(
                        success = true,
                        message = jsonResponse.optString("message", "Répertoires créés"),
                        serverPath = jsonResponse.optString("base_path")
                    )
                } else {
                    SyncResult(
                        success = false,
                        message = jsonResponse.optString("message", "Erreur serveur")
                    )
                }
            } else {
                Log.e(TAG, "Réponse non-JSON: $response")
                SyncResult(success = false, message = "Erreur serveur: réponse invalide")
            }

        } catch (e: Exception) {
            // Any exception, network or parsing, becomes a failed SyncResult, so callers never see
            // a thrown Exception.
            Log.e(TAG, "Erreur init directories", e)
            SyncResult(success = false, message = "Erreur: ${e.message}")
        }
    }

    /**
     * Upload un fichier unique vers le serveur
     */
    suspend fun uploadFile(
        context: Context,
        filePath: String,
        submissionId: Long,
        questionId: String,
        fileType: FileStorageManager.FileType
    ): SyncResult = withContext(Dispatchers.IO) {
        try {
            // A missing file returns a failure before any network call.
            val file = File(filePath)
            if (!file.exists()) {
                return@withContext SyncResult(
                    success = false,
                    message = "Fichier non trouvé: $filePath"
                )
            }

            // Lire le fichier et encoder en Base64
            val base64Data = FileInputStream(file).use { inputStream ->
                val outputStream = ByteArrayOutputStream()
                // The whole file is read into memory in 8 KB chunks before encoding, then Base64
                // adds a third: a 30 MB video becomes a string of about 40 MB.
                val buffer = ByteArray(8192)
                var bytesRead: Int
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                }
                // NO_WRAP keeps the Base64 text on one line, so no line breaks enter the form
                // field.
                Base64.encodeToString(outputStream.toByteArray(), Base64.NO_WRAP)
            }

            val endpoint = getBaseUrl() + UPLOAD_ENDPOINT
            val url = URL(endpoint)

            val connection = url.openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                connectTimeout = TIMEOUT
                readTimeout = TIMEOUT
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            }

            // questionId, the file name and the Base64 data are URL-encoded, because Base64
            // contains plus, slash and equals signs that would otherwise be misread in a form
            // body; each of those grows to three characters. dirName is appended as is.
            val postData = buildString {
                append("submission_id=$submissionId")
                append("&question_id=${URLEncoder.encode(questionId, "UTF-8")}")
                append("&file_type=${fileType.dirName}")
                append("&file_name=${URLEncoder.encode(file.name, "UTF-8")}")
                append("&file_data=${URLEncoder.encode(base64Data, "UTF-8")}")
            }

            Log.d(TAG, "Uploading file: ${file.name} (${file.length()} bytes)")

            OutputStreamWriter(connection.outputStream).use { writer ->
                writer.write(postData)
                writer.flush()
            }

            val responseCode = connection.responseCode
            val stream = if (responseCode == 200) connection.inputStream else connection.errorStream
            val response = BufferedReader(InputStreamReader(stream)).use { it.readText() }

            Log.d(TAG, "Upload response: $response")

            if (response.trim().startsWith("{")) {
                val jsonResponse = JSONObject(response)
                val success = jsonResponse.optBoolean("success", false)

                // The file is marked synced only after the server confirms success, so every other
                // outcome leaves it in the pending list.
                if (success) {
                    // Marquer le fichier comme synchronisé
                    FileStorageManager.markAsSynced(context, filePath)

                    SyncResult(
                        success = true,
                        message = jsonResponse.optString("message", "Fichier uploadé"),
                        serverPath = jsonResponse.optString("file_path"),
                        serverUrl = jsonResponse.optString("file_url")
                    )
                } else {
                    SyncResult(
                        success = false,
                        message = jsonResponse.optString("message", "Erreur upload")
                    )
                }
            } else {
                Log.e(TAG, "Réponse non-JSON: $response")
                SyncResult(success = false, message = "Erreur serveur")
            }

        } catch (e: SocketTimeoutException) {
            Log.e(TAG, "Timeout upload", e)
            SyncResult(success = false, message = "Timeout - le fichier est peut-être trop volumineux")
        } catch (e: OutOfMemoryError) {
            // The copies above don't fit in memory (a long video): the file stays pending.
            Log.e(TAG, "OutOfMemoryError upload $filePath - fichier trop volumineux", e)
            SyncResult(success = false, message = "Fichier trop volumineux")
        } catch (e: Exception) {
            Log.e(TAG, "Erreur upload", e)
            SyncResult(success = false, message = "Erreur: ${e.message}")
        }
    }

    /**
     * Synchronise tous les fichiers en attente
     */
    suspend fun syncAllPendingFiles(
        context: Context,
        submissionId: Long,
        onProgress: ((current: Int, total: Int) -> Unit)? = null
    ): BatchSyncResult = withContext(Dispatchers.IO) {
        // Uploads run one after another on the IO dispatcher, so onProgress is called on that
        // background thread, and UI updates need their own switch to the main thread.
        val pendingFiles = FileStorageManager.getPendingSyncFiles(context)
        val totalFiles = pendingFiles.size

        // With nothing pending, no request is made at all, not even the directory setup.
        if (totalFiles == 0) {
            return@withContext BatchSyncResult(0, 0, 0, emptyList())
        }

        // Initialiser les répertoires sur le serveur
        val initResult = initializeServerDirectories(submissionId)
        // A failed directory setup is only logged; the uploads are still attempted and may succeed
        // or fail on their own.
        if (!initResult.success) {
            Log.w(TAG, "Impossible d'initialiser les répertoires serveur: ${initResult.message}")
        }

        var successCount = 0
        var failedCount = 0
        val results = mutableListOf<FileSyncResult>()

        for ((index, file) in pendingFiles.withIndex()) {
            // Progress is 1-based and reported before each upload: with three files the calls are
            // (1, 3), (2, 3), (3, 3).
            onProgress?.invoke(index + 1, totalFiles)

            // Déterminer le type de fichier basé sur le répertoire parent
            val fileType = when {
                file.parentFile?.name == "images" -> FileStorageManager.FileType.IMAGE
                file.parentFile?.name == "videos" -> FileStorageManager.FileType.VIDEO
                file.parentFile?.name == "audio" -> FileStorageManager.FileType.AUDIO
                file.parentFile?.name == "documents" -> FileStorageManager.FileType.DOCUMENT
                file.parentFile?.name == "signatures" -> FileStorageManager.FileType.SIGNATURE
                file.extension.lowercase() in listOf("jpg", "jpeg", "png", "gif", "webp") -> FileStorageManager.FileType.IMAGE
                file.extension.lowercase() in listOf("mp4", "mov", "avi", "webm") -> FileStorageManager.FileType.VIDEO
                file.extension.lowercase() in listOf("mp3", "m4a", "wav", "ogg") -> FileStorageManager.FileType.AUDIO
                else -> FileStorageManager.FileType.DOCUMENT
            }

            // Extraire l'ID de question du nom de fichier
            val questionId = file.nameWithoutExtension.substringBefore("_")

            val result = uploadFile(
                context = context,
                filePath = file.absolutePath,
                submissionId = submissionId,
                questionId = questionId,
                fileType = fileType
            )

            // The result's message is kept as the error text, so the reason for a failed file is
            // not lost.
            if (result.success) {
                successCount++
                results.add(FileSyncResult(file.absolutePath, true, result.serverPath))
            } else {
                failedCount++
                results.add(FileSyncResult(file.absolutePath, false, errorMessage = result.message))
            }
        }

        BatchSyncResult(totalFiles, successCount, failedCount, results)
    }

    /**
     * Vérifie s'il y a des fichiers en attente
     */
    fun hasPendingFiles(context: Context): Boolean {
        // Counts through FileStorageManager, without reading the file list or touching the
        // network.
        return FileStorageManager.getPendingSyncCount(context) > 0
    }

    /**
     * Obtient le nombre de fichiers en attente
     */
    fun getPendingCount(context: Context): Int {
        return FileStorageManager.getPendingSyncCount(context)
    }
}
