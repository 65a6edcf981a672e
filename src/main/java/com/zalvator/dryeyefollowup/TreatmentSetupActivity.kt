/*
 * Shows one prescribed treatment, chosen by the GUID in the launching intent, and lists the
 * reminders linked to it. Each resume reads the locally cached JSON and draws it, then downloads
 * the JSON again and redraws from the refreshed file in the download callback. The activity closes
 * if either read yields nothing or no GUID is stored in settings. Treatment dates and reminder
 * times are formatted in UTC throughout. Reminder rows, each with a drawn clock face, are rebuilt
 * from scratch on every refresh, and deleting a reminder writes the list locally and uploads it.
 */
package com.zalvator.dryeyefollowup

import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

class TreatmentSetupActivity : AppCompatActivity() {
    /**
     * Set once in onCreate from the "SBMTreatmentGuid" extra, and empty when the extra is missing;
     * every lookup of the treatment and its reminders filters on it.
     */
    private lateinit var treatmentGuid:String
    /**
     * Replaced on every onResume, so callbacks and lookups after that point use the manager built
     * once the content view exists.
     */
    private lateinit var pjm: PzJsonManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pjm = PzJsonManager(findViewById<LinearLayout>(R.id.mainLayout), this)
        // A stored passcode marks the window secure, which keeps its contents out of screenshots
        // and non-secure displays.
        val passCode = pjm.readPassCodeFromSettings()
        if (passCode.isNotEmpty()) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            );
        }
        setContentView(R.layout.activity_setup_treatment)
        treatmentGuid = intent.extras?.getString("SBMTreatmentGuid") ?: ""
        //Setup ToolBar / ActionBar
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        supportActionBar!!.title = resources.getString(R.string.treatment)

        // Both buttons open the same reminder editor for this treatment; only the second passes
        // "SBMAutomaticReminderCreation" = "1" to ask for automatic creation.
        findViewById<Button>(R.id.addNewReminderButton).setOnClickListener {
            val i = Intent(this, TreatmentReminderCreationActivity::class.java)
            i.putExtra("SBMTreatmentGuid", treatmentGuid)
            startActivity(i)
        }
        findViewById<Button>(R.id.automaticReminderButton).setOnClickListener {
            val i = Intent(this, TreatmentReminderCreationActivity::class.java)
            i.putExtra("SBMTreatmentGuid", treatmentGuid)
            i.putExtra("SBMAutomaticReminderCreation", "1")
            startActivity(i)
        }
    }

    override fun onResume() {
        super.onResume()
        // Built again here because onCreate created its manager before setContentView.
        pjm =
            PzJsonManager(findViewById<LinearLayout>(R.id.mainLayout), this)
        // The cached file is drawn first, so the screen is filled before the network answers.
        val jsonObjectFromFile = pjm.getInputJsonFromFile()
        if(jsonObjectFromFile == null) {
            finish()
        } else {
            showTreatmentFromJson(jsonObjectFromFile)
        }
        val guid = pjm.readGuidFromSettings()
        if(guid.isEmpty()) {
            finish()
        } else {
            // The callback re-reads the file rather than using a returned object, so the download
            // is expected to have refreshed that file before the callback runs.
            pjm.downloadPzJsonFromServer(guid) {
                val jsonObject = pjm.getInputJsonFromFile()
                if(jsonObject != null)
                    showTreatmentFromJson(jsonObject)
                else
                    finish()
            }
        }
    }

    private fun showTreatmentFromJson(jsonObj: JSONObject) {
        // The GUID is a placeholder head text, and stays visible only when no treatment with this
        // GUID is found in the JSON.
        findViewById<TextView>(R.id.headTextView).text = treatmentGuid
        var sbmtreatment = pjm.getTreatmentFromInputJson(jsonObj, treatmentGuid)
        if(sbmtreatment != null)
            showTreatment(sbmtreatment)
    }

    /**
     * Builds the head text in three mutually exclusive cases: a positive duration gives a
     * start-to-end range, an empty repeat string gives one date, and otherwise the start date is
     * listed followed by each repeat offset. The automatic-reminder button is removed in the first
     * two cases, so it stays only for repeated treatments.
     */
    private fun showTreatment(sbmtreatment: SBMTreatment) {
        //Setup ToolBar / ActionBar
        //Save title
        supportActionBar!!.title = sbmtreatment.name.toUpperCase(Locale.getDefault())

        val treatmentStartDate = Date(sbmtreatment.startDateEpochMillis)

        var message = resources.getString(R.string.treatment_doctor_prescribed) + " "
        if(sbmtreatment.name.isNotEmpty()) {
            message += resources.getString(R.string.treatment_following_treatment) + ":\n\n${sbmtreatment.name.toUpperCase(Locale.getDefault())}"
        } else {
            message += resources.getString(R.string.treatment_a_treatment) + "."
        }
        if(sbmtreatment.duration > 0) {
            //Disable automatic reminders
            val buttonsLinearLayout = findViewById<LinearLayout>(R.id.buttonsLinearLayout)
            val automaticReminderButton = findViewById<Button>(R.id.automaticReminderButton)
            buttonsLinearLayout.removeView(automaticReminderButton)

            // Duration counts whole days of 86,400,000 ms, so a start of 1 March 00:00 UTC with a
            // duration of 7 ends on 8 March 00:00 UTC; the 24L keeps the product in Long.
            val treatmentEndDate =
                Date(sbmtreatment.startDateEpochMillis + sbmtreatment.duration * 24L * 60 * 60 * 1000)
            // The year is left out only when both ends fall in the current year; a range from 28
            // December to 4 January shows years on both dates.
            val format:String = (if (!isInCurrentYear(treatmentStartDate) || !isInCurrentYear(treatmentEndDate))
                pjm.getLocalizedDatePattern() else pjm.getLocalizedDatePatternWithoutYear())

            val dateFormat =
                SimpleDateFormat(format, Locale.getDefault())
            // UTC matches how the stored epoch values are read elsewhere here, so the printed day
            // does not shift with the device time zone.
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            val sTreatmentStartDate = dateFormat.format(treatmentStartDate)
            val sTreatmentEndDate = dateFormat.format(treatmentEndDate)
            message += "\n\n" + resources.getString(R.string.treatment_have_to_start) + " " + sTreatmentStartDate + " " + resources.getString(R.string.treatment_until) + " " + sTreatmentEndDate + "\n"
        }else if(sbmtreatment.repeated.isEmpty()) {
            //Disable automatic reminders
            val buttonsLinearLayout = findViewById<LinearLayout>(R.id.buttonsLinearLayout)
            val automaticReminderButton = findViewById<Button>(R.id.automaticReminderButton)
            buttonsLinearLayout.removeView(automaticReminderButton)

            message += "\n\n" + resources.getString(R.string.treatment_on_the) + " " + pjm.getLocalizedDate(treatmentStartDate) + "\n"
        } else {
            message += ("\n\n${resources.getString(R.string.treatment_following_dates)}:\n\n" + pjm.getLocalizedDate(treatmentStartDate) + "\n")
            findViewById<TextView>(R.id.remindersAutoTipTextView).text = resources.getString(R.string.treatment_automatic_reminders);
            // Repeats are day offsets from the start separated by ";". For "3;x;0;7" the start
            // date is followed by start+3 and start+7, because "x" fails to parse and stays 0, and
            // zero or negative offsets are skipped.
            val days = sbmtreatment.repeated.split(";")
            for(i in days.indices){
                var daysInt = 0
                try{
                    daysInt = days[i].toInt()
                }catch(ex:Exception){

                }
                if(daysInt > 0) {
                    val treatmentDate =
                        Date(sbmtreatment.startDateEpochMillis + daysInt.toLong() * 24 * 60 * 60 * 1000)

                    message += pjm.getLocalizedDate(treatmentDate) + "\n"
                }
            }
        }
        if(sbmtreatment.dosage.isNotEmpty()) {
            message += "\n${resources.getString(R.string.treatment_prescription)}:\n\n${sbmtreatment.dosage}\n"
        }
        message += "\n${resources.getString(R.string.treatment_eye)}: "
            // Codes 1, 2 and 3 map to right, left and both eyes; any other value leaves the eye
            // label with nothing after it.
            when(sbmtreatment.eye){
            2 ->{
               message += resources.getString(R.string.left_eye) + ":"
            }
            1 ->{
                message += resources.getString(R.string.right_eye) + ":"
            }
            3 ->{
                message += resources.getString(R.string.both_eyes) + ":"
            }
        }
        message += "\n\n" + resources.getString(R.string.treatment_add_reminder);
        val headTextView = findViewById<TextView>(R.id.headTextView)
        headTextView.text = message
        loadReminders()
    }
    /**
     * Compares the calendar year of the date with today's year, both in the device's default time
     * zone, unlike the UTC formatting above.
     */
    private fun isInCurrentYear(date:Date): Boolean {
        val calendarTemp = Calendar.getInstance()
        val currentYear = calendarTemp.get(Calendar.YEAR)

        calendarTemp.time = date
        val yearOfSelectedDate = calendarTemp.get(Calendar.YEAR)

        return currentYear == yearOfSelectedDate
    }

    /**
     * Clears the container first, so calling this again after a resume, a download or a deletion
     * never duplicates rows.
     */
    private fun loadReminders(){
        findViewById<LinearLayout>(R.id.notificationsLinearLayout).removeAllViews()
        var primaryColor: Int
        // The theme-aware getColor overload exists only from API 23; older devices use the
        // deprecated one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            primaryColor = resources.getColor(R.color.colorPrimary, null)
        } else {

            @Suppress("DEPRECATION")
            primaryColor = resources.getColor(R.color.colorPrimary)
        }
        val reminders = pjm.getRemindersFromLocalJson()
        for(reminder in reminders){
            if(reminder.guidTreatment == treatmentGuid) {
                // A one-off reminder has a positive dateEpochMillis; otherwise dailyMillis
                // supplies the time of day shown on the clock and in the time text.
                val reminderDate = Date(if(reminder.dateEpochMillis > 0L) reminder.dateEpochMillis else reminder.dailyMillis)

                val reminderRowLayout = LinearLayout(this)
                var lLayoutParamsLinearLayout = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                reminderRowLayout.layoutParams = lLayoutParamsLinearLayout
                reminderRowLayout.orientation = LinearLayout.HORIZONTAL
                findViewById<LinearLayout>(R.id.notificationsLinearLayout).addView(reminderRowLayout)

                val clockImageView = ImageView(this)
                // Sizes are converted from dp using the system display density, so the clock is 48
                // dp square with 6 dp margins on every side.
                var lLayoutParams = LinearLayout.LayoutParams(
                    (48f * Resources.getSystem().displayMetrics.density).toInt(),
                    (48f * Resources.getSystem().displayMetrics.density).toInt()
                )
                lLayoutParams.bottomMargin = (6f * Resources.getSystem().displayMetrics.density).toInt()
                lLayoutParams.topMargin = (6f * Resources.getSystem().displayMetrics.density).toInt()
                lLayoutParams.leftMargin = (6f * Resources.getSystem().displayMetrics.density).toInt()
                lLayoutParams.rightMargin = (6f * Resources.getSystem().displayMetrics.density).toInt()
                lLayoutParams.weight = 0f
                clockImageView.layoutParams = lLayoutParams
                clockImageView.setImageBitmap(createClock(reminderDate))
                reminderRowLayout.addView(clockImageView)

                val hourAndDatesLinearLayout = LinearLayout(this)
                // Zero width with weight 1 lets the middle column take all the width left after
                // the clock and the delete button.
                lLayoutParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                lLayoutParams.weight = 1f
                hourAndDatesLinearLayout.layoutParams = lLayoutParams
                hourAndDatesLinearLayout.orientation = LinearLayout.VERTICAL
                reminderRowLayout.addView(hourAndDatesLinearLayout)

                val reminderTimeTextView = TextView(this)
                // Time and date texts each get zero height and weight 1, so they split the row
                // height evenly.
                lLayoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0
                )
                lLayoutParams.weight = 1f
                reminderTimeTextView.layoutParams = lLayoutParams
                reminderTimeTextView.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    24f
                )
                reminderTimeTextView.gravity = Gravity.CENTER
                reminderTimeTextView.text = pjm.getLocalizedTime(reminderDate)
                hourAndDatesLinearLayout.addView(reminderTimeTextView)

                val reminderDateTextView = TextView(this)
                lLayoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    0
                )
                lLayoutParams.weight = 1f
                reminderDateTextView.layoutParams = lLayoutParams
                reminderDateTextView.setTextSize(
                    TypedValue.COMPLEX_UNIT_SP,
                    18f
                )
                reminderDateTextView.gravity = Gravity.CENTER
                // The input file is read and parsed again for every reminder row, and the date
                // text stays empty if the file or the treatment is missing.
                val jsonObjectFromFile = pjm.getInputJsonFromFile()
                if(jsonObjectFromFile != null) {
                    val treatment = pjm.getTreatmentFromInputJson(jsonObjectFromFile, treatmentGuid)
                    if(treatment != null) {
                        val treatmentStartDate =
                            Date(treatment.startDateEpochMillis)
                        val treatmentEndDate = Date(
                            treatment.startDateEpochMillis + treatment.duration.toLong() * 24 * 60 * 60 * 1000
                        )
                        // A one-off reminder shows its own date; a reminder for a treatment
                        // without duration shows the treatment start; otherwise it shows the
                        // treatment's "start - end" range, with the same year rule as the head
                        // text.
                        reminderDateTextView.text = if(reminder.dateEpochMillis > 0L)
                            pjm.getLocalizedDate(Date(reminder.dateEpochMillis))
                        else if(treatment.duration == 0)
                            pjm.getLocalizedDate(Date(treatment.startDateEpochMillis))
                        else {
                            val format =
                                if (!isInCurrentYear(treatmentStartDate) || !isInCurrentYear(
                                        treatmentEndDate
                                    )
                                )
                                    pjm.getLocalizedDatePattern()
                                else
                                    pjm.getLocalizedDatePatternWithoutYear()
                            SimpleDateFormat(
                                format,
                                Locale.getDefault()
                            ).apply {
                                timeZone = TimeZone.getTimeZone("UTC")
                            }.let { dateFormat ->
                                "${dateFormat.format(treatmentStartDate)} - ${
                                    dateFormat.format(
                                        treatmentEndDate
                                    )
                                }"
                            }
                        }
                    }
                }

                hourAndDatesLinearLayout.addView(reminderDateTextView)

                val deleteReminderButton = ImageButton(this)
                // The delete button is 60 dp square with a transparent background, so only the red
                // icon is visible.
                lLayoutParams = LinearLayout.LayoutParams(
                    (60f * Resources.getSystem().displayMetrics.density).toInt(),
                    (60f * Resources.getSystem().displayMetrics.density).toInt()
                )
                lLayoutParams.weight = 0f
                deleteReminderButton.layoutParams = lLayoutParams
                deleteReminderButton.setImageResource(R.mipmap.red_x_circle)
                deleteReminderButton.setBackgroundColor(Color.TRANSPARENT)

                //Ask for confirmation before deleting the reminder
                deleteReminderButton.setOnClickListener {
                    val builderDelete = AlertDialog.Builder(this)
                        .setTitle(resources.getString(R.string.confirm))
                        .setMessage(resources.getString(R.string.reminder_delete_question))
                        .setPositiveButton(resources.getString(R.string.yes)) { dialogInterface, _ ->
                            val pjm = PzJsonManager(
                                findViewById<LinearLayout>(R.id.mainLayout),
                                this
                            )
                            // Copies the stored list, removes the first element equal to this
                            // row's reminder, saves the result and uploads it, then rebuilds the
                            // rows from storage.
                            val remindersTempList  = ArrayList(pjm.getRemindersFromLocalJson())
                            remindersTempList.remove(reminder)
                            pjm.setRemindersToLocalJson(remindersTempList)
                            pjm.uploadLocalJsonToServer()
                            loadReminders()
                            dialogInterface.dismiss()
                        }
                        .setNegativeButton(resources.getString(R.string.no)) { dialogInterface, _ ->
                            dialogInterface.dismiss()
                        }
                        .create()
                    builderDelete.show()
                }
                reminderRowLayout.addView(deleteReminderButton)
                //Horizontal line
                val horizontalLine = View(this)
                lLayoutParamsLinearLayout = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                horizontalLine.layoutParams = lLayoutParamsLinearLayout
                // A 2 dp strip in the primary color is added to the container after every row as a
                // divider.
                horizontalLine.minimumHeight = (2f * Resources.getSystem().displayMetrics.density).toInt()
                horizontalLine.setBackgroundColor(primaryColor)
                findViewById<LinearLayout>(R.id.notificationsLinearLayout).addView(horizontalLine)
            }
        }
    }


    /**
     * Extracts hour (00 to 23) and minute in UTC from the date, so 14:30 UTC becomes 14 and 30 and
     * matches the time text's source value.
     */
    private fun createClock(date:Date) : Bitmap {
        val format = SimpleDateFormat("HH", Locale.getDefault())
        format.timeZone = TimeZone.getTimeZone("UTC")
        val sHour = format.format(date)
        val hour = sHour.toInt()
        val format2 = SimpleDateFormat("mm", Locale.getDefault())
        format2.timeZone = TimeZone.getTimeZone("UTC")
        val sMinute = format2.format(date)
        val minute = sMinute.toInt()

        return createClock(hour, minute)
    }

    /**
     * Layers three image resources, the frame, an hour hand and a minute hand, with each hand
     * rotated clockwise about its image centre.
     */
    private fun createClock(hours:Int, minutes:Int) : Bitmap {

        val clockFrameBitmap = BitmapFactory.decodeResource(resources, R.mipmap.clock_frame)
        val clockHoursBitmap = BitmapFactory.decodeResource(resources, R.mipmap.clock_hours)
        val matrixH = Matrix()

        // Each hour is 30 degrees, so 14 turns the hand by 420 degrees and it points like 2.
        // Minutes do not move the hour hand, so at 14:30 it still points exactly at 2.
        val hourDegrees = hours.toFloat() * 360 / 12
        matrixH.postRotate(hourDegrees)
        // Rotation enlarges the bitmap's bounding box for angles that are not multiples of 90
        // degrees, which is why the hands are centered by offset below rather than drawn at the
        // origin.
        val rotatedImageH = Bitmap.createBitmap(clockHoursBitmap, 0, 0, clockHoursBitmap.width, clockHoursBitmap.height, matrixH, true)

        val clockMinutesBitmap = BitmapFactory.decodeResource(resources, R.mipmap.clock_minutes)
        val matrixM = Matrix()
        // Each minute is 6 degrees, so 30 minutes gives 180 and points the hand straight down.
        val minuteDegrees = minutes.toFloat() * 360 / 60
        matrixM.postRotate(minuteDegrees)
        val rotatedImageM = Bitmap.createBitmap(clockMinutesBitmap, 0, 0, clockMinutesBitmap.width, clockMinutesBitmap.height, matrixM, true)

        // The output takes the frame's size and pixel config, so every clock bitmap matches the
        // frame resource.
        val bitmap = Bitmap.createBitmap(clockFrameBitmap.width, clockFrameBitmap.height, clockFrameBitmap.config)
        val canvas = Canvas(bitmap)
        canvas.drawBitmap(clockFrameBitmap, Matrix(), null)

        // Centering uses half the size difference, which can be negative. A 100 px frame with a
        // 141 px rotated hand gives an offset of -20.5 px, and the overflow is clipped at the
        // canvas edges. The minute hand is drawn last, so it lies above the hour hand.
        canvas.drawBitmap(rotatedImageH, (clockFrameBitmap.width - rotatedImageH.width) * 0.5f, (clockFrameBitmap.height - rotatedImageH.height) * 0.5f, null)
        canvas.drawBitmap(rotatedImageM, (clockFrameBitmap.width - rotatedImageM.width) * 0.5f, (clockFrameBitmap.height - rotatedImageM.height) * 0.5f, null)

        return bitmap
    }


    /**
     * A new intent delivered to this running instance is not parsed; its text form replaces the
     * head text and a snackbar labelled "onNewIntent" appears, with an action that has no
     * listener.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        val headTextView = findViewById<TextView>(R.id.headTextView)
        headTextView.text = intent.toString()
        Snackbar.make(headTextView, "onNewIntent", Snackbar.LENGTH_LONG)
            .setAction("Action", null).show()


    }

    /**
     * Returning true reports the toolbar's up arrow as handled after treating it like the back
     * button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
