/*
 * The app's main screen and its reminder scheduling. On creation the activity turns on
 * secure-window mode when a passcode is stored, offers to open notification settings if
 * notifications are off, and enables the broadcast receiver. It then wires nine buttons to other
 * screens, sends the user through privacy and activation when needed, and schedules reminders.
 * ShowNotificationManager.scanReminders reads reminders and treatments through PzJsonManager,
 * posts notifications for times that fall between a scan start and now, and sets exact alarms for
 * the earliest upcoming time and for the periodic questionnaire. Each alarm comes back to
 * NotificationBroadcastReceiver, which calls scanReminders again with the alarm's own time, so
 * every firing sets up the next one.
 */
package com.zalvator.dryeyefollowup

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.truncate
import kotlin.random.Random

class MainActivity : AppCompatActivity() {

    /**
     * Assigned first in onCreate; refreshPzData and the activity's scanReminders read it, so
     * calling either before that assignment throws UninitializedPropertyAccessException.
     */
    lateinit var pjm : PzJsonManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Built before anything else because the passcode check just below, and every later
        // method, reads settings through it.
        pjm = PzJsonManager(findViewById<LinearLayout>(R.id.mainLayout), this)

        // Any non-empty stored passcode adds FLAG_SECURE, which blocks screenshots and blanks the
        // app in the recents view. An empty passcode leaves the window as it is.
        if( pjm.readPassCodeFromSettings().isNotEmpty() ){ // to prevent screen capture
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }

        setContentView(R.layout.activity_main)

