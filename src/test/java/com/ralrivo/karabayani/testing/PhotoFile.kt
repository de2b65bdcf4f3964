package com.ralrivo.karabayani.testing

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.util.Base64

/** A real 1×1 PNG written to the app's files and the answer that references it, as extractFilesFromSubmission reads it. */
fun photoAnswer(context: Context): JSONObject {
    val file = File(context.filesDir, "photo.png")
    file.writeBytes(Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="))
    return JSONObject().put("localPath", file.absolutePath).put("filename", "photo.png")
        .put("mimeType", "image/png").put("size", file.length())
}
