/*
 * Lets the user add a reminder to one treatment, found by the GUID passed in the launching intent,
 * and stores it in the local reminder JSON. onCreate reads the intent extras and loads the
 * treatment. It seeds the selected date from the treatment's start date and shows or hides the
 * calendar based on duration, repetitions and the automatic flag. The calendar listener keeps the
 * selected date fields current. saveReminder combines those fields with the time picker to build
 * one reminder per repetition day or a single reminder. It appends the result to the existing
 * reminders, writes and uploads them, rescans alarms and finishes. Both the button and the menu
 * save action lead to saveReminder.
 */
package com.zalvator.dryeyefollowup

import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CalendarView
import android.widget.LinearLayout
import android.widget.TimePicker
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.UUID

class TreatmentReminderCreationActivity : AppCompatActivity() {

    /**
     * Stays empty when the intent has no extras or no GUID extra; both onCreate and saveReminder
     * look the treatment up with this value.
     */
    private var treatmentGuid = ""
    /**
     * These three fields are seeded from the treatment start date and then overwritten by the
     * calendar listener; the month is zero-based, as in Calendar.MONTH.
     */
    private var selectedCalendarYear = 0
    private var selectedCalendarMonth = 0
    private var selectedCalendarDayOfMonth = 0

    /**
     * A nonzero value makes a repeated treatment produce one reminder per repetition day and hides
     * the calendar. A missing or unparsable extra leaves it at 0.
     */
    private var isAutomaticReminderCreation: Int = 0



    override fun onCreate( inSavedInstanceState: Bundle?) {
        super.onCreate(inSavedInstanceState)

        // Controlli su eventuale password
        val pzJsonManager = PzJsonManager(findViewById(R.id.mainLayout), this)
        val savedPasscode = pzJsonManager.readPassCodeFromSettings()
        // Screenshots and screen capture are blocked only when a passcode has been saved.
        if(savedPasscode.length > 0)
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,  //we don't want this to be captured,
                WindowManager.LayoutParams.FLAG_SECURE
            )

