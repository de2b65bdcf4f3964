/*
 * Opens FormsManagerActivity for GROUP, where both forms are downloaded and one submission is
 * saved. It checks the list and its two counters, then taps one card and reads the intent the
 * screen started.
 */
package com.ralrivo.karabayani.forms

import android.content.Intent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.testing.awaitUntil
import com.ralrivo.karabayani.ui.form.DynamicFormActivity
import com.ralrivo.karabayani.ui.forms.FormsManagerActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FormsManagerActivityTest {

    @Test
    fun campaignFormsAreListedAndATapStartsTheirCollection() {
        val (app, db) = formsDownloaded()
        // One saved submission for form 32 by agent 203; the pending counter is expected to count
        // it as 1.
        db.saveSubmission(32, 203, "{}")
        val activity = Robolectric.buildActivity(FormsManagerActivity::class.java,
            Intent(app, FormsManagerActivity::class.java).putExtra("group_code", GROUP)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rvForms)
        // Both the adapter count and the laid-out row count are awaited, because the rows are read
        // as the list's children.
        awaitUntil { list.adapter?.itemCount == 2 && list.childCount == 2 }
        assertEquals("2", activity.findViewById<TextView>(R.id.tvTotalForms).text.toString())
        assertEquals("1", activity.findViewById<TextView>(R.id.tvPendingSubmissions).text.toString())

        // Picks the row by title, so the test does not depend on the order of the list.
        val row = (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvFormTitle).text == "Inventaire des points d'eau" }
        row.findViewById<android.view.View>(R.id.cardForm).performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(DynamicFormActivity::class.java.name, started.component!!.className)
        // The default of −1 makes a missing form_id extra fail the check.
        assertEquals(32, started.getIntExtra("form_id", -1))
    }
}
