/*
 * Collects the media files referenced by a form submission's JSON answers, uploads each to the
 * server's upload-file.php script and rewrites the answers with the returned server paths.
 * uploadAllFiles drives it: extractFilesFromSubmission turns fields into FileUploadData,
 * uploadFile picks a transport per file (chunked multipart read from disk for videos over 2 MB,
 * in-memory multipart above 512000 bytes, URL-encoded base64 otherwise, with a base64 fallback
 * after a 406), parseUploadResponse reads each reply and replaceFileUrisWithServerPaths writes
 * successful paths back. init must run first for the configured base URL to be used. All network
 * calls block, so they belong off Android's main thread.
 */
package com.ralrivo.karabayani.data.remote

import android.net.Uri
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ralrivo.karabayani.core.AppConfig
import com.ralrivo.karabayani.data.models.SelectedFile
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Gestionnaire d'upload des fichiers (images, vidéos, audio) vers le serveur
 *
 * - Gestion OutOfMemory pour les gros fichiers (jusqu'à 100 Mo)
 * - Timeouts adaptatifs selon la taille du fichier
 * - Streaming au lieu de charger tout en mémoire pour les grosses vidéos
 */
object FileSyncManager {

    private const val TAG = "FileSyncManager"

    // Contexte applicatif utilisé pour construire l'URL d'upload depuis AppConfig
    private var appContext: android.content.Context? = null

    /**
     * Keeps the application context rather than the one passed in, so this long-lived singleton
     * holds no Activity; calling it again just replaces the stored value.
     */
    fun init(context: android.content.Context) {
        appContext = context.applicationContext
    }

    /**
     * Reads appContext on every call, so an init made after earlier uploads still takes effect for
     * later ones. The AppConfig base URL is joined to the script name with no separator added, so
     * it has to end with one. Without init the built-in default endpoint is used.
     */
    private fun getUploadUrl(): String {
        val context = appContext
        return if (context != null) {
            "${AppConfig.getBaseUrl(context)}upload-file.php"
        } else {
            // Fallback vers l'URL par défaut
            "https://backend.example/api/upload-file.php"
        }
    }

    // ✅ Timeouts adaptatifs selon la taille du fichier
    private const val BASE_TIMEOUT = 60000           // 60 secondes de base
    /**
     * Added once per whole megabyte: calculateTimeout divides by 1048576 with integer division, so
     * a 1.9 MB file earns one step, 60000 + 45000 = 105000 ms.
     */
    private const val TIMEOUT_PER_MB = 45000         // 45 secondes supplémentaires par Mo
    /**
     * The cap is reached from 19 whole megabytes up: 60000 + 19 × 45000 = 915000 ms is cut to
     * 900000 ms, while 18 MB gives 870000 ms.
     */
    private const val MAX_TIMEOUT = 900000           // 15 minutes maximum

    /**
     * Data class pour les résultats d'upload
     */
    data class FileUploadResult(
        val success: Boolean,
        val fieldId: String,
        val fileName: String,
        val serverPath: String? = null,
        val error: String? = null
    )

    /**
     * Data class pour les fichiers à uploader
     */
    data class FileUploadData(
        val fieldId: String,
        val file: SelectedFile,
        val fileContent: ByteArray,
        // Chemin local du fichier pour le streaming (évite de charger en mémoire)
        val localFilePath: String? = null
    )

    /**
     * Extrait les fichiers (URI, chemin local, base64) du JSON de soumission
     * @param context Context Android (requis pour lire les fichiers via content URI)
     * @param jsonData JSON string des réponses
     * @return Liste des fichiers à uploader
     */
    fun extractFilesFromSubmission(
        context: android.content.Context,
        jsonData: String
    ): List<FileUploadData> {
        /**
         * Gathers entries from every field in key iteration order; one field can add several
         * entries (one per list element) or none at all.
         */
        val files = mutableListOf<FileUploadData>()

        Log.d(TAG, "━━━ Extraction des fichiers ━━━")
        Log.d(TAG, "JSON (500 premiers chars): ${jsonData.take(500)}")

        try {
            // If the whole answer string is not a JSON object, the outer catch logs it and the
            // method returns what was gathered so far, here an empty list.
            val json = JSONObject(jsonData)
            val keys = json.keys()

            Log.d(TAG, "Nombre de champs: ${json.length()}")

            while (keys.hasNext()) {
                val fieldId = keys.next()
                val value = json.opt(fieldId)

                // Log chaque champ pour debug
                val valueStr = value?.toString() ?: "null"
                val valuePreview = if (valueStr.length > 200) valueStr.take(200) + "..." else valueStr
                Log.d(TAG, "📋 Champ '$fieldId': type=${value?.javaClass?.simpleName}, preview=$valuePreview")

                // ✅ Cas 1: Liste JSON de fichiers sélectionnés (SelectedFile avec "uri")
                if (value is String && value.startsWith("[") && value.contains("\"uri\"")) {
                    try {
                        // Case 1 only fires on a string that starts with '[' and contains the text
                        // "uri"; a value already stored as a JSONArray matches no case and is
                        // skipped. Gson maps each element onto SelectedFile, and a parse error
                        // drops the whole field through the catch below.
                        val filesList = Gson().fromJson<List<SelectedFile>>(
                            value,
                            object : TypeToken<List<SelectedFile>>() {}.type
                        )

                        for (selectedFile in filesList) {
                            // ✅ Format URI: content:// ou file://
                            val fileContent = readFileFromUri(context, Uri.parse(selectedFile.uri))
                            // An unreadable URI skips just that element; the other elements of the
                            // same list are still read.
                            if (fileContent != null) {
                                // URI entries carry no localFilePath, so uploadFile sends them
                                // from memory, by multipart or base64 depending on their size.
                                files.add(FileUploadData(fieldId, selectedFile, fileContent))
                                Log.d(TAG, "✓ Fichier URI extrait: ${selectedFile.fileName}")
                            } else {
                                Log.w(TAG, "✗ Impossible de lire le fichier URI: ${selectedFile.fileName}")
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Erreur parsing fichiers URI pour $fieldId: ${e.message}")
                    }
                }
                // ✅ Cas 2: Champ value est une String JSON avec format fichier
                else if (value is String && value.startsWith("{")) {
                    try {
                        // Case 2 handles an object serialized as text: it is reparsed and handed
                        // to the same helper as case 3, so both accept the same three layouts.
                        val fileJson = JSONObject(value)
                        extractFileFromJsonObject(context, fieldId, fileJson, files)
                    } catch (e: Exception) {
                        Log.e(TAG, "Erreur parsing JSON string pour $fieldId: ${e.message}")
                    }
                }
                // ✅ Cas 3: Champ value est directement un JSONObject
                else if (value is JSONObject) {
                    // extractFileFromJsonObject catches its own errors, so a bad object here does
                    // not stop the loop over the remaining fields.
                    extractFileFromJsonObject(context, fieldId, value, files)
                }
                // ✅ Cas 4: String base64 pure (image, vidéo, etc.)
                else if (value is String && isBase64Media(value)) {
                    try {
                        // A data URI such as "data:image/png;base64,XXXX" keeps only what follows
                        // the first comma; bare base64 is used as it is.
                        val base64Raw = if (value.contains(",")) value.substringAfter(",") else value
                        // The MIME type is detected on the full value, prefix included, so the
                        // data URI header is still visible to detectMimeType.
                        val mimeType = detectMimeType(value)
                        val extension = getExtensionFromMimeType(mimeType)
                        // Example: field "q7" holding a PNG data URI becomes "q7_<millis>.png"; a
                        // type with no mapping gets the "bin" extension.
                        val fileName = "${fieldId}_${System.currentTimeMillis()}.$extension"

                        // ✅ Décoder avec Android Base64
                        val bytes = Base64.decode(base64Raw, Base64.DEFAULT)

                        val selectedFile = SelectedFile(
                            uri = "base64://$fieldId",
                            fileName = fileName,
                            mimeType = mimeType,
                            fileSize = bytes.size.toLong()
                        )
                        files.add(FileUploadData(fieldId, selectedFile, bytes))
                        Log.d(TAG, "✓ Fichier base64 direct extrait: $fileName (${bytes.size} bytes)")
                    } catch (e: Exception) {
                        // Reached when Base64.decode rejects malformed input with
                        // IllegalArgumentException; the field is skipped and the loop moves on.
                        Log.e(TAG, "Erreur extraction base64 direct pour $fieldId: ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            // Only a parse failure of the top-level JSON or an error escaping the per-case catches
            // lands here; entries already collected are kept and returned.
            Log.e(TAG, "Erreur extraction fichiers: ${e.message}")
        }

        Log.d(TAG, "Total fichiers extraits: ${files.size}")
        return files
    }

    /**
     * Helper pour extraire un fichier d'un JSONObject
     * Supporte 3 formats:
     * 1. {"localPath": "...", "filename": "...", "mimeType": "...", "size": 123}
     * 2. {"local_path": "...", "file_name": "...", "file_type": "...", "file_size": 123}
     * 3. {"type": "...", "filename": "...", "data": "base64..."}
     */
    private fun extractFileFromJsonObject(
        context: android.content.Context,
        fieldId: String,
        fileJson: JSONObject,
        files: MutableList<FileUploadData>
    ) {
        // Keys are tested in a fixed order, localPath, then local_path, then data, so an object
        // carrying several of them is read by the first matching layout only. An object with none
        // of these keys adds nothing and logs nothing beyond the debug dump.
        try {
            // ✅ LOG: Afficher le contenu complet du JSON pour debug
            val jsonStr = fileJson.toString()
            Log.d(TAG, "🔍 extractFileFromJsonObject pour '$fieldId':")
            Log.d(TAG, "   JSON complet: ${jsonStr.take(300)}${if (jsonStr.length > 300) "..." else ""}")

            // ✅ Format camelCase: {"localPath": "/storage/...", "filename": "xxx.mp4", "mimeType": "video/mp4", "size": 123}
            if (fileJson.has("localPath")) {
                val localPath = fileJson.optString("localPath", "")
                val fileName = fileJson.optString("filename", "file_$fieldId")
                val mimeType = fileJson.optString("mimeType", "application/octet-stream")
                // size from the JSON is only a fallback for the recorded fileSize; the streaming
                // check and streamed entries use the length measured on disk.
                val fileSize = fileJson.optLong("size", 0)

                Log.d(TAG, "   📁 Format localPath:")
                Log.d(TAG, "      localPath = '$localPath'")
                Log.d(TAG, "      filename = '$fileName'")
                Log.d(TAG, "      mimeType = '$mimeType'")
                Log.d(TAG, "      size = $fileSize")

                if (localPath.isEmpty()) {
                    Log.e(TAG, "   ❌ ERREUR: localPath est VIDE!")
                    return
                }

                val file = File(localPath)
                Log.d(TAG, "      File.exists() = ${file.exists()}")
                Log.d(TAG, "      File.canRead() = ${file.canRead()}")
                Log.d(TAG, "      File.length() = ${file.length()}")
                Log.d(TAG, "      File.absolutePath = ${file.absolutePath}")

                var actualFile = file
                // The stored absolute path can be stale; the fallback searches the app's external
                // files folder by file name, and keeps the original File when nothing matches so
                // the exists check below still fails.
                if (!file.exists()) {
                    Log.w(TAG, "   ⚠️ Fichier non trouvé à: $localPath")
                    Log.d(TAG, "   🔍 Recherche alternative du fichier...")
                    // Chercher le fichier dans le stockage de l'application
                    actualFile = findFileInAppStorage(context, fileName) ?: file
                    if (!actualFile.exists()) {
                        Log.e(TAG, "   ❌ ERREUR: Fichier NON TROUVÉ: $fileName")
                        // Before giving up, up to ten entries of the original folder are logged,
                        // to compare the expected name with what is actually there.
                        val parentDir = file.parentFile
                        if (parentDir != null && parentDir.exists()) {
                            val filesInDir = parentDir.listFiles()
                            Log.d(TAG, "   📂 Fichiers dans ${parentDir.absolutePath}:")
                            filesInDir?.take(10)?.forEach { f ->
                                Log.d(TAG, "      - ${f.name} (${f.length()} bytes)")
                            }
                        }
                        return
                    }
                    Log.d(TAG, "   ✅ Fichier trouvé à: ${actualFile.absolutePath}")
                }

                // Existence does not imply read access, so a file the app cannot open is dropped
                // here instead of failing later inside readFileFromPath.
                if (!actualFile.canRead()) {
                    Log.e(TAG, "   ❌ ERREUR: Fichier non LISIBLE: ${actualFile.absolutePath}")
                    return
                }

                // Size and path come from the resolved file, which may be the fallback copy, not
                // from the JSON.
                val actualSize = actualFile.length()
                val actualPath = actualFile.absolutePath

                // Les vidéos de plus de 2 Mo ne sont pas chargées en mémoire (upload en streaming)
                val isVideo = mimeType.startsWith("video/")
                // The threshold is 2 × 1024 × 1024 = 2097152 bytes: a 3 MB video streams from
                // disk, while a 1.5 MB video or a non-video of any size is read into memory, where
                // readFileFromPath refuses anything above 100 MB.
                if (isVideo && actualSize > 2 * 1024 * 1024L) {
                    Log.d(TAG, "   🎬 Vidéo ${actualSize / 1024 / 1024}MB → mode STREAMING")
                    val selectedFile = SelectedFile(
                        uri = "file://$actualPath",
                        fileName = fileName,
                        mimeType = mimeType,
                        fileSize = actualSize
                    )
                    // An empty byte array together with a path is the pair uploadFile tests to
                    // choose streaming; both are needed, since an empty array with no path is
                    // rejected in uploadAllFiles.
                    files.add(FileUploadData(fieldId, selectedFile, ByteArray(0), actualPath))
                    Log.d(TAG, "   ✅ Fichier ajouté en mode streaming")
                    return
                }

                // Non-streamed files are read whole; a null result (missing, over 100 MB, out of
                // memory or an I/O error) means this field adds nothing.
                val fileContent = readFileFromPath(actualPath)
                if (fileContent != null) {
                    // The JSON size wins when positive, otherwise the measured length; the upload
                    // itself relies on fileContent.size, not on this value.
                    val selectedFile = SelectedFile(
                        uri = "file://$actualPath",
                        fileName = fileName,
                        mimeType = mimeType,
                        fileSize = if (fileSize > 0) fileSize else actualSize
                    )
                    files.add(FileUploadData(fieldId, selectedFile, fileContent))
                    Log.d(TAG, "   ✅ Fichier chargé en mémoire: ${fileContent.size} bytes")
                } else {
                    Log.e(TAG, "   ❌ ERREUR: Lecture échouée pour: $actualPath")
                }
            }
            // ✅ Format snake_case: {"local_path": "...", "file_name": "...", "file_type": "...", "file_size": ...}
            else if (fileJson.has("local_path")) {
                // The snake_case layout takes a simpler path than the camelCase one: no fallback
                // search, no readability check and no streaming, so a large video here is read
                // fully into memory.
                val localPath = fileJson.optString("local_path", "")
                val fileName = fileJson.optString("file_name", "file_$fieldId")
                // Mapper file_type vers mimeType
                val fileType = fileJson.optString("file_type", "")
                // file_type is a category, not a MIME type, so each category gets one fixed MIME
                // type: every image is labelled image/jpeg and every video video/mp4 whatever its
                // real format. getFileTypeFromMime maps these back to the same category words for
                // the server.
                val mimeType = when (fileType) {
                    "images" -> "image/jpeg"
                    "videos" -> "video/mp4"
                    "audio" -> "audio/mpeg"
                    "documents" -> "application/octet-stream"
                    else -> "application/octet-stream"
                }
                val fileSize = fileJson.optLong("file_size", 0)

                // An empty local_path is skipped without any log line, unlike in the camelCase
                // branch.
                if (localPath.isNotEmpty()) {
                    val file = File(localPath)
                    if (file.exists()) {
                        // ✅ Lire le contenu du fichier en bytes
                        val fileContent = readFileFromPath(localPath)
                        if (fileContent != null) {
                            val selectedFile = SelectedFile(
                                uri = "file://$localPath",
                                fileName = fileName,
                                mimeType = mimeType,
                                fileSize = if (fileSize > 0) fileSize else file.length()
                            )
                            files.add(FileUploadData(fieldId, selectedFile, fileContent))
                            Log.d(TAG, "✓ Fichier local extrait (local_path): $fileName (${fileContent.size} bytes)")
                        } else {
                            Log.w(TAG, "✗ Impossible de lire le fichier local: $localPath")
                        }
                    } else {
                        Log.w(TAG, "✗ Fichier local non trouvé: $localPath")
                    }
                }
            }
            // ✅ ANCIEN FORMAT: Base64 (compatibilité)
            // Format: {"data": "base64string...", "filename": "xxx.png", "mimeType": "image/png"}
            else if (fileJson.has("data")) {
                val base64Data = fileJson.optString("data", "")
                val fileName = fileJson.optString("filename", "file_$fieldId")
                // The default is computed before optString runs, so detectMimeType scans the data
                // even when mimeType is present; its result is used only when the key is missing.
                val mimeType = fileJson.optString("mimeType", detectMimeType(base64Data))

                // A string of 100 characters or fewer is skipped silently, the same minimum length
                // that isBase64Media applies to bare values.
                if (base64Data.isNotEmpty() && base64Data.length > 100) {
                    // ✅ Décoder le base64 avec Android Base64
                    try {
                        // Malformed base64 throws IllegalArgumentException, which the inner
                        // OutOfMemoryError handler does not catch; it falls through to the outer
                        // Exception catch.
                        val bytes = Base64.decode(base64Data, Base64.DEFAULT)
                        val selectedFile = SelectedFile(
                            uri = "base64://$fieldId",
                            fileName = fileName,
                            mimeType = mimeType,
                            fileSize = bytes.size.toLong()
                        )
                        files.add(FileUploadData(fieldId, selectedFile, bytes))
                        Log.d(TAG, "✓ Fichier base64 extrait: $fileName (${bytes.size} bytes)")
                    } catch (e: OutOfMemoryError) {
                        Log.e(TAG, "OutOfMemoryError décodage base64 pour $fieldId", e)
                        // System.gc is only a request to the runtime; the field is simply dropped.
                        System.gc()
                    }
                }
            }
        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own handler to keep
            // one huge field from ending the whole extraction.
            Log.e(TAG, "OutOfMemoryError extraction fichier pour $fieldId", e)
            System.gc()
        } catch (e: Exception) {
            Log.e(TAG, "Erreur extraction fichier pour $fieldId: ${e.message}")
        }
    }

    /**
     * Lit un fichier à partir d'un chemin et retourne son contenu en bytes
     */
    private fun readFileFromPath(filePath: String): ByteArray? {
        // Returns null rather than throwing in each failure case, which lets callers treat a
        // missing, oversized or unreadable file alike.
        return try {
            val file = File(filePath)
            if (!file.exists()) {
                Log.w(TAG, "Fichier non trouvé: $filePath")
                return null
            }

            // ✅ Limite de taille pour éviter OutOfMemory
            val maxSize = 100 * 1024 * 1024L // 100 Mo max
            // The cap is 100 × 1024 × 1024 = 104857600 bytes; a file of exactly that size is still
            // read.
            if (file.length() > maxSize) {
                Log.e(TAG, "Fichier trop volumineux: ${file.length()} bytes (max $maxSize)")
                return null
            }

            // The file is copied through an 8 KB buffer into a growing ByteArrayOutputStream, and
            // toByteArray makes one more full copy, so peak memory is at least twice the file
            // size.
            file.inputStream().use { inputStream ->
                val outputStream = ByteArrayOutputStream()
                val buffer = ByteArray(8 * 1024) // 8 Ko buffer
                var bytesRead: Int
                // read returns -1 only at end of stream; the also block stores the count before
                // the comparison, and only bytesRead bytes of the buffer are written.
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                }
                outputStream.toByteArray()
            }
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "OutOfMemoryError lecture fichier $filePath", e)
            System.gc()
            null
        } catch (e: Exception) {
            Log.e(TAG, "Erreur lecture fichier $filePath: ${e.message}")
            null
        }
    }

    /**
     * Détecte le MIME type depuis une chaîne base64
     */
    private fun detectMimeType(base64Data: String): String {
        // Branches are checked top to bottom and the first match wins. A data URI is recognised by
        // its header, bare base64 by its leading characters, the same prefixes isBase64Media
        // lists. Any data:video header maps to video/mp4 and any data:audio header to audio/mpeg,
        // so "data:video/webm;..." is labelled video/mp4. Only an unknown data: header reaches the
        // fallback, which returns the text between "data:" and the first semicolon, for example
        // "text/plain".
        return when {
            base64Data.startsWith("data:image/jpeg") || base64Data.startsWith("/9j/") -> "image/jpeg"
            base64Data.startsWith("data:image/png") || base64Data.startsWith("iVBOR") -> "image/png"
            base64Data.startsWith("data:image/gif") || base64Data.startsWith("R0lGO") -> "image/gif"
            base64Data.startsWith("data:image/webp") || base64Data.startsWith("UklGR") -> "image/webp"
            base64Data.startsWith("data:video/mp4") || base64Data.startsWith("AAAA") ||
                base64Data.startsWith("data:video") -> "video/mp4"
            base64Data.startsWith("data:audio/mpeg") || base64Data.startsWith("//uQ") ||
                base64Data.startsWith("SUQz") || base64Data.startsWith("data:audio") -> "audio/mpeg"
            base64Data.startsWith("data:application/pdf") || base64Data.startsWith("JVBER") -> "application/pdf"

            // Fallback - extraire le type depuis le préfixe data:
            base64Data.startsWith("data:") -> base64Data.substringAfter("data:").substringBefore(";")

            else -> "application/octet-stream"
        }
    }

    /**
     * Retourne l'extension fichier pour un MIME type donné
     */
    private fun getExtensionFromMimeType(mimeType: String): String {
        // Only these MIME types get a real extension; anything else, including a type returned by
        // the data: fallback such as text/plain, yields "bin".
        return when (mimeType) {
            "image/jpeg" -> "jpg"
            "image/png" -> "png"
            "image/gif" -> "gif"
            "image/webp" -> "webp"
            "video/mp4" -> "mp4"
            "video/3gpp" -> "3gp"
            "audio/mpeg" -> "mp3"
            "audio/mp4" -> "m4a"
            "application/pdf" -> "pdf"
            else -> "bin"
        }
    }

    /**
     * Vérifie si une chaîne est du contenu média base64
     */
    private fun isBase64Media(value: String): Boolean {
        // Strings under 100 characters are never treated as media, which keeps short answers that
        // happen to begin with one of these prefixes out of case 4. Data URIs are accepted only
        // for image, video, audio and PDF types.
        if (value.length < 100) return false

        // Formats MIME avec data URI
        if (value.startsWith("data:image") ||
            value.startsWith("data:video") ||
            value.startsWith("data:audio") ||
            value.startsWith("data:application/pdf")) return true

        // Préfixes base64 pur
        return value.startsWith("/9j/") ||    // JPEG
               value.startsWith("iVBOR") ||   // PNG
               value.startsWith("R0lGO") ||   // GIF
               value.startsWith("UklGR") ||   // WebP
               value.startsWith("AAAA") ||    // MP4
               value.startsWith("JVBER") ||   // PDF
               value.startsWith("//uQ") ||    // MP3
               value.startsWith("SUQz")       // ID3
    }

    /**
     * Lit le contenu d'un fichier depuis son URI
     */
    private fun readFileFromUri(context: android.content.Context, uri: Uri): ByteArray? {
        // openInputStream can return null, in which case use is skipped and null is returned.
        // Unlike readFileFromPath there is no size check before reading; an OutOfMemoryError
        // during the copy is caught and also gives null.
        return try {
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                val outputStream = ByteArrayOutputStream()
                val buffer = ByteArray(8 * 1024) // 8 Ko buffer
                var bytesRead: Int
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                }
                outputStream.toByteArray()
            }
        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "OutOfMemoryError lecture fichier $uri - fichier trop volumineux", e)
            System.gc() // Suggérer garbage collection
            null
        } catch (e: Exception) {
            Log.e(TAG, "Erreur lecture fichier $uri: ${e.message}")
            null
        }
    }

    /**
     * Upload un seul fichier vers le serveur
     * Utilise le streaming pour les fichiers non chargés en mémoire
     * @param fileData Données du fichier à uploader
     * @param formId ID du formulaire
     * @param agentId ID de l'agent
     * @param submissionId ID de la soumission
     * @return Résultat de l'upload
     */
    @Throws(InterruptedException::class)
    fun uploadFile(
        fileData: FileUploadData,
        formId: Int,
        agentId: Int,
        submissionId: Long
    ): FileUploadResult {
        // ✅ Si fichier local existe et contenu non chargé, utiliser streaming
        if (fileData.localFilePath != null && fileData.fileContent.isEmpty()) {
            // Le fichier n'a pas été chargé en mémoire, utiliser streaming
            val file = File(fileData.localFilePath)
            // The path is checked again at upload time because the file can be removed between
            // extraction and upload.
            if (!file.exists()) {
                Log.e(TAG, "❌ Fichier vidéo non trouvé: ${fileData.localFilePath}")
                return FileUploadResult(
                    success = false,
                    fieldId = fileData.fieldId,
                    fileName = fileData.file.fileName,
                    error = "Fichier vidéo non trouvé"
                )
            }

            val fileSizeMB = file.length() / (1024.0 * 1024.0)
            // file.length() is converted to Int to reuse calculateTimeout; a 20 MB video, for
            // instance, gets the 900000 ms cap.
            val timeout = calculateTimeout(file.length().toInt().coerceAtMost(Int.MAX_VALUE))

            Log.d(TAG, "📤 Upload STREAMING: ${fileData.file.fileName}")
            Log.d(TAG, "   Taille: ${"%.2f".format(fileSizeMB)} MB")
            Log.d(TAG, "   Timeout: ${timeout/1000} secondes")

            // Streamed files skip the size switch below and go to chunked multipart first.
            return uploadFileStreaming(fileData, formId, agentId, submissionId, timeout)
        }

        val fileSizeBytes = fileData.fileContent.size
        val fileSizeMB = fileSizeBytes / (1024.0 * 1024.0)
        val timeout = calculateTimeout(fileSizeBytes)

        Log.d(TAG, "📤 Upload fichier: ${fileData.file.fileName}")
        Log.d(TAG, "   Taille: ${"%.2f".format(fileSizeMB)} MB")
        Log.d(TAG, "   Type: ${fileData.file.mimeType}")
        // The switch sits at 500 × 1024 = 512000 bytes: a file of exactly 512000 bytes goes as
        // base64, one of 512001 bytes as multipart.
        Log.d(TAG, "   Timeout: ${timeout/1000} secondes")

        // ✅ Choisir la méthode selon la taille
        // <= 500 KB → Base64
        // > 500 KB → Multipart binaire
        return if (fileSizeBytes > 500 * 1024) {
            Log.d(TAG, "   Méthode: Multipart")
            uploadFileMultipart(fileData, formId, agentId, submissionId, timeout)
        } else {
            Log.d(TAG, "   Méthode: Base64")
            uploadFileBase64(fileData, formId, agentId, submissionId, timeout)
        }
    }

    /**
     * Upload streaming pour fichiers volumineux
     * Utilise du chunked encoding pour éviter OutOfMemory
     * Sur échec (406 = WAF bloque multipart), essaie base64 chunked
     */
    @Throws(InterruptedException::class)
    private fun uploadFileStreaming(
        fileData: FileUploadData,
        formId: Int,
        agentId: Int,
        submissionId: Long,
        timeout: Int
    ): FileUploadResult {
        // Two attempts in total, with a 2 second pause between them and none after the last.
        val maxRetries = 2
        var lastError: String? = null

        for (attempt in 1..maxRetries) {
            Log.d(TAG, "🎬 Tentative $attempt/$maxRetries - Upload streaming: ${fileData.file.fileName}")

            val result = attemptStreamingUpload(fileData, formId, agentId, submissionId, timeout)

            if (result.success) {
                return result
            }

            // Only the error text from attemptStreamingUpload or parseUploadResponse is inspected;
            // a failure carrying no message is recorded as an unknown error.
            lastError = result.error ?: "Erreur inconnue"
            Log.w(TAG, "   ⚠️ Échec tentative $attempt: $lastError")

            // ✅ Si erreur 406 (ModSecurity/WAF) → basculer immédiatement vers base64 chunked
            if (lastError?.contains("406") == true) {
                // A parseUploadResponse failure for status 406 reads "Erreur HTTP 406: ...", so
                // this match switches to the form-encoded base64 upload at once, without using the
                // second attempt. The match is on the text, so any error message containing 406
                // takes this path.
                Log.w(TAG, "   🛡️ Erreur 406 détectée - ModSecurity/WAF bloque probablement le multipart")
                Log.w(TAG, "   🔄 Basculement vers upload base64 en mode chunks...")
                return uploadVideoAsBase64Chunked(fileData, formId, agentId, submissionId, timeout)
            }

            // Thread.sleep throws InterruptedException, which the @Throws declarations pass on; an
            // interrupt here ends the retries by throwing out of the upload.
            if (attempt < maxRetries) {
                Thread.sleep(2000)
            }
        }

        // Only reached when both attempts failed without a 406.
        return FileUploadResult(
            success = false,
            fieldId = fileData.fieldId,
            fileName = fileData.file.fileName,
            error = "Échec après $maxRetries tentatives: $lastError"
        )
    }

    /**
     * Tentative unique d'upload streaming
     */
    private fun attemptStreamingUpload(
        fileData: FileUploadData,
        formId: Int,
        agentId: Int,
        submissionId: Long,
        timeout: Int
    ): FileUploadResult {
        var conn: HttpURLConnection? = null
        // The boundary embeds the current time in milliseconds, so each attempt gets a new one;
        // multipart parsing requires that it not occur inside the file bytes.
        val boundary = "----KarabayaniStream${System.currentTimeMillis()}"
        val lineEnd = "\r\n"
        val twoHyphens = "--"

        // ✅ Lire directement le fichier local au lieu de fileContent
        val localFile = File(fileData.localFilePath!!)

        try {
            Log.d(TAG, "   📁 Fichier: ${localFile.absolutePath}")
            Log.d(TAG, "   📊 Taille: ${localFile.length() / 1024}KB")

            val url = URL(getUploadUrl())
            conn = url.openConnection() as HttpURLConnection

            // ✅ Configuration pour streaming
            conn.apply {
                requestMethod = "POST"
                // The connect timeout is a fixed 30 s; only the read timeout grows with the file
                // size.
                connectTimeout = 30000
                readTimeout = timeout
                doOutput = true
                doInput = true
                // setChunkedStreamingMode below has to be set before the output stream is opened;
                // it makes the connection send the body in 16384-byte chunks as it is written
                // instead of buffering it all to compute Content-Length.
                useCaches = false
                // ✅ IMPORTANT: Mode chunked pour éviter de charger tout en mémoire
                setChunkedStreamingMode(16384) // 16 Ko par chunk
            }

            // ✅ Headers
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            conn.setRequestProperty("Connection", "Keep-Alive")
            conn.setRequestProperty("Cache-Control", "no-cache")
            conn.setRequestProperty("User-Agent", "Karabayani-Android/1.0")
            conn.setRequestProperty("Accept", "*/*")
            Log.d(TAG, "   📡 Headers:")
            Log.d(TAG, "      Content-Type: multipart/form-data; boundary=$boundary")
            Log.d(TAG, "      User-Agent: Karabayani-Android/1.0")

            // ✅ Utiliser OutputStream directement (streaming)
            val outputStream = conn.outputStream
            // writer and outputStream wrap the same connection stream: text parts go through
            // writer.writeBytes and the file bytes through outputStream directly.
            val writer = java.io.DataOutputStream(outputStream)

            // Écrire les champs (petite taille)
            writeFormField(writer, boundary, "submission_id", submissionId.toString())
            // The six text fields come first, so the server receives the ids and names before the
            // file part.
            writeFormField(writer, boundary, "question_id", fileData.fieldId)
            writeFormField(writer, boundary, "form_id", formId.toString())
            writeFormField(writer, boundary, "agent_id", agentId.toString())
            writeFormField(writer, boundary, "file_type", getFileTypeFromMime(fileData.file.mimeType))
            writeFormField(writer, boundary, "file_name", fileData.file.fileName)

            // ✅ Header du fichier
            writer.writeBytes("$twoHyphens$boundary$lineEnd")
            // writeBytes keeps only the low byte of each char, so the file name in this header is
            // sent one byte per char, unlike writeFormField values which are UTF-8 encoded.
            writer.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"${fileData.file.fileName}\"$lineEnd")
            writer.writeBytes("Content-Type: ${fileData.file.mimeType}$lineEnd")
            writer.writeBytes("Content-Transfer-Encoding: binary$lineEnd")
            writer.writeBytes(lineEnd)
            // Flushing here keeps the part headers ahead of the raw file bytes written straight to
            // outputStream.
            writer.flush()

            // ✅ Streaming du contenu fichier (16 Ko par chunk pour éviter OutOfMemory)
            var bytesSent: Long = 0
            val totalBytes = localFile.length()
            val bufferSize = 16 * 1024 // 16 Ko

            var lastProgressPercent = 0
            // The file is read in 16 KB pieces and each piece is written before the next read, so
            // memory use stays at one buffer whatever the file size.
            java.io.FileInputStream(localFile).use { fis ->
                val buffer = ByteArray(bufferSize)
                var bytesRead: Int

                while (fis.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                    bytesSent += bytesRead

                    // Progress is logged once it has grown by at least 20 points since the last
                    // log: for a 10 MB file sent in 16 KB pieces the lines appear near 20, 40, 60,
                    // 80 and 100 percent.
                    val progressPercent = ((bytesSent * 100) / totalBytes).toInt()
                    if (progressPercent >= lastProgressPercent + 20) {
                        Log.d(TAG, "   📊 Progression: $progressPercent% (${bytesSent/1024}KB / ${totalBytes/1024}KB)")
                        lastProgressPercent = progressPercent
                    }
                }
            }

            // ✅ Fin du multipart
            writer.writeBytes(lineEnd)
            // The closing delimiter is the boundary followed by two hyphens; without it the server
            // sees an unterminated body.
            writer.writeBytes("$twoHyphens$boundary$twoHyphens$lineEnd")
            writer.flush()
            // Closing the writer closes the connection's output stream, which completes the
            // chunked request before the response is read.
            writer.close()

            Log.d(TAG, "   ✓ Envoi terminé: ${bytesSent/1024}KB envoyés")

            // ✅ Parser la réponse
            val result = parseUploadResponse(conn, fileData)
            conn.disconnect()
            return result

        } catch (e: java.net.SocketTimeoutException) {
            // SocketTimeoutException is an IOException, so this handler has to stay above the
            // IOException one for timeouts to get their own message.
            Log.e(TAG, "❌ Timeout upload streaming: ${e.message}")
            conn?.disconnect()
            return FileUploadResult(
                success = false,
                fieldId = fileData.fieldId,
                fileName = fileData.file.fileName,
                error = "Timeout - connexion trop lente"
            )
        } catch (e: java.io.IOException) {
            // Other I/O failures, such as a dropped connection or an unreadable file, end this
            // attempt with a network error message that the retry loop then checks for 406.
            Log.e(TAG, "❌ Erreur I/O streaming: ${e.message}", e)
            conn?.disconnect()
            return FileUploadResult(
                success = false,
                fieldId = fileData.fieldId,
                fileName = fileData.file.fileName,
                error = "Erreur réseau: ${e.message}"
            )
        } catch (e: Exception) {
            Log.e(TAG, "❌ Erreur upload streaming: ${e.message}", e)
            conn?.disconnect()
            return FileUploadResult(
                success = false,
                fieldId = fileData.fieldId,
                fileName = fileData.file.fileName,
                error = "Erreur: ${e.message}"
            )
        } catch (e: Throwable) {
            // Errors such as OutOfMemoryError are not handled here: the connection is released and
            // the error is rethrown to the caller.
            conn?.disconnect()
            throw e
        }
    }

    /**
     * Calcule le timeout en fonction de la taille du fichier
     */
    private fun calculateTimeout(fileSizeBytes: Int): Int {
        // Integer division by 1048576: a 5 MB file gives 60000 + 5 × 45000 = 285000 ms, anything
        // under 1 MB the bare 60000 ms.
        val sizeMB = fileSizeBytes / (1024 * 1024)
        val calculatedTimeout = BASE_TIMEOUT + (sizeMB * TIMEOUT_PER_MB)
        return minOf(calculatedTimeout, MAX_TIMEOUT)
    }

    /**
     * Upload fichier en mode Base64 (pour petits fichiers <= 500KB)
     */
    private fun uploadFileBase64(
        fileData: FileUploadData,
        formId: Int,
        agentId: Int,
        submissionId: Long,
        timeout: Int
    ): FileUploadResult {
        var conn: HttpURLConnection? = null

        try {
            // NO_WRAP keeps the base64 on one line; the text is a third larger than the bytes, 300
            // KB becoming 400 KB of characters.
            val base64Data = android.util.Base64.encodeToString(
                fileData.fileContent,
                android.util.Base64.NO_WRAP
            )

            val params = StringBuilder()
            // Base64 output contains '+', '/' and '=', which would be misread in a form body, so
            // the data is URL-encoded and each of those becomes a three-character escape.
            params.append("file_data=").append(URLEncoder.encode(base64Data, "UTF-8"))
            params.append("&file_name=").append(URLEncoder.encode(fileData.file.fileName, "UTF-8"))
            params.append("&file_type=").append(URLEncoder.encode(getFileTypeFromMime(fileData.file.mimeType), "UTF-8"))
            // The numeric ids need no escaping and are appended as they are.
            params.append("&submission_id=").append(submissionId)
            params.append("&question_id=").append(URLEncoder.encode(fileData.fieldId, "UTF-8"))
            params.append("&form_id=").append(formId)
            params.append("&agent_id=").append(agentId)

            val url = URL(getUploadUrl())
            conn = url.openConnection() as HttpURLConnection

            conn.apply {
                requestMethod = "POST"
                // Connect and read timeouts both use the size-based value here, unlike the
                // streaming path's fixed 30 s connect timeout.
                connectTimeout = timeout
                readTimeout = timeout
                doOutput = true
                doInput = true
            }
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

            // With no streaming mode set, HttpURLConnection buffers this whole body before sending
            // it; use closes the stream once it is written.
            conn.outputStream.use { os ->
                os.write(params.toString().toByteArray())
                os.flush()
            }

            val result = parseUploadResponse(conn, fileData)
            conn.disconnect()
            return result

        } catch (e: Exception) {
            Log.e(TAG, "Erreur upload base64 ${fileData.file.fileName}: ${e.message}", e)
            conn?.disconnect()
            return FileUploadResult(
                success = false,
                fieldId = fileData.fieldId,
                fileName = fileData.file.fileName,
                error = e.message ?: "Erreur réseau"
            )
        } catch (e: Throwable) {
            conn?.disconnect()
            throw e
        }
    }

    /**
     * Upload vidéo en base64 via POST standard (utilisé quand le multipart est refusé avec 406)
     * Lit le fichier par chunks de 1MB et l'envoie en POST standard
     */
    private fun uploadVideoAsBase64Chunked(
        fileData: FileUploadData,
        formId: Int,
        agentId: Int,
        submissionId: Long,
        timeout: Int
    ): FileUploadResult {
        var conn: HttpURLConnection? = null
        // localFilePath is non-null here because this method is only called from
        // uploadFileStreaming, which uploadFile reaches only when a path is set.
        val localFile = File(fileData.localFilePath!!)

        try {
            Log.d(TAG, "   📦 Upload base64 chunked: ${fileData.file.fileName}")
            Log.d(TAG, "   📊 Taille fichier: ${localFile.length() / 1024}KB")

            // ✅ Lire le fichier par chunks de 1MB
            val chunkSize = 1024 * 1024 // 1MB

            // The 1 MB buffer only sets the read size: every piece is appended to allBytes, so the
            // whole file ends up in memory, then again as fileBytes, the base64 string and the
            // encoded form body.
            val buffer = ByteArray(chunkSize)
            var bytesRead: Int
            val allBytes = java.io.ByteArrayOutputStream()
            var totalRead: Long = 0

            Log.d(TAG, "   📖 Lecture du fichier par chunks...")

            // Lire tout le fichier par chunks
            var lastPercent = 0
            java.io.FileInputStream(localFile).use { fis ->
                while (fis.read(buffer).also { bytesRead = it } != -1) {
                    allBytes.write(buffer, 0, bytesRead)
                    totalRead += bytesRead
                    // localFile.length() is queried on each read to compute the percentage, logged
                    // in 20-point steps as in the streaming upload.
                    val percent = ((totalRead * 100) / localFile.length()).toInt()
                    if (percent >= lastPercent + 20) {
                        Log.d(TAG, "      Lecture: $percent%")
                        lastPercent = percent
                    }
                }
            }

            val fileBytes = allBytes.toByteArray()
            Log.d(TAG, "   ✓ Fichier lu: ${fileBytes.size / 1024}KB")

            // Encoder toute la vidéo en base64
            Log.d(TAG, "   🔐 Encodage base64...")
            // Example: a 10485760-byte video gives 4 × ceil(10485760 / 3) = 13981016 base64
            // characters before URL encoding adds more.
            val base64Data = android.util.Base64.encodeToString(fileBytes, android.util.Base64.NO_WRAP)
            Log.d(TAG, "   ✓ Base64 généré: ${base64Data.length} caractères")

            // Préparer les paramètres POST
            val params = StringBuilder()
            params.append("file_data=").append(java.net.URLEncoder.encode(base64Data, "UTF-8"))
            params.append("&file_name=").append(java.net.URLEncoder.encode(fileData.file.fileName, "UTF-8"))
            params.append("&file_type=").append(java.net.URLEncoder.encode(getFileTypeFromMime(fileData.file.mimeType), "UTF-8"))
            params.append("&submission_id=").append(submissionId)
            params.append("&question_id=").append(java.net.URLEncoder.encode(fileData.fieldId, "UTF-8"))
            params.append("&form_id=").append(formId)
            params.append("&agent_id=").append(agentId)

            Log.d(TAG, "   📤 Envoi requête POST...")

            val url = URL(getUploadUrl())
            conn = url.openConnection() as HttpURLConnection

            conn.apply {
                requestMethod = "POST"
                // The connect timeout is a fixed 60 s here; the read timeout reuses the value
                // computed for the multipart attempt.
                connectTimeout = 60000
                readTimeout = timeout
                doOutput = true
                doInput = true
            }
            // The charset is declared because the body is written as UTF-8 bytes below; after URL
            // encoding it contains only ASCII.
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            conn.setRequestProperty("User-Agent", "Karabayani-Android/1.0")
            conn.setRequestProperty("Accept", "*/*")

            conn.outputStream.use { os ->
                os.write(params.toString().toByteArray(Charsets.UTF_8))
                os.flush()
            }

            Log.d(TAG, "   ✓ Requête envoyée")

            val result = parseUploadResponse(conn, fileData)
            conn.disconnect()
            return result

        } catch (e: OutOfMemoryError) {
            // The OutOfMemoryError result reports the file size in whole megabytes so the caller
            // sees why the fallback failed.
            Log.e(TAG, "❌ OutOfMemory lors de l'upload base64: ${e.message}")
            System.gc()
            conn?.disconnect()
            return FileUploadResult(
                success = false,
                fieldId = fileData.fieldId,
                fileName = fileData.file.fileName,
                error = "Fichier trop volumineux pour base64 (${localFile.length()/1024/1024}MB)"
            )
        } catch (e: Exception) {
            Log.e(TAG, "❌ Erreur upload base64 chunked: ${e.message}", e)
            conn?.disconnect()
            return FileUploadResult(
                success = false,
                fieldId = fileData.fieldId,
                fileName = fileData.file.fileName,
                error = "Erreur base64: ${e.message}"
            )
        } catch (e: Throwable) {
            conn?.disconnect()
            throw e
        }
    }

    /**
     * Upload fichier en mode Multipart binaire (pour fichiers > 500KB)
     */
    private fun uploadFileMultipart(
        fileData: FileUploadData,
        formId: Int,
        agentId: Int,
        submissionId: Long,
        timeout: Int
    ): FileUploadResult {
        var conn: HttpURLConnection? = null
        // Same boundary scheme as the streaming path, with a different fixed prefix.
        val boundary = "----KarabayaniUpload${System.currentTimeMillis()}"
        val lineEnd = "\r\n"
        val twoHyphens = "--"

        try {
            val url = URL(getUploadUrl())
            conn = url.openConnection() as HttpURLConnection

            // setChunkedStreamingMode(0) lets the connection pick its default chunk size; the body
            // is then sent as it is written instead of being buffered first.
            conn.apply {
                requestMethod = "POST"
                connectTimeout = timeout
                readTimeout = timeout
                doOutput = true
                doInput = true
                useCaches = false

                // ✅ IMPORTANT: Utiliser le mode chunked pour éviter de charger tout en mémoire
                setChunkedStreamingMode(0)
            }
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            conn.setRequestProperty("Connection", "Keep-Alive")

            // use closes the DataOutputStream, and with it the request body, before the response
            // is read below.
            DataOutputStream(conn.outputStream).use { dos ->
                // Paramètres texte
                writeFormField(dos, boundary, "submission_id", submissionId.toString())
                writeFormField(dos, boundary, "question_id", fileData.fieldId)
                writeFormField(dos, boundary, "form_id", formId.toString())
                writeFormField(dos, boundary, "agent_id", agentId.toString())
                writeFormField(dos, boundary, "file_type", getFileTypeFromMime(fileData.file.mimeType))
                writeFormField(dos, boundary, "file_name", fileData.file.fileName)

                // Fichier binaire
                dos.writeBytes("$twoHyphens$boundary$lineEnd")
                dos.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"${fileData.file.fileName}\"$lineEnd")
                dos.writeBytes("Content-Type: ${fileData.file.mimeType}$lineEnd")
                dos.writeBytes("Content-Transfer-Encoding: binary$lineEnd")
                dos.writeBytes(lineEnd)

                // ✅ Écrire les données par chunks de 8 Ko
                val chunkSize = 8 * 1024 // 8 Ko par chunk
                // The in-memory bytes are written in 8 KB slices: 20000 bytes go out as 8192, 8192
                // and 3616. An empty array writes no file bytes but still sends the part headers
                // and the closing boundary.
                var offset = 0
                while (offset < fileData.fileContent.size) {
                    val remaining = fileData.fileContent.size - offset
                    val bytesToWrite = minOf(chunkSize, remaining)
                    dos.write(fileData.fileContent, offset, bytesToWrite)
                    offset += bytesToWrite
                }

                dos.writeBytes(lineEnd)
                dos.writeBytes("$twoHyphens$boundary$twoHyphens$lineEnd")
                dos.flush()
            }

            val result = parseUploadResponse(conn, fileData)
            conn.disconnect()
            return result

        } catch (e: OutOfMemoryError) {
            Log.e(TAG, "OutOfMemory upload ${fileData.file.fileName}", e)
            System.gc()
            conn?.disconnect()
            return FileUploadResult(
                success = false,
                fieldId = fileData.fieldId,
                fileName = fileData.file.fileName,
                error = "Fichier trop volumineux pour la mémoire"
            )
        } catch (e: Exception) {
            Log.e(TAG, "Erreur upload multipart ${fileData.file.fileName}: ${e.message}", e)
            conn?.disconnect()
            return FileUploadResult(
                success = false,
                fieldId = fileData.fieldId,
                fileName = fileData.file.fileName,
                error = e.message ?: "Erreur réseau"
            )
        } catch (e: Throwable) {
            conn?.disconnect()
            throw e
        }
    }

    /**
     * Writes one text part: delimiter line, Content-Disposition with the field name, Content-Type,
     * a blank line, the value and a closing CRLF. It writes no closing boundary, so the next
     * part's delimiter or the final one must follow.
     */
    private fun writeFormField(dos: DataOutputStream, boundary: String, name: String, value: String) {
        val lineEnd = "\r\n"
        dos.writeBytes("--$boundary$lineEnd")
        dos.writeBytes("Content-Disposition: form-data; name=\"$name\"$lineEnd")
        dos.writeBytes("Content-Type: text/plain; charset=UTF-8$lineEnd")
        dos.writeBytes(lineEnd)
        // The value is encoded to UTF-8 explicitly, since writeBytes would keep only the low byte
        // of each char.
        dos.write(value.toByteArray(Charsets.UTF_8))
        dos.writeBytes(lineEnd)
    }

    /**
     * Turns the HTTP reply into a FileUploadResult without throwing for a bad reply: read errors,
     * non-200 codes, invalid JSON and success=false all become failed results carrying a message.
     */
    private fun parseUploadResponse(conn: HttpURLConnection, fileData: FileUploadData): FileUploadResult {
        // Reading responseCode completes the request and waits for the server; an I/O error here
        // propagates to the calling upload method's catch blocks.
        val responseCode = conn.responseCode
        Log.d(TAG, "📥 Réponse serveur:")
        Log.d(TAG, "   Code HTTP: $responseCode")

        // Lire la réponse ou l'erreur
        val response = try {
            // Only 200 counts as success; any other code, 201 included, is read from errorStream.
            val stream = if (responseCode == HttpURLConnection.HTTP_OK) {
                conn.inputStream
            } else {
                // errorStream is null when the server sent no body, so inputStream is tried; for
                // codes of 400 and above that call throws, and the catch turns it into a failed
                // result.
                conn.errorStream ?: conn.inputStream
            }
            // The reader uses the platform default charset, which is UTF-8 on Android.
            BufferedReader(InputStreamReader(stream)).use { it.readText() }
        } catch (e: Exception) {
            Log.e(TAG, "   ❌ Erreur lecture réponse: ${e.message}")
            return FileUploadResult(
                success = false,
                fieldId = fileData.fieldId,
                fileName = fileData.file.fileName,
                error = "Erreur lecture réponse serveur: ${e.message}"
            )
        }

        Log.d(TAG, "   Réponse: ${response.take(500)}${if (response.length > 500) "..." else ""}")

        // Vérifier code HTTP
        if (responseCode != HttpURLConnection.HTTP_OK) {
            // The message keeps the first 200 characters of the body; uploadFileStreaming searches
            // this text for 406.
            Log.e(TAG, "   ❌ Code HTTP $responseCode - Erreur serveur")
            return FileUploadResult(
                success = false,
                fieldId = fileData.fieldId,
                fileName = fileData.file.fileName,
                error = "Erreur HTTP $responseCode: ${response.take(200)}"
            )
        }

        // Parser JSON
        return try {
            val json = JSONObject(response)
            // A missing or non-boolean success field counts as false.
            val success = json.optBoolean("success", false)

            if (success) {
                val data = json.optJSONObject("data")
                // optString renvoie "" pour une clé absente : passer au champ suivant dans ce cas
                val filePath = data?.optString("file_path")?.takeIf { it.isNotEmpty() }
                    ?: data?.optString("file_url")?.takeIf { it.isNotEmpty() }
                    ?: data?.optString("relative_path")
                    ?: ""
                // If data is missing, or has none of the three keys, the path is an empty string
                // and the result is still a success with serverPath "".
                Log.d(TAG, "   ✅ Upload réussi: $filePath")
                FileUploadResult(
                    success = true,
                    fieldId = fileData.fieldId,
                    fileName = fileData.file.fileName,
                    serverPath = filePath
                )
            } else {
                val message = json.optString("message", "Erreur inconnue")
                Log.e(TAG, "   ❌ Échec serveur: $message")
                FileUploadResult(
                    success = false,
                    fieldId = fileData.fieldId,
                    fileName = fileData.file.fileName,
                    error = message
                )
            }
        } catch (e: Exception) {
            // A 200 reply whose body is not JSON, such as an HTML page, ends up here with the
            // start of the body as the message.
            Log.e(TAG, "   ❌ JSON invalide: ${e.message}")
            FileUploadResult(
                success = false,
                fieldId = fileData.fieldId,
                fileName = fileData.file.fileName,
                error = "Réponse serveur invalide: ${response.take(100)}"
            )
        }
    }

    /**
     * Maps a MIME type to the category word the server expects in file_type; everything that is
     * not image, video or audio, PDF included, becomes "documents".
     */
    private fun getFileTypeFromMime(mimeType: String): String {
        return when {
            mimeType.startsWith("image/") -> "images"
            mimeType.startsWith("video/") -> "videos"
            mimeType.startsWith("audio/") -> "audio"
            mimeType == "application/pdf" -> "documents"
            else -> "documents"
        }
    }

    /**
     * Upload tous les fichiers d'une soumission
     * Met à jour le JSON avec les chemins serveur au lieu des chemins locaux
     * @param context Context Android
     * @param jsonData JSON de la soumission
     * @param formId ID du formulaire
     * @param agentId ID de l'agent
     * @param submissionId ID de la soumission
     * @param onProgress Callback de progression (current, total, fileName)
     * @return Paire (Liste des résultats d'upload, JSON modifié avec chemins serveur)
     */
    @Throws(InterruptedException::class)
    fun uploadAllFiles(
        context: android.content.Context,
        jsonData: String,
        formId: Int,
        agentId: Int,
        submissionId: Long,
        onProgress: ((current: Int, total: Int, fileName: String) -> Unit)? = null
    ): Pair<List<FileUploadResult>, String> {
        Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        Log.d(TAG, "📤 Début upload fichiers pour soumission #$submissionId")
        Log.d(TAG, "📄 JSON length: ${jsonData.length} chars")

        // Extraction reads every file before the first upload, so all non-streamed files are held
        // in memory together for the whole loop.
        val files = extractFilesFromSubmission(context, jsonData)

        if (files.isEmpty()) {
            Log.d(TAG, "ℹ️ Aucun fichier à uploader")
            // With nothing to upload the original JSON text comes back untouched, not
            // re-serialized.
            return Pair(emptyList(), jsonData)
        }

        Log.d(TAG, "📁 ${files.size} fichier(s) à uploader:")
        // Sizes logged here come from fileContent, so streamed videos show 0 KB.
        files.forEachIndexed { index, f ->
            val sizeKB = f.fileContent.size / 1024
            val sizeMB = sizeKB / 1024.0
            Log.d(TAG, "  ${index + 1}. ${f.file.fileName}")
            Log.d(TAG, "     - Taille: ${if (sizeMB >= 1.0) "%.2f MB".format(sizeMB) else "$sizeKB KB"}")
            Log.d(TAG, "     - Type: ${f.file.mimeType}")
            Log.d(TAG, "     - FieldId: ${f.fieldId}")
        }

        val results = mutableListOf<FileUploadResult>()
        // Stocker les (fieldId -> serverPath) pour remplacer dans le JSON
        val uploadedPaths = mutableMapOf<String, MutableList<String>>()
        var successCount = 0
        var failCount = 0

        // Files are uploaded one after another in extraction order; a failure is recorded and the
        // loop goes on with the next file.
        files.forEachIndexed { index, fileData ->
            onProgress?.invoke(index + 1, files.size, fileData.file.fileName)

            Log.d(TAG, "━━━ Upload ${index + 1}/${files.size}: ${fileData.file.fileName} ━━━")
            Log.d(TAG, "   fieldId: ${fileData.fieldId}")
            Log.d(TAG, "   mimeType: ${fileData.file.mimeType}")
            Log.d(TAG, "   fileSize: ${fileData.file.fileSize} bytes")
            Log.d(TAG, "   localFilePath: ${fileData.localFilePath ?: "N/A"}")
            Log.d(TAG, "   fileContent.size: ${fileData.fileContent.size} bytes")

            // Vérifier que le fichier a bien un contenu
            // fileContent peut être vide si le fichier est très volumineux (streaming)
            if (fileData.fileContent.isEmpty() && fileData.localFilePath == null) {
                // An entry with no bytes and no path, for instance an empty file read through a
                // URI, cannot be sent, so it is counted as failed without any request.
                Log.e(TAG, "❌ ERREUR CRITIQUE: Contenu du fichier vide ET pas de localFilePath!")
                results.add(FileUploadResult(
                    success = false,
                    fieldId = fileData.fieldId,
                    fileName = fileData.file.fileName,
                    error = "Contenu vide et pas de chemin local"
                ))
                failCount++
            } else {
                // uploadFile can throw InterruptedException from the streaming retry pause, which
                // ends the whole loop and skips the JSON rewrite.
                val result = uploadFile(fileData, formId, agentId, submissionId)
                results.add(result)

                // Only successes are stored, keyed by field in upload order, so a multi-file field
                // lists its server paths in the order its files were extracted.
                if (result.success && result.serverPath != null) {
                    Log.d(TAG, "✅ SUCCESS: ${result.serverPath}")
                    // ✅ Stocker le chemin serveur par fieldId
                    uploadedPaths.getOrPut(result.fieldId) { mutableListOf() }.add(result.serverPath)
                    successCount++
                } else {
                    Log.e(TAG, "❌ ECHEC: ${result.error ?: "Erreur inconnue"}")
                    Log.e(TAG, "   Détails fichier:")
                    Log.e(TAG, "     - fieldId: ${result.fieldId}")
                    Log.e(TAG, "     - fileName: ${result.fileName}")
                    Log.e(TAG, "     - error: ${result.error}")
                    failCount++
                }
            }
        }

        Log.d(TAG, "━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━")
        Log.d(TAG, "📊 RÉSULTAT FINAL: $successCount réussis, $failCount échoués sur ${files.size}")

        // ✅ IMPORTANT: Remplacer les chemins locaux par les chemins serveur dans le JSON
        val modifiedJson = replaceFileUrisWithServerPaths(jsonData, uploadedPaths)

        // The results list has one entry per extracted file, successes and failures alike, in
        // extraction order.
        return Pair(results, modifiedJson)
    }

    /**
     * Remplace les URIs locales (file://, content://) par les chemins serveur dans le JSON
     * Permet d'envoyer les bons chemins dans la soumission finale
     */
    private fun replaceFileUrisWithServerPaths(
        jsonData: String,
        uploadedPaths: Map<String, List<String>>
    ): String {
        return try {
            // The JSON is parsed afresh from the original text, so fields without any successful
            // upload are carried over unchanged.
            val json = JSONObject(jsonData)

            Log.d(TAG, "🔄 Remplacement des chemins locaux par chemins serveur...")
            Log.d(TAG, "   Chemins uploadés: ${uploadedPaths.size}")

            // Pour chaque fieldId avec des fichiers uploadés
            uploadedPaths.forEach { (fieldId, paths) ->
                Log.d(TAG, "   - $fieldId: ${paths.size} fichier(s)")

                if (json.has(fieldId)) {
                    val oldValue = json.opt(fieldId)
                    Log.d(TAG, "     Ancienne valeur: ${oldValue?.toString()?.take(100)}...")

                    // Each uploaded field is overwritten with its server paths, whatever its old
                    // shape was (a list of files, a nested object, base64 text): one plain string
                    // for a single upload, a list of every path for several. A field where some
                    // files failed keeps only its successful paths. A field where every file failed
                    // keeps its original value.
                    if (paths.size == 1) {
                        // Un seul fichier - remplacer par le chemin direct
                        json.put(fieldId, paths[0])
                        Log.d(TAG, "     ✅ Nouveau chemin: ${paths[0]}")
                    } else {
                        // Plusieurs fichiers - la liste de tous les chemins
                        json.put(fieldId, JSONArray(paths))
                        Log.d(TAG, "     ✅ Nouveaux chemins (${paths.size}): $paths")
                    }
                } else {
                    Log.w(TAG, "     ⚠️ Champ $fieldId non trouvé dans JSON!")
                }
            }

            val result = json.toString()
            Log.d(TAG, "   JSON final (500 chars): ${result.take(500)}...")
            result
        } catch (e: Exception) {
            Log.e(TAG, "Erreur remplacement URIs: ${e.message}", e)
            // On any parse or put failure the input comes back as it was, so local paths stay in
            // it even when the uploads succeeded.
            jsonData // Retourner le JSON original si erreur
        }
    }

    /**
     * Calcule la taille totale des fichiers
     */
    fun calculateTotalSize(files: List<FileUploadData>): Long {
        // Sums only in-memory bytes: streamed entries add 0, so the total leaves out large videos
        // sent from disk.
        return files.sumOf { it.fileContent.size.toLong() }
    }

    /**
     * Formate la taille pour l'affichage
     */
    fun formatSize(bytes: Long): String {
        // Uses 1024-based units with integer division, so values round down: 1536 gives "1 Ko" and
        // 5000000 gives "4 Mo".
        return when {
            bytes < 1024 -> "$bytes o"
            bytes < 1024 * 1024 -> "${bytes / 1024} Ko"
            bytes < 1024 * 1024 * 1024 -> "${bytes / (1024 * 1024)} Mo"
            else -> "${bytes / (1024 * 1024 * 1024)} Go"
        }
    }

    /**
     * Cherche un fichier dans le stockage de l'application
     * Utilisé comme fallback quand le chemin absolu n'existe plus
     */
    private fun findFileInAppStorage(context: android.content.Context, fileName: String): java.io.File? {
        // Any exception, such as a security error while listing a folder, is logged and treated as
        // not found.
        try {
            // getExternalFilesDir returns null when shared storage is unavailable, which ends the
            // search at once.
            val baseDir = context.getExternalFilesDir(null) ?: return null
            val karabayaniDir = java.io.File(baseDir, "karabayani")

            if (!karabayaniDir.exists()) {
                Log.d(TAG, "   📂 Dossier karabayani n'existe pas")
                return null
            }

            // Chercher dans vidéos, images, documents, audio et le dossier principal
            val subDirs = listOf("videos", "images", "documents", "audio", "")

            // Subfolders are searched in the listed order, with the empty name standing for the
            // base folder itself, checked last; the first hit wins.
            for (subDir in subDirs) {
                val searchDir = if (subDir.isEmpty()) karabayaniDir else java.io.File(karabayaniDir, subDir)
                if (searchDir.exists()) {
                    // Chercher par nom exact
                    val exactFile = java.io.File(searchDir, fileName)
                    // An exact match is preferred over partial matches in the same folder, but a
                    // partial match in an earlier folder wins over an exact match in a later one.
                    if (exactFile.exists()) {
                        Log.d(TAG, "   ✅ Fichier trouvé (exact): ${exactFile.absolutePath}")
                        return exactFile
                    }

                    // Chercher par nom partiel
                    searchDir.listFiles()?.forEach { file ->
                        if (file.name.endsWith(fileName) || file.name.contains(fileName)) {
                            // The return inside forEach leaves findFileInAppStorage itself, since
                            // forEach is inline. endsWith is covered by contains, so any name
                            // containing fileName matches: a search for "a.mp4" also finds
                            // "data.mp4". Which match comes first depends on listFiles order,
                            // which File does not define.
                            Log.d(TAG, "   ✅ Fichier trouvé (partiel): ${file.absolutePath}")
                            return file
                        }
                    }
                }
            }

            // Log des fichiers disponibles pour debug
            Log.d(TAG, "   📂 Fichiers disponibles dans karabayani:")
            // walkTopDown also yields directories, the root included, and take(20) counts them, so
            // fewer than 20 files may be logged.
            karabayaniDir.walkTopDown().take(20).forEach { file ->
                if (file.isFile) {
                    Log.d(TAG, "      - ${file.relativeTo(karabayaniDir).path} (${file.length()} bytes)")
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "Erreur recherche fichier: ${e.message}")
        }

        return null
    }
}
