/*
 * Shows a live osmdroid map for the current agent, where GPS and network fixes move a drawn
 * direction marker, extend a track polyline that is also saved to the local database, and are
 * tested against campaign zone polygons to colour an in-zone or out-of-zone banner. onCreate
 * resolves the agent id, builds the views and overlays, and draws stored track history and
 * geotagged submissions. It then loads zones from cache and syncs them from the server in a
 * coroutine, and starts location updates once fine-location permission is held. Accelerometer and
 * magnetometer readings, registered only between onResume and onPause, give a fallback heading
 * when a fix has no bearing. The fields trackingPoints, totalDistance, pointsCount and
 * lastLocation are state shared by the fix handler, the stats card, the stats dialog and history
 * clearing, and intent extras can add a date-bounded route read from the database.
 */
package com.ralrivo.karabayani.ui.map

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ralrivo.karabayani.R
import com.ralrivo.karabayani.data.local.DatabaseHelper
import com.ralrivo.karabayani.data.models.CampaignZone
import com.ralrivo.karabayani.data.models.GeoUtils
import com.ralrivo.karabayani.data.models.ZoneType
import com.ralrivo.karabayani.data.remote.SyncZonesResult
import com.ralrivo.karabayani.data.remote.ZoneRepository
import com.ralrivo.karabayani.services.GPSTrackingService
import com.ralrivo.karabayani.ui.dashboard.DashboardActivity
import com.ralrivo.karabayani.ui.forms.FormsManagerActivity
import com.ralrivo.karabayani.ui.profile.EditProfileActivity
import com.ralrivo.karabayani.ui.submissions.SubmissionsListActivity
import com.ralrivo.karabayani.utils.LocaleManager
import kotlinx.coroutines.launch
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.compass.CompassOverlay
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider

/**
 * Activité de carte GPS temps réel
 */
class MapActivity : AppCompatActivity(), LocationListener, SensorEventListener {

    /**
     * LOCATION_PERMISSION_REQUEST is the request code that onRequestPermissionsResult matches. The
     * two thresholds are passed as the minimum time and minimum distance to both providers'
     * requestLocationUpdates calls.
     */
    companion object {
        private const val TAG = "MapActivity"
        private const val LOCATION_PERMISSION_REQUEST = 1001
        /**
         * The stats dialog text and its speed estimate read both values.
         */
        private const val MIN_TIME_BETWEEN_UPDATES = 2000L // 2 secondes
        private const val MIN_DISTANCE_CHANGE = 2f // 2 mètres
    }

    // Core
    private lateinit var mapView: MapView
    /**
     * These are assigned in onCreate before the no-agent check, so the removeUpdates call reached
     * from onDestroy has a LocationManager even when the activity finishes early.
     */
    private lateinit var dbHelper: DatabaseHelper
    private lateinit var locationManager: LocationManager
    private lateinit var sensorManager: SensorManager
    
    // UI Components
    private var cardStats: MaterialCardView? = null
    /**
     * Every view is held as nullable and only touched through ?., so a layout without one of these
     * ids skips that update instead of throwing.
     */
    private var tvSpeed: TextView? = null
    private var tvDistance: TextView? = null
    private var tvAccuracy: TextView? = null
    private var tvAltitude: TextView? = null
    private var tvBearing: TextView? = null
    private var tvPointsCount: TextView? = null
    private var fabMyLocation: FloatingActionButton? = null
    private var fabStartStop: FloatingActionButton? = null
    private var btnCenterOnMe: ImageButton? = null
    
    // Zone indicator
    private var zoneIndicatorLayout: LinearLayout? = null
    private var tvZoneStatus: TextView? = null
    /**
     * This is created in onCreate and used only inside the zone-loading coroutine.
     */
    private lateinit var zoneRepository: ZoneRepository
    
    // Bottom Navigation
    private var bottomNavigation: BottomNavigationView? = null
    
    // Map overlays
    private var currentLocationMarker: Marker? = null
    /**
     * The live track line. It is redrawn from the whole trackingPoints list each time a point is
     * appended or the list is cleared.
     */
    private var trackingPolyline: Polyline? = null
    private var compassOverlay: CompassOverlay? = null
    
    // State
    private var agentId: Int = 0
    /**
     * This becomes true only inside startLocationUpdates when fine permission is held, and false
     * in stopLocationUpdates. It decides both what the start/stop FAB does and the icon it shows.
     */
    private var isTrackingActive: Boolean = false
    /**
     * Held in metres and shown divided by 1000. It gains the kept gaps between history points in
     * loadGPSHistory and every live step over 3 m, and is reset to 0 only by clearing history.
     */
    private var totalDistance: Float = 0f
    /**
     * This starts as the number of filtered history points and grows by one per successful
     * database insert. The stats card shows it as "N pts", and the average-speed estimate divides
     * by it.
     */
    private var pointsCount: Int = 0
    /**
     * The last fix with accuracy of 50 m or better. Live distance is measured from it, the centre
     * buttons use it, and onSensorChanged reads it to decide whether the compass heading drives
     * the marker.
     */
    private var lastLocation: Location? = null
    
    // History filters (from Dashboard)
    private var showHistory: Boolean = false
    /**
     * These are filled from the "show_history", "start_date" and "end_date" extras. The route is
     * drawn only when the flag is set and both dates are present.
     */
    private var historyStartDate: String? = null
    private var historyEndDate: String? = null
    
    // Sensors for compass
    private var accelerometer: Sensor? = null
    private var magnetometer: Sensor? = null
    /**
     * The sizes match what SensorManager expects: three axis values per sensor, a 3×3 rotation
     * matrix, and three orientation angles with azimuth first. The arrays are reused for every
     * sensor event.
     */
    private val accelerometerReading = FloatArray(3)
    private val magnetometerReading = FloatArray(3)
    private val rotationMatrix = FloatArray(9)
    private val orientationAngles = FloatArray(3)
    /**
     * A compass heading in degrees in [0, 360). It is used wherever a fix has no bearing of its
     * own.
     */
    private var currentBearing: Float = 0f
    
    // Campaign zones
    private val zonePolygons = mutableListOf<Polygon>()
    /**
     * These hold exactly the overlays displayZonesOnMap added, so a later call can remove them
     * without touching the track, markers or compass.
     */
    private val zoneLabels = mutableListOf<Marker>()
    /**
     * This is replaced first by the cached zones and then by a successful server sync.
     * checkZoneStatus reads whichever list is current.
     */
    private var campaignZones: List<CampaignZone> = emptyList()
    /**
     * This starts as true and is overwritten by each zone test in checkZoneStatus.
     */
    private var isInsideZone = true
    
    // Tracking points
    private val trackingPoints = mutableListOf<GeoPoint>()
    
    // Handler for periodic UI updates
    private val uiHandler = Handler(Looper.getMainLooper())

