/*
 * Form-pick callback that closes the given dialog, then opens collection of the chosen form by id
 * and title.
 */
package com.ralrivo.karabayani

import androidx.appcompat.app.AlertDialog
import com.ralrivo.karabayani.data.models.Form

class FormSelectionHandler(
    private val dialog: AlertDialog,
    private val activity: MainActivity
) : (Form) -> Unit {

    override fun invoke(form: Form) {
        dialog.dismiss()
        activity.openFormCollect(form.id, form.title)
    }
}
