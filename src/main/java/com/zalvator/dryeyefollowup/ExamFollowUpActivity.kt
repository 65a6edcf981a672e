/*
 * Plots the history of one exam type as right-eye and left-eye line series over time. onCreate
 * reads the exam type from the launching intent, sets the title, description and a fixed Y range
 * for it, and formats the X axis as dates. It then draws from the stored exam JSON and redraws
 * after a fresh download for the saved guid. showExamsFromJson filters the exams, splits them by
 * eye and sets the X window, and createLineGraphSeries reduces each list to one point per day. The
 * Y bounds are written in onCreate and read on every redraw.
 */
package com.zalvator.dryeyefollowup

import android.graphics.Color
import android.os.Bundle
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.jjoe64.graphview.DefaultLabelFormatter
import com.jjoe64.graphview.GraphView
import com.jjoe64.graphview.LegendRenderer
import com.jjoe64.graphview.series.DataPoint
import com.jjoe64.graphview.series.LineGraphSeries
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class ExamFollowUpActivity : AppCompatActivity() {

    /**
     * Exam type code from the intent's "SBMExamType" extra, or 0 when it is absent. It is compared
     * against PzJsonManager.SBMExamType codes both to choose the header and to filter the exams.
     */
    private var selectedExamTypeValue = 0
    /**
     * Y-axis bounds chosen per exam type in onCreate and applied on every redraw. An exam type
     * that no branch matches leaves both at 0.0.
     */
    private var setMinY = 0.0
    private var setMaxY = 0.0

    /**
     * Used only by the X-axis label formatter to print the day of each point.
     */
    val sdf = SimpleDateFormat("dd/MM/yyy", Locale.getDefault())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Block screenshots while a pass code is set
        if (PzJsonManager(null, this).readPassCodeFromSettings().isNotEmpty()) {
            this.window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }

        setContentView(R.layout.activity_exam_follow_up)
        // Created after setContentView so that mainLayout exists. The earlier instance used for
        // the pass-code check gets null because the layout was not loaded yet.
        val pzJsonManager = PzJsonManager(findViewById<LinearLayout>(R.id.mainLayout), this)

        val b = intent.extras
        selectedExamTypeValue = b?.getInt("SBMExamType") ?: 0

        // Each branch accepts two codes for the same measurement and sets its texts and a fixed Y
        // range. The branches are tested in order, so the first match wins.
        if (selectedExamTypeValue == PzJsonManager.SBMExamType.TypeDEQ5.type || selectedExamTypeValue == PzJsonManager.SBMExamType.SBMExamTypeDEQ5.type) {
            findViewById<TextView>(R.id.titleTextView).text =
                resources.getString(R.string.exam_title_deq5)
            findViewById<TextView>(R.id.descriptionTextView).text =
                resources.getString(R.string.exam_explain_deq5)
            setMinY = 0.0
            setMaxY = 22.0
        } else if (selectedExamTypeValue == PzJsonManager.SBMExamType.TypeTearMeniscus.type || selectedExamTypeValue == PzJsonManager.SBMExamType.SBMExamTypeTearMeniscusResult.type) {
            findViewById<TextView>(R.id.titleTextView).text =
                resources.getString(R.string.exam_title_meniscus)
            findViewById<TextView>(R.id.descriptionTextView).text =
                resources.getString(R.string.exam_explain_meniscus)
            setMinY = 0.0
            setMaxY = 1.0
        } else if (selectedExamTypeValue == PzJsonManager.SBMExamType.TypeInterferometry.type || selectedExamTypeValue == PzJsonManager.SBMExamType.SBMExamTypeAutoInterferometry.type) {
            findViewById<TextView>(R.id.titleTextView).text =
                resources.getString(R.string.exam_title_interferometry)
            findViewById<TextView>(R.id.descriptionTextView).text =
                resources.getString(R.string.exam_explain_interferometry)
            setMinY = 30.0
            setMaxY = 120.0
        } else if (selectedExamTypeValue == PzJsonManager.SBMExamType.TypeNibut.type || selectedExamTypeValue == PzJsonManager.SBMExamType.SBMExamTypeNibutResult.type) {
            findViewById<TextView>(R.id.titleTextView).text =
                resources.getString(R.string.exam_title_nibut)
            findViewById<TextView>(R.id.descriptionTextView).text =
                resources.getString(R.string.exam_explain_nibut)
            setMinY = 0.0
            setMaxY = 15.0
        } else if (selectedExamTypeValue == PzJsonManager.SBMExamType.TypeInterferometry.type || selectedExamTypeValue == PzJsonManager.SBMExamType.SBMExamTypeLipidLayerAnalysisResult.type) {
            findViewById<TextView>(R.id.titleTextView).text =
                resources.getString(R.string.exam_title_interferometry)
            findViewById<TextView>(R.id.descriptionTextView).text =
                resources.getString(R.string.exam_explain_interferometry)
            setMinY = 30.0
            setMaxY = 120.0
        } else if (selectedExamTypeValue == PzJsonManager.SBMExamType.SBMExamTypeMeibomianGlandsResult.type) {
            findViewById<TextView>(R.id.titleTextView).text =
                resources.getString(R.string.exam_title_meibography)
            findViewById<TextView>(R.id.descriptionTextView).text =
                resources.getString(R.string.exam_explain_meibography)
            setMinY = 0.0
            setMaxY = 100.0
        } else if (selectedExamTypeValue == PzJsonManager.SBMExamType.TypeEyeBlink.type || selectedExamTypeValue == PzJsonManager.SBMExamType.SBMExamTypeBlinkRateResult.type) {
            findViewById<TextView>(R.id.titleTextView).text =
                resources.getString(R.string.exam_title_blink)
            findViewById<TextView>(R.id.descriptionTextView).text =
                resources.getString(R.string.exam_explain_blink)
            setMinY = 0.0
            setMaxY = 100.0
        }

        findViewById<GraphView>(R.id.graph).legendRenderer.isVisible = true
        findViewById<GraphView>(R.id.graph).legendRenderer.align = LegendRenderer.LegendAlign.TOP

        // X values are epoch millis, shown as dates
        findViewById<GraphView>(R.id.graph).gridLabelRenderer.labelFormatter =
            object : DefaultLabelFormatter() {
                override fun formatLabel(value: Double, isValueX: Boolean): String {
                    return if (isValueX) {
                        "  " + sdf.format(Date(value.toLong()))
                    } else {
                        super.formatLabel(value, isValueX)
                    }
                }
            }
        findViewById<GraphView>(R.id.graph).gridLabelRenderer.setHorizontalLabelsAngle(60)

        supportActionBar!!.title = resources.getString(R.string.exam_follow_up_title)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Draws from the stored JSON first, so the graph shows before the download finishes. If
        // nothing is stored, the activity closes.
        val examsJsonObject = pzJsonManager.getInputJsonFromFile()
        if (examsJsonObject == null) {
            finish()
        } else {
            showExamsFromJson(examsJsonObject)
        }

        val guid = pzJsonManager.readGuidFromSettings()
        // Without a saved guid there is nothing to download, so the activity closes even if stored
        // exams were just drawn.
        if (guid.isEmpty()) {
            finish()
        } else {
            // When the download completes, the file is read again and the graph is rebuilt. The
            // old series are cleared first, so this second draw replaces the first.
            pzJsonManager.downloadPzJsonFromServer(guid) {
                val examsJsonObjectAfterDownload = pzJsonManager.getInputJsonFromFile()
                if (examsJsonObjectAfterDownload == null) {
                    finish()
                } else {
                    showExamsFromJson(examsJsonObjectAfterDownload)
                }
            }
        }
    }

    /**
     * Can be called again with newer JSON, because it rebuilds both series from scratch and clears
     * the graph's series before adding them.
     */
    fun showExamsFromJson(jsonObj: JSONObject) {
        val rightSeries: LineGraphSeries<DataPoint> =
            LineGraphSeries<DataPoint>()
        val leftSeries: LineGraphSeries<DataPoint> = LineGraphSeries<DataPoint>()

        rightSeries.title = resources.getString(R.string.right_eye)
        leftSeries.title = resources.getString(R.string.left_eye)

        rightSeries.isDrawDataPoints = true
        rightSeries.dataPointsRadius = 12f

        leftSeries.isDrawDataPoints = true
        leftSeries.dataPointsRadius = 12f

        rightSeries.color = Color.MAGENTA
        leftSeries.color = Color.CYAN

        rightSeries.backgroundColor = Color.parseColor("#15FF00FF")
        rightSeries.isDrawBackground = true

        leftSeries.backgroundColor = Color.parseColor("#1500FFFF")
        leftSeries.isDrawBackground = true

        val pzJsonManager = PzJsonManager(findViewById<LinearLayout>(R.id.mainLayout), this)
        val examsList = pzJsonManager.getExamsFromInputJson(jsonObj)
        var rightExams = mutableListOf<SBMExam>()
        var leftExams = mutableListOf<SBMExam>()
        // 0.0 means no date yet. If no exam matches, both stay 0.0 and the X window becomes one
        // day on either side of the epoch.
        var dateMin = 0.0
        var dateMax = 0.0
        for (i in 0..examsList.size - 1) {
            var sbmExam = examsList[i]
            // Keeps exams of the selected type with eye >= 0. Auto-interferometry and lipid-layer
            // results are treated as interchangeable, and TypeInterferometry exams also count when
            // either of those two is selected.
            if ((sbmExam.examType == selectedExamTypeValue || (sbmExam.examType == PzJsonManager.SBMExamType.SBMExamTypeAutoInterferometry.type && selectedExamTypeValue == PzJsonManager.SBMExamType.SBMExamTypeLipidLayerAnalysisResult.type) || (sbmExam.examType == PzJsonManager.SBMExamType.SBMExamTypeLipidLayerAnalysisResult.type && selectedExamTypeValue == PzJsonManager.SBMExamType.SBMExamTypeAutoInterferometry.type) || (sbmExam.examType == PzJsonManager.SBMExamType.TypeInterferometry.type && selectedExamTypeValue == PzJsonManager.SBMExamType.SBMExamTypeLipidLayerAnalysisResult.type) || (sbmExam.examType == PzJsonManager.SBMExamType.TypeInterferometry.type && selectedExamTypeValue == PzJsonManager.SBMExamType.SBMExamTypeAutoInterferometry.type)) && sbmExam.eye >= 0) {
                // Date truncated to the start of the day
                var date = (sbmExam.dateEpochMillis - (sbmExam.dateEpochMillis % (24 * 60 * 60 * 1000))).toDouble()
                // A day is 86,400,000 ms, so an exam at 90,000,000 ms maps to 86,400,000. Exams on
                // the first epoch day map to 0 and do not move the range.
                if (date > 0 && (dateMin == 0.0 || dateMin > sbmExam.dateEpochMillis)) {
                    dateMin = date
                }
                if (date > 0 && (dateMax == 0.0 || dateMax < sbmExam.dateEpochMillis)) {
                    dateMax = date
                }
                // Eye 1 goes to the right series and 2 to the left; 0 is also drawn as right. Any
                // other value is dropped.
                if (sbmExam.eye == 1) {
                    rightExams.add(sbmExam)
                } else if (sbmExam.eye == 2) {
                    leftExams.add(sbmExam)
                } else if (sbmExam.eye == 0) {
                    rightExams.add(sbmExam)
                }
            }
        }

        createLineGraphSeries(rightExams, rightSeries)
        createLineGraphSeries(leftExams, leftSeries)

        // Pad the X range by 10%, at least one day
        var addTime = (dateMax - dateMin) * 0.1
        if (addTime < 1 * 24 * 60 * 60 * 1000) {
            addTime = 1.0 * 24 * 60 * 60 * 1000
        }

        // Manual bounds stop GraphView from fitting the axes to the data, so the per-type Y range
        // and the padded X window are kept.
        findViewById<GraphView>(R.id.graph).viewport.isXAxisBoundsManual = true
        findViewById<GraphView>(R.id.graph).viewport.isYAxisBoundsManual = true
        findViewById<GraphView>(R.id.graph).viewport.setMinX(dateMin - addTime)
        findViewById<GraphView>(R.id.graph).viewport.setMaxX(dateMax + addTime)
        findViewById<GraphView>(R.id.graph).viewport.setMinY(setMinY)
        findViewById<GraphView>(R.id.graph).viewport.setMaxY(setMaxY)

        // Removes the series from any earlier draw before adding the new pair.
        findViewById<GraphView>(R.id.graph).series.clear()
        findViewById<GraphView>(R.id.graph).addSeries(rightSeries)
        findViewById<GraphView>(R.id.graph).addSeries(leftSeries)

        findViewById<LinearLayout>(R.id.mainLayout).invalidate()

    }

    // Appends one point per day, keeping the last exam result of each day
    private fun createLineGraphSeries(
        examsList: MutableList<SBMExam>,
        series: LineGraphSeries<DataPoint>
    ) {
        // -1.0 means no exam has been seen yet. A day's point is written only when a later day
        // appears, so the last exam of a day overrides the earlier ones.
        var lastDate = -1.0
        var lastExamResult = -1.0
        for (i in 0..examsList.size - 1) {
            var sbmExam = examsList[i]
            var date = (sbmExam.dateEpochMillis - (sbmExam.dateEpochMillis % (24 * 60 * 60 * 1000))).toDouble()
            // For exams on day A with values 5 then 7, then day B with 3, this appends (A, 7) when
            // B is reached and (B, 3) after the loop. An exam dated earlier than the held day
            // appends nothing and replaces the held value.
            if (date > lastDate && lastDate != -1.0) {
                // With scrollToEnd true, the viewport follows the newest point, and the series
                // keeps at most 1000 points.
                series.appendData(
                    DataPoint(lastDate, lastExamResult),
                    true,
                    1000
                )
            }
            lastExamResult = sbmExam.value

            // Interferometry results are clamped to 30..100
            if (sbmExam.examType == PzJsonManager.SBMExamType.SBMExamTypeAutoInterferometry.type || sbmExam.examType == PzJsonManager.SBMExamType.SBMExamTypeLipidLayerAnalysisResult.type ||
                sbmExam.examType == PzJsonManager.SBMExamType.TypeInterferometry.type
            ) {
                // For example, 25 becomes 30 and 110 becomes 100. The clamped value is the one
                // held for the day's point.
                if (lastExamResult > 100) {
                    lastExamResult = 100.0
                }
                if (lastExamResult < 30) {
                    lastExamResult = 30.0
                }
            }
            lastDate = date
        }
        // Writes the last held day, and does nothing when the list was empty.
        if (lastDate != -1.0) {
            series.appendData(
                DataPoint(lastDate, lastExamResult),
                true,
                1000
            )
        }
    }

    /**
     * The up arrow enabled in onCreate acts as back; returning true reports the navigation as
     * handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
