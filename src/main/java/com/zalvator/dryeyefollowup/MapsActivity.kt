/*
 * Shows shops from the marker JSON that PzJsonManager returns on a Google map around a chosen
 * center, with a strip of the nearest ones as cards and a text search that offers places to jump
 * to. onCreate starts a JSON download and wires the search box, the scroll snapping and the bottom
 * bar. The map arrives later through onMapReady, which asks for location permission and, once it
 * is granted, hands the last known location and then a fresh one to updateLocation. Moves of the
 * center go through delayed runnables (LatLonRunnable, LocationRunnable). refreshMarkersOnMap
 * rebuilds pins and cards for a center and then posts MarkersRunnable with a zoom. The fields
 * markers, markersInMap and actualSearchId are shared with those helpers through internal access,
 * and mMap must be set by onMapReady before any method that draws on the map runs.
 */
package com.zalvator.dryeyefollowup

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.res.ResourcesCompat

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar

import java.net.URL

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sqrt

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreate calls back onMapReady on this
 * activity.
 */
class MapsActivity : AppCompatActivity(), OnMapReadyCallback {

    private var locationRefreshDistance = 2000.0f
    private var locationRefreshTime = 100L
    /**
     * Request code passed to requestPermissions and checked again in onRequestPermissionsResult;
     * both sides must use this same value.
     */
    private val myPermissionAccessLocation = 4236

    /**
     * Created with this activity during construction; showMyLocation registers it for a single GPS
     * update and updateLocation unregisters it.
     */
    private val mLocationListener: LocationListener = MapsLocationListener(this)
    private lateinit var mLocationManager: LocationManager

    /**
     * The details view currently inside the details container, or null when none is shown;
     * showMapLocationDetails sets it and hideMapLocationDetails clears it.
     */
    private var mapLocationDetailsLayout: MapLocationDetailsLayout? = null

    /**
     * Set only in onMapReady; because the property is lateinit, any method that reaches mMap
     * before that throws.
     */
    internal lateinit var mMap: GoogleMap
    /**
     * Replaced on each refreshMarkersOnMap when the marker JSON has a markers key; the indexes
     * held in markersWithDistance and in each pin's tag point into this array.
     */
    internal lateinit var markers: JSONArray
    /**
     * Candidates under 100 km from the last refresh, as pairs of distance and index into markers;
     * cleared at the start of every refresh.
     */
    private val markersWithDistance: MutableCollection<MarkerWithDistance> = ArrayList()
    /**
     * Pins currently drawn on mMap; each pin's tag is its index into markers.
     */
    internal val markersInMap: MutableCollection<Marker> = ArrayList()

