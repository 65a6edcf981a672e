/*
 * Shows a meibography picture in a zoomable TouchImageView, under a title and description inside a
 * ScrollView. The picture comes from the app's internal files directory, named by the
 * "SBMFileName" extra. A missing extra closes the activity at once, and a missing file leaves the
 * image empty. Touch and scroll-change listeners shift the image up by the scroll offset plus
 * 80dp, and the zoom buttons change the zoom in steps of 0.5.
 */
package com.zalvator.dryeyefollowup

import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity

import com.ortiz.touchview.TouchImageView

import android.graphics.BitmapFactory

import java.io.File

class MeibographyExamPictureViewerActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meibography_exam_picture_viewer)


        val extras = intent.extras
        var fileName = extras?.getString("SBMFileName")
        // Returning after finish stops the rest of onCreate from running with no file name.
        if(fileName.isNullOrEmpty()) { finish(); return }
        val imgFile = File(applicationContext.filesDir, fileName!!)
        if (imgFile.exists()) {
            try {
                // decodeFile returns null for data it cannot decode, so the image view is then
                // given null and shows nothing.
                val bmp = BitmapFactory.decodeFile(imgFile.absolutePath)
                findViewById<TouchImageView>(R.id.glandsImage).setImageBitmap(bmp)
            } catch (ignored: Exception) { }
        }

        // show the up indicator in the action bar
        val bar: ActionBar = supportActionBar!!
        bar.setDisplayHomeAsUpEnabled(true)
        bar.title = resources.getString(R.string.glands_3d_title)

        findViewById<TextView>(R.id.titleTextView).text = resources.getString(R.string.exam_title_meibography)
        findViewById<TextView>(R.id.descriptionTextView).text = resources.getString(R.string.exam_explain_meibography)

        //questo codice serve per sincronizzare la scrollview e lo zoomview, piuttosto brutto ma funziona
        findViewById<ScrollView>(R.id.mainScrollLayout).setOnTouchListener { _, _ ->
            findViewById<TouchImageView>(R.id.glandsImage).setTranslationY((findViewById<ScrollView>(R.id.mainScrollLayout).getScrollY().toFloat()+(80* Resources.getSystem().displayMetrics.density)) * -1)
            // Returning false leaves the touch to the ScrollView, so it still scrolls. For
            // example, scrollY 100px at density 2 gives translationY -(100+160) = -260.
            false
        }
        // setOnScrollChangeListener exists only from API 23; on older devices only the touch
        // listener repositions the image.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            findViewById<ScrollView>(R.id.mainScrollLayout).setOnScrollChangeListener{ _, _, _, _, _ ->
                findViewById<TouchImageView>(R.id.glandsImage).setTranslationY((findViewById<ScrollView>(R.id.mainScrollLayout).getScrollY().toFloat()+(80* Resources.getSystem().displayMetrics.density)) * -1)
            }

        // Each tap reads the current zoom and adds 0.5, for example 1.0 becomes 1.5; zoom out
        // subtracts 0.5 the same way.
        findViewById<ImageButton>(R.id.buttonZoomIn).setOnClickListener { findViewById<TouchImageView>(R.id.glandsImage).setZoom(findViewById<TouchImageView>(R.id.glandsImage).getCurrentZoom()+0.5f) }
        findViewById<ImageButton>(R.id.buttonZoomOut).setOnClickListener { findViewById<TouchImageView>(R.id.glandsImage).setZoom(findViewById<TouchImageView>(R.id.glandsImage).getCurrentZoom()-0.5f) }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The action bar's up arrow acts like the back button and returns to the previous screen.
        onBackPressed()
        return true
    }
}
