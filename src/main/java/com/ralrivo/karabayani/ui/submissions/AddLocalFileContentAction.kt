/*
 * Shows the dialog describing a local file attached to a submission when a file exists at its
 * path, and otherwise only shows a short toast saying it is missing.
 */
package com.ralrivo.karabayani.ui.submissions

import android.widget.Toast
import java.io.File

internal class AddLocalFileContentAction(
    private val localPath: String,
    private val activity: SubmissionDetailActivity,
    private val type: String,
    private val fileName: String,
    private val fileSize: Long,
) : () -> Unit {
    override fun invoke() {
        val file = File(localPath)
        if (file.exists()) {
            activity.showLocalFileInfoDialog(type, fileName, localPath, fileSize)
        } else {
            Toast.makeText(activity, "Fichier non trouv\u00e9 sur l'appareil", Toast.LENGTH_SHORT).show()
        }
    }
}
