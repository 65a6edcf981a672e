/*
 * Store-details panel that is filled from one JSON map marker. setInfo reads every field with a
 * fallback value and fills the text views. It downloads the store picture on a background thread
 * and enables each contact button only when its field is present. Each button click opens an
 * ACTION_VIEW intent for a phone, mail, map or web URI. sendStat fires a background HTTP request
 * to the statistics endpoint, once with section 1 when the info is shown and with sections 2 to 5
 * on the button clicks. Network failures in both places are silently dropped.
 */
package com.zalvator.dryeyefollowup

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import java.net.URL
import java.util.Locale

import org.json.JSONObject

class MapLocationDetailsLayout(context: Context?, attrs: AttributeSet?) : ConstraintLayout(context!!, attrs) {


    init {
        // Inflates into this view, so the findViewById calls in setInfo reach the layout's
        // children.
        ConstraintLayout.inflate(context, R.layout.layout_map_location_details, this)
    }

    fun setInfo(context: Context?, marker: JSONObject) {
        val pzMan = PzJsonManager(findViewById<LinearLayout>(R.id.mainLayout), context!!)
        val patientGuid = pzMan.readGuidFromSettings()

        // A missing key throws from getString and falls back to "" (coordinates fall back to "0"),
        // so a partial marker still fills the panel.
        val kcs = try{marker.getString("kcs")}catch(e: Exception){""}
        sendStat(kcs, 1, patientGuid) //visione info cliente
        val name = try{marker.getString("shop_name")}catch(e: Exception){""}
        val city = try{marker.getString("city")}catch(e: Exception){""}
        val address = try{marker.getString("address")}catch(e: Exception){""}
        val zip = try{marker.getString("zip_code")}catch(e: Exception){""}
        val county = try{marker.getString("county")}catch(e: Exception){""}
        val tel = try{marker.getString("tel")}catch(e: Exception){""}
        val email = try{marker.getString("email")}catch(e: Exception){""}
        val website = try{marker.getString("website")}catch(e: Exception){""}
        val latitude = try{marker.getString("latitude")}catch(e: Exception){"0"}
        // An unparseable coordinate becomes 0.0; for example "abc" gives 0.0, and that value goes
        // into the geo URI.
        val latitudeDouble = try{latitude.toDouble()}catch(e: Exception){0.0}
        val longitude = try{marker.getString("longitude")}catch(e: Exception){"0"}
        val longitudeDouble = try{longitude.toDouble()}catch(e: Exception){0.0}
        val desc = try{marker.getString("description")}catch(e: Exception){""}
        val pictureBig = try{marker.getString("picture_big")}catch(e: Exception){""}
        // Network I/O is not allowed on the main thread, so the picture is fetched here and the
        // view is updated through a main-looper Handler.
        Thread {
            if(pictureBig.isNotEmpty()){
                val url = URL(pzMan.readServerUrlFromSettings() + "/imgs_uploads/$pictureBig")
                var img: Bitmap? = null
                try{
                    val stream = url.openConnection().getInputStream()
                    // use closes the stream after decoding; decodeStream yields null for data it
                    // cannot decode, which skips the image update.
                    img = stream.use { BitmapFactory.decodeStream(it) }
                }catch(e: Exception){}
                if(img !== null){
                    // Copying into a val lets the posted lambda capture a non-null Bitmap instead
                    // of the mutable var.
                    val bmp = img
                    Handler(Looper.getMainLooper()).post {
                        findViewById<ImageView>(R.id.storeImageView).setImageBitmap(bmp)
                    }
                }
            }
        }.start()

        findViewById<TextView>(R.id.websiteTextView).text = website
        findViewById<TextView>(R.id.addressTextView).text = "$address\n$city, $zip"
        findViewById<TextView>(R.id.phoneTextView).text = tel
        findViewById<TextView>(R.id.emailTextView).text = email
        findViewById<TextView>(R.id.descriptionTextView).text = desc

        // Each button is disabled when its field is empty, and its click listener is attached only
        // when the field is present.
        findViewById<ImageButton>(R.id.callButton).isEnabled = (tel.isNotEmpty())
        if(tel.isNotEmpty())findViewById<ImageButton>(R.id.callButton).setOnClickListener {
            sendStat(kcs, 2, patientGuid) //cliccato su chiama
            val uri = "tel:$tel"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            context.startActivity(intent)
        }

        findViewById<ImageButton>(R.id.emailButton).isEnabled = (email.isNotEmpty())
        if(email.isNotEmpty())findViewById<ImageButton>(R.id.emailButton).setOnClickListener {
            sendStat(kcs, 3, patientGuid) //cliccato su email
            val uri = "mailto:$email"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            context.startActivity(intent)
        }

        findViewById<ImageButton>(R.id.navigateButton).isEnabled = (address.isNotEmpty())
        if(address.isNotEmpty())findViewById<ImageButton>(R.id.navigateButton).setOnClickListener {
            sendStat(kcs, 4, patientGuid) //cliccato su naviga
            // Locale.ENGLISH keeps a dot in %f; in a locale with decimal commas, 45.5 would become
            // "45,500000" and break the coordinates in the geo URI.
            val uri = String.format(Locale.ENGLISH, "geo:%f,%f?q=%s %s %s %s %s", latitudeDouble, longitudeDouble, name, address, city, zip, county)
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            context.startActivity(intent)
        }

        findViewById<ImageButton>(R.id.websiteButton).isEnabled = (website.isNotEmpty())
        if(website.isNotEmpty())findViewById<ImageButton>(R.id.websiteButton).setOnClickListener {
            sendStat(kcs, 5, patientGuid) //cliccato su sito web
            var url = website
            if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) url = "http://$url"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context.startActivity(intent)
        }
    }

    /**
     * Fire-and-forget: the caller never waits, and any error, including a bad URL, is swallowed
     * inside the thread.
     */
    private fun sendStat(kcs : String, section: Int, patientGuid: String) {
        Thread {
            try {
                val url = URL(PzJsonManager(null, context).readServerUrlFromSettings() + "/statistiche.php?kcs=$kcs&origin=3&section=$section&pgd=$patientGuid")
                // Reading the response forces the request to be sent; the body is discarded.
                url.readText()
            } catch (ignored: Exception) {
            }
        }.start()
    }
}
