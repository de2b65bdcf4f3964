/*
 * Checks the text filter of AdvancedSearchActivity over two stored submissions of the seeded
 * active campaign. The database is filled when the test class is instantiated, before the activity
 * is built. Results arrive asynchronously, so each expectation is awaited.
 */
package com.ralrivo.karabayani.search

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.submissions.activeSeedCampaign
import com.ralrivo.karabayani.testing.awaitUntil
import com.ralrivo.karabayani.ui.search.AdvancedSearchActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdvancedSearchActivityTest {

    private val db = DatabaseHelper(RuntimeEnvironment.getApplication()).apply {
        activeSeedCampaign()
        // Two submissions for agent 203 that differ only in their nom value.
        saveSubmission(31, 203, """{"nom":"Awa"}""")
        saveSubmission(32, 203, """{"nom":"Ali"}""")
    }

    @Test
    fun textSearchFindsTheMatchingCollectionThenShowsTheEmptyState() {
        val activity = Robolectric.buildActivity(AdvancedSearchActivity::class.java).setup().get()
        val results = activity.findViewById<RecyclerView>(R.id.rvResults)
        val count = activity.findViewById<TextView>(R.id.tvResultsCount)
        awaitUntil { results.adapter!!.itemCount == 2 }

        // Lowercase awa matches Awa, so the match ignores case, and Ali is left out.
        activity.findViewById<EditText>(R.id.etSearch).setText("awa")
        awaitUntil { count.text.toString() == "1 résultat(s)" }
        assertEquals(1, results.adapter!!.itemCount)

        activity.findViewById<EditText>(R.id.etSearch).setText("introuvable")
        awaitUntil { count.text.toString() == "0 résultat(s)" }
        // With no result, the empty layout is shown and the list is hidden.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layoutEmpty).visibility)
        assertEquals(View.GONE, results.visibility)
    }
}