    /**
     * Raised by each searchText call; a posted SearchRunnable carries the value from when it was
     * created, so it can be compared with the current one later.
     */
    internal var actualSearchId = 0;


    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)

        val pzJsonManager = PzJsonManager(findViewById(R.id.mainLayout), this)
        // This stored value also decides below whether the up arrow shows and whether two bottom
        // bar pages are removed; an empty guid means neither happens.
        val guid = pzJsonManager.readGuidFromSettings()
        pzJsonManager.downloadJson(4, guid, DownloadCallback(pzJsonManager, this))

        // Runs before the map or any details exist, so the details container starts invisible and
        // the action bar starts with the default title.
        hideMapLocationDetails()

        val passCode = pzJsonManager.readPassCodeFromSettings()
        // A non-empty pass code turns on FLAG_SECURE, which blocks screenshots and hides the
        // window contents in the recent apps list.
        if (passCode.isNotEmpty()) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }

        val mapFragment = supportFragmentManager.findFragmentById(R.id.mapLayout) as SupportMapFragment
        // Returns at once; the map comes later through onMapReady, so nothing in onCreate may
        // touch mMap.
        mapFragment.getMapAsync(this)

        supportActionBar!!.title = getString(R.string.store_locator_title)
        supportActionBar!!.setDisplayHomeAsUpEnabled(guid.isNotEmpty())

        mLocationManager = getSystemService(LOCATION_SERVICE) as LocationManager

        findViewById<EditText>(R.id.searchText).addTextChangedListener(SearchTextWatcher(this))

        val searchResultsScrollView = findViewById<View>(R.id.searchResultsScrollView)
        // Tracks whether a finger is dragging the results strip, so
        // alignSearchResultsScrollViewPositioning leaves the view alone during a drag.
        val searchResultsScrollViewTouchListener = View.OnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_MOVE)
                isScrolling = true

            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_POINTER_UP ||
                    event.action == MotionEvent.ACTION_CANCEL) {

                isScrolling = false

                // After the finger lifts, ScrollSettle is posted five times, at 300, 600, 900,
                // 1500 and 2500 ms, so it also runs after a fling started by the lift has had time
                // to come to rest.
                Handler(Looper.getMainLooper()).postDelayed(ScrollSettle(this), 300)
                Handler(Looper.getMainLooper()).postDelayed(ScrollSettle(this), 600)
                Handler(Looper.getMainLooper()).postDelayed(ScrollSettle(this), 900)
                Handler(Looper.getMainLooper()).postDelayed(ScrollSettle(this), 1500)
                Handler(Looper.getMainLooper()).postDelayed(ScrollSettle(this), 2500)
            }

            // Returning false leaves the event unconsumed, so the scroll view still scrolls and
            // flings normally.
            false
        }
        searchResultsScrollView.setOnTouchListener(searchResultsScrollViewTouchListener)

        // An empty search clears and hides the suggestion panels and the clear button, and posts
        // no search.
        searchText("")

        // Empties the box, drops focus and closes the soft keyboard using the main layout's window
        // token.
        findViewById<ImageButton>(R.id.searchClearButton).setOnClickListener {
            findViewById<EditText>(R.id.searchText).setText("")
            findViewById<EditText>(R.id.searchText).clearFocus()

            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(findViewById<View>(R.id.mainLayout).windowToken, 0)
        }

        // Only when a guid is stored; the matching when branches below can then no longer be
        // reached.
        if (guid.isNotEmpty()) {
            findViewById<BottomNavigationView>(R.id.bottomNavigation).menu.removeItem(R.id.pageDEQ5)
            findViewById<BottomNavigationView>(R.id.bottomNavigation).menu.removeItem(R.id.pageRegister)
        }

        // Set before the listener is attached, so marking this page as selected does not run one
        // of the finish branches.
        findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.pageStore

        findViewById<BottomNavigationView>(R.id.bottomNavigation).setOnNavigationItemSelectedListener {
            item: MenuItem->
            when (item.itemId) {
                R.id.pageArticles-> {
                    setResult(0, Intent())
                    finish()
                    overridePendingTransition(0, 0)
                }
                R.id.pageDEQ5-> {
                    setResult(2, Intent())
                    finish()
                    overridePendingTransition(0, 0)
                }
                R.id.pageRegister-> {
                    setResult(3, Intent())
                    finish()
                    overridePendingTransition(0, 0)
                }
            }
            // Returning true lets the bar show the tapped item as selected.
            true
        }
    }

    /**
     * Written by the touch listener set up in onCreate and read by
     * alignSearchResultsScrollViewPositioning.
     */
    private var isScrolling = false

    // Snaps the results scroll view to the nearest whole result card
    internal fun alignSearchResultsScrollViewPositioning() {
        // Skips while a finger is still moving the view, so the snap never fights a drag.
        if (isScrolling)
            return

        val scrollX = findViewById<View>(R.id.searchResultsScrollView).scrollX
        val scrollY = findViewById<View>(R.id.searchResultsScrollView).scrollY

        // The same id is read as a HorizontalScrollView here and as a ScrollView below; each
        // branch runs only when the view has moved on that axis, so only the cast that fits the
        // scrolling axis is made.
        if (scrollX != 0) {
            // Resources.getSystem() gives the system display density, so 360 dp becomes 990 px at
            // density 2.75; the same dp conversion is used throughout.
            val cardWidth = (360 * Resources.getSystem().displayMetrics.density).toInt()
            // Rounds to the nearest multiple of one card width, which is the 360 dp width of each
            // result card. Example at density 2: cardWidth = 720; scrollX 1000 leaves remainder 280,
            // which is not above 360, so it goes to 720; scrollX 1100 leaves 380, so it goes to
            // 1440.
            val destinationX = scrollX - (scrollX % cardWidth) + if (scrollX % cardWidth > cardWidth / 2) cardWidth else 0
            // A position that is already an exact multiple starts no animation.
            if (destinationX != scrollX) {
                val scrollView = (findViewById<HorizontalScrollView>(R.id.searchResultsScrollView))
                scrollView.smoothScrollTo(destinationX, scrollY)
            }
        }

        if (scrollY != 0) {
            val cardHeight = (180 * Resources.getSystem().displayMetrics.density).toInt()
            // Same rounding on the vertical axis, using the 180 dp card height. Example at density
            // 2: cardHeight = 360; scrollY 500 leaves 140, so it goes back to 360.
            val destinationY = scrollY - (scrollY % cardHeight) + if (scrollY % cardHeight > cardHeight / 2) cardHeight else 0
            if (destinationY != scrollY) {
                val scrollView = (findViewById<ScrollView>(R.id.searchResultsScrollView))
                scrollView.smoothScrollTo(scrollX, destinationY)
            }
        }
    }

    internal fun searchText(text: String) {
        // Each call raises the counter and keeps its own copy, so once the text changes again, a
        // SearchRunnable from an earlier keystroke carries an older id than actualSearchId.
        actualSearchId++
        val searchId = actualSearchId

        // Old suggestions from both sources are removed and the panel hidden before a new search
        // starts, so stale rows do not stay visible during the 1000 ms wait.
        findViewById<ScrollView>(R.id.searchSuggestionsScrollView).scrollTo(0, 0)
        findViewById<LinearLayout>(R.id.searchSuggestionsFromSBMLayout).removeAllViews()
        findViewById<LinearLayout>(R.id.searchSuggestionsFromMapLayout).removeAllViews()
        findViewById<ScrollView>(R.id.searchSuggestionsScrollView).visibility = View.GONE
        // The search overlay copies the suggestion panel's visibility, which is GONE at this
        // point.
        findViewById<ConstraintLayout>(R.id.mapSearchLayoutLayout).visibility =
            findViewById<ScrollView>(R.id.searchSuggestionsScrollView).visibility
        findViewById<ImageButton>(R.id.searchClearButton).visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE

        if (text.isNotEmpty())
            // The search runs 1000 ms later on the main thread with the id captured above and the
            // text.
            Handler(Looper.getMainLooper()).postDelayed(SearchRunnable(searchId, this, text), 1000)
    }

    internal fun addTextViewWithLatLon(latitude: Double, longitude: Double, layout: LinearLayout, icon: Int, text: String) {
        // A coordinate of exactly 0.0 is treated as missing, which is also the default
        // refreshMarkersOnMap uses for unreadable values, so such places get no row.
        if (latitude == 0.0 || longitude == 0.0)
            return

        val textView = addTextView(layout, text, icon)
        // Tapping the row closes the suggestions, hides the search overlay, recenters on the place
        // and closes the keyboard.
        textView.setOnClickListener {
            findViewById<ScrollView>(R.id.searchSuggestionsScrollView).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.mapSearchLayoutLayout).visibility =
                    findViewById<ScrollView>(R.id.searchSuggestionsScrollView).visibility
            updateLatLon(latitude, longitude)

            findViewById<EditText>(R.id.searchText).clearFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(findViewById<View>(R.id.mainLayout).windowToken, 0)
        }
    }

    /**
     * Appends an icon and text row to layout, followed by a separator line, and returns the row
     * rather than the separator, so callers attach their click handling to the visible content.
     */
    private fun addTextView(layout: LinearLayout, text: String, icon: Int): LinearLayout {
        val rowLayout = LinearLayout(this)
        rowLayout.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        rowLayout.orientation = LinearLayout.HORIZONTAL
        layout.addView(rowLayout)

        // The icon is 40 dp square with 10 dp on every side; weight 0 keeps it from growing, and
        // the text view fills the rest of the width.
        val iconImageButton = ImageButton(this)
        val layoutParams = LinearLayout.LayoutParams(
            (40 * Resources.getSystem().displayMetrics.density).toInt(),
            (40 * Resources.getSystem().displayMetrics.density).toInt()
        )
        layoutParams.weight = 0.0f
        layoutParams.setMargins(
            (10 * Resources.getSystem().displayMetrics.density).toInt(),
            (10 * Resources.getSystem().displayMetrics.density).toInt(),
            (10 * Resources.getSystem().displayMetrics.density).toInt(),
            (10 * Resources.getSystem().displayMetrics.density).toInt()
        )
        iconImageButton.layoutParams = layoutParams
        iconImageButton.setBackgroundResource(icon)
        rowLayout.addView(iconImageButton)

        val textTextView = TextView(this)
        textTextView.setBackgroundColor(Color.WHITE)
        val textTextViewLayoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        textTextViewLayoutParams.setMargins(
            (0 * Resources.getSystem().displayMetrics.density).toInt(),
            (0 * Resources.getSystem().displayMetrics.density).toInt(),
            (0 * Resources.getSystem().displayMetrics.density).toInt(),
            (0 * Resources.getSystem().displayMetrics.density).toInt()
        )
        textTextView.setPadding(
            (4 * Resources.getSystem().displayMetrics.density).toInt(),
            (4 * Resources.getSystem().displayMetrics.density).toInt(),
            (4 * Resources.getSystem().displayMetrics.density).toInt(),
            (4 * Resources.getSystem().displayMetrics.density).toInt()
        )
        textTextView.layoutParams = textTextViewLayoutParams
        textTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f)
        textTextView.setTextColor(Color.BLACK)
        textTextView.text = text
        rowLayout.addView(textTextView)

        addSeparator(layout)

        return rowLayout
    }

    internal fun requestError(message: String)
    {
        // Returns quietly when the main layout cannot be found, since Snackbar.make needs a view
        // to attach to.
        if (findViewById<ConstraintLayout>(R.id.mainLayout) == null)
            return

        // Posting to the main looper lets callers on background threads report errors, because a
        // Snackbar must be shown from the UI thread.
        Handler(Looper.getMainLooper()).post {
            Snackbar.make(findViewById<View>(R.id.mainLayout), message, Snackbar.LENGTH_LONG)
                .setAction("Action", null).show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a grant shows the location; a refusal leaves the map without it and asks no more.
        if (requestCode == myPermissionAccessLocation && grantResults.contains(PackageManager.PERMISSION_GRANTED)) {
            showMyLocation()
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // mMap is assigned before showMyLocation because its grant branch enables the my-location
        // layer on it.
        mMap = googleMap
        showMyLocation()
    }

    private fun showMyLocation() {
        // Permission is requested only when neither fine nor coarse location is granted; either
        // one is enough to take the else branch.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION),
                myPermissionAccessLocation
            )
        }
        else
        {
            mMap.isMyLocationEnabled = true
            // The last GPS fix is tried first, then the network one; both can be null on a device
            // with no stored fix, and updateLocation accepts that.
            var location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            if (location == null)
                location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            // updateLocation runs before the single update is requested, because it calls
            // removeUpdates on the same listener and would otherwise cancel the request made just
            // below.
            updateLocation(location)
            // Asks for one fresh GPS fix, delivered to mLocationListener on the main looper.
            mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, mLocationListener, Looper.getMainLooper())
        }
    }

    internal fun updateLocation(location: Location?)
    {
        // Stops any pending update for mLocationListener first, even when location is null.
        mLocationManager.removeUpdates(mLocationListener)

        if (location == null)
            return

        // The thread only posts; LocationRunnable itself runs on the main thread 1000 ms later
        // with this location.
        Thread {
            Handler(Looper.getMainLooper()).postDelayed(LocationRunnable(this, location), 1000)
        }.start()
    }

    internal fun updateLatLon(latitude: Double, longitude: Double)
    {
        // Closes any open details view and shows the progress bar; LatLonRunnable then handles the
        // new center 200 ms later.
        hideMapLocationDetails()
        findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.VISIBLE
        Handler(Looper.getMainLooper()).postDelayed(LatLonRunnable(latitude, longitude, this), 200)
    }

    internal fun refreshMarkersOnMap(latitudeCenter: Double, longitudeCenter: Double)
    {
        // Clears every pin, the distance list and the result cards first, so each call redraws
        // from the marker JSON alone; mMap must already be set by onMapReady.
        val mapMarkersJson = PzJsonManager(findViewById(R.id.mainLayout), this).getMapMarkersJsonFromFile()
        mMap.clear()
        markersWithDistance.clear()
        markersInMap.clear()
        findViewById<LinearLayout>(R.id.searchResultsLayout).removeAllViews()
        findViewById<View>(R.id.searchResultsScrollView).scrollTo(0, 0)

        // Starts at 200 km, so with no markers at all the zoom below ends at 8.
        var minDistance = 200.0

        if (mapMarkersJson.has("markers"))
        {
            markers = mapMarkersJson.getJSONArray("markers")
            for (i in 0 until markers.length()) {
                val marker = markers.getJSONObject(i)
                // Each field falls back to a default when it is missing or unreadable: text to "0"
                // and coordinates to 0.0. A marker without coordinates is therefore measured from
                // latitude 0, longitude 0.
                var markerName = "0"
                try {
                    markerName = marker.getString("shop_name")
                } catch (_: Exception) {
                }
                var markerLatitude = "0"
                try {
                    markerLatitude = marker.getString("latitude")
                } catch (_: Exception) {
                }
                var markerLatVal = 0.0
                try {
                    markerLatVal = markerLatitude.toDouble()
                } catch (_: Exception) {
                }
                var markerLongitude = "0"
                try {
                    markerLongitude = marker.getString("longitude")
                } catch (_: Exception) {
                }
                var markerLonVal = 0.0
                try {
                    markerLonVal = markerLongitude.toDouble()
                } catch (_: Exception) {
                }
                // Approximate distance in km on a flat projection around the center
                val distance = sqrt(((markerLatVal - latitudeCenter) * 110.574).pow(2.0) + (cos(PI * markerLatVal / 180) * ((markerLonVal - longitudeCenter) * 111.32)).pow(2.0))
                // Uses 110.574 km per degree of latitude and 111.32 km times the cosine of the
                // marker's latitude per degree of longitude. For example, a marker 0.1° north of
                // the center is 11.06 km away; one 0.1° east at latitude 45° is 0.1 × 111.32 ×
                // 0.7071 ≈ 7.87 km. minDistance tracks the nearest marker of all, including those
                // beyond 100 km.
                if (distance < minDistance)
                    minDistance = distance

                // Only markers under 100 km get a pin and become result candidates; a pin closer
                // than 0.01 km (10 m) to the center is red, and the others use hue 210.
                if (distance < 100) {
                    markersWithDistance.add(MarkerWithDistance(distance, i))
                    val markerOptions =
                        MarkerOptions().position(LatLng(markerLatVal, markerLonVal)).title(markerName)
                            .icon(BitmapDescriptorFactory.defaultMarker(if (distance < 0.01) BitmapDescriptorFactory.HUE_RED else 210.0f))
                    val markerInMap = mMap.addMarker(markerOptions)
                    // addMarker can return null; that marker still becomes a result candidate but
                    // is not added to markersInMap.
                    if (markerInMap != null) {
                        markerInMap.tag = i
                        markersInMap.add(markerInMap)
                    }
                }
            }
            // sorted() is stable, so equal distances keep their order from the markers array; at
            // most the 20 nearest become cards.
            val markersSorted = markersWithDistance.sorted()
            val count = if (markersSorted.size > 20) 20 else markersSorted.size
            // The results strip and the search overlay are shown only when at least one card
            // exists.
            findViewById<View>(R.id.searchResultsScrollView).visibility = if (count > 0) View.VISIBLE else View.GONE
            findViewById<ConstraintLayout>(R.id.mapSearchLayoutLayout).visibility =
                    findViewById<View>(R.id.searchResultsScrollView).visibility
            for (i in 0 until count) {
                val marker = markers.getJSONObject(markersSorted[i].markerIndex)
                val distance = markersSorted[i].distance
                // Formatted with the device's default locale, so 3.14159 shows as 3.14 or 3,14
                // depending on the device.
                val distanceText = String.format("%.2f", distance)
                var markerName = "0"
                try {
                    markerName = marker.getString("shop_name")
                } catch (_: Exception) {
                }
                var markerCity = "0"
                try {
                    markerCity = marker.getString("city")
                } catch (_: Exception) {
                }
                var markerAddress = "0"
                try {
                    markerAddress = marker.getString("address")
                } catch (_: Exception) {
                }
                var markerZipCode = "0"
                try {
                    markerZipCode = marker.getString("zip_code")
                } catch (_: Exception) {
                }
                var markerLatitude = "0"
                try {
                    markerLatitude = marker.getString("latitude")
                } catch (_: Exception) {
                }
                var markerLatVal = 0.0
                try {
                    markerLatVal = markerLatitude.toDouble()
                } catch (_: Exception) {
                }
                var markerLongitude = "0"
                try {
                    markerLongitude = marker.getString("longitude")
                } catch (_: Exception) {
                }
                var markerLonVal = 0.0
                try {
                    markerLonVal = markerLongitude.toDouble()
                } catch (_: Exception) {
                }
                var markerPicture = ""
                try {
                    markerPicture = marker.getString("picture_small")
                } catch (_: Exception) {
                }
                // The distance line is left empty for a marker 0.01 km or closer, but the newline
                // stays, so the address always starts on the second line.
                val markerText = "${if (distance > 0.01) "${getString(R.string.store_locator_distance)}: $distanceText km" else ""}\n${markerAddress}, ${markerCity}, ${markerZipCode}"
                // Tapping a card recenters on the shop and opens its details; the pin button
                // inside the card only recenters.
                addResultRow(findViewById(R.id.searchResultsLayout), markerName, markerText, markerLatVal, markerLonVal, markerPicture).setOnClickListener {
                    updateLatLon(markerLatVal, markerLonVal)
                    showMapLocationDetails(marker)
                }
            }
        }
        // Zoom 12 when the nearest marker is under 20 km, then one level less for each further 20
        // km, down to 8 at 80 km or more; for example, 45 km gives 10.
        val zoom = if (minDistance < 20) 12.0f else if (minDistance < 40) 11.0f else if (minDistance < 60) 10.0f else if (minDistance < 80) 9.0f else 8.0f
        // MarkersRunnable receives the zoom 200 ms later on the main thread.
        Handler(Looper.getMainLooper()).postDelayed(MarkersRunnable(this, zoom), 200)
    }

    private fun showMapLocationDetails(marker: JSONObject) {

        // Closes any details already shown first, so the container never holds two details views.
        if (findViewById<ScrollView>(R.id.mapLocationDetailsContainer).visibility == View.VISIBLE || mapLocationDetailsLayout != null)
            hideMapLocationDetails()

        var markerName = "0"
        try {
            markerName = marker.getString("shop_name")
        } catch (_: Exception) {
        }
        // When the layout has no details title view, the shop name goes to the action bar and the
        // up arrow is turned on, which routes through onBackPressed and closes the details.
        if (findViewById<TextView?>(R.id.mapLocationDetailsTitleTextView) == null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            supportActionBar!!.title = markerName
        }
        else {
            findViewById<TextView>(R.id.mapLocationDetailsTitleTextView).text = markerName
        }
        // setInfo fills the new view from the same marker object; the reference is kept so the
        // next show or hide can find it.
        val mapLocationDetails = MapLocationDetailsLayout(this, null)
        mapLocationDetails.setInfo(this, marker)
        findViewById<LinearLayout>(R.id.mapLocationDetailsLinearLayout).addView(mapLocationDetails)
        findViewById<ScrollView>(R.id.mapLocationDetailsContainer).visibility = View.VISIBLE
        mapLocationDetailsLayout = mapLocationDetails
    }

    internal fun hideMapLocationDetails() {

        // Without a details title view, the action bar title and up arrow go back to what onCreate
        // set, with the up arrow shown only when a guid is stored.
        if (findViewById<TextView?>(R.id.mapLocationDetailsTitleTextView) == null) {
            supportActionBar!!.title = getString(R.string.store_locator_title)
            val pzJsonManager = PzJsonManager(findViewById(R.id.mainLayout), this)
            val guid = pzJsonManager.readGuidFromSettings()

            supportActionBar!!.setDisplayHomeAsUpEnabled(guid.isNotEmpty())
        }
        findViewById<LinearLayout>(R.id.mapLocationDetailsLinearLayout).removeAllViews()
        mapLocationDetailsLayout = null
        // INVISIBLE keeps the container's layout space, unlike GONE; onBackPressed checks for
        // VISIBLE to decide whether back closes the details.
        findViewById<ScrollView>(R.id.mapLocationDetailsContainer).visibility = View.INVISIBLE
    }

    /**
     * Builds one 360 × 180 dp card, the size that alignSearchResultsScrollViewPositioning rounds
     * to, appends it to layout and returns it for the caller's click handler. The upper strip
     * holds the name and a pin button; the lower part holds the picture and the details text.
     */
    private fun addResultRow(layout: LinearLayout, name: String, text: String, latitude: Double, longitude: Double, picture: String): LinearLayout {
        val resultRowBackgroundImage = ResourcesCompat.getDrawable(resources, R.drawable.sbm_panel_back, null)

        val resultContainer = LinearLayout(this)
        resultContainer.background = resultRowBackgroundImage
        val layoutParams = LinearLayout.LayoutParams(
            (360 * Resources.getSystem().displayMetrics.density).toInt(),
            (180 * Resources.getSystem().displayMetrics.density).toInt()
        )
        resultContainer.layoutParams = layoutParams
        resultContainer.orientation = LinearLayout.VERTICAL
        layout.addView(resultContainer)

        val rowUpperLayout = LinearLayout(this)
        val rowUpperLayoutparams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            (50 * Resources.getSystem().displayMetrics.density).toInt()
        )
        rowUpperLayout.layoutParams = rowUpperLayoutparams
        rowUpperLayout.orientation = LinearLayout.HORIZONTAL
        resultContainer.addView(rowUpperLayout)

        val resultTextView = TextView(this)
        val resultTextViewLayoutParams = LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.MATCH_PARENT
        )
        resultTextViewLayoutParams.weight = 1.0f
        resultTextViewLayoutParams.setMargins(
            (2 * Resources.getSystem().displayMetrics.density).toInt(),
            (2 * Resources.getSystem().displayMetrics.density).toInt(),
            (2 * Resources.getSystem().displayMetrics.density).toInt(),
            (2 * Resources.getSystem().displayMetrics.density).toInt()
        )
        resultTextView.layoutParams = resultTextViewLayoutParams
        resultTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f)
        resultTextView.setTextColor(Color.WHITE)
        resultTextView.gravity = Gravity.CENTER
        resultTextView.text = name
        rowUpperLayout.addView(resultTextView)

        val resultImageButton = ImageButton(this)
        val resultImageButtonLayoutParams = LinearLayout.LayoutParams(
            (32 * Resources.getSystem().displayMetrics.density).toInt(),
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        resultImageButtonLayoutParams.setMargins(
            (9 * Resources.getSystem().displayMetrics.density).toInt(),
            (9 * Resources.getSystem().displayMetrics.density).toInt(),
            (9 * Resources.getSystem().displayMetrics.density).toInt(),
            (9 * Resources.getSystem().displayMetrics.density).toInt()
        )
        resultImageButton.layoutParams = resultImageButtonLayoutParams
        resultImageButton.setBackgroundColor(Color.TRANSPARENT)
        resultImageButton.setBackgroundResource(R.mipmap.location_white)
        rowUpperLayout.addView(resultImageButton)

        // The pin button handles its own taps, so pressing it does not fire the card's listener;
        // it only closes the details and recenters.
        resultImageButton.setOnClickListener {
            hideMapLocationDetails()
            updateLatLon(latitude, longitude)
        }

        val rowLowerLayout = LinearLayout(this)
        val rowLowerLayoutparams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
        rowLowerLayoutparams.weight = 1.0f
        rowLowerLayout.layoutParams = rowLowerLayoutparams
        rowLowerLayout.orientation = LinearLayout.HORIZONTAL
        resultContainer.addView(rowLowerLayout)

        // The picture starts as the bundled placeholder and is replaced only if the download below
        // decodes.
        val resultPictureImageButton = ImageButton(this)
        val resultPictureLayoutParams = LinearLayout.LayoutParams(
            (120 * Resources.getSystem().displayMetrics.density).toInt(),
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        resultPictureLayoutParams.weight = 0.0f
        resultPictureLayoutParams.setMargins(
            (6 * Resources.getSystem().displayMetrics.density).toInt(),
            (6 * Resources.getSystem().displayMetrics.density).toInt(),
            (6 * Resources.getSystem().displayMetrics.density).toInt(),
            (6 * Resources.getSystem().displayMetrics.density).toInt()
        )
        resultPictureImageButton.layoutParams = resultPictureLayoutParams
        resultPictureImageButton.setImageDrawable(null)
        resultPictureImageButton.setImageResource(R.mipmap.ciao1)
        resultPictureImageButton.background = null
        resultPictureImageButton.scaleType = ImageView.ScaleType.CENTER_CROP
        rowLowerLayout.addView(resultPictureImageButton)

        // Loads the shop picture in the background and shows it once decoded
        Thread {
            // No picture name means no request. The URL is the server address from settings plus
            // /imgs_uploads/ and the name; any network or decode failure is swallowed and leaves
            // the placeholder.
            if (picture.isNotEmpty()) {
                val url = URL(PzJsonManager(null, this).readServerUrlFromSettings() + "/imgs_uploads/${picture}")
                var bmp: Bitmap? = null
                try {
                    bmp = url.openConnection().getInputStream().use {
                        BitmapFactory.decodeStream(it)
                    }
                } catch (_: Exception) {
                }
                if (bmp != null)
                    // The bitmap is set through the main looper because views may only change on
                    // the UI thread; a later refresh may have removed the card by then.
                    Handler(Looper.getMainLooper()).post {
                        resultPictureImageButton.setImageDrawable(null)
                        resultPictureImageButton.setImageBitmap(bmp)
                    }
            }
        }.start()

        val resultDetailsTextView = TextView(this)
        val resultDetailsTextViewLayoutParams = LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.MATCH_PARENT
        )
        resultDetailsTextViewLayoutParams.weight = 1.0f
        resultDetailsTextView.layoutParams = resultDetailsTextViewLayoutParams
        resultDetailsTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f)
        resultDetailsTextView.setTextColor(Color.BLACK)
        resultDetailsTextView.gravity = Gravity.START
        resultDetailsTextView.text = text
        rowLowerLayout.addView(resultDetailsTextView)

        return resultContainer
    }

    private fun addSeparator(layout:LinearLayout) {
        val separator = View(this)
        separator.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (1 * Resources.getSystem().displayMetrics.density).toInt())
        separator.minimumHeight = (1 * Resources.getSystem().displayMetrics.density).toInt()
        separator.setBackgroundColor(Color.rgb(200,200,200))
        layout.addView(separator)
    }

    override fun onBackPressed() {
        // Back first closes an open details view and goes no further.
        if (findViewById<ScrollView>(R.id.mapLocationDetailsContainer).visibility == View.VISIBLE)
        {
            hideMapLocationDetails()
            return
        }
        val pzJsonManager = PzJsonManager(findViewById(R.id.mainLayout), this)
        val guid = pzJsonManager.readGuidFromSettings()
        // With no stored guid, back sends the whole task to the background instead of finishing;
        // with a guid, it finishes with RESULT_OK and no exit animation.
        if (guid.isEmpty()) {
            this.moveTaskToBack(true)
        }
        else
        {
            setResult(Activity.RESULT_OK)
            super.onBackPressed()
            super.overridePendingTransition(0, 0)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The action bar up arrow takes the same path as the back button.
        onBackPressed()
        return true
    }

    /**
     * Pairs a distance in km with the marker's index in markers; ordering is by ascending
     * distance, and equal distances compare as 0.
     */
    private class MarkerWithDistance(val distance: Double, val markerIndex: Int) : Comparable<MarkerWithDistance>
    {
        override fun compareTo(other: MarkerWithDistance): Int {
            return if (this.distance < other.distance)
                -1
            else if (this.distance > other.distance)
                1
            else
                0
        }
    }
}
