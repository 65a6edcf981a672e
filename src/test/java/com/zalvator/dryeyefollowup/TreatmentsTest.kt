/*
 * Drives the treatment screens: the list of active and completed treatments, a treatment's details
 * and its reminders, creating daily and automatic reminders, and the list of all reminders.
 * Reminders are stored in the local document, each tied to a treatment by guidTreatment. A daily
 * reminder has date 0 and a daily time; a dated one has a fixed time. Changes are checked in the
 * app's own copy first, then awaited in patientFile("local.json") because uploads are
 * asynchronous. Reminders that get saved also set alarms.
 */
package com.zalvator.dryeyefollowup

import android.app.AlarmManager
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.TimePicker
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.TimeZone

/** Treatments, a treatment's details and reminders, new reminders, the reminders list. */
class TreatmentsTest : AppTest() {

    /**
     * One hour in milliseconds.
     */
    private val hour = 3600000L

    private fun withReminders() {
        // Daily times in seconds: 28800 is 8:00 and 72000 is 20:00; r3 is a dated reminder, and r4
        // names a treatment the lists show as deleted.
        patientFile("local.json").writeText("""{"reminders": [
            {"guid": "r1", "guidTreatment": "t-drops", "dailySeconds": "28800", "date": "0"},
            {"guid": "r2", "guidTreatment": "t-drops", "dailySeconds": "72000", "date": "0"},
            {"guid": "r3", "guidTreatment": "t-ipl", "dailySeconds": "0", "date": "1601200000"},
            {"guid": "r4", "guidTreatment": "t-gone", "dailySeconds": "36000", "date": "0"}]}""")
        // Registering after writing the document makes the download bring these reminders in.
        register()
    }

    private fun localReminders() = PzJsonManager(null, app).getRemindersFromLocalJson()

    /**
     * Reads the reminder guids that patientFile("local.json") holds after an upload.
     */
    private fun serverReminderGuids(): List<String> {
        val array = JSONObject(patientFile("local.json").readText()).getJSONArray("reminders")
        return (0 until array.length()).map { array.getJSONObject(it).getString("guid") }
    }

    @Test
    fun activeTreatmentsFirstThenACollapsibleListOfCompletedOnes() {
        register()
        val list = start(TreatmentsListActivity::class.java)
        val main = list.findViewById<LinearLayout>(R.id.mainLayout)
        val shown = texts(main)
        // The active treatment comes first, upper-cased, and the completed one is not shown yet.
        assertEquals(0, shown.indexOf("HYALURONIC DROPS"))
        assertTrue(shown.indexOf(app.getString(R.string.show_completed_treatments)) > 0)
        assertFalse(shown.contains("IPL"))
        // The last child of the layout holds the completed treatments and stays GONE until its
        // header is tapped.
        val completed = main.getChildAt(main.childCount - 1)
        assertEquals(View.GONE, completed.visibility)

        click(views(main, TextView::class.java).first { it.text == app.getString(R.string.show_completed_treatments) })
        assertEquals(View.VISIBLE, completed.visibility)
        assertTrue(texts(completed).contains("IPL"))
        click(views(main, TextView::class.java).first { it.text == "IPL" })
        val details = nextStarted()!!
        assertEquals(TreatmentSetupActivity::class.java.name, details.component!!.className)
        // Tapping a completed treatment opens its details with its guid as SBMTreatmentGuid.
        assertEquals("t-ipl", details.getStringExtra("SBMTreatmentGuid"))
    }

    @Test
    fun aTreatmentShowsItsPrescriptionAndItsRemindersWhichCanBeDeleted() {
        withReminders()
        val setup = start(TreatmentSetupActivity::class.java, Intent().putExtra("SBMTreatmentGuid", "t-drops"))
        val head = setup.findViewById<TextView>(R.id.headTextView).text.toString()
        // head is passed as the message, so a failure prints the whole text.
        assertTrue(head, head.startsWith(app.getString(R.string.treatment_doctor_prescribed) + " " + app.getString(R.string.treatment_following_treatment) + ":\n\nHYALURONIC DROPS"))
        assertTrue(head.contains(app.getString(R.string.treatment_prescription) + ":\n\n1 drop 3 times a day"))
        assertTrue(head.contains(app.getString(R.string.treatment_eye) + ": " + app.getString(R.string.both_eyes)))
        // A daily treatment offers no automatic-reminder button.
        assertNull(setup.findViewById<Button>(R.id.automaticReminderButton))
        val rows = setup.findViewById<LinearLayout>(R.id.notificationsLinearLayout)
        val deletes = views(rows, ImageButton::class.java)
        // Only r1 and r2 belong to t-drops, so two rows.
        assertEquals(2, deletes.size)

        click(deletes[0])
        // The negative button keeps all four; the positive one deletes the first row, r1.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(4, localReminders().size)
        click(deletes[0])
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("r2", "r3", "r4"), localReminders().map { it.guid }.sorted())
        assertEquals(1, views(rows, ImageButton::class.java).size)
        waitUntil { serverReminderGuids().sorted() == listOf("r2", "r3", "r4") }

