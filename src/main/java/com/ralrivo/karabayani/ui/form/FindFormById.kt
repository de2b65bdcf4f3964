package com.ralrivo.karabayani.ui.form

import com.ralrivo.karabayani.data.models.Form

/**
 * Look up a Form by id from the local DB.
 */
internal suspend fun DynamicFormActivity.findFormById(
    formId: Int
): Form? {
    // Every form is loaded and scanned in memory; null when no id matches.
    return dbHelper.getForms().find { it.id == formId }
}
