/*
 * Shows the user's reminders as rows built in code and lets the user delete them. onCreate hides
 * the window from screenshots when a passcode is stored, draws the list from the local JSON file,
 * and then starts a download whose callback re-reads the file and draws the list again.
 * loadReminders clears the container and rebuilds every row, so it can be called any number of
 * times. Each row holds a clock bitmap made by createClock, the treatment name, a time and date
 * line, and a delete button. Confirming a delete saves the shortened list, uploads it and rebuilds
 * the view.
 */
package com.zalvator.dryeyefollowup

import android.content.DialogInterface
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
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class RemindersListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The view argument is null because the layout is not inflated yet. With a passcode
        // stored, FLAG_SECURE keeps this screen out of screenshots and the recent-apps preview.
        if(PzJsonManager(null, this).readPassCodeFromSettings().count()>0)
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE)

        setContentView(R.layout.activity_list_reminders)
        val pzJsonManager = PzJsonManager(findViewById(R.id.mainLayout), this)

        // The non-null assertion throws if the activity's theme provides no action bar.
        val actionBar = supportActionBar!!
        actionBar.title = resources.getString(R.string.reminders_list_title)
        actionBar.setDisplayHomeAsUpEnabled(true)

        var inputJson: JSONObject? = pzJsonManager.getInputJsonFromFile()
        // finish() only schedules closing, so the rest of onCreate still runs after it.
        if (inputJson == null) finish()
        else loadReminders()

        val guid = pzJsonManager.readGuidFromSettings()
        // With no stored guid the screen closes. Otherwise the callback given to downloadJson
        // reads the file again and redraws, replacing the list drawn from the older local data.
        if(guid.count() == 0) finish()
        else pzJsonManager.downloadJson(2, guid) {

            inputJson = pzJsonManager.getInputJsonFromFile()
            if (inputJson == null) finish()
            else loadReminders()
        }
    }

    /**
     * Both years come from a Calendar in the default time zone. A date from last December gives a
     * different year, so the result is false.
     */
    private fun isInCurrentYear(actualDate: Date): Boolean {
        val now = Calendar.getInstance()

        val thisYear = now.get(Calendar.YEAR)

        now.time = actualDate

        return thisYear == now.get(Calendar.YEAR)
    }

    /**
     * Hour and minute are read in UTC, not local time. Epoch 34,200,000 ms (9.5 h) gives 9 and 30.
     * "HH" runs from 0 to 23, so 15:00 gives 15.
     */
    private fun createClock(actualDate: Date): Bitmap {

        val actualHours = SimpleDateFormat("HH", Locale.getDefault())
        actualHours.timeZone = TimeZone.getTimeZone("UTC")
        val hours = actualHours.format(actualDate).toInt()

        val actualMinutes = SimpleDateFormat("mm", Locale.getDefault())
        actualMinutes.timeZone = TimeZone.getTimeZone("UTC")
        val minutes = actualMinutes.format(actualDate).toInt()

        return createClock(hours, minutes)
    }

    /**
     * Each hand turns clockwise about its own centre: 30° per hour and 6° per minute. h = 3 gives
     * 90° and m = 45 gives 270°. h = 15 gives 450°, which draws the same as 90°, so a 24-hour
     * value still points correctly. Rotation by any angle other than a multiple of 90° makes the
     * bounding box larger. Each hand is therefore offset by half the size difference so its centre
     * stays on the frame's centre.
     */
    private fun createClock(h: Int, m: Int): Bitmap {

        val clockFrame = BitmapFactory.decodeResource(resources, R.mipmap.clock_frame)

        val clockHour = BitmapFactory.decodeResource(resources, R.mipmap.clock_hours)
        var matrix = Matrix()
        matrix.postRotate(h * 360f / 12f)
        val rotatedClockHour =
            Bitmap.createBitmap(clockHour, 0, 0, clockHour.width, clockHour.height, matrix, true)

        val clockMinute = BitmapFactory.decodeResource(resources, R.mipmap.clock_minutes)
        matrix = Matrix()
        matrix.postRotate(m * 360f / 60f)
        val rotatedClockMinute =
            Bitmap.createBitmap(clockMinute, 0, 0, clockMinute.width, clockMinute.height, matrix, true)

        // The canvas takes the frame's size and pixel config. The frame is drawn first, the hour
        // hand next and the minute hand last, so the minute hand lies on top.
        val bmOverlay =
            Bitmap.createBitmap(clockFrame.width, clockFrame.height, clockFrame.config)
        val canvas = Canvas(bmOverlay)
        canvas.drawBitmap(clockFrame, Matrix(), null)

        canvas.drawBitmap(rotatedClockHour,
            (clockFrame.width - rotatedClockHour.width) * 0.5f,
            (clockFrame.height - rotatedClockHour.height) * 0.5f,
            null)

        canvas.drawBitmap(rotatedClockMinute,
            (clockFrame.width - rotatedClockMinute.width) * 0.5f,
            (clockFrame.height - rotatedClockMinute.height) * 0.5f,
            null)

        return bmOverlay
    }

    /**
     * Every call removes all child views and builds each row anew from the reminders in the local
     * JSON. It is called from onCreate, from the download callback and after each delete.
     */
    fun loadReminders() {
        val pzJsonManager = PzJsonManager(findViewById(R.id.mainLayout), this)

        val inputJson = pzJsonManager.getInputJsonFromFile()
        findViewById<LinearLayout>(R.id.remindersLinearLayout).removeAllViews()

        // getColor(int, Theme) exists only from API 23. Older devices use the single-argument
        // overload.
        val color: Int =  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) resources.getColor(R.color.colorPrimary, null) else resources.getColor(R.color.colorPrimary)
        val reminders = pzJsonManager.getRemindersFromLocalJson()
        var actualDate : Date
        var actualDateEpoch : Long
        for(i in 0 until reminders.size)
        {
            // A reminder with a positive dateEpochMillis shows that instant. Otherwise its
            // dailyMillis is shown as a time of day.
            if (reminders[i].dateEpochMillis > 0L) actualDateEpoch = reminders[i].dateEpochMillis
            else actualDateEpoch = reminders[i].dailyMillis

            actualDate = Date(actualDateEpoch)
            val defaultTime = pzJsonManager.getLocalizedTime(actualDate)

            val mainLinearLayout = LinearLayout(this)
            val guidTreatment = reminders[i].guidTreatment
            // guidTreatment is captured per row, so tapping a row opens TreatmentSetupActivity for
            // that row's treatment.
            mainLinearLayout.setOnClickListener {
                val intent = Intent(this, TreatmentSetupActivity::class.java)
                intent.putExtra("SBMTreatmentGuid", guidTreatment)
                this.startActivity(intent)
            }
            mainLinearLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            mainLinearLayout.orientation = LinearLayout.HORIZONTAL
            findViewById<LinearLayout>(R.id.remindersLinearLayout).addView(mainLinearLayout)

            val imageClockView = ImageView(this)
            // Sizes are in dp and are scaled by the system density. At density 2.0, 48 dp becomes
            // 96 px and each 6 dp margin becomes 12 px.
            var layoutParams = LinearLayout.LayoutParams((48 * Resources.getSystem().displayMetrics.density).toInt()   , (48 * Resources.getSystem().displayMetrics.density).toInt())
            layoutParams.bottomMargin = (6 * Resources.getSystem().displayMetrics.density).toInt()
            layoutParams.topMargin = (6 * Resources.getSystem().displayMetrics.density).toInt()
            layoutParams.leftMargin = (6 * Resources.getSystem().displayMetrics.density).toInt()
            layoutParams.rightMargin = (6 * Resources.getSystem().displayMetrics.density).toInt()
            layoutParams.weight = 0f
            imageClockView.layoutParams = layoutParams
            imageClockView.setImageBitmap(createClock(actualDate))
            mainLinearLayout.addView(imageClockView)

            val verticalLinearLayout = LinearLayout(this)
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT)
            layoutParams.weight = 1f
            verticalLinearLayout.layoutParams = layoutParams
            verticalLinearLayout.orientation = LinearLayout.VERTICAL
            mainLinearLayout.addView(verticalLinearLayout)

            //TextView text 1
            val textView = TextView(this)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0)
            layoutParams.weight = 1f
            textView.layoutParams = layoutParams
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24F)
            textView.gravity = Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL
            verticalLinearLayout.addView(textView)

            //TextView text 2
            val textView2 = TextView(this)
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0)
            layoutParams.weight = 1f
            textView2.layoutParams = layoutParams
            textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18F)
            textView2.gravity = Gravity.CENTER_VERTICAL or Gravity.CENTER_HORIZONTAL
            // The time always comes first, followed by a space. The date part is appended below
            // only when inputJson was read.
            textView2.text = defaultTime + " "
            if (inputJson != null) {

                val t = pzJsonManager.getTreatmentFromInputJson(inputJson, reminders[i].guidTreatment)

                if (t != null) {
                    textView.text = t.name.toUpperCase(Locale.getDefault())

                    var startDate = Date(t.startDateEpochMillis)
                    // The 24L literals make the product a Long, so long durations do not overflow
                    // Int. A duration of 7 gives start + 604,800,000 ms.
                    var endDate = Date(t.startDateEpochMillis + (t.duration * 24L * 60L * 60L * 1000L))

                    // The date part is chosen in this order. An explicit reminder date wins.
                    // Otherwise a duration of 0 shows only the start date. Otherwise a start–end
                    // range is shown, and the year is dropped only when both ends fall in the
                    // current year.
                    if (reminders[i].dateEpochMillis > 0L) textView2.text = textView2.text.toString() + pzJsonManager.getLocalizedDate(Date(reminders[i].dateEpochMillis))
                    else if (t.duration == 0) {
                        textView2.text = textView2.text.toString() + pzJsonManager.getLocalizedDate(Date(t.startDateEpochMillis))
                    } else {
                        val formatter =
                            if (isInCurrentYear(startDate) && isInCurrentYear(endDate)) SimpleDateFormat(
                                pzJsonManager.getLocalizedDatePatternWithoutYear(),
                                Locale.getDefault()
                            )
                            else SimpleDateFormat(
                                pzJsonManager.getLocalizedDatePattern(),
                                Locale.getDefault()
                            )

                        // The formatter uses UTC, matching the UTC reading of the clock hands.
                        formatter.timeZone = TimeZone.getTimeZone("UTC")

                        textView2.text = textView2.text.toString() + formatter.format(startDate) + " - " + formatter.format(endDate)
                    }
                } else {
                    // When the guid matches no treatment, a placeholder title is shown and the
                    // second line keeps only the time.
                    textView.text = resources.getString(R.string.treatment_deleted)

                }
            }

            verticalLinearLayout.addView(textView2)


            val imageButton = ImageButton(this)
            layoutParams = LinearLayout.LayoutParams((60 * Resources.getSystem().displayMetrics.density).toInt(), (60 * Resources.getSystem().displayMetrics.density).toInt())
            layoutParams.weight = 0f
            imageButton.layoutParams = layoutParams
            imageButton.setImageResource(R.mipmap.red_x_circle)
            imageButton.setBackgroundColor(Color.TRANSPARENT)
            imageButton.setOnClickListener {

                var dialog = AlertDialog.Builder(this)
                    .setTitle(resources.getString(R.string.confirm))
                    .setMessage(resources.getString(R.string.reminder_delete_question))
                    .setPositiveButton(
                        resources.getString(R.string.yes),
                        DialogInterface.OnClickListener { dialog, whichButton ->
                            var array = ArrayList<SBMReminder>(pzJsonManager.getRemindersFromLocalJson())
                            array.remove(reminders[i])
                            // The local file is written first and then uploaded. loadReminders
                            // then rebuilds the screen from the saved data.
                            pzJsonManager.setRemindersToLocalJson(array)
                            pzJsonManager.uploadLocalJsonToServer()
                            loadReminders()
                            dialog.dismiss()
                        })
                    .setNegativeButton(
                        resources.getString(R.string.no),
                        DialogInterface.OnClickListener { dialog, whichButton ->
                            dialog.dismiss()
                        })
                    .create()

                dialog.show()


            }
            mainLinearLayout.addView(imageButton)

            // A 2 dp divider in the primary colour follows every row.
            val view = View(this)
            view.layoutParams =
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            view.minimumHeight = (2 * Resources.getSystem().displayMetrics.density).toInt()
            view.setBackgroundColor(color)
            findViewById<LinearLayout>(R.id.remindersLinearLayout).addView(view)
        }

    }

    /**
     * The action bar's up arrow acts like the back button and reports the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
