/*
 * Loads every submission and form from the local database on a background coroutine, derives
 * counts, a sync percentage, per-form totals and a seven-day activity series, and then fills six
 * stat text views and three chart views on the main thread. calculateStatistics builds one
 * StatsData value, which loadStatistics unpacks into the screen. The lateinit view fields are set
 * by initViews, so onCreate must call it before setupToolbar and loadStatistics. An exception
 * thrown while loading or rendering is only printed, so the views keep whatever they already
 * showed.
 */
package com.ralrivo.karabayani.ui.stats

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.local.Submission
import com.ralrivo.karabayani.utils.LocaleManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StatisticsActivity : AppCompatActivity() {
    
    private lateinit var dbHelper: DatabaseHelper
    
    private lateinit var toolbar: MaterialToolbar
    private lateinit var pieChartSubmissions: PieChartView
    private lateinit var barChartForms: BarChartView
    private lateinit var lineChartActivity: LineChartView
    private lateinit var tvTotalSubmissions: TextView
    private lateinit var tvSyncedSubmissions: TextView
    private lateinit var tvPendingSubmissions: TextView
    private lateinit var tvDraftSubmissions: TextView
    private lateinit var tvTotalForms: TextView
    private lateinit var tvSyncRate: TextView
    
    /**
     * The base context is passed through LocaleManager.wrapContext before the activity uses it, so
     * the resources it loads come from that wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.wrapContext(newBase))
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_statistics)
        
        dbHelper = DatabaseHelper(this)
        
        // This call must come first, because both following calls read the lateinit view fields
        // and would throw UninitializedPropertyAccessException before they are set.
        initViews()
        setupToolbar()
        loadStatistics()
    }
    
    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        pieChartSubmissions = findViewById(R.id.pieChartSubmissions)
        barChartForms = findViewById(R.id.barChartForms)
        lineChartActivity = findViewById(R.id.lineChartActivity)
        tvTotalSubmissions = findViewById(R.id.tvTotalSubmissions)
        tvSyncedSubmissions = findViewById(R.id.tvSyncedSubmissions)
        tvPendingSubmissions = findViewById(R.id.tvPendingSubmissions)
        tvDraftSubmissions = findViewById(R.id.tvDraftSubmissions)
        tvTotalForms = findViewById(R.id.tvTotalForms)
        tvSyncRate = findViewById(R.id.tvSyncRate)
    }
    
    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = "Statistiques"
        }
        // The navigation icon closes this activity directly with finish(), without using
        // parent-activity navigation.
        toolbar.setNavigationOnClickListener { finish() }
    }
    
    private fun loadStatistics() {
        lifecycleScope.launch {
            try {
                // The database reads run on the IO dispatcher. The coroutine then resumes on
                // lifecycleScope's main dispatcher, which is where the views may be touched, and
                // it is cancelled when the activity is destroyed.
                val stats = withContext(Dispatchers.IO) {
                    calculateStatistics()
                }
                
                // Update stat cards
                tvTotalSubmissions.text = stats.totalSubmissions.toString()
                tvSyncedSubmissions.text = stats.syncedSubmissions.toString()
                tvPendingSubmissions.text = stats.pendingSubmissions.toString()
                tvDraftSubmissions.text = stats.draftSubmissions.toString()
                tvTotalForms.text = stats.totalForms.toString()
                // syncRate is already a whole number, so the label shows, for example, "66%" with
                // no decimals.
                tvSyncRate.text = "${stats.syncRate}%"
                
                // Setup pie chart
                pieChartSubmissions.setData(listOf(
                    PieChartView.PieSlice(stats.syncedSubmissions.toFloat(), Color.parseColor("#22C55E"), "Synchronisées"),
                    PieChartView.PieSlice(stats.pendingSubmissions.toFloat(), Color.parseColor("#F59E0B"), "En attente"),
                    PieChartView.PieSlice(stats.draftSubmissions.toFloat(), Color.parseColor("#6366F1"), "Brouillons")
                ))
                
                // Setup bar chart - top 5 forms
                val barData = stats.submissionsPerForm.take(5).mapIndexed { index, (name, count) ->
                    BarChartView.BarData(
                        count,
                        name.take(10),
                        getColorForIndex(index)
                    )
                }
                // Only the five largest forms are charted, in descending order. Names are cut to
                // 10 characters, and colours follow the position in the list.
                barChartForms.setData(barData)
                
                // Setup line chart - last 7 days
                val lineData = stats.activityLast7Days.map { (day, count) ->
                    LineChartView.DataPoint(count, day)
                }
                lineChartActivity.setData(lineData, Color.parseColor("#6366F1"))
                
            } catch (e: Exception) {
                // The failure is printed and nothing else happens, so the charts and text views
                // stay in their layout state.
                e.printStackTrace()
            }
        }
    }
    
    private fun calculateStatistics(): StatsData {
        val submissions = dbHelper.getSubmissions(false)
        val forms = dbHelper.getForms()
        
        val totalSubmissions = submissions.size
        val syncedSubmissions = submissions.count { it.isSynced }
        val draftSubmissions = submissions.count { it.isDraft }
        // A submission counts as pending only when it is neither synced nor a draft. One flagged
        // as both synced and draft is counted in both of those groups, so the three counts can add
        // up to more than the total.
        val pendingSubmissions = submissions.count { !it.isSynced && !it.isDraft }
        val totalForms = forms.size
        // Integer division rounds down, so 2 synced out of 3 gives 200 / 3 = 66. With no
        // submissions the rate is 0, which avoids dividing by zero.
        val syncRate = if (totalSubmissions > 0) (syncedSubmissions * 100) / totalSubmissions else 0
        
        // Submissions per form, most submitted first
        val submissionsPerForm = submissions
            .groupBy { it.formId }
            .map { (formId, subs) ->
                val formName = forms.find { it.id == formId }?.title ?: "Formulaire $formId"
                // A title is matched by id. When no form matches, the label becomes "Formulaire "
                // followed by the id. The pairs are then sorted so the largest counts come first.
                formName to subs.size
            }
            .sortedByDescending { it.second }
        
        // Last 7 days activity
        val activityLast7Days = calculateLast7DaysActivity(submissions)
        
        return StatsData(
            totalSubmissions = totalSubmissions,
            syncedSubmissions = syncedSubmissions,
            pendingSubmissions = pendingSubmissions,
            draftSubmissions = draftSubmissions,
            totalForms = totalForms,
            syncRate = syncRate,
            submissionsPerForm = submissionsPerForm,
            activityLast7Days = activityLast7Days
        )
    }
    
    private fun calculateLast7DaysActivity(submissions: List<Submission>): List<Pair<String, Int>> {
        // A submission counts for a day only when its collectedAt text starts with this yyyy-MM-dd
        // string. dayFormat separately produces French abbreviated weekday labels.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val dayFormat = SimpleDateFormat("EEE", Locale.FRANCE)
        val calendar = Calendar.getInstance()
        val result = mutableListOf<Pair<String, Int>>()
        
        // Counting from 6 down to 0 puts the oldest day first and today last, which gives the line
        // chart its left-to-right time order.
        for (i in 6 downTo 0) {
            // The calendar is reset to now on each pass, so every offset is measured from today
            // rather than piling up on the previous day.
            calendar.time = Date()
            calendar.add(Calendar.DAY_OF_YEAR, -i)
            
            val dateStr = dateFormat.format(calendar.time)
            val dayName = dayFormat.format(calendar.time)
            
            // A null collectedAt never matches. The full list is scanned once per day, so seven
            // scans in all.
            val count = submissions.count { sub ->
                sub.collectedAt?.startsWith(dateStr) == true
            }
            
            result.add(dayName to count)
        }
        
        return result
    }
    
    private fun getColorForIndex(index: Int): Int {
        val colors = listOf(
            Color.parseColor("#6366F1"),
            Color.parseColor("#22C55E"),
            Color.parseColor("#F59E0B"),
            Color.parseColor("#EC4899"),
            Color.parseColor("#06B6D4")
        )
        // The modulo wraps around the five colours, so index 5 would reuse the first one. The bar
        // chart's take(5) keeps the index between 0 and 4.
        return colors[index % colors.size]
    }
    
    /**
     * This immutable holder carries every computed value from the IO block back to the main thread
     * in a single return.
     */
    data class StatsData(
        val totalSubmissions: Int,
        val syncedSubmissions: Int,
        val pendingSubmissions: Int,
        val draftSubmissions: Int,
        val totalForms: Int,
        val syncRate: Int,
        val submissionsPerForm: List<Pair<String, Int>>,
        val activityLast7Days: List<Pair<String, Int>>
    )
}
