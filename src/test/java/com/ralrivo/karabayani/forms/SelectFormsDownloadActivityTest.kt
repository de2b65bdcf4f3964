/*
 * Opens SelectFormsDownloadActivity on a synced campaign whose forms table was emptied. It selects
 * all listed forms, confirms the download, and reads back the stored rows. Both the forms table's
 * own columns and the Form model are checked.
 */
package com.ralrivo.karabayani.forms

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.checkbox.MaterialCheckBox
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.testing.awaitUntil
import com.ralrivo.karabayani.ui.forms.SelectFormsDownloadActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SelectFormsDownloadActivityTest {

    @Test
    fun selectedFormsAreSavedWithTheirCampaignAndAssignment() {
        val (app, db) = syncedCampaign()
        // Empties the table the sync filled, so a count of 2 later can only come from this
        // screen's download.
        db.writableDatabase.delete("forms", null, null)
        val activity = Robolectric.buildActivity(SelectFormsDownloadActivity::class.java,
            Intent(app, SelectFormsDownloadActivity::class.java).putExtra("group_code", GROUP)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvAvailableForms)
        awaitUntil { list.adapter?.itemCount == 2 }

        // The select-all box checks every form in the list, here both of them.
        activity.findViewById<MaterialCheckBox>(R.id.cbSelectAll).performClick()
        activity.findViewById<android.view.View>(R.id.btnDownload).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitUntil { db.getForms().size == 2 }

        // Queries the table directly to check the campaign id, instructions and zone name stored
        // with the form.
        val cursor = db.readableDatabase.rawQuery("SELECT campaign_id, instructions, zone_name FROM forms WHERE id = 32", null)
        cursor.moveToFirst()
        // 12 is the id of the campaign the sync stored.
        assertEquals(12, cursor.getInt(0))
        assertEquals("Photographier le point d'eau de face.", cursor.getString(1))
        assertEquals("Zinder Commune I", cursor.getString(2))
        cursor.close()
        assertEquals("2025-12-31", db.getForms().single { it.id == 32 }.end_date)
    }
}
