/*
 * Downloads the campaign as a supervisor and uploads two submissions for agent 203 straight
 * through ApiService. It then hosts AgentPerformanceFragment in a blank activity and checks the
 * agent count, the average and the first row. The fragment fills its list asynchronously from the
 * server, so the test waits for four rows before reading the figures.
 */
package com.ralrivo.karabayani.sync

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.remote.ApiService
import com.ralrivo.karabayani.testing.awaitUntil
import com.ralrivo.karabayani.ui.dashboard.AgentPerformanceFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AgentPerformanceFragmentTest {

    @Test
    fun figuresAreTheServersCounts() {
        CampaignFixture.download(RuntimeEnvironment.getApplication(), supervisor = true)
        // The local ids are 1 and 2, and getOrThrow fails the test if either upload fails.
        repeat(2) { ApiService.uploadSubmission(it + 1L, 31, 203, CampaignFixture.GROUP_CODE, """{"nom":"Awa"}""", 13.8, 8.98, "2026-12-17 09:00:00").getOrThrow() }
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, AgentPerformanceFragment.newInstance()).commitNow()
        val list = activity.findViewById<RecyclerView>(R.id.agents_performance_list)
        awaitUntil { list.adapter!!.itemCount == 4 }

        assertEquals("4", activity.findViewById<TextView>(R.id.stat_total_agents).text.toString())
        // Two submissions over four agents gives 0.5. It is formatted with the default locale, so
        // the decimal separator matches the screen's.
        assertEquals(String.format("%.1f", 0.5), activity.findViewById<TextView>(R.id.stat_avg_submissions).text.toString())
        // A zero measure spec is unspecified, which lets the list bind its rows before a holder is
        // read.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        // The first row shows agent 203's stored name, the only agent with submissions.
        assertEquals("Rabi Souley", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.agent_name).text.toString())
    }
}