        // Request code 0 is used here, and no permission result is handled in this class.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.INTERNET), 0)
        }

        val notificationManager = NotificationManagerCompat.from(this)

        // The dialog appears only when notifications are disabled for the app. "Yes" opens the
        // system settings, and "no" only closes the dialog.
        if (!notificationManager.areNotificationsEnabled()) {

            val dialog = AlertDialog.Builder(this)
                .setTitle(resources.getString(R.string.notifications_disabled_title))
                .setMessage(resources.getString(R.string.notifications_disabled_text))
                .setPositiveButton(resources.getString(R.string.yes)) { _,_ ->
                    val intent = Intent()

                    intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"

                    // API 26+ reads the package from EXTRA_APP_PACKAGE. Older versions expect the
                    // "app_package" and "app_uid" extras, so both branches target the same
                    // settings screen for this app.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // for 26+
                        intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                    } else {
                        intent.putExtra("app_package", packageName)
                        intent.putExtra("app_uid", applicationInfo.uid)
                    }

                    startActivity(intent)
                }
                .setNegativeButton(resources.getString(R.string.no)) { _,_ ->
                }
                .create()
            dialog.show()
        }
        // end of checking/displaying notifications disabled message

        // Enable the boot receiver when app is started
        val receiver = ComponentName(this, NotificationBroadcastReceiver::class.java)
        // The enabled state persists across restarts, so repeating this call on each launch does
        // no harm. DONT_KILL_APP keeps the running process alive while the state changes.
        packageManager.setComponentEnabledSetting(
            receiver,
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )

        // Every button follows the same pattern. It disables all nine buttons and shows the
        // progress bar, then starts its screen 100 ms later. onResume unlocks them, so a quick
        // second tap cannot open two screens.
        findViewById<ImageButton>(R.id.main_button_0).setOnClickListener {
            lockButtons(true)
            Handler().postDelayed({
                val intent = Intent(this@MainActivity, ExamsListActivity::class.java)
                startActivity(intent)
            }, 100
            )
        }

        findViewById<ImageButton>(R.id.main_button_1).setOnClickListener {
            lockButtons(true)
            Handler().postDelayed({
                val intent = Intent(this@MainActivity, TreatmentsListActivity::class.java)
                startActivity(intent)
            }, 100
            )
        }

        findViewById<ImageButton>(R.id.main_button_2).setOnClickListener {
            lockButtons(true)
            Handler().postDelayed({
                val intent = Intent(this@MainActivity, QuestionnaireActivity::class.java)
                // Type 2 is the same value that the periodic-questionnaire notification puts in
                // show(). Button 5 passes 1 instead.
                intent.putExtra("SBMQuestionnaireType", 2)
                startActivity(intent)
            }, 100
            )
        }

        findViewById<ImageButton>(R.id.main_button_3).setOnClickListener {
            lockButtons(true)
            Handler().postDelayed({
                val intent = Intent(this@MainActivity, RequestContactActivity::class.java)
                startActivity(intent)
            }, 100
            )
        }

        findViewById<ImageButton>(R.id.main_button_4).setOnClickListener {
            lockButtons(true)
            Handler().postDelayed({
                val intent = Intent(this@MainActivity, RemindersListActivity::class.java)
                startActivity(intent)
            }, 100
            )
        }

        findViewById<ImageButton>(R.id.main_button_5).setOnClickListener {
            lockButtons(true)
            Handler().postDelayed({
                val intent = Intent(this@MainActivity, QuestionnaireActivity::class.java)
                intent.putExtra("SBMQuestionnaireType", 1)
                startActivity(intent)
            }, 100
            )
        }

        findViewById<ImageButton>(R.id.main_button_6).setOnClickListener {
            lockButtons(true)
            Handler().postDelayed({
                val intent = Intent(this@MainActivity, SettingsActivity::class.java)
                startActivity(intent)
            }, 100
            )

        }

        findViewById<ImageButton>(R.id.main_button_7).setOnClickListener {
            lockButtons(true)
            Handler().postDelayed({

                val intent = Intent(this@MainActivity, PrivacyActivity::class.java)
                startActivity(intent)
            }, 100
            )
        }

        findViewById<ImageButton>(R.id.main_button_8).setOnClickListener {
            lockButtons(true)
            Handler().postDelayed({

                val intent = Intent(this@MainActivity, NavigationActivity::class.java)
                startActivity(intent)
            }, 100
            )
        }

        // Both also run from onResume, so on a fresh start the reminder scan runs twice: once here
        // and again when the activity resumes.
        refreshPzData()
        scanReminders()
    }

    /**
     * Shows now, the next reminder time and a countdown in the debug fields. Example: a difference
     * of 93,784,000 ms gives secDiff 93784, minDiff 1563, hourDiff 26 and dayDiff 1, which
     * displays as "1d, 2:3:4". The fields are not zero-padded.
     */
    private fun scanReminders() {

        val nowEpochMillis = pjm.getMillisNow()
        // The call also cancels and re-sets every alarm, so any visit to this screen reschedules
        // them.
        val nextReminderMillis = ShowNotificationManager.scanReminders(this, nowEpochMillis)


        findViewById<TextView>(R.id.debug_1).text = "Now: $nowEpochMillis"
        findViewById<TextView>(R.id.debug_2).text = "Next: $nextReminderMillis"

        // scanReminders returns 0 when nothing is upcoming and -1 when the input JSON is missing.
        // Both are below now, so the countdown is cleared in those cases.
        if (nextReminderMillis < nowEpochMillis ) {
            findViewById<TextView>(R.id.debug_3).text = ""
        } else {
            val milliDiff = (nextReminderMillis - nowEpochMillis).toDouble()
            val secDiff = truncate(milliDiff/1000.0).toInt()
            val minDiff = truncate(secDiff/60.0).toInt()
            val hourDiff = truncate(minDiff/60.0).toInt()
            val dayDiff = truncate(hourDiff/24.0).toInt()

            val remSec = secDiff % 60
            val remMin = minDiff % 60
            val remHour = hourDiff % 24

            findViewById<TextView>(R.id.debug_3).text = "remaining: ${dayDiff}d, ${remHour}:${remMin}:${remSec}"
        }
    }

    /**
     * This undoes the lock set by a button before it navigated away. It also rescans, so the
     * countdown and the alarms are refreshed each time the screen returns to the front.
     */
    override fun onResume() {
        super.onResume()
        lockButtons(false)

        scanReminders()
    }

    /**
     * Shows the progress bar while locked and hides it with GONE when unlocked. It sets every
     * button's enabled state to the opposite of lock.
     */
    private fun lockButtons(lock: Boolean) {

        if(lock){
            findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.VISIBLE
        }else{
            findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.GONE
        }

        findViewById<ImageButton>(R.id.main_button_0).isEnabled = !lock
        findViewById<ImageButton>(R.id.main_button_1).isEnabled = !lock
        findViewById<ImageButton>(R.id.main_button_2).isEnabled = !lock
        findViewById<ImageButton>(R.id.main_button_3).isEnabled = !lock
        findViewById<ImageButton>(R.id.main_button_4).isEnabled = !lock
        findViewById<ImageButton>(R.id.main_button_5).isEnabled = !lock
        findViewById<ImageButton>(R.id.main_button_6).isEnabled = !lock
        findViewById<ImageButton>(R.id.main_button_7).isEnabled = !lock
        findViewById<ImageButton>(R.id.main_button_8).isEnabled = !lock
    }

    /**
     * Privacy comes first: the activation GUID is checked only once privacy is accepted. Both
     * screens start with request code 101, and onActivityResult runs this method again for that
     * code. The user is therefore led through privacy, then activation, until both are done.
     */
    private fun refreshPzData(){
        val guid = pjm.readGuidFromSettings()

        if (!pjm.isPrivacyAccepted()){
            // Go to Privacy Activity for agreeing
            showPrivacyForAccept()
        }else if(guid.isEmpty()){
            // Not Activated yet. Go to NavigationActivitiy for activation code
            showActivation()
        }

        // The logo is fetched on a worker thread whatever the privacy or activation state, so it
        // runs alongside any screen started just above. When the result is null, the views stay as
        // the layout defines them.
        Thread {
            // Load the company logo in the background and show it when available
            val companyLogoBitmap = pjm.getCompanyLogo()
            if (companyLogoBitmap != null) {
                // Views may only be changed on the main thread, so the bitmap is handed back
                // through runOnUiThread.
                this@MainActivity.runOnUiThread{
                    findViewById<ImageView>(R.id.logoBottomImageView).visibility=View.VISIBLE
                    findViewById<ImageView>(R.id.logoImageView).setImageBitmap(companyLogoBitmap)
                }
            }
        }.start()
    }

    private fun showActivation(){
        // Go to NavigationActivity for activation
        startActivityForResult(Intent(this@MainActivity, NavigationActivity::class.java), 101)
    }

    private fun showPrivacyForAccept() {
        // Go to Privacy Activity for agreeing
        startActivityForResult(Intent(this@MainActivity,PrivacyActivity::class.java), 101)
    }

    /**
     * resultCode and data are ignored. Any return from the privacy or activation screen, including
     * pressing back, re-runs the privacy and activation check.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 101) {
            refreshPzData()
        }
    }


    /**
     * Receives the alarms set by ShowNotificationManager and the boot broadcast. Each alarm action
     * leads to a new scanReminders call, which schedules the next alarm.
     */
    class NotificationBroadcastReceiver : BroadcastReceiver() {

        	override fun onReceive(ctx: Context?, intent: Intent?) {
            Log.d("MainActivity", "Receiver : ${Date()}")

            if (ctx == null ){
                return
            }

            // With no intent, a generic reminder is posted with an empty extra name, so tapping it
            // opens MainActivity.
            if (intent == null)  {
                ShowNotificationManager.show(ctx, ctx.getString(R.string.remember_treatment) , "NO GUID", "", "")
                return
            } else {

                val intentActionString = intent.action

                val pzJsonManager = PzJsonManager(null, ctx)

                // The default is now. The SBMMillis extra, which getPendingIntent sets to the
                // alarm's scheduled time, replaces it. If extras exist without that key, getLong
                // returns 0, which scanReminders treats as now.
                var receivedMillis = pzJsonManager.getMillisNow()
                val extras = intent.extras
                if (extras != null) {
                    receivedMillis = extras.getLong("SBMMillis")
                }

                if (intentActionString == null) {
                    ShowNotificationManager.show(ctx, ctx.getString(R.string.remember_treatment) , "No GUID", "", "")
                } else if (intentActionString == ctx.getString(R.string.questionnaire_reminder_intent_action_key)) {

                    // Tapping this notification opens the questionnaire with type 2.
                    ShowNotificationManager.show(ctx, ctx.getString(R.string.remember_fill_periodic_questionnaire_title), ctx.getString(R.string.remember_fill_periodic_questionnaire_sub), "SBMPeriodicQuestionnaire", "")

                    val currentTimeStamp = pzJsonManager.getMillisNow()
                    // The next request moves one day ahead. Because that time is in the future,
                    // the scan below keeps it and re-arms the questionnaire alarm for it, so an
                    // unanswered questionnaire is asked about again daily.
                    pzJsonManager.setNextPeriodicQuestionnaireRequestTimestampInSettings(currentTimeStamp + DateUtils.DAY_IN_MILLIS) // next request one day later

                    ShowNotificationManager.scanReminders(ctx, currentTimeStamp)


                } else if (intentActionString == ctx.getString(R.string.treatment_utc_reminder_intent_action_key)) {
                    // The scan starts from the alarm's own scheduled time, so reminders due
                    // between that time and now are all notified, even when the alarm was
                    // delivered late.
                    ShowNotificationManager.scanReminders(ctx, receivedMillis)

                } else if (intentActionString == ctx.getString(R.string.treatment_reminder_intent_action_key)) {
                    ShowNotificationManager.scanReminders(ctx, receivedMillis)

                } else if (intentActionString == Intent.ACTION_BOOT_COMPLETED) {
                    // The system clears alarms on reboot, and this rescan sets them again. A boot
                    // broadcast normally carries no SBMMillis, so the scan starts from now.
                    ShowNotificationManager.scanReminders(ctx, receivedMillis)
                    ShowNotificationManager.show(ctx, "BOOT notification", "Completed", "", "")

                } else {
                    ShowNotificationManager.scanReminders(ctx, receivedMillis)
                }
            }
        }
    }

    // Notification Helper
    object ShowNotificationManager {
        /**
         * Used only on API 26+, as the id and user-visible name of the channel created in show().
         */
        private val channelID = "com.zalvator.testapplication"
        private val description = "Test notification XYZ"

        /**
         * Returns the earliest upcoming reminder time, 0 when there is none, or -1 when the input
         * JSON is missing. In the -1 case the treatment alarms are already cancelled and the
         * questionnaire alarm is left as it was.
         */
        fun scanReminders(context: Context, scanFromEpochLongParam: Long) : Long{

            val pjm = PzJsonManager(null, context)

            // Cancel all previous
            cancelAlarm(context, context.getString(R.string.treatment_utc_reminder_intent_action_key))
            cancelAlarm(context, context.getString(R.string.treatment_reminder_intent_action_key))

            val now = pjm.getMillisNow()
            var scanFromEpochLong = scanFromEpochLongParam
            // 0 means "scan from now", so only reminders due exactly up to now, and not earlier
            // ones, are notified.
            if(scanFromEpochLongParam == 0L){
                scanFromEpochLong = now
            }

            val utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
            utcCal.set(Calendar.HOUR_OF_DAY, 0)
            utcCal.set(Calendar.MINUTE, 0)
            utcCal.set(Calendar.SECOND, 0)
            utcCal.set(Calendar.MILLISECOND, 0)
            // Today's midnight in UTC. A reminder's dailyMillis is an offset from it; for example,
            // 28,800,000 means 08:00 UTC today.
            val ts0000 = utcCal.timeInMillis

            val inputJson = pjm.getInputJsonFromFile() ?: return -1

            var nextReminderMillis: Long = 0L

            val remindersList = pjm.getRemindersFromLocalJson()

            // for each reminder
            for (rIndex in 0 until remindersList.size) {
                val currentReminder = remindersList[rIndex]

                // Reminders whose treatment is not in the input JSON are skipped.
                val currentTreatment = pjm.getTreatmentFromInputJson(inputJson, currentReminder.guidTreatment) ?: continue

                // Reminder with a fixed date: notify if due, otherwise keep the earliest upcoming one
                if (currentReminder.dateEpochMillis > 0){
                    if (currentReminder.dateEpochMillis >= scanFromEpochLong) {
                        if(currentReminder.dateEpochMillis <= now) {
                            ShowNotificationManager.show(context, context.getString(R.string.remember_treatment), currentTreatment.name.uppercase(Locale.getDefault()), "SBMTreatmentGuid", currentTreatment.guid)
                        }else if (nextReminderMillis == 0L || currentReminder.dateEpochMillis < nextReminderMillis ){
                            nextReminderMillis = currentReminder.dateEpochMillis
                        }
                    }
                    continue
                }

                // get treatment start/end
                val startMillis = currentTreatment.startDateEpochMillis
                val cStart = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                cStart.time = Date(startMillis)
                cStart.set(Calendar.HOUR_OF_DAY, 0)
                cStart.set(Calendar.MINUTE, 0)
                cStart.set(Calendar.SECOND, 0)
                cStart.set(Calendar.MILLISECOND, 0)
                // The treatment start is rounded down to 00:00 UTC of its day.
                var startDayZeroHourMillis = cStart.timeInMillis

                // end day : start + duration days
                val endMillis = startMillis + currentTreatment.duration * DateUtils.DAY_IN_MILLIS
                val cEnd = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                cEnd.time = Date(endMillis)
                cEnd.set(Calendar.HOUR_OF_DAY, 23)
                cEnd.set(Calendar.MINUTE, 59)
                cEnd.set(Calendar.SECOND, 59)
                cEnd.set(Calendar.MILLISECOND, 0)

                var endDayLastHourMillis = cEnd.timeInMillis

                // Treatments whose start day begins after now add neither a notification nor an
                // upcoming time.
                if (startDayZeroHourMillis > now) {
                    continue
                }

                // today's occurrence, while the treatment is running
                if (now <= endDayLastHourMillis) {
                    // Today's occurrence follows the same rule as a fixed date: notify it if it
                    // lies in [scanFrom, now], or keep it as a candidate if it is later.
                    val upcomingDailyMillis: Long = ts0000 + currentReminder.dailyMillis

                    if (upcomingDailyMillis >= scanFromEpochLong) {
                        if (upcomingDailyMillis <= now) {
                            ShowNotificationManager.show(context, context.getString(R.string.remember_treatment), currentTreatment.name.uppercase(Locale.getDefault()), "SBMTreatmentGuid", currentTreatment.guid)
                        } else if (nextReminderMillis == 0L || upcomingDailyMillis < nextReminderMillis ){
                            nextReminderMillis = upcomingDailyMillis
                        }
                    }
                }

                // tomorrow's occurrence, if still within the treatment
                val tomorrowDailyMillis: Long = ts0000 + currentReminder.dailyMillis + DateUtils.DAY_IN_MILLIS
                if (tomorrowDailyMillis <= endDayLastHourMillis && (nextReminderMillis == 0L || tomorrowDailyMillis < nextReminderMillis)) {
                    nextReminderMillis = tomorrowDailyMillis
                }

            }
            // The chosen time's UTC wall-clock fields (year, day of year, hour, minute) are copied
            // into a local calendar. Example: in UTC+2, 08:00 UTC becomes 08:00 local, which is
            // 06:00 UTC. Seconds and milliseconds keep the current time's values.
            if (nextReminderMillis > 0) {
                val nextLocalCal = Calendar.getInstance()

                val nextUtcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
                nextUtcCal.timeInMillis = nextReminderMillis

                nextLocalCal.set(Calendar.YEAR, nextUtcCal.get(Calendar.YEAR))
                nextLocalCal.set(Calendar.DAY_OF_YEAR, nextUtcCal.get(Calendar.DAY_OF_YEAR))
                nextLocalCal.set(Calendar.HOUR_OF_DAY, nextUtcCal.get(Calendar.HOUR_OF_DAY))
                nextLocalCal.set(Calendar.MINUTE, nextUtcCal.get(Calendar.MINUTE))


                val localMillis = nextLocalCal.timeInMillis
                // Two alarms are set: one at the local wall-clock time and one at the UTC instant.
                // Different actions keep them as separate PendingIntents.
                setAlarmAtGivenMillis(context, context.getString(R.string.treatment_utc_reminder_intent_action_key), localMillis)
                setAlarmAtGivenMillis(context, context.getString(R.string.treatment_reminder_intent_action_key), nextReminderMillis)
            }

            // A stored questionnaire time is kept while it is still in the future. Otherwise it is
            // reset to now plus 4 days when treatments are pending, or now plus 30 days when none
            // are, and saved.
            var qScheduleTimestamp = pjm.readNextPeriodicQuestionnaireRequestTimestampFromSettings()
            // Set Questionnaire

            val numberOfDays = if( pjm.pendingTreatmentsCount() > 0) { 4 } else { 30 }
            if (qScheduleTimestamp < now){
                // if we have pending treatments : request next 4 days
                // otherwise request after 30 days
                qScheduleTimestamp = now + DateUtils.DAY_IN_MILLIS * numberOfDays
                pjm.setNextPeriodicQuestionnaireRequestTimestampInSettings(qScheduleTimestamp)
            }
            // The questionnaire alarm is always replaced, so each scan leaves exactly one alarm
            // for it at the stored time.
            cancelAlarm(context, context.getString(R.string.questionnaire_reminder_intent_action_key))
            setAlarmAtGivenMillis(context, context.getString(R.string.questionnaire_reminder_intent_action_key), qScheduleTimestamp)


            return nextReminderMillis
        }

        /**
         * Request code 0 means alarms are told apart only by action. With FLAG_UPDATE_CURRENT, a
         * repeated action reuses the existing PendingIntent and overwrites its SBMMillis. API 31+
         * requires a mutability flag to be given explicitly.
         */
        private fun getPendingIntent(context: Context, actionString: String, timeToTriggerMillis: Long) : PendingIntent {
            // Intent to be launched after TriggerTime
            val intent = Intent(context, NotificationBroadcastReceiver::class.java)
            intent.action = actionString
            intent.putExtra("SBMMillis", timeToTriggerMillis)

            var pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) { // for 31+
                pendingIntentFlag = pendingIntentFlag or PendingIntent.FLAG_MUTABLE
            }

            return PendingIntent.getBroadcast( context, 0, intent, pendingIntentFlag)
        }

        /**
         * On API 23+, setExactAndAllowWhileIdle lets the alarm fire during Doze; older versions
         * use plain set. RTC_WAKEUP takes wall-clock epoch millis and wakes the device.
         */
        private fun setAlarmAtGivenMillis(context: Context, actionString: String, timeToTriggerMillis: Long){

            val pendingIntent = getPendingIntent(context, actionString, timeToTriggerMillis)

            // Schedule execution of Pending Intent at TriggerTime
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                alarmManager.canScheduleExactAlarms()
            }
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeToTriggerMillis, pendingIntent)
            }else{
                alarmManager.set(AlarmManager.RTC_WAKEUP, timeToTriggerMillis, pendingIntent)
            }
        }

        private fun cancelAlarm(context: Context, actionString: String) {

            // The 0L millis does not affect matching, because extras are not compared when the
            // PendingIntent is looked up.
            val pendingIntent = getPendingIntent(context, actionString, 0L)
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pendingIntent)

        }

        //To show a notification with specified title and text
        fun show(context: Context, title: String, text: String, extraName: String, extraValue: String) {
            val manager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Without an extra (boot, no action) the notification opens the main screen.
            var intent = Intent(context, MainActivity::class.java)
            if(extraName == "SBMPeriodicQuestionnaire") {
                intent = Intent(context, QuestionnaireActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.putExtra("SBMQuestionnaireType", 2)
            } else if(extraName == "SBMTreatmentGuid") {
                intent = Intent(context, TreatmentSetupActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }

            intent.putExtra(extraName, extraValue)

            // API 31+ requires a mutability flag, and the notification's intent is never changed
            // after it is built.
            val immutableFlag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0

            // The request code follows the extra's value, so notifications for different
            // treatments keep their own PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras of
            // one that is shared.
            val pending =
                PendingIntent.getActivity(
                    context,
                    extraValue.hashCode(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or immutableFlag
                )
            // On API 26+ the channel is created on every call. Creating a channel whose id already
            // exists does not change its importance, so user changes to the channel survive.
            var builder: Notification.Builder?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel =
                    NotificationChannel(channelID, description, NotificationManager.IMPORTANCE_HIGH)
                notificationChannel.enableLights(true)
                notificationChannel.lightColor = context.getColor(R.color.colorPrimary)
                notificationChannel.enableVibration(true)
                manager.createNotificationChannel(notificationChannel)
                builder = Notification.Builder(context, channelID)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.mipmap.notification_icon)
                    .setLargeIcon(
                        BitmapFactory.decodeResource(
                            context.resources,
                            R.mipmap.ic_launcher
                        )
                    )
                    .setContentIntent(pending)
                    .setAutoCancel(true)
            } else {
                builder = Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.mipmap.notification_icon)
                    .setLargeIcon(
                        BitmapFactory.decodeResource(
                            context.resources,
                            R.mipmap.ic_launcher
                        )
                    )
                    .setContentIntent(pending)
                    .setAutoCancel(true)
            }
            // A random id in [1000000, 2000000) makes each call post a separate notification
            // instead of replacing an earlier one. Two calls drawing the same id would replace
            // each other.
            val notificationId: Int = Random.nextInt(1000000, 2000000)
            manager.notify(notificationId, builder.build())
        }
    }

}
