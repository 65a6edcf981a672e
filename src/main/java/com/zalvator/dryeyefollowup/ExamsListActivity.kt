/*
 * Shows a patient's latest dry-eye exam values for each eye and opens detail screens for each exam
 * type and for the meibography files. onCreate first renders the JSON already stored on the device
 * through showExamsFromJson. It then asks PzJsonManager to download fresh data for the saved guid
 * and renders again from the rewritten file in the callback. showExamsFromJson resets every
 * indicator, fills them from the exams list, then checks which of the four meibography files named
 * in the JSON exist under filesDir to enable buttons and show sections. The meibography buttons
 * show the progress bar through lockButtons before launching a viewer, and onResume hides it again
 * when the user returns.
 */
package com.zalvator.dryeyefollowup

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.zalvator.dryeyefollowup.glands3dviewer.Glands3DViewerActivity

import java.io.File

import org.json.JSONObject

class ExamsListActivity : AppCompatActivity() {

    /**
     * Hides the loading progress bar each time the screen returns to the foreground, undoing the
     * lockButtons(true) call made when a meibography viewer was launched.
     */
    override fun onResume() {
        super.onResume()
        lockButtons(false)
    }

    /**
     * Only the visibility of loadingProgressBar changes here: true makes it VISIBLE, and false
     * makes it GONE so it takes no layout space; the enabled state of the buttons is left as it
     * is.
     */
    private fun lockButtons(status:Boolean)
    {
        if(status)
            findViewById<ProgressBar>(R.id.loadingProgressBar).visibility=ProgressBar.VISIBLE
        else
            findViewById<ProgressBar>(R.id.loadingProgressBar).visibility=ProgressBar.GONE

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built with a null layout because the content view is not set yet; only the stored
        // passcode is read here, so FLAG_SECURE is applied before the layout is inflated.
        val passCodeFromSettings = PzJsonManager(null, this).readPassCodeFromSettings()
        if (passCodeFromSettings.length > 0) {
            //impedisco screenshot e anteprime se è impostato un passcode
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }

        setContentView(R.layout.activity_list_exams)
        val pzJsonManager = PzJsonManager(findViewById<LinearLayout>(R.id.mainLayout),this)


        // The !! makes this throw if the theme provides no action bar; the up arrow enabled here
        // is handled by onSupportNavigateUp.
        val actionBar = supportActionBar!!
        actionBar.title = resources.getString(R.string.exams_list_title)
        actionBar.setDisplayHomeAsUpEnabled(true)

        // Each exam row opens ExamFollowUpActivity with the matching type under the "SBMExamType"
        // extra. For interferometry, nibut, meniscus and blink, both the button and its
        // surrounding LinearLayout launch the same screen, while DEQ5 is wired on its button only.
        findViewById<Button>(R.id.deq5Button).setOnClickListener {
            val intent = Intent(this@ExamsListActivity, ExamFollowUpActivity::class.java)
            intent.putExtra("SBMExamType",PzJsonManager.SBMExamType.SBMExamTypeDEQ5.type)
            startActivity(intent)
        }

        // The interferometry row passes the lipid layer analysis type, not the auto interferometry
        // type.
        findViewById<Button>(R.id.interferometryButton).setOnClickListener {
            val intent = Intent(this@ExamsListActivity, ExamFollowUpActivity::class.java)
            intent.putExtra("SBMExamType",PzJsonManager.SBMExamType.SBMExamTypeLipidLayerAnalysisResult.type)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.interferometryLinearLayout).setOnClickListener {
            val intent = Intent(this@ExamsListActivity, ExamFollowUpActivity::class.java)
            intent.putExtra("SBMExamType",PzJsonManager.SBMExamType.SBMExamTypeLipidLayerAnalysisResult.type)
            startActivity(intent)
        }

        findViewById<Button>(R.id.nibutButton).setOnClickListener {
            val intent = Intent(this@ExamsListActivity, ExamFollowUpActivity::class.java)
            intent.putExtra("SBMExamType",PzJsonManager.SBMExamType.SBMExamTypeNibutResult.type)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.nibutLinearLayout).setOnClickListener {
            val intent = Intent(this@ExamsListActivity, ExamFollowUpActivity::class.java)
            intent.putExtra("SBMExamType",PzJsonManager.SBMExamType.SBMExamTypeNibutResult.type)
            startActivity(intent)
        }

        findViewById<Button>(R.id.meniscusButton).setOnClickListener {
            val intent = Intent(this@ExamsListActivity, ExamFollowUpActivity::class.java)
            intent.putExtra("SBMExamType",PzJsonManager.SBMExamType.SBMExamTypeTearMeniscusResult.type)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.meniscusLinearLayout).setOnClickListener {
            val intent = Intent(this@ExamsListActivity, ExamFollowUpActivity::class.java)
            intent.putExtra("SBMExamType",PzJsonManager.SBMExamType.SBMExamTypeTearMeniscusResult.type)
            startActivity(intent)
        }

        findViewById<Button>(R.id.eyeBlinkButton).setOnClickListener {
            val intent = Intent(this@ExamsListActivity, ExamFollowUpActivity::class.java)
            intent.putExtra("SBMExamType",PzJsonManager.SBMExamType.SBMExamTypeBlinkRateResult.type)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.eyeBlinkLinearLayout).setOnClickListener {
            val intent = Intent(this@ExamsListActivity, ExamFollowUpActivity::class.java)
            intent.putExtra("SBMExamType",PzJsonManager.SBMExamType.SBMExamTypeBlinkRateResult.type)
            startActivity(intent)
        }

        // The cached JSON is shown first so the screen has values before the network reply.
        // finish() only asks the activity to close, so the code below still runs in this call.
        val internalJson = pzJsonManager.getInputJsonFromFile()
        if (internalJson == null) {
            finish()
        } else {
            showExamsFromJson(internalJson)
        }

        //scarico i dati aggiornati dal server
        val guid = pzJsonManager.readGuidFromSettings()
        // An empty guid closes the screen without starting a download.
        if (guid.length == 0) {
            finish()
        } else {
            // When the download completes, the callback rereads the file rather than using a
            // returned object, then renders it again; showExamsFromJson clears old values first,
            // so exams absent from the new JSON show 0.0.
            pzJsonManager.downloadPzJsonFromServer(guid) {
                val jsonObject = pzJsonManager.getInputJsonFromFile()
                if (jsonObject == null) {
                    finish()
                } else {
                    showExamsFromJson(jsonObject)
                }
            }
        }
    }