    override fun attachBaseContext(newBase: android.content.Context) {
        // The base context is wrapped by LocaleManager before anything else reads resources, so
        // this activity's strings and layouts come from the wrapped context.
        super.attachBaseContext(LocaleManager.wrapContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Initialiser osmdroid
        Configuration.getInstance().load(this, PreferenceManager.getDefaultSharedPreferences(this))
        // The osmdroid configuration is loaded and its user agent set to the package name before
        // setContentView inflates the MapView, so the view is built with these settings and tile
        // requests carry that user agent.
        Configuration.getInstance().userAgentValue = packageName
        
        setContentView(R.layout.activity_map)
        
        dbHelper = DatabaseHelper(this)
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        zoneRepository = ZoneRepository(this)
        
        // Initialize sensors
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        // Either sensor can be null on a device without it. onResume then registers only the ones
        // that exist.
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        
        // Récupérer l'agent ID
        val agent = dbHelper.getCurrentAgent()
        val user = dbHelper.getCurrentUser()
        // The first non-null id wins. For example, with no current agent and a user whose agentId
        // is null and supervisorId is 7, agentId becomes 7; if all are null it is 0.
        agentId = agent?.id ?: user?.agentId ?: user?.supervisorId ?: 0
        
        // Check if loading history (agentId comes from intent or current user)
        showHistory = intent.getBooleanExtra("show_history", false)
        historyStartDate = intent.getStringExtra("start_date")
        historyEndDate = intent.getStringExtra("end_date")
        
        // Récupérer l'agent_id depuis l'intent pour charger son historique spécifique
        val intentAgentId = intent.getIntExtra("agent_id", 0)
        // A positive agent_id extra overrides the resolved id, so the history query and live saves
        // use that agent. A missing extra reads as 0 and keeps the resolved id.
        if (intentAgentId > 0) {
            agentId = intentAgentId
        }
        
        // Allow history mode without an agent (historical data may exist)
        if (agentId == 0 && !showHistory) {
            // Outside history mode, an agent id of 0 ends the activity before initViews, so
            // mapView and the overlays are never created. In history mode, 0 is allowed through
            // and the date query runs with it.
            Toast.makeText(this, "Aucun agent connecté", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        
        // The order matters: initViews binds mapView and the buttons that initMap and
        // setupListeners use, and initMap draws stored track and submissions synchronously. The
        // zone coroutine starts next, and the permission check may start live updates at once.
        initViews()
        initMap()
        setupListeners()
        loadAndDisplayZones()
        checkLocationPermission()
        
        // In history mode, also display the recorded route
        if (showHistory && historyStartDate != null && historyEndDate != null) {
            // Post to ensure map is laid out before zooming
            mapView.post {
                // The date-range route is added on top of the recent track that initMap has
                // already drawn, so both are visible.
                loadAndDisplayHistory()
            }
        }
    }
    
    /**
     * Charge et affiche l'historique GPS sur la carte
     */
    private fun loadAndDisplayHistory() {
        // Any exception while converting dates, querying or drawing is logged and shown in a
        // toast, and the map keeps whatever was already added.
        try {
            android.util.Log.d(TAG, "Chargement historique: $historyStartDate -> $historyEndDate")
            
            // Convert dates to database format (YYYY-MM-DD HH:MM:SS)
            // Handle both DD/MM/YYYY and YYYY-MM-DD formats
            val sqlStartDate = when {
                // A start date containing "-" is taken as YYYY-MM-DD: it is kept as-is if it
                // already has a time after a space, otherwise it gets 00:00:00. Any other value is
                // split on "/" as DD/MM/YYYY and reordered, so [DD, MM, YYYY] becomes "YYYY-MM-DD
                // 00:00:00".
                historyStartDate!!.contains("-") -> {
                    // Already in YYYY-MM-DD format
                    if (historyStartDate!!.contains(" ")) historyStartDate!!
                    else "$historyStartDate 00:00:00"
                }
                else -> {
                    // Convert from DD/MM/YYYY
                    val parts = historyStartDate!!.split("/")
                    // A value with fewer than three "/"-separated parts stops history drawing with
                    // only a log line and no toast.
                    if (parts.size < 3) {
                        android.util.Log.e(TAG, "Format de date invalide: $historyStartDate")
                        return
                    }
                    "${parts[2]}-${parts[1]}-${parts[0]} 00:00:00"
                }
            }
            // The end date is converted by the same rules but gets 23:59:59, so the whole final
            // day falls inside the range passed to getGPSTrackingPointsByDateRange.
            val sqlEndDate = when {
                historyEndDate!!.contains("-") -> {
                    // Already in YYYY-MM-DD format
                    if (historyEndDate!!.contains(" ")) historyEndDate!!
                    else "$historyEndDate 23:59:59"
                }
                else -> {
                    // Convert from DD/MM/YYYY
                    val parts = historyEndDate!!.split("/")
                    if (parts.size < 3) {
                        android.util.Log.e(TAG, "Format de date invalide: $historyEndDate")
                        return
                    }
                    "${parts[2]}-${parts[1]}-${parts[0]} 23:59:59"
                }
            }
            
            android.util.Log.d(TAG, "Dates converties: $sqlStartDate -> $sqlEndDate")
            
            // Get GPS points for the date range
            val points = dbHelper.getGPSTrackingPointsByDateRange(agentId, sqlStartDate, sqlEndDate)
            
            android.util.Log.d(TAG, "Points trouvés: ${points.size}")
            
            // An empty range shows a toast and leaves the map as it was, without the title change
            // or hiding the stats card.
            if (points.isEmpty()) {
                Toast.makeText(this, "Aucun point GPS pour cette période", Toast.LENGTH_SHORT).show()
                return
            }
            
            // Create polyline for the route
            val historyPolyline = Polyline().apply {
                // The route uses the secondary colour at 8 px width, which sets it apart from the
                // 12 px live track.
                outlinePaint.color = ContextCompat.getColor(this@MapActivity, R.color.ds_secondary)
                outlinePaint.strokeWidth = 8f
                outlinePaint.strokeCap = Paint.Cap.ROUND
                outlinePaint.strokeJoin = Paint.Join.ROUND
            }
            
            // Add points to polyline
            val geoPoints = points.map { GeoPoint(it.latitude, it.longitude) }
            // Points are drawn in the order the query returned them, and the Début and Fin markers
            // take the first and last of that order.
            historyPolyline.setPoints(geoPoints)
            mapView.overlays.add(historyPolyline)
            
            // Add start marker
            if (geoPoints.isNotEmpty()) {
                val startMarker = Marker(mapView)
                startMarker.position = geoPoints.first()
                startMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                startMarker.title = "Début"
                // The start marker's snippet is the raw timestamp string of the first row, or
                // empty if that row has none; the end marker does the same with the last row.
                startMarker.snippet = points.firstOrNull()?.timestamp ?: ""
                mapView.overlays.add(startMarker)
                
                // Add end marker
                val endMarker = Marker(mapView)
                endMarker.position = geoPoints.last()
                endMarker.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                endMarker.title = "Fin"
                endMarker.snippet = points.lastOrNull()?.timestamp ?: ""
                mapView.overlays.add(endMarker)
                
                // Zoom to fit all points (safe version)
                try {
                    // Two or more points are fitted with a 100 px border around their bounding
                    // box. A single point has no extent to fit, so the map centres on it at zoom
                    // 18 instead.
                    if (geoPoints.size > 1) {
                        val boundingBox = BoundingBox.fromGeoPoints(geoPoints)
                        mapView.zoomToBoundingBox(boundingBox, true, 100)
                    } else {
                        // Single point - just center on it
                        mapView.controller.setCenter(geoPoints.first())
                        mapView.controller.setZoom(18.0)
                    }
                } catch (e: Exception) {
                    // If fitting the box fails, the map falls back to the first point at the wider
                    // zoom 15.
                    android.util.Log.e(TAG, "Erreur zoom bounding box", e)
                    // Fallback: center on first point
                    mapView.controller.setCenter(geoPoints.first())
                    mapView.controller.setZoom(15.0)
                }
            }
            
            // Update title to show we're in history mode
            supportActionBar?.title = "📍 Historique (${points.size} points)"
            
            // Hide speed stats since we're viewing history
            cardStats?.visibility = View.GONE
            
            // This forces a redraw so the new polyline and markers appear without waiting for user
            // interaction.
            mapView.invalidate()
            
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Erreur lors du chargement de l'historique", e)
            Toast.makeText(this, "Erreur: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * This binds the toolbar as the action bar with an up arrow and finds every view field. It
     * must run before initMap and setupListeners, which dereference mapView and the buttons.
     */
    private fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.toolbarMap)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "🗺️ Carte GPS Temps Réel"
        
        mapView = findViewById(R.id.mapView)
        cardStats = findViewById(R.id.cardStats)
        tvSpeed = findViewById(R.id.tvSpeed)
        tvDistance = findViewById(R.id.tvDistance)
        tvAccuracy = findViewById(R.id.tvAccuracy)
        tvAltitude = findViewById(R.id.tvAltitude)
        tvBearing = findViewById(R.id.tvBearing)
        tvPointsCount = findViewById(R.id.tvPointsCount)
        fabMyLocation = findViewById(R.id.fabMyLocation)
        fabStartStop = findViewById(R.id.fabStartStop)
        btnCenterOnMe = findViewById(R.id.btnCenterOnMe)
        
        // Zone indicator
        zoneIndicatorLayout = findViewById(R.id.zoneIndicatorLayout)
        tvZoneStatus = findViewById(R.id.tvZoneStatus)
        
        // Bottom navigation
        bottomNavigation = findViewById(R.id.bottomNavigation)
        // Bottom navigation is wired here, while its view reference is fresh.
        setupBottomNavigation()
    }
    
    /**
     * Configure la navigation inférieure pour l'accès rapide aux modules
     */
    private fun setupBottomNavigation() {
        // The map item is selected before the listener is attached, so this call cannot launch a
        // screen.
        bottomNavigation?.selectedItemId = R.id.nav_map
        
        // Each other destination starts its activity and finishes this one, so live location
        // updates stop through onDestroy. Returning true marks the item as selected, the map item
        // does nothing, and unknown ids return false.
        bottomNavigation?.setOnItemSelectedListener { item: MenuItem ->
            when (item.itemId) {
                R.id.nav_home -> {
                    startActivity(Intent(this, DashboardActivity::class.java))
                    finish()
                    true
                }
                R.id.nav_forms -> {
                    startActivity(Intent(this, FormsManagerActivity::class.java))
                    finish()
                    true
                }
                R.id.nav_collections -> {
                    startActivity(Intent(this, SubmissionsListActivity::class.java))
                    finish()
                    true
                }
                R.id.nav_map -> {
                    // Already on this screen
                    true
                }
                R.id.nav_profile -> {
                    startActivity(Intent(this, EditProfileActivity::class.java))
                    finish()
                    true
                }
                else -> false
            }
        }
    }
    
    /**
     * Overlays are drawn in list order. The compass goes first, then the track, then the position
     * marker; history and submission markers are appended after these, and zone polygons are later
     * inserted at index 0 beneath them all.
     */
    private fun initMap() {
        // Configuration de la carte
        mapView.setTileSource(TileSourceFactory.MAPNIK)
        mapView.setMultiTouchControls(true)
        mapView.setBuiltInZoomControls(true) // Garder les contrôles de zoom
        
        // Centre par défaut (Niger)
        val defaultLocation = GeoPoint(13.5127, 2.1128)
        // This is a starting view only. It is replaced when a last known fix, the history track or
        // zone bounds later move the camera.
        mapView.controller.setZoom(15.0)
        mapView.controller.setCenter(defaultLocation)
        
        // Ajouter la boussole
        compassOverlay = CompassOverlay(this, InternalCompassOrientationProvider(this), mapView)
        // This compass overlay has its own orientation provider, separate from the sensor listener
        // that feeds currentBearing.
        compassOverlay?.enableCompass()
        mapView.overlays.add(compassOverlay)
        
        // Polyline pour le tracking - bleu vif
        trackingPolyline = Polyline().apply {
            // Live track styling: 12 px wide with round caps and joins, so segments meet smoothly.
            outlinePaint.color = android.graphics.Color.parseColor("#4285F4") // Bleu Google
            outlinePaint.strokeWidth = 12f
            outlinePaint.strokeCap = Paint.Cap.ROUND
            outlinePaint.strokeJoin = Paint.Join.ROUND
            outlinePaint.isAntiAlias = true
        }
        // The live track is added before the marker, so the marker is drawn over the line's end.
        mapView.overlays.add(trackingPolyline)
        
        // Marqueur position actuelle avec point et orientation
        currentLocationMarker = Marker(mapView).apply {
            // Anchoring at the centre puts the middle of the round icon exactly on the fix.
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER) // Centré sur la position
            title = "Ma position"
        }
        // The marker has no icon until the first fix sets a directional one.
        mapView.overlays.add(currentLocationMarker)
        
        // Afficher l'historique GPS existant
        loadGPSHistory()
        
        // Afficher les collectes sur la carte
        loadSubmissionsOnMap()
    }
    
    /**
     * Charge et affiche les zones de la campagne sur la carte
     */
    private fun loadAndDisplayZones() {
        // lifecycleScope runs this block on the main dispatcher and cancels it when the activity
        // is destroyed, so overlays can be changed directly here. Any exception is caught at the
        // end and only logged.
        lifecycleScope.launch {
            try {
                android.util.Log.d(TAG, "🗺️ Début du chargement des zones GPS...")
                
                // D'abord essayer le cache local
                campaignZones = zoneRepository.getActiveZones()
                // Cached zones are drawn straight away so the map isn't empty while the server
                // call runs.
                android.util.Log.d(TAG, "📦 Zones en cache local: ${campaignZones.size}")
                
                if (campaignZones.isNotEmpty()) {
                    displayZonesOnMap()
                    android.util.Log.d(TAG, "✅ Affichage de ${campaignZones.size} zones depuis le cache")
                }
                
                // Puis synchroniser avec le serveur
                val campaign = dbHelper.getActiveCampaign()
                // The group code of the active campaign selects which zones the server returns for
                // this agent.
                android.util.Log.d(TAG, "📋 Campagne active: ${campaign?.campaignName ?: "AUCUNE"}, GroupCode: ${campaign?.groupCode ?: "N/A"}")
                
                // With no active campaign, only cached zones are ever shown and tested.
                if (campaign != null) {
                    android.util.Log.d(TAG, "🔄 Synchronisation des zones depuis le serveur...")
                    // A Success replaces campaignZones even when its list is empty, and
                    // checkZoneStatus then reports that no zone is defined. The map is redrawn
                    // only for a non-empty list.
                    when (val result = zoneRepository.syncZones(campaign.groupCode, agentId)) {
                        is SyncZonesResult.Success -> {
                            campaignZones = result.zones
                            android.util.Log.d(TAG, "✅ Reçu ${result.zones.size} zones du serveur")
                            
                            // An empty server result shows a long toast. The map is not redrawn in
                            // this case.
                            if (result.zones.isEmpty()) {
                                android.util.Log.w(TAG, "⚠️ Aucune zone configurée pour cette campagne")
                                runOnUiThread {
                                    Toast.makeText(this@MapActivity, "Aucune zone GPS configurée pour cette campagne", Toast.LENGTH_LONG).show()
                                }
                            } else {
                                // This redraw removes the cached polygons first, so zones shown
                                // from the cache are not doubled.
                                displayZonesOnMap()
                                runOnUiThread {
                                    Toast.makeText(this@MapActivity, "${result.zones.size} zone(s) chargée(s)", Toast.LENGTH_SHORT).show()
                                }
                            }
                            
                            // Zoomer sur les bounds si disponibles
                            result.bounds?.let { bounds ->
                                try {
                                    android.util.Log.d(TAG, "📍 Bounds: N=${bounds.north}, S=${bounds.south}, E=${bounds.east}, W=${bounds.west}")
                                    // osmdroid's BoundingBox takes north, east, south, west in
                                    // that order, which differs from the order the bounds are
                                    // logged.
                                    val osmBounds = BoundingBox(bounds.north, bounds.east, bounds.south, bounds.west)
                                    // The zoom is posted so it runs after any pending layout. It
                                    // fits the zone bounds with a 50 px border.
                                    mapView.post {
                                        mapView.zoomToBoundingBox(osmBounds, true, 50)
                                    }
                                } catch (e: Exception) {
                                    android.util.Log.e(TAG, "Error zooming to bounds", e)
                                }
                            }
                        }
                        is SyncZonesResult.Error -> {
                            // On a sync error, campaignZones and the map keep the cached zones,
                            // and the error message is shown in a long toast.
                            android.util.Log.e(TAG, "❌ Erreur sync zones: ${result.message}")
                            runOnUiThread {
                                Toast.makeText(this@MapActivity, "Erreur chargement zones: ${result.message}", Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                } else {
                    android.util.Log.w(TAG, "⚠️ Pas de campagne active")
                }
            } catch (e: Exception) {
                // Exceptions from cache, database or sync are only logged, and whatever zones were
                // drawn before stay on the map.
                android.util.Log.e(TAG, "❌ Exception chargement zones: ${e.message}", e)
            }
        }
    }
    
    /**
     * Affiche les zones sur la carte OSMDroid
     */
    private fun displayZonesOnMap() {
        // This redraws every zone from campaignZones. It is called once for the cache and again
        // after a non-empty sync.
        android.util.Log.d(TAG, "🎨 displayZonesOnMap() - ${campaignZones.size} zones à afficher")
        
        // Supprimer les anciennes zones
        zonePolygons.forEach { mapView.overlays.remove(it) }
        // Only overlays this method added earlier are removed, so the track, markers and compass
        // stay in place and repeated calls don't stack polygons.
        zonePolygons.clear()
        zoneLabels.forEach { mapView.overlays.remove(it) }
        zoneLabels.clear()
        
        // An empty list leaves the map with no zones, because the previous ones were already
        // removed above.
        if (campaignZones.isEmpty()) {
            android.util.Log.w(TAG, "⚠️ Aucune zone à afficher")
            return
        }
        
        // Afficher les zones par priorité
        campaignZones.sortedBy { 
            // Zones are sorted as AGENT=1, GROUP=2 and others=3, and each polygon is then inserted
            // at index 0. For zones A (agent), G (group) and O, the overlay list becomes [O, G, A,
            // …], so O is drawn first and A ends on top.
            when (it.type) {
                ZoneType.AGENT -> 1
                ZoneType.GROUP -> 2
                else -> 3
            }
        }.forEach { zone ->
            val points = zone.polygonGeoPoints
            android.util.Log.d(TAG, "📍 Zone '${zone.name}': ${points.size} points, type=${zone.type}, color=${zone.color}")
            
            // A zone with no usable points gets neither a polygon nor a label.
            if (points.isEmpty()) {
                android.util.Log.w(TAG, "⚠️ Zone '${zone.name}' n'a pas de points GPS valides!")
                return@forEach
            }
            
            val polygon = Polygon(mapView).apply {
                setPoints(points)
                fillPaint.color = zone.fillColorInt
                outlinePaint.color = zone.colorInt
                // The zone's stroke width is doubled, so a width of 2 draws a 4 px outline.
                outlinePaint.strokeWidth = zone.strokeWidth.toFloat() * 2 // Plus visible
                outlinePaint.isAntiAlias = true
                title = zone.name
                snippet = "${zone.type.displayName} - ${zone.formattedArea}"
            }
            
            zonePolygons.add(polygon)
            // Index 0 places the polygon under every other overlay, including any polygon inserted
            // before it.
            mapView.overlays.add(0, polygon) // Au fond
            android.util.Log.d(TAG, "✅ Polygone ajouté pour '${zone.name}'")
            
            // Marqueur texte au centre de la zone (au lieu d'icône)
            zone.centroid?.let { center ->
                val markerLabel = Marker(mapView).apply {
                    // Labels are created only for zones with a centroid. They are appended at the
                    // end of the overlay list, so they draw above the polygons and the track.
                    position = GeoPoint(center.latitude, center.longitude)
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                    title = zone.name
                    snippet = zone.type.displayName
                    setTextLabelBackgroundColor(zone.colorInt)
                    setTextLabelForegroundColor(android.graphics.Color.WHITE)
                    // The label colours and 28 px size must be set before setTextIcon, which draws
                    // the text with them.
                    setTextLabelFontSize(28)
                    try {
                        // The zone name is drawn into the icon with the label colors and size set
                        // above (a null icon would give the default pin).
                        setTextIcon(zone.name)
                    } catch (_: Exception) {
                        // ignore if icon property unsupported
                    }
                }
                // The label is recorded so the next redraw can remove it.
                zoneLabels.add(markerLabel)
                mapView.overlays.add(markerLabel)
            }
        }
        
        // One redraw after all zones are added, instead of one per zone.
        mapView.invalidate()
        android.util.Log.d(TAG, "🎨 Carte mise à jour avec ${zonePolygons.size} polygones de zone")
    }
    
    /**
     * Vérifie si la position est dans une zone et met à jour l'indicateur
     */
    private fun checkZoneStatus(latitude: Double, longitude: Double) {
        // With no zones loaded, the banner shows green with a "no zone defined" message, so
        // positions never read as out of zone.
        if (campaignZones.isEmpty()) {
            updateZoneIndicator(true, "Pas de zone définie")
            return
        }
        
        // Vérifier la zone qui nous concerne (ZoneType.AGENT en priorité)
        val relevantZone = campaignZones.firstOrNull { it.type == ZoneType.AGENT }
            ?: campaignZones.firstOrNull { it.type == ZoneType.GROUP }
            ?: campaignZones.firstOrNull()
        
        // Only one zone is tested: the first AGENT zone, otherwise the first GROUP zone, otherwise
        // the first zone. For zones [G group, A agent], only A is checked, and being inside G
        // alone reads as out of zone.
        if (relevantZone != null) {
            // The result is kept in isInsideZone and also drives the banner colour and message.
            isInsideZone = GeoUtils.isPointInZone(latitude, longitude, relevantZone)
            updateZoneIndicator(
                isInside = isInsideZone,
                message = if (isInsideZone) "✓ Dans votre zone" else "⚠ Hors zone"
            )
        }
    }
    
    /**
     * Met à jour l'indicateur de zone
     */
    private fun updateZoneIndicator(isInside: Boolean, message: String) {
        // Callers already run on the main thread here, so runOnUiThread runs the block at once.
        // The banner becomes visible on its first update and stays visible afterwards.
        runOnUiThread {
            zoneIndicatorLayout?.visibility = View.VISIBLE
            
            if (isInside) {
                // Green is used inside a zone and red outside; the text is white in both cases.
                zoneIndicatorLayout?.setBackgroundColor(
                    android.graphics.Color.parseColor("#10b981") // Vert
                )
                tvZoneStatus?.setTextColor(android.graphics.Color.WHITE)
            } else {
                zoneIndicatorLayout?.setBackgroundColor(
                    android.graphics.Color.parseColor("#ef4444") // Rouge
                )
                tvZoneStatus?.setTextColor(android.graphics.Color.WHITE)
            }
            
            tvZoneStatus?.text = message
        }
    }
    
    private fun setupListeners() {
        // Both the FAB and the small button centre on the last accurate fix, and tapping the stats
        // card opens the detailed stats dialog.
        fabMyLocation?.setOnClickListener {
            centerOnMyLocation()
        }
        
        fabStartStop?.setOnClickListener {
            toggleTracking()
        }
        
        btnCenterOnMe?.setOnClickListener {
            centerOnMyLocation()
        }
        
        cardStats?.setOnClickListener {
            showDetailedStats()
        }
    }
    
    private fun checkLocationPermission() {
        // Updates start at once only when fine location is already granted. Otherwise both fine
        // and coarse are requested, and startLocationUpdates waits for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                LOCATION_PERMISSION_REQUEST
            )
        } else {
            startLocationUpdates()
        }
    }
    
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            // Only the first result, fine location, is checked. A cancelled request gives an empty
            // array and shows the same toast as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLocationUpdates()
            } else {
                Toast.makeText(this, "Permission GPS requise", Toast.LENGTH_LONG).show()
            }
        }
    }
    
    private fun startLocationUpdates() {
        try {
            // Both providers report to this same listener, so their fixes arrive interleaved in
            // onLocationChanged. Because the call is made from the main thread, the callbacks come
            // on the main looper.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        MIN_TIME_BETWEEN_UPDATES,
                        MIN_DISTANCE_CHANGE,
                        this
                    )
                }
                // Each provider is registered only if it is enabled when this runs.
                // isTrackingActive still becomes true when neither is enabled.
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BETWEEN_UPDATES,
                        MIN_DISTANCE_CHANGE,
                        this
                    )
                }
                
