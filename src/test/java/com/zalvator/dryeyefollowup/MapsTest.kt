package com.zalvator.dryeyefollowup

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import com.zalvator.dryeyefollowup.stubs.MapStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The store locator with its shop details. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapsTest : AppTest() {

    private fun openAt(latitude: Double, longitude: Double): Pair<MapsActivity, MapStandIn> {
        register()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; this.longitude = longitude; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        val maps = start(MapsActivity::class.java)
        waitUntil { appFile(app.getString(R.string.map_markers_file_key)).exists() }
        val map = MapStandIn.handTo(maps)
        waitUntil { maps.findViewById<LinearLayout>(R.id.searchResultsLayout).childCount > 0 && map.zoom == 12f }
        return Pair(maps, map)
    }

    private fun stats() = data.resolve("statistics.log").toFile().let { if (it.exists()) it.readLines() else emptyList() }

    @Test
    fun storesWithin100KmAreListedByDistanceAndMarkedOnTheMap() {
        val (maps, map) = openAt(45.4790, 9.2060)
        assertTrue(map.myLocationEnabled)
        assertEquals(LatLng(45.4790, 9.2060), map.target)
        assertEquals(listOf("Occhio Sano", "Vista Ottica Centro"), map.markers.map { it.title }.sorted())
        val cards = maps.findViewById<LinearLayout>(R.id.searchResultsLayout)
        assertEquals(2, cards.childCount)
        val first = texts(cards.getChildAt(0))
        assertEquals("Occhio Sano", first[0])
        assertTrue(first[1], first[1].startsWith(app.getString(R.string.store_locator_distance) + ": 0.1"))
        assertTrue(texts(cards.getChildAt(1))[1].contains("Via Roma 1, Milano, 20121"))
        // The shop's own picture replaces the placeholder.
        waitUntil { (views(cards.getChildAt(1), ImageButton::class.java)[1].drawable as? android.graphics.drawable.BitmapDrawable)?.bitmap?.width == 200 }
    }

    @Test
    fun aRefusedLocationIsNotAskedForAgain() {
        register()
        val maps = start(MapsActivity::class.java)
        val map = MapStandIn.handTo(maps)
        val asked = shadowOf(maps).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION), asked.requestedPermissions.toList())
        maps.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1, -1))
        assertSame(asked, shadowOf(maps).lastRequestedPermission)
        assertFalse(map.myLocationEnabled)
    }

    @Test
    fun typedTextSuggestsMatchingStoresAndASuggestionMovesTheMap() {
        val (maps, map) = openAt(45.4642, 9.1900)
        maps.findViewById<EditText>(R.id.searchText).setText("torino")
        assertEquals(View.VISIBLE, maps.findViewById<View>(R.id.searchClearButton).visibility)
        waitUntil { maps.findViewById<LinearLayout>(R.id.searchSuggestionsFromSBMLayout).childCount > 0 }
        val suggestion = maps.findViewById<LinearLayout>(R.id.searchSuggestionsFromSBMLayout).getChildAt(0)
        assertEquals("Ottica Torino\nVia Po 5, Torino", texts(suggestion).single())
        assertEquals(View.VISIBLE, maps.findViewById<View>(R.id.searchSuggestionsScrollView).visibility)
        click(suggestion)
        waitUntil { map.target == LatLng(45.0703, 7.6869) && map.markers.map { it.title } == listOf("Ottica Torino") }
        assertEquals(View.GONE, maps.findViewById<View>(R.id.searchSuggestionsScrollView).visibility)
        click(maps.findViewById(R.id.searchClearButton))
        assertEquals("", maps.findViewById<EditText>(R.id.searchText).text.toString())
    }

    @Test
    fun aCardOpensTheShopDetailsWhoseButtonsFireTheirIntentsAndStatistics() {
        val (maps, _) = openAt(45.4642, 9.1900)
        click(maps.findViewById<LinearLayout>(R.id.searchResultsLayout).getChildAt(0))
        val details = maps.findViewById<LinearLayout>(R.id.mapLocationDetailsLinearLayout).getChildAt(0) as MapLocationDetailsLayout
        assertEquals(View.VISIBLE, maps.findViewById<View>(R.id.mapLocationDetailsContainer).visibility)
        assertEquals("Vista Ottica Centro", maps.supportActionBar!!.title)
        assertEquals("Via Roma 1\nMilano, 20121", details.findViewById<TextView>(R.id.addressTextView).text.toString())
        waitUntil { stats().contains("kcs=k1 origin=3 section=1 pgd=$GUID") }

        click(details.findViewById<ImageButton>(R.id.callButton))
        assertEquals("tel:+39021234567", nextStarted()!!.dataString)
        click(details.findViewById<ImageButton>(R.id.emailButton))
        assertEquals("mailto:centro@example.com", nextStarted()!!.dataString)
        click(details.findViewById<ImageButton>(R.id.navigateButton))
        assertTrue(nextStarted()!!.dataString!!.startsWith("geo:45.464200,9.190000?q="))
        click(details.findViewById<ImageButton>(R.id.websiteButton))
        val website = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, website.action)
        assertEquals("http://www.example.com", website.dataString)
        waitUntil { (2..5).all { stats().contains("kcs=k1 origin=3 section=$it pgd=$GUID") } }

        // Back closes the details first; a shop without phone has its call button disabled.
        maps.onBackPressed()
        assertEquals(View.INVISIBLE, maps.findViewById<View>(R.id.mapLocationDetailsContainer).visibility)
        click(maps.findViewById<LinearLayout>(R.id.searchResultsLayout).getChildAt(1))
        val other = maps.findViewById<LinearLayout>(R.id.mapLocationDetailsLinearLayout).getChildAt(0)
        assertFalse(other.findViewById<ImageButton>(R.id.callButton).isEnabled)
    }
}
