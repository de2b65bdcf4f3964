/*
 * Carries a download reply: a success flag, a message and the returned forms.
 */
package com.ralrivo.karabayani.data.remote

import com.ralrivo.karabayani.data.models.Form

data class DownloadFormsResponse(
    val success: Boolean,
    val message: String,
    val forms: List<Form>
)
