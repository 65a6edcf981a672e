/*
 * Shows a patient's treatments as rows built in code inside mainLayout, split into a current
 * section and a collapsible completed section. onCreate first draws whatever PzJsonManager reads
 * from its input file, then asks it to download data for the stored guid and redraws from the file
 * in the download callback. showTreatmentsFromJson clears and rebuilds everything on each call,
 * including the completed-section container held in treatmentCompletedLinearLayout, which the
 * toggle listeners read at click time. Tapping a treatment's image or text opens
 * TreatmentSetupActivity with that treatment's guid.
 */
package com.zalvator.dryeyefollowup

import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.util.Locale

import org.json.JSONObject

class TreatmentsListActivity : AppCompatActivity() {

    /**
     * Container for completed-treatment rows, recreated on every rebuild; null until
     * showTreatmentsFromJson first runs, so the toggle listeners' !! only succeeds because the bar
     * they live on is created in the same call.
     */
    private var treatmentCompletedLinearLayout: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Blocca gli screenshot se c'è una passcode

        val passCode = PzJsonManager(null, this@TreatmentsListActivity).readPassCodeFromSettings()
        // The passcode is read with a null layout because the content view isn't set yet;
        // FLAG_SECURE also keeps the screen out of the recent-apps preview.
        if (passCode.isNotEmpty())
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        setContentView(R.layout.activity_list_treatments)
        // A second manager is made here because the earlier one had no layout to work with.
        val jsonManager = PzJsonManager(findViewById<LinearLayout>(R.id.mainLayout), this@TreatmentsListActivity)

        // Requires a theme that supplies an action bar, otherwise the !! throws.
        val actionBar = supportActionBar!!
        actionBar.title = resources.getString(R.string.treatments_list_title)
        actionBar.setDisplayHomeAsUpEnabled(true)

        // The file on disk is drawn at once so the list appears before any network reply; finish()
        // only schedules closing, so onCreate still goes on to the guid check below.
        val inputJsonObj = jsonManager.getInputJsonFromFile()
        if (inputJsonObj == null) finish()
        else showTreatmentsFromJson(inputJsonObj)

