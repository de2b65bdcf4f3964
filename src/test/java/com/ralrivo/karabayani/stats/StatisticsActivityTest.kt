/*
 * Seeds four submissions of the active campaign, opens the statistics screen and checks the
 * sync-rate text and the texts its pie, bar and line charts draw. The screen loads its figures
 * asynchronously, so the test first waits for the total counter to read 4. It then runs the main
 * looper two seconds ahead so the charts have finished animating. drawnTexts renders a laid-out
 * view onto a bitmap canvas and reads back the texts that Robolectric's canvas shadow recorded, in
 * drawing order.
 */
package com.ralrivo.karabayani.stats

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.submissions.activeSeedCampaign
import com.ralrivo.karabayani.testing.awaitUntil
import com.ralrivo.karabayani.ui.stats.StatisticsActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLegacyCanvas
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StatisticsActivityTest {

    /** The texts a chart draws once its grow-in animation is over. */
    private fun View.drawnTexts(): List<String> {
        // The bitmap takes the view's own width and height, so the view must already have been
        // laid out, which setup() does for the activity.
        val canvas = Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
        draw(canvas)
        val shadow = Shadow.extract<ShadowLegacyCanvas>(canvas)
        return (0 until shadow.textHistoryCount).map { shadow.getDrawnTextEvent(it).text }
    }

    @Test
    fun chartsGetTheNumbers() {
        DatabaseHelper(RuntimeEnvironment.getApplication()).apply {
            activeSeedCampaign()
            // Two synced, one pending and one draft out of 4 gives a sync rate of 2/4 = 50% and
            // pie slices of 50%, 25% and 25%. Forms 31 and 32 get 3 and 1 bars, and their labels
            // are cut to ten characters.
            markSubmissionAsSynced(saveSubmission(31, 203, "{}"), 1001)
            markSubmissionAsSynced(saveSubmission(31, 203, "{}"), 1002)
            saveSubmission(31, 203, "{}")
            saveSubmission(32, 203, "{}", isDraft = true)
        }
        val activity = Robolectric.buildActivity(StatisticsActivity::class.java).setup().get()
        awaitUntil { activity.findViewById<TextView>(R.id.tvTotalSubmissions).text.toString() == "4" }
        // Without this, the charts would be drawn partway through their grow-in and would show
        // partial values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        assertEquals("50%", activity.findViewById<TextView>(R.id.tvSyncRate).text.toString())
        assertEquals(listOf("50%", "25%", "25%"), activity.findViewById<View>(R.id.pieChartSubmissions).drawnTexts().filter { it.endsWith("%") })
        assertEquals(listOf("3", "Enquête mé", "1", "Inventaire"), activity.findViewById<View>(R.id.barChartForms).drawnTexts())
        // Even indices keep every other drawn text. That leaves seven points, with all four
        // submissions on the last one.
        assertEquals(listOf("0", "0", "0", "0", "0", "0", "4"), activity.findViewById<View>(R.id.lineChartActivity).drawnTexts().filterIndexed { i, _ -> i % 2 == 0 })
    }
}