    /**
     * Fills the ten indicators (DEQ5, meniscus, interferometry, nibut and blink, each with Dx and
     * Sx) and the meibography section from one patient JSON. It can run again on the same activity
     * because every value, visibility and click listener is reassigned.
     */
    fun showExamsFromJson(jsonObj: JSONObject)
    {
        // Every indicator is reset to 0.0 with its SBM type before the loop, so a second call does
        // not keep values from the previous JSON.
        findViewById<ExamsValueIndicator>(R.id.deq5DxTextView).setValue(0.0,PzJsonManager.SBMExamType.SBMExamTypeDEQ5.type)
        findViewById<ExamsValueIndicator>(R.id.deq5SxTextView).setValue(0.0,PzJsonManager.SBMExamType.SBMExamTypeDEQ5.type)

        findViewById<ExamsValueIndicator>(R.id.meniscusDxTextView).setValue(0.0,PzJsonManager.SBMExamType.SBMExamTypeTearMeniscusResult.type)
        findViewById<ExamsValueIndicator>(R.id.meniscusSxTextView).setValue(0.0,PzJsonManager.SBMExamType.SBMExamTypeTearMeniscusResult.type)

        findViewById<ExamsValueIndicator>(R.id.interferometryDxTextView).setValue(0.0,PzJsonManager.SBMExamType.SBMExamTypeLipidLayerAnalysisResult.type)
        findViewById<ExamsValueIndicator>(R.id.interferometrySxTextView).setValue(0.0,PzJsonManager.SBMExamType.SBMExamTypeLipidLayerAnalysisResult.type)

        findViewById<ExamsValueIndicator>(R.id.nibutDxTextView).setValue(0.0,PzJsonManager.SBMExamType.SBMExamTypeNibutResult.type)
        findViewById<ExamsValueIndicator>(R.id.nibutSxTextView).setValue(0.0,PzJsonManager.SBMExamType.SBMExamTypeNibutResult.type)

        findViewById<ExamsValueIndicator>(R.id.eyeBlinkDxTextView).setValue(0.0,PzJsonManager.SBMExamType.SBMExamTypeBlinkRateResult.type)
        findViewById<ExamsValueIndicator>(R.id.eyeBlinkSxTextView).setValue(0.0,PzJsonManager.SBMExamType.SBMExamTypeBlinkRateResult.type)

        val pzJsonManager = PzJsonManager(findViewById<LinearLayout>(R.id.mainLayout),this)

        // Exams are applied in array order, so when two exams map to the same indicator the later
        // one wins.
        val arrExams = pzJsonManager.getExamsFromInputJson(jsonObj)
        for (exam in arrExams) {

            // Each exam type is matched by either of two type codes. DEQ5 ignores eye and writes
            // the same value into both indicators.
            if((exam.examType==PzJsonManager.SBMExamType.TypeDEQ5.type)||(exam.examType==PzJsonManager.SBMExamType.SBMExamTypeDEQ5.type))
            {
                findViewById<ExamsValueIndicator>(R.id.deq5DxTextView).setValue(exam.value,exam.examType)
                findViewById<ExamsValueIndicator>(R.id.deq5SxTextView).setValue(exam.value,exam.examType)

            } else if((exam.examType==PzJsonManager.SBMExamType.TypeTearMeniscus.type)||(exam.examType==PzJsonManager.SBMExamType.SBMExamTypeTearMeniscusResult.type))
            {
                // Eye 1 maps to the Dx indicator and eye 2 to Sx; any other eye value skips this
                // exam through continue on the for loop. For example, an exam with eye 0 leaves
                // both meniscus indicators at their current value.
                val textViewId=
                when (exam.eye) {
                    1 -> R.id.meniscusDxTextView
                    2 -> R.id.meniscusSxTextView
                    else -> {
                        continue
                    }
                }
                findViewById<ExamsValueIndicator>(textViewId).setValue(exam.value,exam.examType)

            } else if((exam.examType==PzJsonManager.SBMExamType.TypeInterferometry.type)||(exam.examType==PzJsonManager.SBMExamType.SBMExamTypeAutoInterferometry.type))
            {
                // Auto interferometry results fill the same two interferometry indicators as the
                // lipid layer analysis results handled further down.
                val textViewId=
                    when (exam.eye) {
                        1 -> R.id.interferometryDxTextView
                        2 -> R.id.interferometrySxTextView
                        else -> {
                            continue
                        }
                    }
                findViewById<ExamsValueIndicator>(textViewId).setValue(exam.value,exam.examType)

            } else if((exam.examType==PzJsonManager.SBMExamType.TypeNibut.type)||(exam.examType==PzJsonManager.SBMExamType.SBMExamTypeNibutResult.type))
            {
                val textViewId=
                    when (exam.eye) {
                        1 -> R.id.nibutDxTextView
                        2 -> R.id.nibutSxTextView
                        else -> {
                            continue
                        }
                    }
                findViewById<ExamsValueIndicator>(textViewId).setValue(exam.value,exam.examType)

            } else if((exam.examType==PzJsonManager.SBMExamType.TypeInterferometry.type)||(exam.examType==PzJsonManager.SBMExamType.SBMExamTypeLipidLayerAnalysisResult.type))
            {
                // This branch receives lipid layer analysis results, since a TypeInterferometry
                // exam is already taken by the earlier interferometry branch.
                val textViewId=
                    when (exam.eye) {
                        1 -> R.id.interferometryDxTextView
                        2 -> R.id.interferometrySxTextView
                        else -> {
                            continue
                        }
                    }
                findViewById<ExamsValueIndicator>(textViewId).setValue(exam.value,exam.examType)

            } else if((exam.examType==PzJsonManager.SBMExamType.TypeEyeBlink.type)||(exam.examType==PzJsonManager.SBMExamType.SBMExamTypeBlinkRateResult.type))
            {
                val textViewId=
                    when (exam.eye) {
                        1 -> R.id.eyeBlinkDxTextView
                        2 -> R.id.eyeBlinkSxTextView
                        else -> {
                            continue
                        }
                    }
                findViewById<ExamsValueIndicator>(textViewId).setValue(exam.value,exam.examType)
            }

        }

        // Missing map keys become empty strings. The name check below only accepts names of two or
        // more characters, so an empty entry never matches and its button stays disabled.
        val mapFiles = pzJsonManager.getStlGlandsFilenamesFromInputJson(jsonObj)
        //occhio1 = occhio DX
        val eye1u = mapFiles["eye1u"] ?:""
        var eye1uExists = false
        val eye1l = mapFiles["eye1l"] ?:""
        var eye1lExists = false
        //occhio2 = occhio SX
        val eye2u = mapFiles["eye2u"] ?:""
        var eye2uExists = false
        val eye2l = mapFiles["eye2l"] ?:""
        var eye2lExists = false

        //controllo esistenza di ciascuno dei 4 files menzionati nel JSON
        File(filesDir.toURI()).walkTopDown().forEach {
            val s = it.toString()
            // Takes the text after the last slash. For ".../files/left.png", ixSlash points at 'l'
            // and filename is "left.png". A path with no slash, a path ending in a slash, or a
            // one-character name fails the bounds check and is ignored.
            val ixSlash = s.lastIndexOf("/") + 1
            if((ixSlash>0)&&(ixSlash<(s.length-1)))
            {
                val filename = s.substring(ixSlash)
                // Each entry is checked on its own, so a name shared by two map entries sets both
                // flags.
                if(filename==eye1u)
                    eye1uExists=true
                if(filename==eye1l)
                    eye1lExists=true
                if(filename==eye2u)
                    eye2uExists=true
                if(filename==eye2l)
                    eye2lExists=true
            }
        }

        //disabilito i buttons se i files relativi non esistono
        findViewById<Button>(R.id.meibographyLowerDxButton).isEnabled=eye1lExists
        // Each button is enabled only if its own file was found.
        findViewById<Button>(R.id.meibographyLowerSxButton).isEnabled=eye2lExists
        findViewById<Button>(R.id.meibographyUpperDxButton).isEnabled=eye1uExists
        findViewById<Button>(R.id.meibographyUpperSxButton).isEnabled=eye2uExists

        // A lid's label and row appear when either eye has that lid's file. The outer meibography
        // layout is hidden only when none of the four files exist.
        findViewById<TextView>(R.id.meibographyLowerTextView).visibility=
           if((eye1lExists)||(eye2lExists))
           TextView.VISIBLE
       else
           TextView.GONE

        findViewById<LinearLayout>(R.id.meibographyLowerLinearLayout).visibility=
            if((eye1lExists)||(eye2lExists))
                LinearLayout.VISIBLE
            else
                LinearLayout.GONE

        findViewById<TextView>(R.id.meibographyUpperTextView).visibility=
            if((eye1uExists)||(eye2uExists))
                TextView.VISIBLE
            else
                TextView.GONE

        findViewById<LinearLayout>(R.id.meibographyUpperLinearLayout).visibility=
            if((eye1uExists)||(eye2uExists))
                LinearLayout.VISIBLE
            else
                LinearLayout.GONE

        findViewById<LinearLayout>(R.id.meibographyLinearLayout).visibility=
            if((eye1uExists)||(eye2uExists)||(eye1lExists)||(eye2lExists))
            LinearLayout.VISIBLE
        else
            LinearLayout.GONE

        //tratto i click sui buttons per aprire effettivamente i files relativi

        findViewById<Button>(R.id.meibographyUpperDxButton).setOnClickListener {
            // The progress bar shows at once, and the launch is posted 100 ms later on the main
            // thread, so the bar can be drawn before the new activity starts; onResume hides it on
            // return.
            lockButtons(true)
            Handler().postDelayed(
                {
                    // The text after the last dot picks the viewer. "left.stl" opens
                    // Glands3DViewerActivity, while "left.STL" or a name with no dot (ext "")
                    // opens MeibographyExamPictureViewerActivity. The bare filename is passed in
                    // "SBMFileName".
                    val ext = eye1u.substringAfterLast('.', "")
                    val intent =
                    if(ext=="stl")
                        Intent(this@ExamsListActivity, Glands3DViewerActivity::class.java)
                    else
                        Intent(this@ExamsListActivity, MeibographyExamPictureViewerActivity::class.java)
                    intent.putExtra("SBMFileName",eye1u)
                    startActivity(intent)
                }, 100)

        }

        // Same flow as the upper Dx button, using the eye 2 upper file. Listeners set here replace
        // those from an earlier call, so after the download they carry the new filenames.
        findViewById<Button>(R.id.meibographyUpperSxButton).setOnClickListener {
            lockButtons(true)
            Handler().postDelayed(
                {
                    val ext = eye2u.substringAfterLast('.', "")
                    val intent =
                        if(ext=="stl")
                            Intent(this@ExamsListActivity, Glands3DViewerActivity::class.java)
                        else
                            Intent(this@ExamsListActivity, MeibographyExamPictureViewerActivity::class.java)
                    intent.putExtra("SBMFileName",eye2u)
                    startActivity(intent)
                }, 100)
        }

        // Same flow, using the eye 1 lower file.
        findViewById<Button>(R.id.meibographyLowerDxButton).setOnClickListener {
            lockButtons(true)
            Handler().postDelayed(
                {
                    val ext = eye1l.substringAfterLast('.', "")
                    val intent =
                        if(ext=="stl")
                            Intent(this@ExamsListActivity, Glands3DViewerActivity::class.java)
                        else
                            Intent(this@ExamsListActivity, MeibographyExamPictureViewerActivity::class.java)
                    intent.putExtra("SBMFileName",eye1l)
                    startActivity(intent)
                }, 100)
        }

        // Same flow, using the eye 2 lower file.
        findViewById<Button>(R.id.meibographyLowerSxButton).setOnClickListener {
            lockButtons(true)
            Handler().postDelayed(
                {
                    val ext = eye2l.substringAfterLast('.', "")
                    val intent =
                        if(ext=="stl")
                            Intent(this@ExamsListActivity, Glands3DViewerActivity::class.java)
                        else
                            Intent(this@ExamsListActivity, MeibographyExamPictureViewerActivity::class.java)
                    intent.putExtra("SBMFileName",eye2l)
                    startActivity(intent)
                }, 100)
        }
    }

    /**
     * The action bar up arrow behaves like the back button and reports the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