                // Centrer sur la dernière position connue
                val lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                
                // The cached fix goes through updateLocationOnMap with its default
                // addToTrack=true, so it joins the drawn track. It is not saved to the database
                // and does not set lastLocation.
                lastKnownLocation?.let {
                    updateLocationOnMap(it)
                    mapView.controller.animateTo(GeoPoint(it.latitude, it.longitude))
                }
                
                // The FAB switches to its pause state and a toast confirms that tracking started.
                isTrackingActive = true
                updateTrackingButton()
                Toast.makeText(this, "📍 Tracking GPS activé", Toast.LENGTH_SHORT).show()
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "Erreur permission GPS", e)
        }
    }
    
    private fun stopLocationUpdates() {
        try {
            // One removeUpdates call unregisters both providers, because both were registered with
            // this same listener.
            locationManager.removeUpdates(this)
            isTrackingActive = false
            updateTrackingButton()
            Toast.makeText(this, "⏸️ Tracking GPS en pause", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Log.e(TAG, "Erreur arrêt GPS", e)
        }
    }
    
    private fun toggleTracking() {
        // The FAB alternates between the two paths according to isTrackingActive.
        if (isTrackingActive) {
            stopLocationUpdates()
        } else {
            startLocationUpdates()
        }
    }
    
    private fun updateTrackingButton() {
        fabStartStop?.apply {
            // While active the FAB shows a pause icon on red, and while paused a play icon on
            // green.
            if (isTrackingActive) {
                setImageResource(android.R.drawable.ic_media_pause)
                backgroundTintList = ContextCompat.getColorStateList(this@MapActivity, android.R.color.holo_red_light)
            } else {
                setImageResource(android.R.drawable.ic_media_play)
                backgroundTintList = ContextCompat.getColorStateList(this@MapActivity, android.R.color.holo_green_light)
            }
        }
    }
    
    private fun centerOnMyLocation() {
        // Only lastLocation is used, which holds accepted fixes. A last-known or imprecise
        // position that has only moved the marker still gives the "position not available" toast.
        lastLocation?.let {
            mapView.controller.animateTo(GeoPoint(it.latitude, it.longitude))
            mapView.controller.setZoom(18.0)
        } ?: Toast.makeText(this, "Position non disponible", Toast.LENGTH_SHORT).show()
    }
    
    override fun onLocationChanged(location: Location) {
        // Each fix first passes an accuracy filter. It then updates distance, track, database,
        // zone banner and stats, with separate thresholds for distance and for track points.
        Log.d(TAG, "📍 Nouvelle position: ${location.latitude}, ${location.longitude}, précision: ${location.accuracy}m")
        
        // Filtrer les positions de mauvaise qualité (précision > 50m)
        if (location.accuracy > 50f) {
            // A fix worse than 50 m only moves the marker. lastLocation, totalDistance, the track,
            // the database, the zone banner and the stats are left unchanged.
            Log.d(TAG, "Position ignorée - précision insuffisante: ${location.accuracy}m")
            // Mettre à jour seulement le marqueur sans ajouter au tracking
            updateMarkerOnly(location)
            return
        }
        
        // Vérifier la distance minimale depuis le dernier point de tracking
        val distanceFromLastTrackPoint = if (trackingPoints.isNotEmpty()) {
            // This distance is measured to the last point of trackingPoints, which may be a
            // history point or the last-known fix, not to lastLocation.
            val lastPoint = trackingPoints.last()
            val results = FloatArray(1)
            Location.distanceBetween(
                lastPoint.latitude, lastPoint.longitude,
                location.latitude, location.longitude,
                results
            )
            results[0]
        } else {
            // With an empty track, Float.MAX_VALUE makes the 5 m test pass, so the first accurate
            // fix is always added.
            Float.MAX_VALUE // Premier point, toujours ajouter
        }
        
        // Distance is measured from the previous accepted fix and counted only above 3 m. Steps of
        // 4 m add 4 each, a 2.5 m step adds nothing, and the first accurate fix adds nothing
        // because lastLocation is still null.
        lastLocation?.let { lastLoc ->
            val results = FloatArray(1)
            Location.distanceBetween(
                lastLoc.latitude, lastLoc.longitude,
                location.latitude, location.longitude,
                results
            )
            if (results[0] > 3f) { // Au moins 3m de déplacement
                totalDistance += results[0]
            }
        }
        
        // lastLocation advances on every accepted fix, even when the fix doesn't become a track
        // point.
        lastLocation = location
        
        // Mettre à jour la carte avec le point de tracking
        val shouldAddToTrack = distanceFromLastTrackPoint > 5f // Au moins 5m de déplacement pour le tracking
        // A track point needs more than 5 m from the last track point. Three 2 m steps along a
        // line put the third fix 6 m away, so only that one is added.
        updateLocationOnMap(location, shouldAddToTrack)
        
        // Sauvegarder en base
        if (shouldAddToTrack) {
            // Only fixes added to the track are saved, so database rows and new polyline vertices
            // stay in step. The zone check and stats below run for every accepted fix.
            saveLocationToDatabase(location)
        }
        
        // Vérifier la zone (ZoneType.AGENT)
        checkZoneStatus(location.latitude, location.longitude)
        
        // Mettre à jour les stats UI
        updateStats(location)
    }
    
    /**
     * Met à jour seulement le marqueur sans ajouter au tracking (pour positions imprécises)
     */
    private fun updateMarkerOnly(location: Location) {
        // This is used only for imprecise fixes. It moves the marker without touching
        // trackingPoints.
        val geoPoint = GeoPoint(location.latitude, location.longitude)
        currentLocationMarker?.apply {
            position = geoPoint
            val bearing = if (location.hasBearing()) location.bearing else currentBearing
            // The heading is drawn into the bitmap itself, so the marker's own rotation stays at 0
            // to avoid turning the arrow twice.
            rotation = 0f
            icon = createDirectionalMarkerIcon(bearing)
        }
        mapView.invalidate()
    }
    
    /**
     * The default of true is what the last-known-fix path in startLocationUpdates relies on.
     */
    private fun updateLocationOnMap(location: Location, addToTrack: Boolean = true) {
        val geoPoint = GeoPoint(location.latitude, location.longitude)
        
        // Ajouter au tracking seulement si demandé
        if (addToTrack) {
            trackingPoints.add(geoPoint)
            // The whole list is passed again after each append, so the polyline always mirrors
            // trackingPoints.
            trackingPolyline?.setPoints(trackingPoints)
        }
        
        // Mettre à jour le marqueur de position actuelle
        currentLocationMarker?.apply {
            position = geoPoint
            val bearing = if (location.hasBearing()) location.bearing else currentBearing
            // The rotation stays at 0 because createDirectionalMarkerIcon already rotates the
            // arrow inside the icon by the fix's bearing or the compass heading.
            rotation = 0f
            // Marqueur personnalisé (point bleu avec flèche)
            icon = createDirectionalMarkerIcon(bearing)
        }
        
        mapView.invalidate()
    }
    
    /**
     * Crée un marqueur directionnel (point bleu avec flèche de direction)
     */
    private fun createDirectionalMarkerIcon(bearing: Float): Drawable {
        // A new 80 px bitmap is built on every call, which means every fix and every sensor event
        // while the marker follows the compass. The circle's radius is 80/3, about 26.7 px.
        val size = 80
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        
        // Cercle bleu de fond
        val circlePaint = Paint().apply {
            color = android.graphics.Color.parseColor("#4285F4") // Bleu Google
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        canvas.drawCircle(size / 2f, size / 2f, size / 3f, circlePaint)
        
        // Bordure blanche
        val borderPaint = Paint().apply {
            color = android.graphics.Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 4f
            isAntiAlias = true
        }
        canvas.drawCircle(size / 2f, size / 2f, size / 3f, borderPaint)
        
        // Flèche de direction
        val arrowPaint = Paint().apply {
            color = android.graphics.Color.parseColor("#4285F4")
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        
        val path = Path()
        val centerX = size / 2f
        val centerY = size / 2f
        // The arrow reaches 32 px from the centre (80/2.5), which is further than the circle's
        // radius, so its tip sticks out above the circle.
        val arrowLength = size / 2.5f
        
        // Rotation de la flèche
        canvas.save()
        // The canvas turns clockwise by the bearing around the centre, so an arrow drawn pointing
        // up at 0° points right at 90°.
        canvas.rotate(bearing, centerX, centerY)
        
        // Dessiner la flèche vers le haut (Nord = 0°)
        path.moveTo(centerX, centerY - arrowLength) // Pointe de la flèche
        // The base corners sit 20 px below the tip and 12 px either side, so the triangle is 24 px
        // wide.
        path.lineTo(centerX - 12, centerY - arrowLength + 20) // Coin gauche
        path.lineTo(centerX + 12, centerY - arrowLength + 20) // Coin droit
        path.close()
        
        canvas.drawPath(path, arrowPaint)
        // Restoring here keeps the later centre dot out of the rotation.
        canvas.restore()
        
        // Point central blanc
        val dotPaint = Paint().apply {
            color = android.graphics.Color.WHITE
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        // The white centre dot has an 8 px radius and is drawn last, on top of the circle and the
        // arrow.
        canvas.drawCircle(centerX, centerY, 8f, dotPaint)
        
        return android.graphics.drawable.BitmapDrawable(resources, bitmap)
    }
    
    private fun saveLocationToDatabase(location: Location) {
        // Speed and bearing are stored as null when the fix lacks them, and every row is tagged
        // "tracking" under the current agentId.
        val id = dbHelper.saveGPSPoint(
            agentId = agentId,
            latitude = location.latitude,
            longitude = location.longitude,
            accuracy = location.accuracy,
            altitude = location.altitude,
            speed = if (location.hasSpeed()) location.speed else null,
            bearing = if (location.hasBearing()) location.bearing else null,
            activityType = "tracking"
        )
        // Only a positive row id counts as saved, so a failed insert leaves the counter unchanged.
        if (id > 0) {
            pointsCount++
            Log.d(TAG, "Point GPS #$pointsCount enregistré")
        }
    }
    
    private fun updateStats(location: Location) {
        // Posting to the main-looper handler runs this after the current callback returns.
        // String.format uses the default locale, so a French locale shows a comma as the decimal
        // separator.
        uiHandler.post {
            // Vitesse en km/h
            val speedKmh = if (location.hasSpeed()) location.speed * 3.6f else 0f
            tvSpeed?.text = String.format("%.1f km/h", speedKmh)
            
            // Distance totale
            val distanceKm = totalDistance / 1000f
            // For example, 1234 m shows as "1.23 km".
            tvDistance?.text = String.format("%.2f km", distanceKm)
            
            // Précision
            tvAccuracy?.text = String.format("±%.0f m", location.accuracy)
            
            // Altitude
            tvAltitude?.text = String.format("%.0f m", location.altitude)
            
            // Direction/Bearing
            val bearing = if (location.hasBearing()) location.bearing else currentBearing
            // The fix's own bearing is preferred, and the compass heading is used when the fix has
            // none.
            tvBearing?.text = getBearingDirection(bearing)
            
            // Nombre de points
            tvPointsCount?.text = "$pointsCount pts"
        }
    }
    
    private fun getBearingDirection(bearing: Float): String {
        val directions = arrayOf("N", "NE", "E", "SE", "S", "SO", "O", "NO")
        // Each label covers a 45° sector centred on its direction, and the array runs clockwise
        // from north. For example, 350° gives (372.5/45)=8, which % 8 is 0, so "350° N"; 100°
        // gives 2, so "100° E".
        val index = ((bearing + 22.5) / 45).toInt() % 8
        return "${bearing.toInt()}° ${directions[index]}"
    }
    
    private fun loadGPSHistory() {
        // With agentId 0 nothing is loaded, so history mode without an agent shows no stored track
        // here.
        if (agentId == 0) return
        // At most 500 points are requested for this agent.
        val points = dbHelper.getGPSTrackingPoints(agentId, 500) // Charger 500 points
        if (points.isEmpty()) {
            Log.d(TAG, "Aucun historique GPS")
            return
        }
        
        Log.d(TAG, "Chargement de ${points.size} points historiques")
        
        // Filtrer les points trop proches (collecter les points avec au moins 3m de distance)
        val rawPoints = points.map { GeoPoint(it.latitude, it.longitude) }.reversed()
        // The list is reversed before filtering, so points are drawn in the opposite order from
        // the one getGPSTrackingPoints returned.
        val filteredPoints = mutableListOf<GeoPoint>()
        
        var lastAddedPoint: GeoPoint? = null
        for (point in rawPoints) {
            // The first point is always kept and becomes the anchor that each next point is
            // measured against.
            if (lastAddedPoint == null) {
                filteredPoints.add(point)
                lastAddedPoint = point
            } else {
                // Gaps of 3 m or less are dropped without moving the anchor, so small drifts are
                // measured against the same point. Gaps over 3 m and under 1000 m are kept and
                // added to totalDistance. For example, from the anchor, +2 m is dropped and a
                // later point 4 m away is kept and adds 4.
                val results = FloatArray(1)
                Location.distanceBetween(
                    lastAddedPoint.latitude, lastAddedPoint.longitude,
                    point.latitude, point.longitude,
                    results
                )
                // Garder le point si distance > 3m ; au-delà de 1000m (téléportation), ne pas compter la distance
                if (results[0] > 3f && results[0] < 1000f) {
                    filteredPoints.add(point)
                    lastAddedPoint = point
                    totalDistance += results[0]
                } else if (results[0] >= 1000f) {
                    // A jump of 1000 m or more is kept on the line but not counted in
                    // totalDistance.
                    filteredPoints.add(point)
                    lastAddedPoint = point
                }
            }
        }
        
        Log.d(TAG, "Points filtrés: ${filteredPoints.size} sur ${rawPoints.size}")
        
        // This runs from initMap, before any live or last-known fix is appended, so history points
        // come first in trackingPoints.
        trackingPoints.addAll(filteredPoints)
        trackingPolyline?.setPoints(trackingPoints)
        // This counts the filtered points rather than the rows read from the database, and live
        // saves add to it.
        pointsCount = filteredPoints.size
        
        // Ajouter un marqueur de départ si nous avons des points
        if (filteredPoints.isNotEmpty()) {
            // A green start marker is placed on the first filtered point, and the camera then
            // animates to the last one.
            val startMarker = Marker(mapView).apply {
                position = filteredPoints.first()
                title = "🟢 Départ"
                snippet = "Premier point enregistré"
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
                icon = createCircleMarker(android.graphics.Color.parseColor("#34A853"))
            }
            mapView.overlays.add(startMarker)
            
            // Centrer sur le dernier point avec animation douce
            mapView.controller.animateTo(filteredPoints.last())
        }
        
        // A redraw makes the history line and the start marker appear.
        mapView.invalidate()
    }
    
    /**
     * Affiche toutes les collectes sous forme de points numérotés sur la carte
     */
    private fun loadSubmissionsOnMap() {
        try {
            // Every submission returned by getSubmissions is considered; ones with a null
            // coordinate or exactly 0.0/0.0 are skipped.
            val submissions = dbHelper.getSubmissions()
            var count = 0
            submissions.forEach { submission ->
                val lat = submission.latitude ?: return@forEach
                val lon = submission.longitude ?: return@forEach
                if (lat == 0.0 && lon == 0.0) return@forEach

                // The count goes up only for drawn submissions, so markers are numbered 1..n in
                // the order returned, skipping the ones left out.
                count++
                val markerColor = when {
                    // Synced takes precedence over draft, and anything else counts as pending.
                    submission.isSynced -> android.graphics.Color.parseColor("#10B981")  // Vert synchronisé
                    submission.isDraft  -> android.graphics.Color.parseColor("#F59E0B")  // Orange brouillon
                    else               -> android.graphics.Color.parseColor("#3B82F6")  // Bleu en attente
                }

                val marker = Marker(mapView).apply {
                    position = GeoPoint(lat, lon)
                    setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                    icon = createSubmissionMarker(markerColor, count)
                    title = "📋 Collecte #${submission.id}"
                    snippet = buildString {
                        // Only the first 16 characters of collectedAt are kept, so "YYYY-MM-DD
                        // HH:MM:SS" shows as "YYYY-MM-DD HH:MM". A null value shows a dash.
                        append("📅 ${submission.collectedAt?.take(16) ?: "—"}\n")
                        append(when {
                            submission.isSynced -> "✅ Synchronisée"
                            submission.isDraft  -> "✏️ Brouillon"
                            else               -> "🔄 En attente de sync"
                        })
                        // The agent name is shown when present; otherwise "Agent #" followed by
                        // the submission's agentId.
                        append("\n👤 ${submission.agentName ?: "Agent #${submission.agentId}"}")
                    }
                    // Returning true consumes the tap, so the listener itself opens the info
                    // window and pans to the marker.
                    setOnMarkerClickListener { m, _ ->
                        m.showInfoWindow()
                        mapView.controller.animateTo(m.position)
                        true
                    }
                }
                mapView.overlays.add(marker)
            }
            // The map is redrawn only when at least one marker was added. Errors are only logged,
            // with no toast.
            if (count > 0) {
                Log.d(TAG, "📍 $count collectes affichées sur la carte")
                mapView.invalidate()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Erreur chargement collectes carte: ${e.message}")
        }
    }

    /**
     * Crée un marqueur rond numéroté pour une collecte
     */
    private fun createSubmissionMarker(color: Int, number: Int): Drawable {
        // On a 52 px bitmap r is 24. The shadow is offset 2 px with radius 22, the white disc has
        // radius 24, and the coloured disc has radius 20, which leaves a 4 px white ring.
        val size = 52
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val cx = size / 2f
        val cy = size / 2f
        val r  = size / 2f - 2f

        // Ombre
        val shadowPaint = Paint().apply {
            this.color = android.graphics.Color.parseColor("#44000000")
            style = Paint.Style.FILL; isAntiAlias = true
        }
        canvas.drawCircle(cx + 2f, cy + 2f, r - 2f, shadowPaint)

        // Cercle blanc de fond
        val bgPaint = Paint().apply {
            this.color = android.graphics.Color.WHITE
            style = Paint.Style.FILL; isAntiAlias = true
        }
        canvas.drawCircle(cx, cy, r, bgPaint)

        // Cercle coloré intérieur
        val ringPaint = Paint().apply {
            this.color = color
            style = Paint.Style.FILL; isAntiAlias = true
        }
        canvas.drawCircle(cx, cy, r - 4f, ringPaint)

        // Numéro
        val textPaint = Paint().apply {
            this.color = android.graphics.Color.WHITE
            // Numbers up to 99 use 16 px text; 100 and above shrink to 11 px to fit the disc.
            textSize = if (number < 100) 16f else 11f
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
            isAntiAlias = true
        }
        // ascent is negative and descent positive, so subtracting half their sum centres the text
        // vertically. For example, with ascent −15 and descent 4, textY is 26 + 5.5 = 31.5.
        val textY = cy - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(number.toString(), cx, textY, textPaint)

        return android.graphics.drawable.BitmapDrawable(resources, bitmap)
    }

    /**
     * Crée un marqueur cercle simple (pour les points de l'historique GPS)
     */
    private fun createCircleMarker(color: Int): Drawable {
        // A 40 px bitmap with a filled disc of radius 16 (40/2.5) and a 3 px white outline at the
        // same radius.
        val size = 40
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        
        val paint = Paint().apply {
            this.color = color
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        canvas.drawCircle(size / 2f, size / 2f, size / 2.5f, paint)
        
        // Bordure blanche
        val borderPaint = Paint().apply {
            this.color = android.graphics.Color.WHITE
            style = Paint.Style.STROKE
            strokeWidth = 3f
            isAntiAlias = true
        }
        canvas.drawCircle(size / 2f, size / 2f, size / 2.5f, borderPaint)
        
        return android.graphics.drawable.BitmapDrawable(resources, bitmap)
    }
    
    private fun showDetailedStats() {
        // The average assumes one saved point per update interval. For example, 1200 m over 300
        // points gives 1200/(300×2 s) = 2 m/s, shown as 7.2 km/h. With no points it shows 0.
        val distanceKm = totalDistance / 1000f
        val avgSpeed = if (pointsCount > 0) (totalDistance / (pointsCount * (MIN_TIME_BETWEEN_UPDATES / 1000f))) * 3.6f else 0f
        
        // The neutral button leads to a second confirmation dialog before anything is deleted.
        MaterialAlertDialogBuilder(this)
            .setTitle("📊 Statistiques détaillées")
            .setMessage("""
                📍 Points GPS enregistrés: $pointsCount
                📏 Distance totale: ${"%.2f".format(distanceKm)} km
                ⚡ Vitesse moyenne estimée: ${"%.1f".format(avgSpeed)} km/h
                
                🕐 Intervalle: toutes les ${MIN_TIME_BETWEEN_UPDATES / 1000} secondes
                📡 Précision minimale: ${MIN_DISTANCE_CHANGE.toInt()} mètres
                
                Les données sont stockées localement et peuvent être synchronisées avec le serveur.
            """.trimIndent())
            .setPositiveButton("OK", null)
            .setNeutralButton("🗑️ Effacer historique") { _, _ ->
                confirmClearHistory()
            }
            .show()
    }
    
    private fun confirmClearHistory() {
        // Only the positive button clears anything; cancelling just closes the dialog.
        MaterialAlertDialogBuilder(this)
            .setTitle("⚠️ Confirmation")
            .setMessage("Voulez-vous vraiment effacer tout l'historique de tracking GPS ?")
            .setPositiveButton("Oui, effacer") { _, _ ->
                clearTrackingHistory()
            }
            .setNegativeButton("Annuler", null)
            .show()
    }
    
    private fun clearTrackingHistory() {
        // This deletes this agent's stored points and resets the in-memory track and counters.
        // lastLocation is kept, so the next accepted fix is measured from it for distance but is
        // always added as a new track point, since the track is now empty.
        dbHelper.clearGPSTrackingPoints(agentId)
        trackingPoints.clear()
        trackingPolyline?.setPoints(trackingPoints)
        totalDistance = 0f
        pointsCount = 0
        mapView.invalidate()
        Toast.makeText(this, "Historique effacé", Toast.LENGTH_SHORT).show()
    }
    
    // SensorEventListener pour la boussole
    override fun onSensorChanged(event: SensorEvent) {
        // Each event overwrites only its own sensor's array. The matrix is then rebuilt from the
        // latest pair of readings, and nothing changes when getRotationMatrix returns false.
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                System.arraycopy(event.values, 0, accelerometerReading, 0, accelerometerReading.size)
            }
            Sensor.TYPE_MAGNETIC_FIELD -> {
                System.arraycopy(event.values, 0, magnetometerReading, 0, magnetometerReading.size)
            }
        }
        
        if (SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerReading, magnetometerReading)) {
            SensorManager.getOrientation(rotationMatrix, orientationAngles)
            // getOrientation gives the azimuth in radians in [−π, π]. Adding 360 and taking % 360
            // maps, for example, −90° to 270°.
            val azimuth = Math.toDegrees(orientationAngles[0].toDouble()).toFloat()
            currentBearing = (azimuth + 360) % 360
            
            // Mettre à jour le marqueur si pas de GPS bearing
            if (lastLocation?.hasBearing() == false) {
                // The marker follows the compass only when an accepted fix exists and has no
                // bearing. With lastLocation null, the null == false check fails and nothing is
                // redrawn.
                currentLocationMarker?.rotation = 0f
                // Mettre à jour l'icône du marqueur avec la nouvelle rotation
                currentLocationMarker?.icon = createDirectionalMarkerIcon(currentBearing)
                // This redraw runs on every qualifying sensor event, at the SENSOR_DELAY_UI rate
                // set in onResume.
                mapView.invalidate()
            }
        }
    }
    
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    /**
     * Both the GPS and network providers report to this listener, so turning either one on or off
     * shows these same messages.
     */
    override fun onProviderEnabled(provider: String) {
        Toast.makeText(this, "✅ GPS activé", Toast.LENGTH_SHORT).show()
    }
    override fun onProviderDisabled(provider: String) {
        Toast.makeText(this, "⚠️ GPS désactivé", Toast.LENGTH_SHORT).show()
    }
    
    override fun onResume() {
        super.onResume()
        // mapView must be resumed together with the activity. Sensors are registered only while
        // the activity is in the foreground.
        mapView.onResume()
        accelerometer?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
        magnetometer?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI) }
    }
    
    override fun onPause() {
        super.onPause()
        mapView.onPause()
        // Unregistering without a sensor releases both the accelerometer and the magnetometer. The
        // LocationManager registration is left alone.
        sensorManager.unregisterListener(this)
        // Ne pas arrêter le tracking quand on quitte la page
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // This ends the live location updates that onPause left running. It also resets the FAB
        // and shows the pause toast.
        stopLocationUpdates()
    }
    
    // ========== MENU ==========
    
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The checkbox state and title come from GPSTrackingService each time the menu is built.
        // The icon is the same in both states.
        menuInflater.inflate(R.menu.menu_map, menu)
        
        // Mettre à jour l'état du bouton de suivi
        val trackingItem = menu.findItem(R.id.action_toggle_background_tracking)
        // invalidateOptionsMenu in toggleBackgroundTracking makes this rebuild, so the checkbox
        // follows the service.
        val isEnabled = GPSTrackingService.isTrackingEnabled(this)
        trackingItem?.isChecked = isEnabled
        if (isEnabled) {
            trackingItem?.setIcon(R.drawable.ic_location)
            trackingItem?.title = "Suivi actif"
        } else {
            trackingItem?.setIcon(R.drawable.ic_location)
            trackingItem?.title = "Activer le suivi"
        }
        
        return true
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow simply finishes this activity.
            android.R.id.home -> {
                finish()
                true
            }
            // Returning true for each handled id keeps the default handling from running as well.
            R.id.action_toggle_background_tracking -> {
                toggleBackgroundTracking(item)
                true
            }
            R.id.action_history -> {
                openGPSHistory()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    
    /**
     * Active ou désactive le service de suivi GPS en arrière-plan
     */
    private fun toggleBackgroundTracking(item: MenuItem) {
        // This controls the background GPSTrackingService, which is separate from the activity's
        // own location listener. Stopping it needs no permission check.
        if (GPSTrackingService.isTrackingEnabled(this)) {
            // Désactiver le suivi
            GPSTrackingService.stopTracking(this)
            item.isChecked = false
            item.title = "Activer le suivi"
            Toast.makeText(this, "📍 Suivi GPS arrière-plan désactivé", Toast.LENGTH_SHORT).show()
        } else {
            // Vérifier les permissions
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) 
                != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permission GPS requise", Toast.LENGTH_SHORT).show()
                return
            }
            
            // Pour Android 10+ : permission de localisation en arrière-plan
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android 10 and later, background location must be granted too. Without it, a
                // dialog offers to open this app's settings page, and the service is not started.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) 
                    != PackageManager.PERMISSION_GRANTED) {
                    MaterialAlertDialogBuilder(this)
                        .setTitle("📍 Permission requise")
                        .setMessage("Pour le suivi GPS en arrière-plan, vous devez autoriser l'accès à la position \"Toujours\".\n\nAllez dans les paramètres de l'application > Autorisations > Position > Toujours autoriser")
                        .setPositiveButton("Paramètres") { _, _ ->
                            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            intent.data = Uri.parse("package:$packageName")
                            startActivity(intent)
                        }
                        .setNegativeButton("Annuler", null)
                        .show()
                    return
                }
            }
            
            // Démarrer le service
            GPSTrackingService.startTracking(this)
            item.isChecked = true
            item.title = "Suivi actif"
            Toast.makeText(this, "📍 Suivi GPS arrière-plan activé", Toast.LENGTH_SHORT).show()
        }
        // The menu is rebuilt so onCreateOptionsMenu reads the service state again.
        invalidateOptionsMenu()
    }
    
    /**
     * Ouvre l'écran d'historique des déplacements
     */
    private fun openGPSHistory() {
        // Opens the travel history screen as a separate activity; this map stays on the back
        // stack.
        startActivity(Intent(this, GPSHistoryActivity::class.java))
    }
}
