package com.zalvator.dryeyefollowup

import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import java.util.Locale

/** Hands each location fix to the store locator. */
class MapsLocationListener(private val activity: MapsActivity) : LocationListener
{
    override fun onLocationChanged(location: Location)
    {
        activity.updateLocation(location)
    }
}

/** Runs when the markers document is in: the markers around the map's centre are refreshed. */
class DownloadCallback(private val pzJsonManager: PzJsonManager, private val activity: MapsActivity) : () -> Unit
{
    override fun invoke()
    {
        if (!pzJsonManager.getMapMarkersJsonFromFile().has("markers")) return
        // Before onMapReady there is no map yet; the first location fix refreshes the markers then.
        val map = try { activity.mMap } catch (e: UninitializedPropertyAccessException) { return }
        val centre = map.cameraPosition.target
        activity.refreshMarkersOnMap(centre.latitude, centre.longitude)
    }
}

/** Hands the edited search text to the store locator. */
class SearchTextWatcher(private val activity: MapsActivity) : TextWatcher
{
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
    override fun afterTextChanged(s: Editable?)
    {
        activity.searchText(s?.toString() ?: "")
    }
}

/** Snaps the result cards into place while a fling slows down. */
class ScrollSettle(private val activity: MapsActivity) : Runnable
{
    override fun run()
    {
        activity.alignSearchResultsScrollViewPositioning()
    }
}

/**
 * Fills the suggestions with the stores whose name or address holds the text, then with the places
 * that the Geocoder finds for it. Does nothing when a newer search has started.
 */
class SearchRunnable(private val searchId: Int, private val activity: MapsActivity, private val text: String) : Runnable
{
    override fun run()
    {
        if (searchId != activity.actualSearchId) return
        val fromSBMLayout = activity.findViewById<LinearLayout>(R.id.searchSuggestionsFromSBMLayout)
        val fromMapLayout = activity.findViewById<LinearLayout>(R.id.searchSuggestionsFromMapLayout)
        val searched = text.lowercase(Locale.getDefault())
        val markers = try { activity.markers } catch (e: UninitializedPropertyAccessException) { null }
        if (markers != null)
        {
            for (i in 0 until markers.length())
            {
                val marker = markers.getJSONObject(i)
                val name = marker.optString("shop_name")
                val address = marker.optString("address") + ", " + marker.optString("city")
                if (name.lowercase(Locale.getDefault()).contains(searched) || address.lowercase(Locale.getDefault()).contains(searched))
                {
                    activity.addTextViewWithLatLon(marker.optDouble("latitude", 0.0), marker.optDouble("longitude", 0.0), fromSBMLayout, R.mipmap.ic_launcher, "$name\n$address")
                }
            }
        }
        try
        {
            for (address in Geocoder(activity).getFromLocationName(text, 5) ?: emptyList())
            {
                activity.addTextViewWithLatLon(address.latitude, address.longitude, fromMapLayout, R.mipmap.page_inactive, address.getAddressLine(0) ?: text)
            }
        }
        catch (e: Exception)
        {
            // No geocoder service or no network: only the stores are suggested.
        }
        if (fromSBMLayout.childCount + fromMapLayout.childCount > 0)
        {
            activity.findViewById<ScrollView>(R.id.searchSuggestionsScrollView).visibility = View.VISIBLE
            activity.findViewById<ConstraintLayout>(R.id.mapSearchLayoutLayout).visibility = View.VISIBLE
        }
    }
}

/** Moves the store locator to a location fix. */
class LocationRunnable(private val activity: MapsActivity, private val location: Location) : Runnable
{
    override fun run()
    {
        activity.updateLatLon(location.latitude, location.longitude)
    }
}

/** Centres the map on a point and lists the stores around it. */
class LatLonRunnable(private val latitude: Double, private val longitude: Double, private val activity: MapsActivity) : Runnable
{
    override fun run()
    {
        activity.mMap.moveCamera(CameraUpdateFactory.newLatLng(LatLng(latitude, longitude)))
        activity.refreshMarkersOnMap(latitude, longitude)
    }
}

/** Zooms the map to the level that shows the nearest stores and ends the loading state. */
class MarkersRunnable(private val activity: MapsActivity, private val zoom: Float) : Runnable
{
    override fun run()
    {
        activity.mMap.moveCamera(CameraUpdateFactory.zoomTo(zoom))
        activity.findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.GONE
    }
}