        val guid = jsonManager.readGuidFromSettings()
        // Without a stored guid nothing can be downloaded, so the screen closes.
        if (guid.isEmpty()) finish()
        else {
            // The callback receives no data; it re-reads the input file and redraws the whole
            // list, or closes the screen if the file can't be read.
            jsonManager.downloadPzJsonFromServer(guid) {
                val freshInputJsonObj = jsonManager.getInputJsonFromFile()
                if (freshInputJsonObj == null) finish()
                else showTreatmentsFromJson(freshInputJsonObj)
            }
        }
    }

    /**
     * Child order in mainLayout after a call is: current rows (each row followed by its divider)
     * or an empty message, the toggle bar, the completed container, then the completed empty
     * message if needed. Example: 3 treatments with 1 completed give 2 rows and 2 dividers, the
     * bar, and a container holding 1 row and its divider.
     */
    fun showTreatmentsFromJson(jsonObj: JSONObject) {

        val mainLayout = findViewById(R.id.mainLayout) as LinearLayout
        // Clearing first is what lets the post-download call replace the first drawing instead of
        // appending a second copy.
        mainLayout.removeAllViews()

        val jsonManager = PzJsonManager(mainLayout, this@TreatmentsListActivity)
        val treatmentsArr = jsonManager.getTreatmentsFromInputJson(jsonObj)

        // Lista trattamenti correnti

        var treatmentsCount = 0
        for (treatment in treatmentsArr) {
            // A treatment goes to this section when treatmentCompleted returns false and to the
            // completed pass below when it returns true.
            if (!jsonManager.treatmentCompleted(treatment)) {
                showTreatment(treatment, null)
                treatmentsCount++
            }
        }
        // With no current treatments a grey message stands where the rows would be.
        if (treatmentsCount == 0) {
            showCategory(getString(R.string.treatments_empty_list), Color.GRAY, Color.TRANSPARENT)
        }

        // Pulsante lista trattamenti completati

        showCompletedTreatmentsDivisor()

        // Layout trattamenti completati

        treatmentCompletedLinearLayout = LinearLayout(this@TreatmentsListActivity)
        treatmentCompletedLinearLayout!!.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        treatmentCompletedLinearLayout!!.orientation = LinearLayout.VERTICAL
        treatmentCompletedLinearLayout!!.setBackgroundColor(Color.TRANSPARENT)
        // Every rebuild starts collapsed, matching the right-pointing arrow the new bar is created
        // with.
        treatmentCompletedLinearLayout!!.visibility = View.GONE
        mainLayout.addView(treatmentCompletedLinearLayout)

        // Lista trattamenti completati

        var completedTreatmentsCount = 0
        for (treatment in treatmentsArr) {
            if (jsonManager.treatmentCompleted(treatment)) {
                showTreatment(treatment, treatmentCompletedLinearLayout)
                completedTreatmentsCount++
            }
        }
        // showCategory always appends to mainLayout, so this message sits after the completed
        // container and stays visible whether or not the section is expanded.
        if (completedTreatmentsCount == 0) {
            showCategory(getString(R.string.treatments_empty_list), Color.GRAY, Color.TRANSPARENT)
        }
    }

    // Pulsante lista trattamenti completati

    private fun showCompletedTreatmentsDivisor() {

        // Color

        val color = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            // API 23 and later use the theme-aware overload with no theme; older versions fall
            // back to the single-argument call.
            this.resources.getColor(R.color.colorPrimary, null)
        else
            this.resources.getColor(R.color.colorPrimary)

        // Layout

        val layout = LinearLayout(this@TreatmentsListActivity)
        // The bar holds a 40dp spacer, the weighted title and a 40dp icon; the spacer mirrors the
        // icon's width so the centred title sits in the middle of the bar.
        layout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.setBackgroundColor(color)

        val mainLayout = findViewById(R.id.mainLayout) as LinearLayout
        mainLayout.addView(layout)

        // Spacer

        val spacer = Space(this@TreatmentsListActivity)
        // Sizes are in dp converted with the system density, e.g. 40 at density 2.0 gives 80 px.
        spacer.layoutParams = LinearLayout.LayoutParams((40 * Resources.getSystem().displayMetrics.density).toInt(), (40 * Resources.getSystem().displayMetrics.density).toInt())
        layout.addView(spacer)

        // Testo

        val textView = TextView(this@TreatmentsListActivity)
        // Width 0 with weight 1 lets the title take all width left after the spacer and icon.
        val textParams = LinearLayout.LayoutParams(0, (40 * Resources.getSystem().displayMetrics.density).toInt())
        textParams.weight = 1f
        textView.layoutParams = textParams
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        textView.setTextColor(Color.WHITE)
        textView.gravity = Gravity.CENTER
        textView.text = getString(R.string.show_completed_treatments)
        textView.setBackgroundColor(Color.TRANSPARENT)
        textView.isSingleLine = true
        textView.ellipsize = TextUtils.TruncateAt.END
        layout.addView(textView)

        // Icona espandi

        val expandIconImageView = ImageView(this@TreatmentsListActivity)
        // This listener is replaced by the setOnClickListener call further down, because a view
        // keeps only one click listener, so tapping the icon toggles the section.
        expandIconImageView.setOnClickListener {
            val intent = Intent(this@TreatmentsListActivity, TreatmentSetupActivity::class.java)
            startActivity(intent)
        }
        val expandIconParams = LinearLayout.LayoutParams((40 * Resources.getSystem().displayMetrics.density).toInt(), (40 * Resources.getSystem().displayMetrics.density).toInt())
        expandIconParams.weight = 0f
        with(expandIconImageView) {
            // 10dp of padding on each side of the 40dp box leaves 20dp for the arrow image.
            val pl = (10 * Resources.getSystem().displayMetrics.density).toInt()
            setPadding(pl, pl, pl, pl)
        }
        expandIconImageView.layoutParams = expandIconParams
        expandIconImageView.setImageResource(R.mipmap.expand_arrow_right)
        layout.addView(expandIconImageView)

        // Interazione

        textView.setOnClickListener {
            // Text and icon share the same toggle: collapsed shows the right arrow, expanded shows
            // the down arrow.
            if (treatmentCompletedLinearLayout!!.visibility == View.VISIBLE) {
                treatmentCompletedLinearLayout!!.visibility = View.GONE
                expandIconImageView.setImageResource(R.mipmap.expand_arrow_right)
            }
            else {
                treatmentCompletedLinearLayout!!.visibility = View.VISIBLE
                expandIconImageView.setImageResource(R.mipmap.expand_arrow_down)
            }
        }

        // Replaces the listener set above.
        expandIconImageView.setOnClickListener {
            if (treatmentCompletedLinearLayout!!.visibility == View.VISIBLE) {
                treatmentCompletedLinearLayout!!.visibility = View.GONE
                expandIconImageView.setImageResource(R.mipmap.expand_arrow_right)
            }
            else {
                treatmentCompletedLinearLayout!!.visibility = View.VISIBLE
                expandIconImageView.setImageResource(R.mipmap.expand_arrow_down)
            }
        }
    }

    // Trattamento in lista

    private fun showTreatment(treatment: SBMTreatment, layout: ViewGroup?) {

        // Color

        val color = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            // Same colour lookup as the toggle bar, used for the name text and the divider.
            this.resources.getColor(R.color.colorPrimary, null)
        else
            this.resources.getColor(R.color.colorPrimary)

        // Guid

        val jsonManager = PzJsonManager(findViewById(R.id.mainLayout) as LinearLayout, this@TreatmentsListActivity)
        // Captured by the three click listeners below so each row opens its own treatment.
        val guid = treatment.guid

        // Layout del trattamento

        val layoutInternal = LinearLayout(this@TreatmentsListActivity)
        layoutInternal.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutInternal.orientation = LinearLayout.HORIZONTAL

        // A null layout means the current section, drawn straight into mainLayout; otherwise rows
        // go into the completed container.
        if (layout == null) {
            val mainLayout = findViewById(R.id.mainLayout) as LinearLayout
            mainLayout.addView(layoutInternal)
        }
        else {
            layout.addView(layoutInternal)
        }

        // Immagine

        val imageView = ImageView(this@TreatmentsListActivity)
        // The image, name and dosage line all start TreatmentSetupActivity with the guid under
        // "SBMTreatmentGuid".
        imageView.setOnClickListener {
            val intent = Intent(this@TreatmentsListActivity, TreatmentSetupActivity::class.java)
            intent.putExtra("SBMTreatmentGuid", guid)
            startActivity(intent)
        }
        // A 72dp square at the left of the row; its height sets the row height.
        val params = LinearLayout.LayoutParams((72 * Resources.getSystem().displayMetrics.density).toInt(), (72 * Resources.getSystem().displayMetrics.density).toInt())
        params.weight = 0f
        imageView.layoutParams = params
        // The picture is picked by treatment type through PzJsonManager.
        val resImageId = jsonManager.getResImageIdForTreatmentType(treatment.type)
        imageView.setImageResource(resImageId)
        layoutInternal.addView(imageView)

        // Layout informazioni

        val layoutInfoInternal = LinearLayout(this@TreatmentsListActivity)
        // Width 0 with weight 1 fills the rest of the row; height MATCH_PARENT takes the 72dp so
        // the two text lines below can split it.
        val layoutInfoInternalParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)
        layoutInfoInternalParams.weight = 1f
        layoutInfoInternal.layoutParams = layoutInfoInternalParams
        layoutInfoInternal.orientation = LinearLayout.VERTICAL
        layoutInternal.addView(layoutInfoInternal)

        // Testo

        val textView = TextView(this@TreatmentsListActivity)
        textView.setOnClickListener {
            val intent = Intent(this@TreatmentsListActivity, TreatmentSetupActivity::class.java)
            intent.putExtra("SBMTreatmentGuid", guid)
            startActivity(intent)
        }
        // Height 0 with weight 1 on both lines gives each half of the info column.
        val params1 = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0)
        params1.weight = 1f
        textView.layoutParams = params1
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        textView.setTextColor(color)
        textView.gravity = Gravity.CENTER
        textView.text = treatment.name.uppercase(Locale.getDefault())
        textView.setBackgroundColor(Color.TRANSPARENT)
        textView.isSingleLine = true
        textView.ellipsize = TextUtils.TruncateAt.END
        layoutInfoInternal.addView(textView)

        var eyeName = ""
        // Eye codes 1, 2 and 3 map to right, left and both; any other value leaves the label
        // empty, so the second line ends in a trailing space after the dosage.
        when (treatment.eye) {
            1 -> eyeName =  resources.getString(R.string.right_eye)
            2 -> eyeName =  resources.getString(R.string.left_eye)
            3 -> eyeName =  resources.getString(R.string.both_eyes)
            else -> {}
        }

        val textView2 = TextView(this@TreatmentsListActivity)
        textView2.setOnClickListener {
            val intent = Intent(this@TreatmentsListActivity, TreatmentSetupActivity::class.java)
            intent.putExtra("SBMTreatmentGuid", guid)
            startActivity(intent)
        }
        val params2 = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0)
        params2.weight = 1f
        textView2.layoutParams = params2
        textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        textView2.setTextColor(Color.DKGRAY)
        textView2.gravity = Gravity.CENTER
        // Dosage and eye label are upper-cased in the default locale and joined by a single space.
        textView2.text = "${treatment.dosage.uppercase(Locale.getDefault())} ${eyeName.uppercase(Locale.getDefault())}"
        textView2.setBackgroundColor(Color.TRANSPARENT)
        textView2.isSingleLine = true
        textView2.ellipsize = TextUtils.TruncateAt.END
        layoutInfoInternal.addView(textView2)

        // Divisore

        val treatmentsDivisor = View(this@TreatmentsListActivity)
        // An empty View wraps to zero height, so minimumHeight is what gives the divider its 2dp.
        treatmentsDivisor.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val preDividerHeight = (2 * Resources.getSystem().displayMetrics.density).toInt()
        treatmentsDivisor.minimumHeight = preDividerHeight
        treatmentsDivisor.setBackgroundColor(color)
        // The divider goes into the same parent as the row so it stays under it when the section
        // collapses.
        if (layout == null) {
            val mainLayout = findViewById(R.id.mainLayout) as LinearLayout
            mainLayout.addView(treatmentsDivisor)
        }
        else {
            layout.addView(treatmentsDivisor)
        }
    }

    // Categoria trattamenti in lista

    private fun showCategory(categoryName: String, textColor: Int, backgroundColor: Int) {

        // Always appends to mainLayout, whichever section called it.
        val categoryTextView = TextView(this@TreatmentsListActivity)
        val categoryTextParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        val p = (10 * Resources.getSystem().displayMetrics.density).toInt()
        categoryTextView.setPadding(p, p, p, p)
        categoryTextView.layoutParams = categoryTextParams
        categoryTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        categoryTextView.setTextColor(textColor)
        categoryTextView.gravity = Gravity.CENTER
        categoryTextView.text = categoryName
        categoryTextView.setBackgroundColor(backgroundColor)
        categoryTextView.isSingleLine = true
        categoryTextView.ellipsize = TextUtils.TruncateAt.END

        val mainLayout = findViewById(R.id.mainLayout) as LinearLayout
        mainLayout.addView(categoryTextView)
    }

    // Back

    override fun onSupportNavigateUp(): Boolean {
        // The up arrow acts the same as the back button.
        onBackPressed()
        return true
    }
}