        setContentView(R.layout.activity_treatment_reminder_creation)
        // Adjust the calendar height
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // API 19 or lower
            val params: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (Resources.getSystem().displayMetrics.density.toDouble() * 300.0).toInt()
            )
            findViewById<CalendarView>(R.id.calendarView).layoutParams = params
        }
        // The picker follows the device's 12/24-hour setting.
        findViewById<TimePicker>(R.id.timePicker).setIs24HourView(
            DateFormat.is24HourFormat(this)
        )

        val bundle: Bundle? = intent.extras
        if( bundle == null ) {

            treatmentGuid = ""
        } else {
            treatmentGuid = bundle.getString("SBMTreatmentGuid") ?: ""
            // Ottieni il flag per la creazione automatica del promemoria
            val automaticReminderCreationExtra = bundle.getString("SBMAutomaticReminderCreation")
            // For example, "1" gives 1, while "yes" fails to parse and gives 0.
            isAutomaticReminderCreation = if(automaticReminderCreationExtra == null) 0
            else
                try {
                    automaticReminderCreationExtra.toInt()
                } catch (ex: Exception) {
                    0
                }

        }
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setTitle(resources.getString(R.string.new_reminder_title))

        val treatmentsFile = pzJsonManager.getInputJsonFromFile()
        // The screen closes if the treatments file or the matching treatment cannot be loaded.
        if(treatmentsFile == null) {
            finish()
            return
        }
        var treatment = pzJsonManager.getTreatmentFromInputJson(treatmentsFile, treatmentGuid)
        if(treatment == null) {
            finish()
            return
        }

        // This uses the default time zone, whereas saveReminder rebuilds the timestamp in UTC.
        val dateCalendar = Calendar.getInstance()
        dateCalendar.time = Date(treatment.startDateEpochMillis)
        selectedCalendarDayOfMonth = dateCalendar.get(Calendar.DAY_OF_MONTH)
        selectedCalendarMonth = dateCalendar.get(Calendar.MONTH)
        selectedCalendarYear = dateCalendar.get(Calendar.YEAR)

        // Track the date selected in the calendar
        val calendarView = findViewById<CalendarView>(R.id.calendarView)
        calendarView.setOnDateChangeListener { _, year, month, dayOfMonth ->
            selectedCalendarDayOfMonth = dayOfMonth
            selectedCalendarMonth = month
            selectedCalendarYear = year
        }

        val reminderEpochMillis = treatment.startDateEpochMillis
        // A positive duration hides the calendar because the saved reminder then keeps only a
        // time-of-day offset. A non-repeated treatment shows the calendar at its start date. A
        // repeated one shows it unless automatic creation is on, in which case the dates come from
        // the repetition list.
        if (treatment.duration > 0) {
            findViewById<CalendarView>(R.id.calendarView).visibility = View.GONE
        } else {
            if (treatment.repeated.length == 0) {
                findViewById<CalendarView>(R.id.calendarView).visibility = View.VISIBLE
                findViewById<CalendarView>(R.id.calendarView).setDate(reminderEpochMillis)
            } else {
                findViewById<CalendarView>(R.id.calendarView).visibility = View.VISIBLE
                if (isAutomaticReminderCreation != 0) findViewById<CalendarView>(R.id.calendarView).visibility =
                    View.GONE
                findViewById<CalendarView>(R.id.calendarView).date = reminderEpochMillis
            }
        }

        findViewById<View>(R.id.addNewReminderButton)
            .setOnClickListener { saveReminder() }


    }

    /**
     * The treatment is reloaded from file rather than reused from onCreate. If it is no longer
     * found, nothing is saved, but the alarm scan and finish still run.
     */
    private fun saveReminder() {
        val pzJsonManager = PzJsonManager(findViewById(R.id.mainLayout), this)
        val treatmentsFile = pzJsonManager.getInputJsonFromFile()
        val treatment = if (treatmentsFile == null) null
        else pzJsonManager.getTreatmentFromInputJson(treatmentsFile, treatmentGuid)
        if (treatment != null) {
            val hour: Int
            val minute: Int
            // getHour and getMinute need API 23; older versions fall back to the deprecated
            // getCurrentHour and getCurrentMinute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hour = findViewById<TimePicker>(R.id.timePicker).getHour()
                minute = findViewById<TimePicker>(R.id.timePicker).getMinute()
            } else {
                hour = findViewById<TimePicker>(R.id.timePicker).getCurrentHour()
                minute = findViewById<TimePicker>(R.id.timePicker).getCurrentMinute()
            }
            val startTimestamp = treatment.startDateEpochMillis
            val reminders = pzJsonManager.getRemindersFromLocalJson()
            // The existing reminders are copied into a mutable list so new ones are appended after
            // them; the whole list is then written back.
            val mainReminders: MutableList<SBMReminder> = ArrayList(reminders)
            // Per-repetition reminders are created only when the treatment has repetitions and
            // automatic creation is on; every other case yields exactly one reminder.
            if (treatment.repeated.length > 0 && isAutomaticReminderCreation != 0 ) {
                //
                // Single reminders (near each repetition)
                //
                val parts: Array<String> = treatment.repeated.split(";").toTypedArray()
                for (i in parts.indices) {
                    var repetitionNumber = -1
                    try {
                        repetitionNumber = parts[i].toInt()
                    } catch (ignored: Exception) {
                    }
                    if (repetitionNumber < 0) continue
                    val reminderGuid = UUID.randomUUID().toString()
                    val reminderDateCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                    // The day offset is multiplied in Long arithmetic to avoid Int overflow; for
                    // example, 7 gives 604,800,000 ms. The picked hour and minute then replace the
                    // time of day in UTC, and the retrospective duration stays 0.
                    reminderDateCalendar.time = Date(startTimestamp + repetitionNumber * 24L * 60 * 60 * 1000)
                    reminderDateCalendar.set(Calendar.HOUR_OF_DAY, hour)
                    reminderDateCalendar.set(Calendar.MINUTE, minute)
                    reminderDateCalendar.set(Calendar.SECOND, 0)
                    reminderDateCalendar.set(Calendar.MILLISECOND, 0)
                    mainReminders.add(
                        SBMReminder(
                            reminderGuid, treatmentGuid,
                            0, reminderDateCalendar.timeInMillis
                        )
                    )
                }
            } else {
                //
                // Treatment program (retrospective or prospective)
                //
                var reminderRetrospectiveDurationEpochMillis: Long = 0
                var reminderTimestampEpochMillis = 0L
                if (treatment.duration > 0) {
                    // The time of day is stored as a millisecond offset and the timestamp stays 0.
                    // For example, 08:30 gives (8·3600 + 30·60)·1000 = 30,600,000.
                    reminderRetrospectiveDurationEpochMillis = (hour * 3600L + minute * 60) * 1000
                } else {
                    // The timestamp is built from the calendar-selected date plus the picked time
                    // in UTC, and the duration offset stays 0.
                    val reminderDateCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                    reminderDateCalendar[Calendar.DAY_OF_MONTH] = selectedCalendarDayOfMonth
                    reminderDateCalendar[Calendar.MONTH] = selectedCalendarMonth
                    reminderDateCalendar[Calendar.YEAR] = selectedCalendarYear
                    reminderDateCalendar[Calendar.HOUR_OF_DAY] = hour
                    reminderDateCalendar[Calendar.MINUTE] = minute
                    reminderDateCalendar[Calendar.SECOND] = 0
                    reminderDateCalendar[Calendar.MILLISECOND] = 0
                    reminderTimestampEpochMillis = reminderDateCalendar.timeInMillis
                }
                val reminderGuid = UUID.randomUUID().toString()
                mainReminders.add(
                    SBMReminder(
                        reminderGuid, treatmentGuid,
                        reminderRetrospectiveDurationEpochMillis, reminderTimestampEpochMillis
                    )
                )
            }
            // The local file is written before the upload, so the upload sends the list that
            // includes the new reminder.
            pzJsonManager.setRemindersToLocalJson( mainReminders, )
            pzJsonManager.uploadLocalJsonToServer()
            Snackbar.make(
                findViewById(R.id.mainLayout), resources.getString(R.string.new_reminder_saved),
                Snackbar.LENGTH_LONG
            )
                .setAction(
                    "Action",
                    null
                ).show()
        }

        // Update the alarm list
        val nowEpochMillis = Calendar.getInstance().timeInMillis
        // Alarms are rescanned against the current time whether or not a reminder was saved.
        MainActivity.ShowNotificationManager.scanReminders(this, nowEpochMillis)

        super@TreatmentReminderCreationActivity.finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_treatment_reminder_creation, menu)
        // Returning true makes the inflated menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var mRetValue = false
        // The menu save action runs the same path as the button and consumes the event.
        if (item.itemId == R.id.action_save) {
            saveReminder()
            mRetValue = true
        } else mRetValue = super.onOptionsItemSelected(item)
        return mRetValue
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation behaves like Back and leaves without saving.
        onBackPressed()
        return true
    }
}
