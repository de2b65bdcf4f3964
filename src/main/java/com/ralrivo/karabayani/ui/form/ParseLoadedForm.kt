package com.ralrivo.karabayani.ui.form

import com.ralrivo.karabayani.data.models.Form
import com.ralrivo.karabayani.data.models.KarabayaniFormStructure

/**
 * Parse a Form entity into a KarabayaniFormStructure.
 */
internal suspend fun DynamicFormActivity.parseLoadedForm(
    loadedForm: Form
): KarabayaniFormStructure =
    parseJsonStructure(loadedForm.json_structure)