        click(setup.findViewById<Button>(R.id.addNewReminderButton))
        assertEquals("t-drops", nextStarted()!!.getStringExtra("SBMTreatmentGuid"))
    }

    @Test
    fun aRepeatedTreatmentListsItsDatesAndOffersAutomaticReminders() {
        register()
        val setup = start(TreatmentSetupActivity::class.java, Intent().putExtra("SBMTreatmentGuid", "t-ipl"))
        val head = setup.findViewById<TextView>(R.id.headTextView).text.toString()
        val manager = PzJsonManager(null, app)
        // The treatment's dates are days 0, 14 and 28 from 1600000000000 ms, each formatted by the
        // manager.
        val dates = listOf(0L, 14L, 28L).map { manager.getLocalizedDate(java.util.Date(1600000000000L + it * 86400000L)) }
        assertTrue(head, head.contains(app.getString(R.string.treatment_following_dates) + ":\n\n" + dates.joinToString("\n") + "\n"))
        assertEquals(app.getString(R.string.treatment_automatic_reminders), setup.findViewById<TextView>(R.id.remindersAutoTipTextView).text)
        click(setup.findViewById<Button>(R.id.automaticReminderButton))
        // The automatic button passes "1" as SBMAutomaticReminderCreation.
        assertEquals("1", nextStarted()!!.getStringExtra("SBMAutomaticReminderCreation"))
    }

    @Test
    fun newRemindersAreSavedUploadedAndArmed() {
        register()
        val daily = start(TreatmentReminderCreationActivity::class.java, Intent().putExtra("SBMTreatmentGuid", "t-drops"))
        // A daily reminder needs no date, so the calendar is hidden.
        assertEquals(View.GONE, daily.findViewById<View>(R.id.calendarView).visibility)
        daily.findViewById<TimePicker>(R.id.timePicker).apply { hour = 8; minute = 30 }
        click(daily.findViewById(R.id.addNewReminderButton))
        assertTrue(daily.isFinishing)
        // 8 × 3600000 + 30 × 60000 = 30600000 ms, with date 0 for a daily reminder.
        assertEquals(listOf(Pair(8 * hour + 30 * 60000L, 0L)), localReminders().map { Pair(it.dailyMillis, it.dateEpochMillis) })
        waitUntil { serverReminderGuids() == localReminders().map { it.guid } }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertTrue(alarms.isNotEmpty())

        // Automatic reminders: one on each day of the repetition list, at the chosen time.
        val automatic = start(TreatmentReminderCreationActivity::class.java,
            Intent().putExtra("SBMTreatmentGuid", "t-ipl").putExtra("SBMAutomaticReminderCreation", "1"))
        automatic.findViewById<TimePicker>(R.id.timePicker).apply { hour = 9; minute = 0 }
        assertTrue(automatic.onOptionsItemSelected(org.robolectric.fakes.RoboMenuItem(R.id.action_save)))
        // The expected days are computed at 9:00 UTC. Only days 14 and 28 get reminders; day 0 is
        // not among them.
        val day = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = 1600000000000L; set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        assertEquals(listOf(day + 14 * 24 * hour, day + 28 * 24 * hour),
            localReminders().filter { it.guidTreatment == "t-ipl" }.map { it.dateEpochMillis })
    }

    @Test
    fun theRemindersListShowsEveryReminderAndDeletesAfterAsking() {
        withReminders()
        val list = start(RemindersListActivity::class.java)
        val rows = list.findViewById<LinearLayout>(R.id.remindersLinearLayout)
        val shown = texts(rows)
        // The name is accepted in either case.
        assertTrue(shown.toString(), shown.contains("HYALURONIC DROPS") || shown.contains("Hyaluronic drops"))
        assertTrue(shown.contains(app.getString(R.string.treatment_deleted)))
        val deletes = views(rows, ImageButton::class.java)
        // All four reminders get a row, including r4 under treatment_deleted.
        assertEquals(4, deletes.size)
        click(deletes[3])
        // The dialog shows the confirm title, then the delete question.
        assertEquals(listOf(app.getString(R.string.confirm), app.getString(R.string.reminder_delete_question)), dialogTexts().take(2))
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(3, localReminders().size)
        assertEquals(3, views(rows, ImageButton::class.java).size)
        // Deleting a row here leaves the list screen open.
        assertFalse(list.isFinishing)
    }
}
