/*
 * Lists the help articles bundled in the assets as cards, each with a title, preview image, short
 * intro and a button that opens the article in `WebviewActivity`. `refreshInterface` builds the
 * cards once from the asset folder named by `help_prefix`. `refreshBackground` then reapplies the
 * panel background to the cards, after a delay and again on resume and on configuration changes.
 * The bottom navigation does not open other screens itself: it finishes this activity with a
 * result code the caller interprets. Back behaviour depends on whether a patient GUID is stored in
 * settings.
 */
package com.zalvator.dryeyefollowup

import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.TypedValue.COMPLEX_UNIT_SP
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.res.ResourcesCompat

import com.google.android.material.bottomnavigation.BottomNavigationView

import java.io.IOException
import java.io.InputStream

class HelpActivity : AppCompatActivity() {

    /**
     * Only `manageStoreLocatorButton` uses this button. All accesses use safe calls, so while it
     * is null nothing changes.
     */
    private var storeLocatorButton: AppCompatButton? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_help)

        var localStorage = PzJsonManager(findViewById<LinearLayout>(R.id.mainLayout), this)
        var passCode = localStorage.readPassCodeFromSettings()
        // A non-empty passcode marks the window secure, which blocks screenshots and hides the
        // content in the recent-apps preview.
        if (passCode.length > 0) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }

        supportActionBar!!.title = getResources().getString(R.string.dry_eye_help_title)

        refreshInterface()

        // When a GUID is stored, the DEQ5 and Register tabs are removed, so their result codes
        // cannot be returned.
        if (localStorage.readGuidFromSettings().length > 0) {
            findViewById<BottomNavigationView>(R.id.bottomNavigation).getMenu().removeItem(R.id.pageDEQ5)
            findViewById<BottomNavigationView>(R.id.bottomNavigation).getMenu().removeItem(R.id.pageRegister)
        }

        // The selection is set before the listener is attached, so it does not trigger `finish` at
        // startup.
        findViewById<BottomNavigationView>(R.id.bottomNavigation).setSelectedItemId(R.id.pageArticles)
        findViewById<BottomNavigationView>(R.id.bottomNavigation).setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                // Each tab finishes with its own result code: Articles gives RESULT_CANCELED,
                // Store gives RESULT_FIRST_USER, DEQ5 gives +1 and Register gives +2. Passing 0,0
                // to `overridePendingTransition` removes the closing animation.
                R.id.pageArticles -> {
                    setResult(RESULT_CANCELED, Intent())
                    finish()
                    overridePendingTransition(0,0)
                }
                R.id.pageStore -> {
                    setResult(RESULT_FIRST_USER, Intent())
                    finish()
                    overridePendingTransition(0,0)
                }
                R.id.pageDEQ5 -> {
                    setResult(RESULT_FIRST_USER + 1, Intent())
                    finish()
                    overridePendingTransition(0,0)
                }
                R.id.pageRegister -> {
                    setResult(RESULT_FIRST_USER + 2, Intent())
                    finish()
                    overridePendingTransition(0,0)
                }
            }
            true
        }

    }

    /**
     * The button is shown only when the stored map-markers JSON has a non-empty "markers" array. A
     * missing key or an empty array hides it with GONE, so it takes no layout space.
     */
    private fun manageStoreLocatorButton() {
        var localStorage = PzJsonManager(findViewById<LinearLayout>(R.id.mainLayout), this)
        var mapMarkersJson = localStorage.getMapMarkersJsonFromFile()
        if (mapMarkersJson.has("markers")) {
            if (mapMarkersJson.getJSONArray("markers").length() > 0) {
                storeLocatorButton?.visibility = View.VISIBLE
            } else {
                storeLocatorButton?.visibility = View.GONE
            }
        } else {
            storeLocatorButton?.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()

        multipleRefreshBackground()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        multipleRefreshBackground()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (data != null) {
            // A returned non-empty "SBMPatientGuid" extra closes this screen as well. A missing
            // extra becomes an empty string and is ignored.
            var patientGuid = data.extras?.getString("SBMPatientGuid") ?: ""
            if (patientGuid.length > 0) {
                finish()
            }
        }
    }

    /**
     * Returns the plain text of the first `<p class="…">` element with the given class. The text
     * runs from the end of the opening tag to the next "</p>", so the tag and a following close
     * tag are expected in the HTML. For example, `<p class="title">Dry <span
     * class="emphasized">eye</span></p>` yields "Dry eye".
     */
    private fun getFirstPTagContent(htmlString: String, pClass: String) : String {
        var tagToSearchFor = "<p class=\"$pClass\">"
        var pStartIndex = htmlString.indexOf(tagToSearchFor)
        var pStartTagTerminatorIndex = pStartIndex + tagToSearchFor.length
        var pEndTagIndex = htmlString.indexOf("</p>", pStartTagTerminatorIndex)
        var pContent = htmlString.substring(pStartTagTerminatorIndex, pEndTagIndex)

        // Rimuovo eventuali tag html
        pContent = pContent.replace("<span class=\"emphasized\">", "").replace("</span>", "")
            .replace("&ldquo;", "\u201C").replace("&rdquo;", "\u201D").replace("&apos;", "'")

        // `Html.fromHtml` decodes the remaining entities and drops any other markup, leaving plain
        // text.
        var htmlToTextContent = Html.fromHtml(pContent).toString()

        return htmlToTextContent
    }

    /**
     * Clears `mainLayout` and rebuilds every card, so it can be called again without creating
     * duplicates. Sizes are given in dp and multiplied by the system density; for example, 50 dp
     * at density 2.0 becomes 100 px.
     */
    private fun refreshInterface() {
        findViewById<LinearLayout>(R.id.mainLayout).removeAllViews()

        var dm: DisplayMetrics = Resources.getSystem().getDisplayMetrics()
        var density = dm.density
        var localStorage = PzJsonManager(findViewById<LinearLayout>(R.id.mainLayout), this)

        if (localStorage.readGuidFromSettings().length > 0) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }

        // If the asset folder cannot be listed, no cards are built and the delayed background
        // refresh is not scheduled. Sorting the names fixes the card order.
        var list = assets.list(resources.getString(R.string.help_prefix)) ?: return
        list.sort()
        // This one drawable instance is shared by every card built in this pass.
        var background = ResourcesCompat.getDrawable(resources, R.drawable.sbm_panel_back, null)
        var index = 0
        while (index < list.size) {
            val name = list[index]
            // The check requires ".html" after at least one character, so a file whose name starts
            // with ".html" is skipped.
            if (name.indexOf(".html") > 0) {
                val components = name.split(".")
                var imageFileName: String? = null
                // The preview image name is the part before the dot only when the file name has
                // exactly one dot. For example, "a.html" looks for "a.jpg" at the root of the
                // assets, not inside the help folder.
                if (components.size == 2) {
                    imageFileName = components[0]
                }
                var indexAsset: InputStream = application.assets.open("${resources.getString(R.string.help_prefix)}/${name}")
                var articleHtml = indexAsset.bufferedReader().use { it.readText() }
                var title = getFirstPTagContent(articleHtml, "title")
                var intro = getFirstPTagContent(articleHtml, "intro")
                // Long intros are cut to exactly 120 characters. For example, a 150-character
                // intro keeps its first 117 characters plus "...".
                if (intro.length > 120) {
                    intro = intro.substring(0, 117) + "..."
                }
                // Creo la vista che contiene il testo di introduzione con la relativa immagine
                var articleLayout = LinearLayout(this)
                var paramsArticleLayout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                articleLayout.setLayoutParams(paramsArticleLayout)
                articleLayout.setOrientation(LinearLayout.VERTICAL)
                articleLayout.setBackground(background)
                findViewById<LinearLayout>(R.id.mainLayout).addView(articleLayout)
                // Creo il titolo
                var titleTextView = TextView(this)
                var paramsTitle = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (50 * density).toInt())
                titleTextView.setPadding((10 * density).toInt(),(0 * density).toInt(),(10 * density).toInt(),(0 * density).toInt())
                titleTextView.setLayoutParams(paramsTitle)
                titleTextView.setTextSize(COMPLEX_UNIT_SP, 24.0f)
                titleTextView.setTextColor(Color.WHITE)
                titleTextView.setGravity(Gravity.CENTER)
                titleTextView.setMaxLines(1)
                titleTextView.setEllipsize(TextUtils.TruncateAt.END)
                titleTextView.setText(title)
                articleLayout.addView(titleTextView)
                // Creo la preview dell'immagine
                var previewImageView = ImageView(this)
                var paramsPreviewImageView = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (100 * density).toInt())
                previewImageView.setLayoutParams(paramsPreviewImageView)
                previewImageView.setScaleType(ImageView.ScaleType.CENTER_CROP)
                previewImageView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.mipmap.intro_background_image, null))
                // The default intro image is set first, so a missing JPEG leaves it in place. The
                // stream is closed by `use`.
                try {
                    val imageStream = assets.open("$imageFileName.jpg")
                    val drawable = imageStream.use { Drawable.createFromStream(it, null) }
                    previewImageView.setImageDrawable(drawable)
                } catch (e: IOException) {
                    // Se l'immagine non esiste resta quella predefinita
                }
                articleLayout.addView(previewImageView)
                // Creo l'abstract
                var abstractTextView = TextView(this)
                var paramsAbstract = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                abstractTextView.setPadding((10 * density).toInt(),(2 * density).toInt(),(10 * density).toInt(),(5 * density).toInt())
                abstractTextView.setLayoutParams(paramsAbstract)
                abstractTextView.setTextSize(COMPLEX_UNIT_SP, 18.0f)
                abstractTextView.setTextColor(Color.BLACK)
                abstractTextView.setGravity(Gravity.START)
                abstractTextView.setText(intro)
                articleLayout.addView(abstractTextView)
                // Creo il pulsante che apre il dettaglio dell'articolo
                val openDetailButton = AppCompatButton(this)
                var paramsOpenDetailButton = LinearLayout.LayoutParams((260 * density).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT);
                paramsOpenDetailButton.gravity = Gravity.CENTER
                paramsOpenDetailButton.setMargins((5 * density).toInt(), (5 * density).toInt(), (5 * density).toInt(), (5 * density).toInt())
                openDetailButton.setGravity(Gravity.CENTER)
                openDetailButton.setLayoutParams(paramsOpenDetailButton)
                openDetailButton.setText(getResources().getString(R.string.find_out_more));
                openDetailButton.setOnClickListener {
                    val intent = Intent(this, WebviewActivity::class.java)
                    // The article is loaded from its asset URL, and the captured `name` ties each
                    // button to its own file.
                    intent.putExtra("SBMPageUrl", "file:///android_asset/${resources.getString(R.string.help_prefix)}/${name}")
                    this.startActivity(intent)
                }
                openDetailButton.setEnabled(true)
                articleLayout.addView(openDetailButton)
            }
            index += 1
        }

        // The spacer is a `Space`, not a `LinearLayout`, so `refreshBackground` leaves it without
        // a panel background.
        var spacer = Space(this)
        var paramsSpacer = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (20 * density).toInt())
        spacer.layoutParams = paramsSpacer
        findViewById<LinearLayout>(R.id.mainLayout).addView(spacer)

        // The background is applied again 100 ms later, after the new views have been laid out.
        var handler = Handler()
        handler.postDelayed(object:Runnable{
            override fun run() {
                refreshBackground()
            }
        }, 100L)
    }

    /**
     * Runs `refreshBackground` now and again at 100, 500 and 1000 ms. A layout change that settles
     * late still gets the background redrawn at its final size.
     */
    private fun multipleRefreshBackground() {
        // Come refreshBackground, ma ripetuto a intervalli per coprire i ridimensionamenti della UI (es. rotazione dello schermo)
        refreshBackground()
        var handler = Handler()
        handler.postDelayed(object:Runnable{
            override fun run() {
                refreshBackground()

            }
        }, 100L)
        handler.postDelayed(object:Runnable{
            override fun run() {
                refreshBackground()

            }
        }, 500L)
        handler.postDelayed(object:Runnable{
            override fun run() {
                refreshBackground()

            }
        }, 1000L)
    }

    /**
     * Only vertical `LinearLayout` children of `mainLayout` are treated as cards. Clearing the
     * background to null before reassigning the same drawable forces the view to take it again,
     * even when it is the same instance.
     */
    private fun refreshBackground() {
        // Mi creo il drawable dello sfondo del pannello
        var background = ResourcesCompat.getDrawable(resources, R.drawable.sbm_panel_back, null)
        // Ridefinisco la proprietà background di tutte le LinearLayout verticali
        val childCount = (findViewById<LinearLayout>(R.id.mainLayout)).getChildCount()
        for (i in 0 until childCount) {
            val childView = (findViewById<LinearLayout>(R.id.mainLayout)).getChildAt(i)

            if (childView is LinearLayout) {
                if (childView.orientation == LinearLayout.VERTICAL) {
                    childView.background = null
                    childView.background = background
                }
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow follows the same path as the back key, including the GUID check.
        onBackPressed()

        return true
    }

    override fun onBackPressed() {
        var localStorage = PzJsonManager(findViewById<LinearLayout>(R.id.mainLayout), this)

        // Without a stored GUID, back sends the whole task to the background instead of closing
        // this screen. With a GUID, the screen closes with RESULT_OK and no animation.
        if (localStorage.readGuidFromSettings().length == 0) {
            moveTaskToBack(true)
        } else {
            setResult(RESULT_OK)
            super.onBackPressed()
            overridePendingTransition(0,0)
        }
    }
}
