/*
 * Handles a form chosen in a selection dialog by closing the dialog, then asking the activity to
 * open collection for that form's id.
 */
package com.ralrivo.karabayani.ui.dashboard

import android.app.Dialog
import com.ralrivo.karabayani.data.models.Form

class FormSelectedListener(
    private val dialog: Dialog,
    private val activity: DashboardActivity
) : Function1<Form, Unit> {
    override fun invoke(form: Form) {
        dialog.dismiss()
        activity.openFormCollect(form.id)
    }
}
