/*
 * Renders form submissions as A4 PDF files with Android's PdfDocument canvas API and hands them to
 * a share chooser. exportSubmission parses one submission's JSON, draws a header band, then one
 * numbered label-and-value block per kept key, moving a running baseline down the page and opening
 * a new page when the next block would cross the bottom margin. exportMultipleSubmissions draws a
 * title and then one fixed-height card per SubmissionData, paging the same way. Both write into
 * the app's external "exports" files directory and return the File, or log and return null on
 * failure; sharePdf then wraps such a file in a FileProvider URI.
 */
package com.ralrivo.karabayani.utils

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object PdfExporter {

    private const val TAG = "PdfExporter"
    private const val PAGE_WIDTH = 595 // A4 width in points
    private const val PAGE_HEIGHT = 842 // A4 height in points
    private const val MARGIN = 40
    private const val LINE_HEIGHT = 20
    /**
     * Height of the blue band on the first page of a single export; content starts at MARGIN +
     * HEADER_HEIGHT = 120, and later pages use half of it (40) as the offset below the mini
     * header.
     */
    private const val HEADER_HEIGHT = 80

    /**
     * One row of the summary report. The card shows collectedAt, agentName and isSynced; the "#n"
     * it prints comes from the list position, not from id.
     */
    data class SubmissionData(
        val id: Long,
        val jsonData: String,
        val agentName: String,
        val collectedAt: String,
        val isSynced: Boolean
    )

    /**
     * Génère un PDF pour une collecte spécifique
     * @return Le fichier PDF créé ou null en cas d'erreur
     */
    fun exportSubmission(
        context: Context,
        formTitle: String,
        jsonData: String,
        agentName: String,
        collectedAt: String,
        submissionId: Long
    ): File? {
        /**
         * Created outside the try so that every failure path below can close it before returning
         * null.
         */
        val document = PdfDocument()
        return try {
            
            // Parser les données JSON
            val jsonObject = try { JSONObject(jsonData) } catch (e: Exception) { 
                Log.e(TAG, "Erreur parsing JSON", e)
                document.close()
                // This return leaves exportSubmission directly with null, so malformed JSON never
                // reaches page creation or file writing.
                return null 
            }
            
            // Baseline of the first label, just below the 80-point header band drawn at the top of
            // page 1.
            var yPosition = MARGIN + HEADER_HEIGHT
            var pageNumber = 1
            
            // Créer la première page
            val pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create()
            var page = document.startPage(pageInfo)
            var canvas = page.canvas
            
            // Dessiner l'en-tête
            drawHeader(canvas, formTitle, agentName, collectedAt, submissionId)
            
            // Paint pour le texte
            val titlePaint = Paint().apply {
                color = Color.parseColor("#1976D2")
                textSize = 14f
                isFakeBoldText = true
            }
            
            val labelPaint = Paint().apply {
                color = Color.parseColor("#424242")
                textSize = 11f
                isFakeBoldText = true
            }
            
            val valuePaint = Paint().apply {
                color = Color.BLACK
                textSize = 11f
            }
            
            val linePaint = Paint().apply {
                color = Color.parseColor("#E0E0E0")
                strokeWidth = 1f
            }
            
            // Parcourir les données
            var questionNumber = 0
            // Keys are visited in the order keys() yields them; questionNumber counts only the
            // keys that pass the filter, so the numbering has no gaps for skipped metadata.
            jsonObject.keys().forEach { key ->
                // Ignorer les métadonnées internes
                if (key.startsWith("background_") || key.endsWith("_code")) return@forEach
                
                questionNumber++
                val value = jsonObject.get(key)
                val formattedValue = formatValue(value)
                
                // Vérifier si on a besoin d'une nouvelle page
                val requiredHeight = LINE_HEIGHT + calculateTextHeight(formattedValue, valuePaint, PAGE_WIDTH - MARGIN * 2) + 10
                // The break happens when the block would pass 802 (842 − 40); e.g. with yPosition
                // at 750 the 70-point block above triggers a new page.
                if (yPosition + requiredHeight > PAGE_HEIGHT - MARGIN) {
                    // PdfDocument allows only one open page, so the current page must be finished
                    // before the next one is started.
                    document.finishPage(page)
                    pageNumber++
                    val newPageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create()
                    page = document.startPage(newPageInfo)
                    canvas = page.canvas
                    yPosition = MARGIN
                    
                    // En-tête de page réduit
                    drawMiniHeader(canvas, formTitle, pageNumber)
                    // Content on continuation pages starts at 40 + 40 = 80, below the mini
                    // header's baseline at 25.
                    yPosition += HEADER_HEIGHT / 2
                }
                
                // Question numéro et label
                val label = formatLabel(key)
                canvas.drawText("$questionNumber. $label", MARGIN.toFloat(), yPosition.toFloat(), labelPaint)
                yPosition += LINE_HEIGHT
                
                // Valeur multi-lignes
                val valueLines = wrapText(formattedValue, valuePaint, PAGE_WIDTH - MARGIN * 2 - 20)
                valueLines.forEach { line ->
                    canvas.drawText(line, (MARGIN + 20).toFloat(), yPosition.toFloat(), valuePaint)
                    // Value lines advance by 15 points each, closer together than the 20-point
                    // step used after the label.
                    yPosition += LINE_HEIGHT - 5
                }
                
                yPosition += 5
                
                // Ligne de séparation
                canvas.drawLine(
                    MARGIN.toFloat(), 
                    yPosition.toFloat(), 
                    (PAGE_WIDTH - MARGIN).toFloat(), 
                    yPosition.toFloat(), 
                    linePaint
                )
                // Gap after the separator before the next question's label.
                yPosition += 10
            }
            
            // Pied de page
            drawFooter(canvas, pageNumber)
            
            // The last page must be finished before writeTo, which rejects a document with an open
            // page.
            document.finishPage(page)
            
            // Sauvegarder le PDF
            val fileName = "Collecte_${submissionId}_${System.currentTimeMillis()}.pdf"
            val file = File(context.getExternalFilesDir("exports"), fileName)
            file.parentFile?.mkdirs()
            
            // use closes the stream even if writeTo throws; the document itself is then closed by
            // the catch block.
            FileOutputStream(file).use { document.writeTo(it) }
            document.close()
            
            Log.d(TAG, "PDF exporté: ${file.absolutePath}")
            file
            
        } catch (e: Exception) {
            Log.e(TAG, "Erreur export PDF: ${e.message}", e)
            // Wrapped so that an error while closing cannot escape and the caller still gets null.
            runCatching { document.close() }
            null
        }
    }

    /**
     * Génère un PDF récapitulatif pour plusieurs collectes
     */
    fun exportMultipleSubmissions(
        context: Context,
        formTitle: String,
        submissions: List<SubmissionData>
    ): File? {
        val document = PdfDocument()
        return try {
            var pageNumber = 1
            
            val pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create()
            var page = document.startPage(pageInfo)
            var canvas = page.canvas
            // The report title's baseline sits at the top margin; there is no header band in this
            // report.
            var yPosition = MARGIN
            
            // Titre
            val titlePaint = Paint().apply {
                color = Color.parseColor("#1976D2")
                textSize = 18f
                isFakeBoldText = true
            }
            canvas.drawText("Rapport de collecte - $formTitle", MARGIN.toFloat(), yPosition.toFloat(), titlePaint)
            yPosition += 30
            
            // Date d'export
            val infoPaint = Paint().apply {
                color = Color.GRAY
                textSize = 10f
            }
            val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE)
            canvas.drawText("Généré le ${dateFormat.format(Date())} | ${submissions.size} collecte(s)", 
                MARGIN.toFloat(), yPosition.toFloat(), infoPaint)
            // After the title (+30) and the info line (+40), the first card starts at 110.
            yPosition += 40
            
            // Chaque collecte
            submissions.forEachIndexed { index, submission ->
                if (yPosition > PAGE_HEIGHT - 100) {
                    document.finishPage(page)
                    pageNumber++
                    val newPageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageNumber).create()
                    page = document.startPage(newPageInfo)
                    canvas = page.canvas
                    yPosition = MARGIN
                }
                
                drawSubmissionCard(canvas, submission, index + 1, yPosition)
                yPosition += 80
            }
            
            document.finishPage(page)
            
            // Only spaces in the form title are replaced; any other characters go into the file
            // name unchanged.
            val fileName = "Rapport_${formTitle.replace(" ", "_")}_${System.currentTimeMillis()}.pdf"
            val file = File(context.getExternalFilesDir("exports"), fileName)
            file.parentFile?.mkdirs()
            
            FileOutputStream(file).use { document.writeTo(it) }
            document.close()
            
            file
            
        } catch (e: Exception) {
            Log.e(TAG, "Erreur export PDF multiple: ${e.message}", e)
            runCatching { document.close() }
            null
        }
    }

    /**
     * Partager un PDF
     */
    fun sharePdf(context: Context, pdfFile: File) {
        try {
            // getUriForFile throws when no provider with this authority is configured to cover the
            // file's directory; that, like a failed startActivity, is only logged.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                pdfFile
            )
            
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "Collecte de données - ${pdfFile.name}")
                // Lets the app chosen in the chooser read the content URI without file-system
                // access to the app's storage.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            
            context.startActivity(Intent.createChooser(shareIntent, "Partager le PDF"))
            
        } catch (e: Exception) {
            Log.e(TAG, "Erreur partage PDF: ${e.message}", e)
        }
    }

    private fun drawHeader(
        canvas: Canvas, 
        formTitle: String, 
        agentName: String, 
        collectedAt: String,
        submissionId: Long
    ) {
        val bgPaint = Paint().apply { color = Color.parseColor("#1976D2") }
        // Full-width band from the page top down to HEADER_HEIGHT; the three text baselines (35,
        // 55, 70) all fall inside it.
        canvas.drawRect(0f, 0f, PAGE_WIDTH.toFloat(), HEADER_HEIGHT.toFloat(), bgPaint)
        
        val titlePaint = Paint().apply {
            color = Color.WHITE
            textSize = 16f
            isFakeBoldText = true
        }
        canvas.drawText(formTitle, MARGIN.toFloat(), 35f, titlePaint)
        
        val subPaint = Paint().apply {
            color = Color.parseColor("#BBDEFB")
            textSize = 10f
        }
        canvas.drawText("Collecte #$submissionId | Agent: $agentName", MARGIN.toFloat(), 55f, subPaint)
        canvas.drawText("Date: $collectedAt", MARGIN.toFloat(), 70f, subPaint)
    }

    private fun drawMiniHeader(canvas: Canvas, formTitle: String, pageNumber: Int) {
        val paint = Paint().apply {
            color = Color.GRAY
            textSize = 10f
        }
        // Baseline 25 keeps this line above the content, which starts at 80 on continuation pages.
        canvas.drawText("$formTitle - Page $pageNumber", MARGIN.toFloat(), 25f, paint)
    }

    private fun drawFooter(canvas: Canvas, pageNumber: Int) {
        val paint = Paint().apply {
            color = Color.GRAY
            textSize = 9f
        }
        val dateFormat = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.FRANCE)
        val footer = "KaraBayani - Exporté le ${dateFormat.format(Date())} - Page $pageNumber"
        // Baseline 20 points above the page bottom, inside the lower margin that the paging check
        // keeps free.
        canvas.drawText(footer, MARGIN.toFloat(), (PAGE_HEIGHT - 20).toFloat(), paint)
    }

    private fun drawSubmissionCard(canvas: Canvas, submission: SubmissionData, index: Int, y: Int) {
        val borderPaint = Paint().apply {
            color = Color.parseColor("#E0E0E0")
            style = Paint.Style.STROKE
            strokeWidth = 1f
        }
        // The card box spans y to y + 70; the caller advances by 80, leaving a 10-point gap
        // between cards.
        canvas.drawRect(MARGIN.toFloat(), y.toFloat(), (PAGE_WIDTH - MARGIN).toFloat(), (y + 70).toFloat(), borderPaint)
        
        val numPaint = Paint().apply {
            color = Color.parseColor("#1976D2")
            textSize = 14f
            isFakeBoldText = true
        }
        canvas.drawText("#$index", (MARGIN + 10).toFloat(), (y + 25).toFloat(), numPaint)
        
        val infoPaint = Paint().apply {
            color = Color.BLACK
            textSize = 10f
        }
        canvas.drawText("Date: ${submission.collectedAt}", (MARGIN + 50).toFloat(), (y + 25).toFloat(), infoPaint)
        canvas.drawText("Agent: ${submission.agentName}", (MARGIN + 50).toFloat(), (y + 40).toFloat(), infoPaint)
        
        // Green for synced submissions, orange for pending ones; the same flag picks the status
        // text below.
        val statusColor = if (submission.isSynced) "#4CAF50" else "#FF9800"
        val statusPaint = Paint().apply {
            color = Color.parseColor(statusColor)
            textSize = 10f
            isFakeBoldText = true
        }
        val statusText = if (submission.isSynced) "✓ Synchronisé" else "⏳ En attente"
        canvas.drawText(statusText, (MARGIN + 50).toFloat(), (y + 55).toFloat(), statusPaint)
    }

    private fun formatLabel(key: String): String {
        // For example "question_3_age" becomes "Question 3_age", then "Question 3 age";
        // "first_name" becomes "First name".
        return key
            .replace("question_", "Question ")
            .replace("_", " ")
            .replaceFirstChar { it.uppercase() }
    }

    /**
     * A JSON null from JSONObject.get arrives as JSONObject.NULL, not Kotlin null, and is shown
     * as empty too. An array such as ["a",1] becomes "a, 1".
     */
    private fun formatValue(value: Any?): String {
        // Nested objects are pretty-printed with a two-space indent, and their line breaks are
        // later split into separate lines by wrapText.
        return when (value) {
            null, JSONObject.NULL -> "(vide)"
            is JSONArray -> {
                val list = mutableListOf<String>()
                for (i in 0 until value.length()) {
                    list.add(value.get(i).toString())
                }
                list.joinToString(", ")
            }
            is JSONObject -> value.toString(2)
            else -> value.toString()
        }
    }

    /**
     * Text is split at line breaks, then on single spaces. A word wider than maxWidth gets a line
     * to itself and is never broken.
     */
    private fun wrapText(text: String, paint: Paint, maxWidth: Int): List<String> {
        if ('\n' in text) return text.split("\n").flatMap { wrapText(it, paint, maxWidth) }
        val lines = mutableListOf<String>()
        val words = text.split(" ")
        var currentLine = StringBuilder()
        
        for (word in words) {
            // A word is appended while the joined line still measures within maxWidth; otherwise
            // the current line is closed and the word starts a new one.
            val testLine = if (currentLine.isEmpty()) word else "$currentLine $word"
            if (paint.measureText(testLine) <= maxWidth) {
                currentLine = StringBuilder(testLine)
            } else {
                if (currentLine.isNotEmpty()) {
                    lines.add(currentLine.toString())
                }
                currentLine = StringBuilder(word)
            }
        }
        
        if (currentLine.isNotEmpty()) {
            lines.add(currentLine.toString())
        }
        
        // For an empty value, split gives one empty word that is never added, so the fallback
        // returns [""] and the value still takes one blank line.
        return lines.ifEmpty { listOf(text) }
    }

    private fun calculateTextHeight(text: String, paint: Paint, maxWidth: Int): Int {
        val lines = wrapText(text, paint, maxWidth)
        // Each wrapped line is counted at LINE_HEIGHT, so a value wrapping to 3 lines reports 60
        // points.
        return lines.size * LINE_HEIGHT
    }
}
