/*
 * Rows of a sectioned form list: a campaign header carrying counts and indices, or a form entry
 * with its submission count and position.
 */
package com.ralrivo.karabayani.ui.forms

import com.ralrivo.karabayani.data.models.Form

sealed class FormListItem {
    data class SectionHeader(
        val campaignId: Int,
        val campaignName: String,
        val groupCode: String,
        val formsCount: Int,
        val submissionsCount: Int,
        val sectionIndex: Int,
        val colorIndex: Int
    ) : FormListItem()

    data class FormItem(
        val form: Form,
        val submissionCount: Int,
        val formIndex: Int
    ) : FormListItem()
}
