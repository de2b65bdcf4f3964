/*
 * Keeps the app's captured media as files under a "karabayani" folder in the app's external files
 * directory, with one subfolder per file type plus "pending_sync" and "synced" areas. The three
 * save methods (from a Bitmap, a content Uri or Base64 text) each prepare the folders, build a
 * unique name, write into the type's folder and return a SaveResult, or null when an exception is
 * thrown. A file then moves from its type folder to pending_sync/<type> through moveToSyncPending,
 * and on to the flat synced folder through markAsSynced, where cleanSyncedFiles later deletes it
 * by age. The object holds no state beyond constants, so every path is rebuilt from the Context on
 * each call.
 */
package com.ralrivo.karabayani.utils

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Gestionnaire de stockage de fichiers
 * 
 * Ce manager :
 * - Sauvegarde les fichiers sur disque
 * - Organise les fichiers par type (images, videos, audio, documents, signatures)
 * - Nettoie les fichiers synchronisés anciens
 * 
 * Architecture (dans le répertoire de fichiers externe de l'application):
 * karabayani/
 * ├── images/              # Photos
 * ├── videos/              # Fichiers vidéo
 * ├── audio/               # Enregistrements audio
 * ├── documents/           # Documents
 * ├── signatures/          # Signatures numériques
 * ├── pending_sync/        # Fichiers en attente de synchronisation
 * │   ├── images/
 * │   └── ...
 * └── synced/              # Fichiers synchronisés
 */
object FileStorageManager {

    private const val TAG = "FileStorageManager"
    
    // Répertoires principaux
    private const val ROOT_DIR = "karabayani"
    /**
     * Each folder name is used both at the root and, for the five type folders, again under
     * pending_sync.
     */
    private const val DIR_IMAGES = "images"
    private const val DIR_VIDEOS = "videos"
    private const val DIR_AUDIO = "audio"
    private const val DIR_DOCUMENTS = "documents"
    private const val DIR_SIGNATURES = "signatures"
    private const val DIR_PENDING_SYNC = "pending_sync"
    private const val DIR_SYNCED = "synced"

    /**
     * Types de fichiers supportés
     */
    enum class FileType(val dirName: String, val extension: String) {
        /**
         * The ".jpg" extension matches the JPEG compression that saveImage applies.
         */
        IMAGE(DIR_IMAGES, ".jpg"),
        VIDEO(DIR_VIDEOS, ".mp4"),
        AUDIO(DIR_AUDIO, ".m4a"),
        /**
         * An empty extension means generated names have no suffix unless saveFileFromUri adds one
         * from the original file name.
         */
        DOCUMENT(DIR_DOCUMENTS, ""),
        SIGNATURE(DIR_SIGNATURES, ".png"),
        /**
         * Shares the documents folder with DOCUMENT, so both types also share
         * pending_sync/documents and the "documents_" part of generated names.
         */
        GENERIC_FILE(DIR_DOCUMENTS, "")
    }

    /**
     * Résultat d'une sauvegarde de fichier
     */
    data class SaveResult(
        val filePath: String,
        val fileName: String,
        val fileSize: Long,
        val fileType: FileType
    )

    /**
     * Initialise la structure de répertoires
     */
    fun initializeDirectories(context: Context): Boolean {
        /**
         * Returns false only when an exception is thrown; the results of the mkdirs calls are not
         * checked, and folders that already exist are left untouched, so calling it repeatedly is
         * harmless.
         */
        return try {
            val rootDir = getRootDirectory(context)
            
            if (!rootDir.exists()) {
                rootDir.mkdirs()
                Log.d(TAG, "✅ Répertoire racine créé: ${rootDir.absolutePath}")
            }

            // Créer les sous-répertoires
            listOf(
                DIR_IMAGES,
                DIR_VIDEOS, 
                DIR_AUDIO,
                DIR_DOCUMENTS,
                DIR_SIGNATURES,
                DIR_PENDING_SYNC,
                DIR_SYNCED
            ).forEach { dirName ->
                val dir = File(rootDir, dirName)
                if (!dir.exists()) {
                    dir.mkdirs()
                    Log.d(TAG, "✅ Répertoire créé: ${dir.absolutePath}")
                }
            }

            // Créer aussi les sous-répertoires dans pending_sync
            val pendingDir = File(rootDir, DIR_PENDING_SYNC)
            // pending_sync mirrors the five type folders, but synced gets no subfolders, so
            // markAsSynced puts every type in one flat folder.
            listOf(DIR_IMAGES, DIR_VIDEOS, DIR_AUDIO, DIR_DOCUMENTS, DIR_SIGNATURES).forEach { dirName ->
                val dir = File(pendingDir, dirName)
                if (!dir.exists()) {
                    dir.mkdirs()
                    Log.d(TAG, "✅ Sous-répertoire pending créé: ${dir.absolutePath}")
                }
            }

            Log.d(TAG, "✅ Tous les répertoires initialisés avec succès")
            true
        } catch (e: Exception) {
            Log.e(TAG, "❌ Erreur lors de l'initialisation des répertoires", e)
            false
        }
    }

    /**
     * Obtient le répertoire racine
     */
    fun getRootDirectory(context: Context): File {
        // Builds the path only and creates nothing; callers that need the folder to exist go
        // through getDirectory, the other getters or initializeDirectories.
        return File(context.getExternalFilesDir(null), ROOT_DIR)
    }

    /**
     * Obtient le répertoire pour un type de fichier
     */
    fun getDirectory(context: Context, type: FileType): File {
        // Creates the folder on demand, so a save still has a target folder even when
        // initializeDirectories did not finish.
        val dir = File(getRootDirectory(context), type.dirName)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * Obtient le répertoire pending_sync pour un type
     */
    fun getPendingSyncDirectory(context: Context, type: FileType? = null): File {
        var dir = File(getRootDirectory(context), DIR_PENDING_SYNC)
        if (!dir.exists()) dir.mkdirs()
        
        // With a null type the pending_sync root itself is returned, which getPendingSyncFiles
        // relies on to scan all types at once.
        type?.let {
            dir = File(dir, it.dirName)
            if (!dir.exists()) dir.mkdirs()
        }
        
        return dir
    }

    /**
     * Obtient le répertoire synced
     */
    fun getSyncedDirectory(context: Context): File {
        // All synced files share this one folder regardless of type, so only their generated names
        // keep them apart.
        val dir = File(getRootDirectory(context), DIR_SYNCED)
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * Génère un nom de fichier unique
     */
    fun generateUniqueFileName(type: FileType, prefix: String = ""): String {
        // A new formatter is built per call, so no formatter instance is shared between callers.
        // Example: IMAGE with prefix "q12" gives "q12_images_<yyyyMMdd_HHmmss>_<8 hex chars>.jpg".
        val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // The timestamp only has second resolution, so two names made in the same second differ
        // only through these first 8 hex digits of a random UUID.
        val uuid = UUID.randomUUID().toString().take(8)
        // An empty prefix adds nothing, so the name then starts directly with the folder name
        // instead of with an underscore.
        val prefixPart = if (prefix.isNotEmpty()) "${prefix}_" else ""
        return "$prefixPart${type.dirName}_${timestamp}_$uuid${type.extension}"
    }

    /**
     * Sauvegarde une image depuis un Bitmap
     */
    fun saveImage(
        context: Context,
        bitmap: Bitmap,
        questionId: String,
        quality: Int = 85
    ): SaveResult? {
        return try {
            // The boolean result is ignored; getDirectory below creates the image folder anyway.
            initializeDirectories(context)
            
            val fileName = generateUniqueFileName(FileType.IMAGE, questionId)
            val directory = getDirectory(context, FileType.IMAGE)
            val file = File(directory, fileName)

            // Quality is passed straight to JPEG compression (0 to 100, default 85); use closes
            // the stream even when compress throws, and the boolean result of compress is not
            // checked.
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            }

            Log.d(TAG, "✅ Image sauvegardée: ${file.absolutePath} (${file.length()} bytes)")
            
            SaveResult(
                filePath = file.absolutePath,
                fileName = fileName,
                fileSize = file.length(),
                fileType = FileType.IMAGE
            )
        } catch (e: Exception) {
            Log.e(TAG, "❌ Erreur sauvegarde image", e)
            null
        }
    }

    /**
     * Sauvegarde un fichier depuis un Uri
     */
    fun saveFileFromUri(
        context: Context,
        uri: Uri,
        type: FileType,
        questionId: String,
        originalFileName: String? = null
    ): SaveResult? {
        return try {
            initializeDirectories(context)

            // Déterminer l'extension
            val extension = originalFileName?.let { 
                // substringAfterLast returns the default when there is no dot. Example:
                // "report.pdf" gives "pdf", "archive.tar.gz" gives "gz", and "notes" gives "mp4"
                // for VIDEO or "" for DOCUMENT; a null name also falls back to the type's
                // extension without its dot.
                it.substringAfterLast('.', type.extension.removePrefix("."))
            } ?: type.extension.removePrefix(".")

            // Générer le nom de fichier avec l'extension retenue
            val fileName = generateUniqueFileName(type, questionId)
            // Example: a generated VIDEO name ending "ab12cd34.mp4" with extension "mov" becomes
            // "ab12cd34.mov". A DOCUMENT name has no dot, so substringBeforeLast keeps it whole
            // and ".pdf" is appended. An empty extension leaves the name unchanged.
            val finalFileName = if (extension.isNotEmpty() && !fileName.endsWith(".$extension")) {
                "${fileName.substringBeforeLast('.')}.$extension"
            } else fileName

            val directory = getDirectory(context, type)
            val file = File(directory, finalFileName)

            // Copier le contenu depuis l'URI
            context.contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(file).use { output ->
                    input.copyTo(output)
                }
            }

            // When openInputStream returns null the copy block is skipped and nothing is written,
            // yet a SaveResult is still built; File.length() then reports 0 for the missing file.
            Log.d(TAG, "✅ Fichier sauvegardé: ${file.absolutePath} (${file.length()} bytes)")

            SaveResult(
                filePath = file.absolutePath,
                fileName = finalFileName,
                fileSize = file.length(),
                fileType = type
            )
        } catch (e: Exception) {
            Log.e(TAG, "❌ Erreur sauvegarde fichier depuis URI", e)
            null
        }
    }

    /**
     * Décode des données Base64 et les sauvegarde dans un fichier
     */
    fun saveBase64ToFile(
        context: Context,
        base64Data: String,
        type: FileType,
        questionId: String
    ): SaveResult? {
        return try {
            initializeDirectories(context)

            // Unlike saveFileFromUri, the name always takes the type's fixed extension, so
            // DOCUMENT and GENERIC_FILE data saved here has no suffix.
            val fileName = generateUniqueFileName(type, questionId)
            val directory = getDirectory(context, type)
            val file = File(directory, fileName)

            // Décoder et écrire le Base64
            val bytes = Base64.decode(base64Data, Base64.DEFAULT)
            // Decoding happens before the output stream opens, so malformed Base64 throws
            // IllegalArgumentException before any file is created, and the method returns null.
            FileOutputStream(file).use { out ->
                out.write(bytes)
            }

            Log.d(TAG, "✅ Fichier Base64 sauvegardé: ${file.absolutePath} (${file.length()} bytes)")

            SaveResult(
                filePath = file.absolutePath,
                fileName = fileName,
                fileSize = file.length(),
                fileType = type
            )
        } catch (e: Exception) {
            Log.e(TAG, "❌ Erreur sauvegarde Base64", e)
            null
        }
    }

    /**
     * Lit un fichier et le convertit en Base64
     */
    fun readFileAsBase64(filePath: String): String? {
        // The whole file is held in memory twice, once as bytes and once as a Base64 string about
        // 4/3 as long, which is why OutOfMemoryError gets its own catch below.
        return try {
            val file = File(filePath)
            if (!file.exists()) {
                Log.w(TAG, "Fichier non trouvé: $filePath")
                return null
            }

            // Lire le fichier par blocs
            file.inputStream().use { inputStream ->
                val buffer = ByteArrayOutputStream()
                // Reading 8192 bytes at a time only bounds each read; the ByteArrayOutputStream
                // still grows to the full file size.
                val chunk = ByteArray(8192) // 8KB chunks
                var bytesRead: Int
                
                // read returns -1 at end of stream; the also block stores the count so only the
                // bytes actually read are copied.
                while (inputStream.read(chunk).also { bytesRead = it } != -1) {
                    buffer.write(chunk, 0, bytesRead)
                }
                
                // NO_WRAP yields one line with no inserted line breaks.
                Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP)
            }
        } catch (e: OutOfMemoryError) {
            // OutOfMemoryError is an Error, not an Exception, so the generic catch below would not
            // handle it.
            Log.e(TAG, "❌ OutOfMemoryError lecture fichier - fichier trop volumineux", e)
            // Force garbage collection
            System.gc()
            null
        } catch (e: Exception) {
            Log.e(TAG, "❌ Erreur lecture fichier en Base64", e)
            null
        }
    }

    /**
     * Déplace un fichier vers pending_sync (en attente d'upload)
     */
    fun moveToSyncPending(context: Context, filePath: String, type: FileType): String? {
        // The file keeps its name and the new absolute path is returned, so the caller must store
        // this path in place of the old one.
        return try {
            val sourceFile = File(filePath)
            if (!sourceFile.exists()) {
                Log.w(TAG, "Fichier source non trouvé: $filePath")
                return null
            }

            // The type picks the subfolder only; the file's real location is not checked against
            // it.
            val destDir = getPendingSyncDirectory(context, type)
            val destFile = File(destDir, sourceFile.name)

            // Déplacer le fichier
            if (sourceFile.renameTo(destFile)) {
                Log.d(TAG, "✅ Fichier déplacé vers pending_sync: ${destFile.absolutePath}")
            } else {
                // Si renameTo échoue, copier puis supprimer
                sourceFile.copyTo(destFile, overwrite = true)
                sourceFile.delete()
                Log.d(TAG, "✅ Fichier copié vers pending_sync: ${destFile.absolutePath}")
            }

            destFile.absolutePath
        } catch (e: Exception) {
            Log.e(TAG, "❌ Erreur déplacement vers pending_sync", e)
            null
        }
    }

    /**
     * Marque un fichier comme synchronisé (le déplace vers synced)
     */
    fun markAsSynced(context: Context, filePath: String): Boolean {
        // Returns only a boolean, not the new path; the file now sits at getSyncedDirectory plus
        // its unchanged name.
        return try {
            val sourceFile = File(filePath)
            if (!sourceFile.exists()) {
                Log.w(TAG, "Fichier non trouvé: $filePath")
                return false
            }

            val destDir = getSyncedDirectory(context)
            val destFile = File(destDir, sourceFile.name)

            // Same rename then copy and delete fallback as moveToSyncPending, with an overwrite of
            // any same-named file in synced.
            if (sourceFile.renameTo(destFile)) {
                Log.d(TAG, "✅ Fichier marqué comme synchronisé: ${destFile.absolutePath}")
            } else {
                sourceFile.copyTo(destFile, overwrite = true)
                sourceFile.delete()
                Log.d(TAG, "✅ Fichier copié vers synced: ${destFile.absolutePath}")
            }

            true
        } catch (e: Exception) {
            Log.e(TAG, "❌ Erreur marquage synced", e)
            false
        }
    }

    /**
     * Récupère les fichiers en attente de synchronisation
     */
    fun getPendingSyncFiles(context: Context, type: FileType? = null): List<File> {
        // With a type this is pending_sync/<type>; without one it is the pending_sync root.
        val pendingDir = getPendingSyncDirectory(context, type)
        
        // Récupérer les fichiers directement dans le répertoire ou dans les sous-dossiers
        return if (type != null) {
            // Lists everything in the type folder, subfolders included; a null listing (unreadable
            // or missing folder) becomes an empty list.
            pendingDir.listFiles()?.toList() ?: emptyList()
        } else {
            val allFiles = mutableListOf<File>()
            // Flattens exactly one level: type subfolders are expanded, and loose files at the
            // pending_sync root are kept as they are.
            pendingDir.listFiles()?.forEach { subDir ->
                if (subDir.isDirectory) {
                    subDir.listFiles()?.let { allFiles.addAll(it) }
                } else {
                    allFiles.add(subDir)
                }
            }
            allFiles
        }
    }

    /**
     * Récupère le nombre de fichiers en attente de synchronisation
     */
    fun getPendingSyncCount(context: Context): Int {
        // Counts across all types, because getPendingSyncFiles is called without a type.
        return getPendingSyncFiles(context).size
    }

    /**
     * Nettoie les fichiers synchronisés (plus de X jours)
     */
    fun cleanSyncedFiles(context: Context, olderThanDays: Int = 7): Int {
        var deletedCount = 0
        // Example: 7 days gives 7*24*60*60 = 604800 seconds, then *1000L = 604800000 ms before
        // now. With 0 days the cutoff is the current time, so every file last modified before now
        // qualifies.
        val cutoffTime = System.currentTimeMillis() - (olderThanDays * 24 * 60 * 60 * 1000L)

        val syncedDir = getSyncedDirectory(context)
        // Only the top level of synced is scanned; failed deletes are not counted and no exception
        // is caught here.
        syncedDir.listFiles()?.forEach { file ->
            if (file.lastModified() < cutoffTime) {
                if (file.delete()) {
                    deletedCount++
                    Log.d(TAG, "🗑️ Fichier synchronisé supprimé: ${file.name}")
                }
            }
        }

        Log.d(TAG, "🗑️ Nettoyage terminé: $deletedCount fichiers supprimés")
        return deletedCount
    }

    /**
     * Calcule l'espace de stockage utilisé
     */
    fun getStorageUsage(context: Context): StorageUsage {
        var imagesSize = 0L
        var videosSize = 0L
        var audioSize = 0L
        var documentsSize = 0L
        var signaturesSize = 0L
        var pendingSyncSize = 0L
        var syncedSize = 0L

        val rootDir = getRootDirectory(context)
        // A missing root leaves every size at 0.
        if (rootDir.exists()) {
            imagesSize = calculateDirSize(File(rootDir, DIR_IMAGES))
            videosSize = calculateDirSize(File(rootDir, DIR_VIDEOS))
            audioSize = calculateDirSize(File(rootDir, DIR_AUDIO))
            documentsSize = calculateDirSize(File(rootDir, DIR_DOCUMENTS))
            signaturesSize = calculateDirSize(File(rootDir, DIR_SIGNATURES))
            // Sizes are recursive, so this covers all pending_sync type subfolders. The type
            // folder totals above cover only the top-level type folders, so no file is counted
            // twice.
            pendingSyncSize = calculateDirSize(File(rootDir, DIR_PENDING_SYNC))
            syncedSize = calculateDirSize(File(rootDir, DIR_SYNCED))
        }

        val totalSize = imagesSize + videosSize + audioSize + documentsSize + 
                        signaturesSize + pendingSyncSize + syncedSize

        return StorageUsage(
            imagesSize = imagesSize,
            videosSize = videosSize,
            audioSize = audioSize,
            documentsSize = documentsSize,
            signaturesSize = signaturesSize,
            pendingSyncSize = pendingSyncSize,
            syncedSize = syncedSize,
            totalSize = totalSize
        )
    }

    /**
     * Calcule la taille d'un répertoire
     */
    private fun calculateDirSize(dir: File): Long {
        // listFiles returns null for a missing path or a plain file, which adds 0; subfolders are
        // summed recursively.
        var size = 0L
        dir.listFiles()?.forEach { file ->
            size += if (file.isDirectory) {
                calculateDirSize(file)
            } else {
                file.length()
            }
        }
        return size
    }

    /**
     * Statistiques d'utilisation du stockage
     */
    data class StorageUsage(
        val imagesSize: Long,
        val videosSize: Long,
        val audioSize: Long,
        val documentsSize: Long,
        val signaturesSize: Long,
        val pendingSyncSize: Long,
        val syncedSize: Long,
        val totalSize: Long
    ) {
        /**
         * Each getter formats one field through formatFileSize.
         */
        fun getFormattedTotal(): String = formatFileSize(totalSize)
        fun getFormattedImages(): String = formatFileSize(imagesSize)
        fun getFormattedVideos(): String = formatFileSize(videosSize)
        fun getFormattedAudio(): String = formatFileSize(audioSize)
        fun getFormattedDocuments(): String = formatFileSize(documentsSize)
        fun getFormattedPendingSync(): String = formatFileSize(pendingSyncSize)
        fun getFormattedSynced(): String = formatFileSize(syncedSize)
    }

    /**
     * Formate une taille de fichier en texte lisible
     */
    fun formatFileSize(bytes: Long): String {
        // Thresholds use powers of 1024, and all of them fit in Int. Example: 1023 gives "1023 B",
        // 1536 gives "1.5 KB", 3145728 gives "3.0 MB". String.format uses the default locale, so
        // the decimal separator can be a comma.
        return when {
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> String.format("%.1f KB", bytes / 1024.0)
            bytes < 1024 * 1024 * 1024 -> String.format("%.1f MB", bytes / (1024.0 * 1024))
            else -> String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024))
        }
    }

    /**
     * Supprime un fichier physique
     */
    fun deleteFile(filePath: String): Boolean {
        return try {
            val file = File(filePath)
            // Returns false both when the file is missing and when deletion fails, without telling
            // the two apart.
            if (file.exists() && file.delete()) {
                Log.d(TAG, "🗑️ Fichier supprimé: $filePath")
                true
            } else {
                Log.w(TAG, "Impossible de supprimer: $filePath")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "❌ Erreur suppression fichier", e)
            false
        }
    }

    /**
     * Vérifie si un fichier existe
     */
    fun fileExists(filePath: String): Boolean {
        // Also returns true for a directory at that path.
        return File(filePath).exists()
    }
}
