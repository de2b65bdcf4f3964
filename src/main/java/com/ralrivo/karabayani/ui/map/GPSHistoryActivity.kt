/*
 * Shows the current agent's GPS tracking history. It has a switch that starts or stops
 * GPSTrackingService, totals over every recorded point, and a per-day list for a chosen date
 * range. onCreate finds the agent, binds the views, wires the listeners and loads the data.
 * onResume registers a receiver for the service's status and location broadcasts, syncs the switch
 * and reloads; onPause unregisters it. Points are grouped by the yyyy-MM-dd prefix of their
 * timestamp, and distances sum Location.distanceBetween over consecutive points. Tapping a day or
 * the map button opens MapActivity with date extras.
 */
package com.ralrivo.karabayani.ui.map

import android.Manifest
import android.app.DatePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.switchmaterial.SwitchMaterial
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.services.GPSTrackingService
import com.ralrivo.karabayani.utils.LocaleManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class GPSHistoryActivity : AppCompatActivity() {

    private lateinit var dbHelper: DatabaseHelper

    // UI Components
    private lateinit var toolbar: MaterialToolbar
    private lateinit var switchTracking: SwitchMaterial
    private lateinit var tvTrackingStatus: TextView
    private lateinit var ivTrackingStatus: ImageView
    private lateinit var tvTotalPoints: TextView
    private lateinit var tvTotalDistance: TextView
    private lateinit var tvTotalDays: TextView
    private lateinit var btnDateStart: MaterialButton
    private lateinit var btnDateEnd: MaterialButton
    private lateinit var btnShowOnMap: MaterialButton
    private lateinit var rvTrackingHistory: RecyclerView
    private lateinit var layoutEmpty: LinearLayout

    // Date filters
    private var startDate: Calendar = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -7) }
    /**
     * With startDate seven days back, the default range covers eight calendar days including
     * today, because loadHistory widens both ends to whole days.
     */
    private var endDate: Calendar = Calendar.getInstance()
    /**
     * Used for the date button labels and for the date extras the map button sends, so those
     * extras are in dd/MM/yyyy form.
     */
    private val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
    /**
     * Gives the full French weekday and month on each history row; the adapter then uppercases the
     * first letter.
     */
    private val dateFormatFull = SimpleDateFormat("EEEE dd MMMM", Locale.FRENCH)

    /**
     * Stays 0 when there is no current agent; loadStatistics and loadHistory treat 0 as having no
     * data.
     */
    private var agentId: Int = 0

    // Receiver pour les mises à jour du service
    private val trackingReceiver = object : BroadcastReceiver() {
        // TRACKING_STATUS syncs the switch from its extra, which defaults to off. LOCATION_UPDATE
        // refreshes only the totals, not the day list. A null intent matches neither branch.
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.ralrivo.karabayani.TRACKING_STATUS" -> {
                    val isTracking = intent.getBooleanExtra("is_tracking", false)
                    updateTrackingUI(isTracking)
                }
                "com.ralrivo.karabayani.LOCATION_UPDATE" -> {
                    loadStatistics()
                }
            }
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // The wrapped context is in place before any resources are loaded, so the layout and
        // getColor calls resolve through it.
        super.attachBaseContext(LocaleManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gps_history)

        dbHelper = DatabaseHelper(this)
        // A missing agent falls back to 0, which disables both loaders.
        agentId = dbHelper.getCurrentAgent()?.id ?: 0

        initViews()
        setupToolbar()
        setupListeners()
        // onResume runs right after onCreate and calls loadData again, so opening the screen loads
        // everything twice.
        loadData()
    }

    override fun onResume() {
        super.onResume()

        val filter = IntentFilter().apply {
            addAction("com.ralrivo.karabayani.TRACKING_STATUS")
            addAction("com.ralrivo.karabayani.LOCATION_UPDATE")
        }
        // From API 33 the receiver is registered as not exported, so other apps' broadcasts are
        // not delivered; older versions have no flag parameter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(trackingReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(trackingReceiver, filter)
        }

        // Broadcasts sent while paused were missed, so the switch is resynced from the service's
        // stored state.
        updateTrackingUI(GPSTrackingService.isTrackingEnabled(this))
        loadData()
    }

    override fun onPause() {
        super.onPause()
        // unregisterReceiver throws if the receiver is not registered; that error is swallowed so
        // onPause always completes.
        try {
            unregisterReceiver(trackingReceiver)
        } catch (e: Exception) {
            // ignore
        }
    }

    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        switchTracking = findViewById(R.id.switchTracking)
        tvTrackingStatus = findViewById(R.id.tvTrackingStatus)
        ivTrackingStatus = findViewById(R.id.ivTrackingStatus)
        tvTotalPoints = findViewById(R.id.tvTotalPoints)
        tvTotalDistance = findViewById(R.id.tvTotalDistance)
        tvTotalDays = findViewById(R.id.tvTotalDays)
        btnDateStart = findViewById(R.id.btnDateStart)
        btnDateEnd = findViewById(R.id.btnDateEnd)
        btnShowOnMap = findViewById(R.id.btnShowOnMap)
        rvTrackingHistory = findViewById(R.id.rvTrackingHistory)
        layoutEmpty = findViewById(R.id.layoutEmpty)

        // A vertical list with one row per day summary.
        rvTrackingHistory.layoutManager = LinearLayoutManager(this)
        updateDateButtons()
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Back navigation just finishes the activity; it keeps no state to save.
        toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupListeners() {
        switchTracking.setOnCheckedChangeListener { _, isChecked ->
            // A change made by updateTrackingUI to match the service state is not the user's.
            if (isChecked == GPSTrackingService.isTrackingEnabled(this)) return@setOnCheckedChangeListener
            if (isChecked) {
                // Without fine location the service cannot run in the foreground, so the switch
                // goes back off and nothing is started.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Permission GPS requise", Toast.LENGTH_SHORT).show()
                    // Turning the switch back off calls this listener again with false. The early
                    // return above then skips stopTracking, as long as the stored state is already
                    // off.
                    updateTrackingUI(false)
                    return@setOnCheckedChangeListener
                }
                GPSTrackingService.startTracking(this)
                showTrackingIndicator(true)
            } else {
                GPSTrackingService.stopTracking(this)
                showTrackingIndicator(false)
            }
            // The switch already shows isChecked, so setting it again fires no further callback;
            // only the status text and tint change.
            updateTrackingUI(isChecked)
        }

        btnDateStart.setOnClickListener {
            // Only the history reloads, because the totals cover all points whatever the range.
            // Nothing orders startDate against endDate.
            showDatePicker(startDate) { date ->
                startDate = date
                updateDateButtons()
                loadHistory()
            }
        }

        btnDateEnd.setOnClickListener {
            showDatePicker(endDate) { date ->
                endDate = date
                updateDateButtons()
                loadHistory()
            }
        }

        btnShowOnMap.setOnClickListener {
            // Unlike the row taps in loadHistory, this intent also carries agent_id, and its dates
            // use the dd/MM/yyyy form.
            val intent = Intent(this, MapActivity::class.java).apply {
                putExtra("show_history", true)
                putExtra("start_date", dateFormat.format(startDate.time))
                putExtra("end_date", dateFormat.format(endDate.time))
                putExtra("agent_id", agentId)
            }
            startActivity(intent)
        }
    }

    private fun showDatePicker(currentDate: Calendar, onDateSelected: (Calendar) -> Unit) {
        val datePickerDialog = DatePickerDialog(
            this,
            { _, year, month, dayOfMonth ->
                val selectedDate = Calendar.getInstance().apply { set(year, month, dayOfMonth) }
                onDateSelected(selectedDate)
            },
            currentDate.get(Calendar.YEAR),
            currentDate.get(Calendar.MONTH),
            currentDate.get(Calendar.DAY_OF_MONTH)
        )
        datePickerDialog.show()
    }

    private fun updateDateButtons() {
        btnDateStart.text = dateFormat.format(startDate.time)
        btnDateEnd.text = dateFormat.format(endDate.time)
    }

    private fun updateTrackingUI(isTracking: Boolean) {
        // If this value differs from the switch state, the listener in setupListeners runs; it
        // leaves the service alone because the value matches the persisted tracking state.
        switchTracking.isChecked = isTracking

        if (isTracking) {
            tvTrackingStatus.text = "Actif - Enregistrement en cours"
            tvTrackingStatus.setTextColor(getColor(R.color.ds_success))
            // The status dot's background drawable is tinted, not the image. A view with no
            // background is skipped by the safe call.
            ivTrackingStatus.background?.setTint(getColor(R.color.ds_success))
        } else {
            tvTrackingStatus.text = "Désactivé"
            tvTrackingStatus.setTextColor(getColor(R.color.ds_text_secondary))
            ivTrackingStatus.background?.setTint(getColor(R.color.ds_primary))
        }
    }

    private fun showTrackingIndicator(isEnabled: Boolean) {
        // Pulses the dot to 1.3x and back, 150 ms each way; the second half starts from
        // withEndAction.
        ivTrackingStatus.animate()
            .scaleX(1.3f)
            .scaleY(1.3f)
            .setDuration(150)
            .withEndAction {
                ivTrackingStatus.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setDuration(150)
                    .start()
            }
            .start()

        val message = if (isEnabled) {
            "📍 Suivi GPS activé - Votre position sera enregistrée en arrière-plan"
        } else {
            "⏸️ Suivi GPS désactivé"
        }

        val color = if (isEnabled) getColor(R.color.ds_success) else getColor(R.color.ds_text_secondary)

        // The snackbar attaches to the activity's content root, so it needs no particular layout
        // container.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
            .setBackgroundTint(color)
            .setTextColor(getColor(R.color.ds_text_on_primary))
            .show()
    }

    private fun loadData() {
        loadStatistics()
        loadHistory()
    }

    private fun loadStatistics() {
        // With no agent the totals keep whatever the layout shows.
        if (agentId == 0) return

        val allPoints = dbHelper.getAllGPSTrackingPoints(agentId)
        tvTotalPoints.text = allPoints.size.toString()

        // Calcul de la distance totale
        var totalDistance = 0f
        // Fewer than two points skips the loop, leaving 0, which displays as "0 m". The sum
        // follows the list order returned by getAllGPSTrackingPoints.
        for (i in 1 until allPoints.size) {
            val prev = allPoints[i - 1]
            val curr = allPoints[i]
            val results = FloatArray(1)
            Location.distanceBetween(
                prev.latitude, prev.longitude,
                curr.latitude, curr.longitude,
                results
            )
            totalDistance += results[0]
        }

        // For example, 1234.5 m shows as "1.2 km", and 999.6 m rounds to "1000 m" because it is
        // under the threshold. Both use the default locale's decimal separator.
        tvTotalDistance.text = if (totalDistance >= 1000) {
            "%.1f km".format(totalDistance / 1000)
        } else {
            "%.0f m".format(totalDistance)
        }

        // Nombre de jours uniques
        val uniqueDays = allPoints.map { it.timestamp.substring(0, 10) }.distinct().size
        // Counts distinct 10-character timestamp prefixes; a timestamp shorter than ten characters
        // would make substring throw.
        tvTotalDays.text = uniqueDays.toString()
    }

    private fun loadHistory() {
        if (agentId == 0) {
            layoutEmpty.visibility = View.VISIBLE
            rvTrackingHistory.visibility = View.GONE
            return
        }

        // In these patterns the digits and colons are literal text. A start day D becomes "D
        // 00:00:00" and an end day "D 23:59:59", so both ends of the range cover whole days.
        val startDateStr = SimpleDateFormat("yyyy-MM-dd 00:00:00", Locale.getDefault()).format(startDate.time)
        val endDateStr = SimpleDateFormat("yyyy-MM-dd 23:59:59", Locale.getDefault()).format(endDate.time)

        val points = dbHelper.getGPSTrackingPointsByDateRange(agentId, startDateStr, endDateStr)

        // An empty result shows the empty layout and returns. Any earlier adapter stays attached
        // but hidden.
        if (points.isEmpty()) {
            layoutEmpty.visibility = View.VISIBLE
            rvTrackingHistory.visibility = View.GONE
            return
        }

        layoutEmpty.visibility = View.GONE
        rvTrackingHistory.visibility = View.VISIBLE

        // Grouper par jour
        val groupedByDay = points.groupBy { point ->
            point.timestamp.substring(0, 10)
        }

        // Each day's distance sums only the pairs within that day, so the jump between one day's
        // last point and the next day's first counts in the total but in no row.
        val dayItems = groupedByDay.map { (date, dayPoints) ->
            var distance = 0f
            for (i in 1 until dayPoints.size) {
                val prev = dayPoints[i - 1]
                val curr = dayPoints[i]
                val results = FloatArray(1)
                Location.distanceBetween(
                    prev.latitude, prev.longitude,
                    curr.latitude, curr.longitude,
                    results
                )
                distance += results[0]
            }
            DaySummary(date, dayPoints.size, distance)
        }.sortedByDescending { it.date }

        // A fresh adapter is built on every load. A tap opens the map for that single day, with
        // yyyy-MM-dd as both start and end.
        val adapter = TrackingHistoryAdapter(dayItems) { daySummary ->
            val intent = Intent(this, MapActivity::class.java).apply {
                putExtra("show_history", true)
                putExtra("start_date", daySummary.date)
                putExtra("end_date", daySummary.date)
            }
            startActivity(intent)
        }

        rvTrackingHistory.adapter = adapter
    }

    /**
     * date is the yyyy-MM-dd key, pointsCount the points recorded that day, and distance the
     * summed metres between consecutive points.
     */
    data class DaySummary(
        val date: String,
        val pointsCount: Int,
        val distance: Float
    )

    /**
     * An inner class, so rows can use the activity's dateFormatFull.
     */
    inner class TrackingHistoryAdapter(
        private val items: List<DaySummary>,
        private val onItemClick: (DaySummary) -> Unit
    ) : RecyclerView.Adapter<TrackingHistoryAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_tracking_day, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]

            // Parser la date
            try {
                // A date that does not parse throws, and the catch below shows "--" and the raw
                // key instead.
                val date = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(item.date)
                val calendar = Calendar.getInstance().apply { time = date!! }

                holder.tvDayNumber.text = calendar.get(Calendar.DAY_OF_MONTH).toString()
                // "MMM" in French gives an abbreviated month name; only its first character is
                // uppercased.
                holder.tvMonth.text = SimpleDateFormat("MMM", Locale.FRENCH).format(date!!)
                    .replaceFirstChar { it.uppercase() }
                holder.tvDate.text = dateFormatFull.format(date).replaceFirstChar { it.uppercase() }
            } catch (e: Exception) {
                holder.tvDayNumber.text = "--"
                holder.tvMonth.text = "--"
                holder.tvDate.text = item.date
            }

            holder.tvPoints.text = "${item.pointsCount} points"

            // Same threshold and formats as the total distance in loadStatistics.
            holder.tvDistance.text = if (item.distance >= 1000) {
                "%.1f km".format(item.distance / 1000)
            } else {
                "%.0f m".format(item.distance)
            }

            // Setting the listener on every bind replaces the one left by a recycled row, so a tap
            // always reports the item now bound.
            holder.itemView.setOnClickListener { onItemClick(item) }
        }

        override fun getItemCount(): Int = items.size

        /**
         * Finds each row's views once when the row is inflated; binding only sets their text.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvDayNumber: TextView = view.findViewById(R.id.tvDayNumber)
            val tvMonth: TextView = view.findViewById(R.id.tvMonth)
            val tvDate: TextView = view.findViewById(R.id.tvDate)
            val tvPoints: TextView = view.findViewById(R.id.tvPoints)
            val tvDistance: TextView = view.findViewById(R.id.tvDistance)
        }
    }
}
