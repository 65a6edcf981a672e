/*
 * Runs a step-by-step questionnaire in one activity: type 1 has five scored steps (0 to 4), and
 * type 2 is a periodic set of up to eight steps (0 to 7) that can end after step 1. Each step is
 * drawn from code into mainLayout by first clearing it and then posting a delayed rebuild, which
 * adds the question text, answer rows or a vertical seek bar, and a Next button. The current
 * selection is kept only in the views (tick images, bold text, seek bar tags) and is read back by
 * getActualAnswer. Pressing Next stores that selection in answers under "Q<step>", advances
 * actualStep and triggers the next rebuild. Once actualStep passes the last question, a result
 * screen scores the answers, saves them under a per-session UUID when a guid is stored, and offers
 * follow-up buttons. Back and Up move one step back and rebuild.
 */
package com.zalvator.dryeyefollowup

import android.content.Intent
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar

import kotlinx.android.synthetic.main.activity_questionnaire.*

import java.util.UUID

/**
 * All questionnaire state lives in the fields below plus the views of mainLayout. A step's
 * selection exists only in its views until Next copies it into answers, so every rebuild must
 * restore the views from answers.
 */
class QuestionnaireActivity : AppCompatActivity() {

    /**
     * Points at the Next button of the step on screen, or at the button reused by the result
     * screens; clearScreen resets it to null so callbacks never reach a removed button.
     */
    private var nextButton : AppCompatButton? = null
    /**
     * Index of the step on screen. Next raises it; Back and Up lower it. Values past the last
     * question select a result screen, for example 5 for type 1, or 8 (or 2 after Q0 = A0) for
     * type 2.
     */
    private var actualStep = 0
    /**
     * Questionnaire kind taken from the launching intent. Only 1 and 2 have screens; 0 means the
     * extra was missing.
     */
    private var selectedQuestionnaireTypeValue = 0
    /**
     * Set by the question setup methods. When true, tapping a row toggles it; when false, the
     * tapped row replaces the previous choice. Seek bar steps leave this at the value of the step
     * built before them.
     */
    private var isActualStepMultipleSelection = false
    /**
     * When true, Next stays disabled until getActualAnswer returns a non-empty string; when false,
     * Next is always enabled.
     */
    private var isActualStepMustSelection = false
    /**
     * The seek bar block is inflated once and reused for steps 2, 3 and 5 of type 2. Re-adding it
     * works only because clearScreen has detached it from mainLayout first; adding a view that
     * still has a parent throws.
     */
    private var verticalSeekBarLinearLayout : LinearLayout? = null
    /**
     * Key of the current step in answers, built as "Q" plus the step number, for example "Q3" at
     * step 3.
     */
    private var actualStepKey: String = ""
    /**
     * Holds one entry per answered step. A single choice is stored like "A2", several choices are
     * concatenated in row order like "A0A2", and a seek bar value is stored like "S12". HashMap
     * iteration order is not the question order, and the result screens and the saved string
     * follow that iteration order.
     */
    private var answers : HashMap<String, String> = HashMap()
    /**
     * Generated once per onCreate. saveCurrentResult replaces any stored result with this id, so
     * showing the results again in the same session updates the one record instead of adding a
     * second.
     */
    private var randomUUIDString : String = ""
    /**
     * Created on the main thread, so the posted rebuilds run there.
     */
    private val stepHandler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The manager gets null here because mainLayout only exists after setContentView. A
        // non-empty pass code string counts as enabled.
        val passIsEnabled: Boolean = PzJsonManager(null, this).readPassCodeFromSettings().length > 0

        if (passIsEnabled) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }

        // FLAG_SECURE keeps the window out of screenshots and screen recordings; this call applies
        // it on every start, whatever the pass code check found.
        window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        setContentView(R.layout.activity_questionnaire)
        // From here on the manager can use mainLayout, which Snackbar and similar calls need as an
        // anchor view.
        val pzJsonManager = PzJsonManager(mainLayout, this)

        val bundle = intent.extras
        // A missing bundle or key falls back to 0.
        selectedQuestionnaireTypeValue = bundle?.getInt("SBMQuestionnaireType") ?: 0

        // finish() does not leave onCreate, so the code below still runs and posts the first step
        // before the activity closes.
        if (selectedQuestionnaireTypeValue == 0) {
            finish()
        }

        // A non-empty guid is treated as a logged-in user. It also decides whether answers are
        // saved and uploaded and which buttons the DEQ5 result offers.
        val guid: String = pzJsonManager.readGuidFromSettings()
        val isLoggedIn: Boolean = guid.isNotEmpty()
        if (isLoggedIn) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
            bottomNavigation.visibility = View.GONE
            // The download callback is empty, so nothing on this screen waits for or reacts to the
            // download.
            pzJsonManager.downloadPzJsonFromServer(guid, {

            })
        }
        else {
            // The DEQ5 item is selected before the listener is installed, so this call does not
            // close the activity through the listener below.
            bottomNavigation.setSelectedItemId(R.id.pageDEQ5)
            // Each tab other than DEQ5 closes the activity with its own result code:
            // RESULT_FIRST_USER for pageStore, 3 for pageRegister and RESULT_CANCELED for
            // pageArticles. The caller tells the tabs apart by that code alone.
            // overridePendingTransition(0, 0) removes the closing animation, and any other item is
            // consumed without action.
            bottomNavigation.setOnNavigationItemSelectedListener { item -> when (item.itemId) {
                R.id.pageStore -> {
                    setResult(RESULT_FIRST_USER, Intent())
                    finish()
                    overridePendingTransition(0, 0)
                    true
                }
                R.id.pageRegister -> {
                    setResult(3, Intent())
                    finish()
                    overridePendingTransition(0, 0)
                    true
                }
                R.id.pageArticles -> {
                    setResult(RESULT_CANCELED, Intent())
                    finish()
                    overridePendingTransition(0, 0)
                    true
                }
                else -> true
            }}
        }

        // A new id is made per activity instance, so each run of the questionnaire is saved as its
        // own result.
        randomUUIDString = UUID.randomUUID().toString()
        actualStepLayout()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_questionnaire, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_exit -> {
                // These conditions match the dispatch in actualStepLayoutApply. For example, type
                // 2 with Q0 = "A0" at step 2 counts as showing results, as does type 2 at step 8
                // or type 1 at step 5.
                val deq5ResultsIsShowing: Boolean = selectedQuestionnaireTypeValue == 1 && actualStep > 4
                val periodicResultsIsShowing: Boolean = selectedQuestionnaireTypeValue == 2 && ((answers["Q0"] == "A0" && actualStep > 1) || actualStep > 7)
                val resultsIsShowing: Boolean = deq5ResultsIsShowing || periodicResultsIsShowing

                // On a result screen the answers have already been saved, so the activity closes
                // without asking. Before that, a confirmation dialog guards against losing a
                // questionnaire that is only partly filled in.
                if (resultsIsShowing) {
                    finish()
                }
                else {
                    val confirmDialog : AlertDialog = AlertDialog.Builder(this).
                    setTitle(resources.getString(R.string.confirm))
                        .setMessage(resources.getString(R.string.questionnaire_close_question))
                        .setPositiveButton(resources.getString(R.string.yes), { dialog, _ ->
                            finish()
                            dialog.dismiss()
                        })
                        .setNegativeButton(resources.getString(R.string.no), { dialog, _ ->
                            dialog.dismiss()
                        })
                        .create()

                    confirmDialog.show()
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Empties the step area before a rebuild. Removing all views also detaches the reused seek bar
     * block, and the scroll is sent back to the top.
     */
    private fun clearScreen()
    {
        nextButton = null
        mainLayout.removeAllViews()
        mainLayout.invalidate()
        mainLayout.forceLayout()
        mainScrollLayout.fullScroll(ScrollView.FOCUS_UP)
    }

    private fun actualStepLayout() {
        clearScreen()
        // The rebuild is posted 100 ms after the screen is cleared and runs on the main looper, so
        // a step is never drawn on top of the previous one. A rebuild still pending is dropped.
        stepHandler.removeCallbacksAndMessages(null)
        stepHandler.postDelayed({ actualStepLayoutApply() }, 100)
    }

    private fun actualStepLayoutApply() {
        // Type 1 shows questions for steps 0 to 4 and the score from step 5 on.
        if (selectedQuestionnaireTypeValue == 1) {
            if (actualStep > 4) {
                deq5ResultLayout()
                return
            }
            else {
                deq5QuestionSetup()
            }
        }

        // Type 2 ends early when Q0 was answered with row A0: the results appear at step 2, after
        // only Q0 and Q1. Otherwise the results appear after step 7.
        if (selectedQuestionnaireTypeValue == 2) {
            if (answers["Q0"] == "A0" && actualStep > 1) {
                periodicResultLayout()
                return
            }

            if (actualStep > 7) {
                periodicResultLayout()
                return
            }
            else {
                periodicQuestionSetup()
            }
        }

        // The Next button is added after the question views, so it sits at the bottom of the
        // scroll area.
        addNextButton()
        val resultsWillBeSend = PzJsonManager(mainLayout, this).readGuidFromSettings().isNotEmpty()
        // The notice that answers will be sent appears only on the first step, and only when a
        // guid is stored.
        if (actualStep == 0 && resultsWillBeSend)
        {
            addTextView(resources.getString(R.string.questions_will_be_sent), true)
        }
        // The rows were already ticked from answers, so a step revisited through Back gets Next
        // enabled when a stored answer exists.
        checkNextButtonEnabled()
    }

    private fun deq5ResultLayout() {
        // Hides the Up arrow on the score screen; onBackPressed also ignores Back here, so the
        // only way out is the menu or a follow-up button.
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        // Saving comes before clearScreen because the answers are already in the map; the views
        // are not needed for this.
        saveCurrentResult()
        clearScreen()

        var result = 0

            // Each answer "A<n>" adds n, and any other value adds 0. Steps 0, 2 and 4 offer A0 to
            // A4 and steps 1 and 3 offer A0 to A5, so the total lies between 0 and 22. For
            // example, A2, A1, A3, A0 and A4 give 10.
            for((_, value) in answers) {
                if (value == "A0") {
                    result += 0
                }
                if (value == "A1") {
                    result += 1
                }
                if (value == "A2") {
                    result += 2
                }
                if (value == "A3") {
                    result += 3
                }
                if (value == "A4") {
                    result += 4
                }
                if (value == "A5") {
                    result += 5
                }
        }

        addTextView(resources.getString(R.string.deq5_test_result) + ": " + result, false)
        addSeparator()

        val scoreIndicator = ExamsValueIndicator(this, null)
        // The indicator is 320 dp square, scaled by the system display density. The same density
        // scaling is used for every size in this class.
        val params = LinearLayout.LayoutParams((Resources.getSystem().displayMetrics.density * 320).toInt(), (Resources.getSystem().displayMetrics.density * 320).toInt())
        params.gravity = Gravity.CENTER
        params.setMargins((Resources.getSystem().displayMetrics.density * 10).toInt(), (Resources.getSystem().displayMetrics.density * 10).toInt(), (Resources.getSystem().displayMetrics.density * 10).toInt(), (Resources.getSystem().displayMetrics.density * 10).toInt())
        scoreIndicator.setLayoutParams(params)
        // A score of 0 is passed on as 0.1; any positive score is passed unchanged.
        scoreIndicator.setValue(if (result > 0) { result.toDouble() } else { 0.1 }, 10001)
        mainLayout.addView(scoreIndicator)

        addSeparator()
        // Three bands choose the advice: 13 to 22 and 7 to 12 each show two advice texts and a
        // follow-up button, and 0 to 6 shows a single text with no button. A user with a stored
        // guid gets the contact-doctor button; any other user gets the find-specialist button.
        if (result in 13..22) {
            addTextView(resources.getString(R.string.deq5_test_result_2), true, Gravity.START)
            addTextView(resources.getString(R.string.deq5_test_result_3), true, Gravity.START)
            addTextView(resources.getString(R.string.deq5_test_result_4), true, Gravity.START)
            val registered: Boolean = PzJsonManager(mainLayout, this).readGuidFromSettings().isNotEmpty()
            if (registered) {
                addTextView(resources.getString(R.string.deq5_test_result_5), true, Gravity.START)
                addContactDoctorButton()
            }
            else {
                addTextView(resources.getString(R.string.deq5_test_result_6), true, Gravity.START)
                addFindSpecialistButton()
            }
        }
        else if (result in 7..12) {
            addTextView(resources.getString(R.string.deq5_test_result_1), true, Gravity.START)
            addTextView(resources.getString(R.string.deq5_test_result_3), true, Gravity.START)
            addTextView(resources.getString(R.string.deq5_test_result_4), true, Gravity.START)
            val registered: Boolean = PzJsonManager(mainLayout, this).readGuidFromSettings().isNotEmpty()
            if (registered) {
                addTextView(resources.getString(R.string.deq5_test_result_5), true, Gravity.START)
                addContactDoctorButton()
            }
            else {
                addTextView(resources.getString(R.string.deq5_test_result_6), true, Gravity.START)
                addFindSpecialistButton()
            }
        }
        else {
            addTextView(resources.getString(R.string.deq5_test_result_0), true, Gravity.START)
        }
    }

    /**
     * Shows the outcome of the periodic questionnaire, saves it, and schedules the next request.
     */
    private fun periodicResultLayout() {

        saveCurrentResult()
        val pzJsonManager = PzJsonManager(mainLayout, this)
        val now = pzJsonManager.getMillisNow()
        // The next request time is 4 days ahead while pending treatments exist, and 30 days ahead
        // otherwise. That is 345,600,000 ms or 2,592,000,000 ms; the second value exceeds the Int
        // range, which is why the arithmetic starts from a Long literal.
        if (pzJsonManager.pendingTreatmentsCount() > 0) {
            pzJsonManager.setNextPeriodicQuestionnaireRequestTimestampInSettings(now + 4L * 24 * 60 * 60 * 1000)
        } else {
            pzJsonManager.setNextPeriodicQuestionnaireRequestTimestampInSettings(now + 30L * 24 * 60 * 60 * 1000)
        }
        // Reminders are rescanned with the same now value that was just used to set the next
        // request time.
        MainActivity.ShowNotificationManager.scanReminders(this, now)

        clearScreen()

        var countAnsweredProblems = 0
        var answeredWithQ0A1 = false
        var resultText = ""
        // Each matching answer adds one text view, in HashMap order. Q1 = A1 counts as a problem.
        // Seek values for Q2, Q3 and Q5 count unless they are S0 or S1. Each of A0, A1 and A2
        // found in a multiple answer for Q6 adds its own text. Q4 and Q7 are stored but add
        // nothing here.
        for((key, value) in answers) {
            resultText += key + " = " + value + "\n"

            if (key == "Q1" && value == "A1") {
                addTextView(resources.getString(R.string.periodic_questions_answer_a), true)
                countAnsweredProblems += 1
            }
            if (key == "Q2" && value != "S0" && value != "S1") {
                addTextView(resources.getString(R.string.periodic_questions_answer_b), true)
                countAnsweredProblems += 1
            }
            if (key == "Q3" && value != "S0" && value != "S1") {
                addTextView(resources.getString(R.string.periodic_questions_answer_c), true)
                countAnsweredProblems += 1
            }
            if (key == "Q5" && value != "S0" && value != "S1") {
                addTextView(resources.getString(R.string.periodic_questions_answer_d), true)
                countAnsweredProblems += 1
            }
            if (key == "Q6") {
                // contains works on concatenated answers such as "A0A2" because every answer tag
                // is "A" plus a single digit, so no tag is part of another.
                if (value.isNotEmpty()) {
                    if (value.contains("A0")) {
                        addTextView(resources.getString(R.string.periodic_questions_answer_e), true)
                        countAnsweredProblems += 1
                    }
                    if (value.contains("A1")) {
                        addTextView(resources.getString(R.string.periodic_questions_answer_f), true)
                        countAnsweredProblems += 1
                    }
                    if (value.contains("A2")) {
                        addTextView(resources.getString(R.string.periodic_questions_answer_g), true)
                        countAnsweredProblems += 1
                    }
                }
            }
            if (key == "Q0" && value == "A1") {
                answeredWithQ0A1 = true
            }
        }

        // Q0 = A1 always leads to the contact-doctor button. The all-ok text appears only when
        // that branch is not taken and no answer counted as a problem.
        if (answeredWithQ0A1) {
            addSeparator()
            addTextView(resources.getString(R.string.periodic_questions_answer_h), false)
            addContactDoctorButton()
        }
        else {
            if (countAnsweredProblems == 0) {
                addTextView(resources.getString(R.string.periodic_questions_answer_all_ok), true)
            }
        }

    }

    /**
     * Builds a standard Next button and then replaces its text and listener, so the follow-up
     * button has the same size and position as Next.
     */
    private fun addContactDoctorButton() {
        addNextButton()
        nextButton?.text = resources.getString(R.string.periodic_questions_contact_doctor)
        nextButton?.isEnabled = true
        nextButton?.setOnClickListener {
            val reqContactActivityIntent = Intent(this, RequestContactActivity::class.java)
            // FLAG_ACTIVITY_NO_HISTORY keeps the contact screen out of the back stack once the
            // user leaves it, and this activity finishes right after starting it.
            reqContactActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
            startActivity(reqContactActivityIntent)
            finish()
        }
    }

    private fun addFindSpecialistButton() {
        addNextButton()
        nextButton?.text = resources.getString(R.string.periodic_questions_find_specialist)
        nextButton?.isEnabled = true
        nextButton?.setOnClickListener {
            // Uses the same result code as the pageStore tab, so the caller reacts as if that tab
            // had been chosen.
            setResult(RESULT_FIRST_USER, Intent())
            finish()
            overridePendingTransition(0, 0)
        }
    }

    /**
     * Does nothing without a stored guid. With one, it stores the answers as "Q0=A1|Q1=S4|" (each
     * pair ends with "|", in HashMap order), replaces this session's earlier entry, and uploads.
     */
    private fun saveCurrentResult() {
        val pzJsonManager = PzJsonManager(mainLayout, this)
        val guid: String = pzJsonManager.readGuidFromSettings()
        if (guid.isEmpty()) return
        var answersString = ""
        for((key, value) in answers) {
            answersString += key + "=" + value + "|"
        }
        val qrArray = ArrayList(pzJsonManager.getQuestionnaireResultFromOutputJson())
        var i = 0
        // The index advances only when nothing was removed, because removeAt shifts the next
        // element into position i.
        while (i < qrArray.size) {
            if (qrArray[i].guid == randomUUIDString) {
                qrArray.removeAt(i)
            }
            else {
                ++i
            }
        }
        // The questionnaire type is stored as a Long, and the timestamp is taken at save time, so
        // a repeated save in the same session also updates the time.
        val qr = SBMQuestionnaireResult(randomUUIDString, selectedQuestionnaireTypeValue.toLong(), pzJsonManager.getMillisNow(), answersString)
        qrArray.add(qr)
        pzJsonManager.setQuestionnaireResultToOutputJson(qrArray)
        pzJsonManager.uploadOutputJsonToServer()

        Snackbar.make(mainLayout, "Saved", Snackbar.LENGTH_LONG)
            .setAction("Action", null).show()
    }

    private fun periodicQuestionSetup() {
        supportActionBar!!.setTitle(resources.getString(R.string.periodic_questions_title))

        // Each step's key is fixed here before its answer rows are built, because addAnswer and
        // addVerticalSeekBar restore their state from answers under this key.
        actualStepKey = "Q" + Integer.toString(actualStep)
        if (actualStep == 0)
        {
            addTextView(resources.getString(R.string.periodic_questions_s0), false)
            addSeparator()
            answersYesNo()
            isActualStepMultipleSelection = false
            isActualStepMustSelection = true
        }
        if (actualStep == 1)
        {
            addTextView(resources.getString(R.string.periodic_questions_s1), false)
            addSeparator()
            answersYesNo()
            isActualStepMultipleSelection = false
            isActualStepMustSelection = true
        }
        if (actualStep == 2)
        {
            addTextView(resources.getString(R.string.periodic_questions_s2), false)
            // The eight labels fill the left and right text views at the four marked positions of
            // the seek bar block, in the order left0, right0, left5, right5, left9, right9,
            // left10, right10.
            addVerticalSeekBar(
                "20",
                resources.getString(R.string.periodic_questions_cigarettes_20), "10", "", "2",
                resources.getString(R.string.periodic_questions_cigarettes_2), "0",
                resources.getString(R.string.periodic_questions_cigarettes_0))
            // A seek bar step needs a value, which exists only once the bar has been touched or a
            // stored value was restored.
            isActualStepMustSelection = true
        }
        if (actualStep == 3)
        {
            addTextView(resources.getString(R.string.periodic_questions_s3), false)
            addVerticalSeekBar(
                "24",
                resources.getString(R.string.periodic_questions_hours_20), "12", "", "2",
                resources.getString(R.string.periodic_questions_hours_2), "0",
                resources.getString(R.string.periodic_questions_hours_0))
            isActualStepMustSelection = true
        }
        if (actualStep == 4)
        {
            addTextView(resources.getString(R.string.periodic_questions_s4), false)
            addSeparator()
            addAnswer("A0", resources.getString(R.string.periodic_questions_a40))
            addAnswer("A1", resources.getString(R.string.periodic_questions_a41))
            addAnswer("A2", resources.getString(R.string.periodic_questions_a42))
            addAnswer("A3", resources.getString(R.string.periodic_questions_a43))
            addAnswer("A4", resources.getString(R.string.periodic_questions_a44))
            addAnswer("A5", resources.getString(R.string.periodic_questions_a45))
            addAnswer("A6", resources.getString(R.string.periodic_questions_a46))
            // Multi-select steps 4, 6 and 7 allow Next with nothing ticked; the empty answer is
            // then stored as "".
            isActualStepMultipleSelection = true
            isActualStepMustSelection = false
        }
        if (actualStep == 5)
        {
            addTextView(resources.getString(R.string.periodic_questions_s5), false)
            addVerticalSeekBar(
                "24",
                resources.getString(R.string.periodic_questions_hours_20), "12", "", "2",
                resources.getString(R.string.periodic_questions_hours_2), "0",
                resources.getString(R.string.periodic_questions_hours_0))
            isActualStepMustSelection = true
        }
        if (actualStep == 6)
        {
            addTextView(resources.getString(R.string.periodic_questions_s6), false)
            addSeparator()
            addAnswer("A0", resources.getString(R.string.periodic_questions_a60))
            addAnswer("A1", resources.getString(R.string.periodic_questions_a61))
            addAnswer("A2", resources.getString(R.string.periodic_questions_a62))
            isActualStepMultipleSelection = true
            isActualStepMustSelection = false
        }
        if (actualStep == 7)
        {
            addTextView(resources.getString(R.string.periodic_questions_s7), false)
            addSeparator()
            addAnswer("A0", resources.getString(R.string.periodic_questions_a70))
            addAnswer("A1", resources.getString(R.string.periodic_questions_a71))
            addAnswer("A2", resources.getString(R.string.periodic_questions_a72))
            addAnswer("A3", resources.getString(R.string.periodic_questions_a73))
            addAnswer("A4", resources.getString(R.string.periodic_questions_a74))
            addAnswer("A5", resources.getString(R.string.periodic_questions_a75))
            addAnswer("A6", resources.getString(R.string.periodic_questions_a76))
            addAnswer("A7", resources.getString(R.string.periodic_questions_a77))
            isActualStepMultipleSelection = true
            isActualStepMustSelection = false
        }
    }

    private fun deq5QuestionSetup() {
        supportActionBar!!.setTitle(resources.getString(R.string.deq5_title))

        actualStepKey = "Q" + Integer.toString(actualStep)
        if (actualStep == 0)
        {
            addTextView(resources.getString(R.string.deq5_s0) + "\n\n" + resources.getString(R.string.deq5_q0), false)
        }
        if (actualStep == 1)
        {
            addTextView(resources.getString(R.string.deq5_q1), false)
        }
        if (actualStep == 2)
        {
            addTextView(resources.getString(R.string.deq5_s1) + "\n\n" + resources.getString(R.string.deq5_q2), false)
        }
        if (actualStep == 3)
        {
            addTextView(resources.getString(R.string.deq5_q3), false)
        }
        if (actualStep == 4)
        {
            addTextView(resources.getString(R.string.deq5_s2) + "\n\n" + resources.getString(R.string.deq5_q4), false)
        }
        addSeparator()
        // Odd steps (1 and 3) use the six-answer group A0 to A5, and even steps (0, 2 and 4) use
        // the five-answer group A0 to A4. This is what sets the maximum total of 22 in
        // deq5ResultLayout.
        if (actualStep % 2 > 0)
        {
            deq5AnswersGroup1()
        }
        else
        {
            deq5AnswersGroup0()
        }
        isActualStepMultipleSelection = false
        isActualStepMustSelection = true
    }

    private fun answersYesNo() {
        addAnswer("A0", resources.getString(R.string.periodic_questions_ay))
        addAnswer("A1", resources.getString(R.string.periodic_questions_an))
    }

    private fun deq5AnswersGroup0() {
        addAnswer("A0", resources.getString(R.string.deq5_a00))
        addAnswer("A1", resources.getString(R.string.deq5_a01))
        addAnswer("A2", resources.getString(R.string.deq5_a02))
        addAnswer("A3", resources.getString(R.string.deq5_a03))
        addAnswer("A4", resources.getString(R.string.deq5_a04))
    }

    private fun deq5AnswersGroup1() {
        addAnswer("A0", resources.getString(R.string.deq5_a10))
        addAnswer("A1", resources.getString(R.string.deq5_a11))
        addAnswer("A2", resources.getString(R.string.deq5_a12))
        addAnswer("A3", resources.getString(R.string.deq5_a13))
        addAnswer("A4", resources.getString(R.string.deq5_a14))
        addAnswer("A5", resources.getString(R.string.deq5_a15))
    }

    /**
     * Fills the reused seek bar block with labels, restores its value from answers and wires its
     * listeners, then adds it to mainLayout. The SeekBar is searched for among the children of
     * ConstraintLayout children, and the labels among the children of LinearLayout children,
     * matched by id.
     */
    private fun addVerticalSeekBar(left0String: String, right0String: String, left5String: String, right5String: String, left9String: String, right9String: String, left10String: String, right10String: String) {
        var verticalSeekBar : SeekBar? = null

        if (verticalSeekBarLinearLayout == null) {
            verticalSeekBarLinearLayout = layoutInflater.inflate(R.layout.layout_vertical_seek, null) as? LinearLayout
        }

        verticalSeekBarLinearLayout?.let { linearLayout ->
            for (r in 0..linearLayout.childCount) {
                val view = linearLayout.getChildAt(r) as? ConstraintLayout
                if (view != null) {
                    for (k in 0..view.childCount) {
                        when (val v = view.getChildAt(k)) {
                            is SeekBar -> {
                                verticalSeekBar = v
                                // An empty tag means not yet chosen, and getActualAnswer ignores
                                // the bar until the tag becomes "SET". The tag is reset on every
                                // build because the same SeekBar instance serves several steps.
                                v.tag = ""
                                var actValue = 0
                                if (answers.containsKey(actualStepKey)) {
                                    // A stored "S12" becomes progress 12 and marks the bar as
                                    // already set, so a revisited step keeps its value and its
                                    // Next stays enabled.
                                    val actValueString = answers[actualStepKey]?.replace("S", "")
                                    if (actValueString != null && actValueString.isNotEmpty()) {
                                        v.tag = "SET"
                                        actValue = actValueString.toInt()
                                    }
                                }
                                // The listener is detached before progress is restored so that the
                                // restore does not fire onProgressChanged, which would mark the
                                // bar as set through the click listener.
                                v.setOnSeekBarChangeListener(null)
                                v.progress = actValue
                                v.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                                        // Any progress change is routed to the click listener,
                                        // which marks the bar as chosen and enables Next.
                                        seekBar?.callOnClick()
                                    }

                                    override fun onStartTrackingTouch(seekBar: SeekBar?) {
                                    }

                                    override fun onStopTrackingTouch(seekBar: SeekBar?) {
                                    }

                                })
                                v.setOnTouchListener(object: View.OnTouchListener {
                                    override fun onTouch(p0: View?, p1: MotionEvent?): Boolean {
                                        p0?.callOnClick()
                                        // Returning false lets the SeekBar still handle the touch
                                        // itself, so dragging works while the touch also counts as
                                        // a choice.
                                        return false
                                    }
                                })
                                v.setOnClickListener {
                                    v.tag = "SET"
                                    // Enables Next directly instead of calling
                                    // checkNextButtonEnabled, because a touched bar always has a
                                    // value.
                                    nextButton?.isEnabled = true
                                    v.invalidate()
                                    v.forceLayout()
                                }
                                v.invalidate()
                            }
                        }
                    }
                }
                val view2 = linearLayout.getChildAt(r) as? LinearLayout
                if (view2 != null) {
                    for (k in 0..view2.childCount) {
                        val tv = view2.getChildAt(k)
                        if (tv is TextView) {
                            if (tv.id == R.id.leftTextView0) {
                                tv.text = left0String
                            }
                            if (tv.id == R.id.leftTextView5) {
                                tv.text = left5String
                            }
                            if (tv.id == R.id.leftTextView9) {
                                tv.text = left9String
                            }
                            if (tv.id == R.id.leftTextView10) {
                                tv.text = left10String
                            }
                            if (tv.id == R.id.rightTextView0) {
                                tv.text = right0String
                            }
                            if (tv.id == R.id.rightTextView5) {
                                tv.text = right5String
                            }
                            if (tv.id == R.id.rightTextView9) {
                                tv.text = right9String
                            }
                            if (tv.id == R.id.rightTextView10) {
                                tv.text = right10String
                            }
                        }
                    }
                }
            }
        }
        mainLayout.addView(verticalSeekBarLinearLayout)

        verticalSeekBar?.invalidate()
        verticalSeekBar?.forceLayout()
        mainLayout.invalidate()
        mainLayout.forceLayout()
    }

    /**
     * Creates a 160 dp wide button that starts disabled and records it in nextButton. Its action
     * reads the selection from the current views before the step number changes, because the
     * rebuild that follows removes those views.
     */
    private fun addNextButton(){
        val button = AppCompatButton(this)
        val params = LinearLayout.LayoutParams((Resources.getSystem().displayMetrics.density * 160).toInt(), LinearLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        params.setMargins((Resources.getSystem().displayMetrics.density * 10).toInt(), (Resources.getSystem().displayMetrics.density * 10).toInt(), (Resources.getSystem().displayMetrics.density * 10).toInt(), (Resources.getSystem().displayMetrics.density * 10).toInt())
        button.gravity = Gravity.CENTER
        button.layoutParams = params
        button.text = resources.getString(R.string.questions_next)
        button.setOnClickListener {
            answers[actualStepKey] = getActualAnswer()
            actualStep += 1
            actualStepLayout()
        }
        button.isEnabled = false
        mainLayout.addView(button)
        nextButton = button
    }

    /**
     * Called after every build and every row tap. Mandatory steps depend on the views holding a
     * selection; optional steps always allow Next.
     */
    private fun checkNextButtonEnabled() {
        if (isActualStepMustSelection) {
            nextButton?.isEnabled = getActualAnswer().isNotEmpty()
        }
        else {
            nextButton?.isEnabled = true
        }
    }

    /**
     * Adds a full-width text block with 24 sp black text, 10 dp margins and 20/15/20/25 dp
     * padding; usePanelBackground adds the panel drawable behind it.
     */
    private fun addTextView(text: String, usePanelBackground: Boolean = false, textGravity: Int = Gravity.CENTER) {
        val textView = TextView(this)
        if (usePanelBackground) {
            textView.background = ResourcesCompat.getDrawable(resources, R.drawable.text_view_back, null)
        }
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.weight = 1.0f
        params.setMargins((Resources.getSystem().displayMetrics.density * 10).toInt(), (Resources.getSystem().displayMetrics.density * 10).toInt(), (Resources.getSystem().displayMetrics.density * 10).toInt(), (Resources.getSystem().displayMetrics.density * 10).toInt())
        textView.setPadding((Resources.getSystem().displayMetrics.density * 20).toInt(), (Resources.getSystem().displayMetrics.density * 15).toInt(), (Resources.getSystem().displayMetrics.density * 20).toInt(), (Resources.getSystem().displayMetrics.density * 25).toInt())
        textView.layoutParams = params
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        textView.setTextColor(Color.BLACK)
        textView.gravity = textGravity
        textView.text = text
        mainLayout.addView(textView)
    }

    /**
     * Each row is a horizontal LinearLayout with exactly two children, a TextView and an
     * ImageButton, both tagged with the answer letter. selectAnswerWithKey and getActualAnswer
     * find answer rows by that child count and read the choice from the tag.
     */
    private fun addAnswer(letter: String, text: String) {
        val linearLayout = LinearLayout(this)
        linearLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        linearLayout.orientation = LinearLayout.HORIZONTAL
        linearLayout.setOnClickListener {
            selectAnswerWithKey(letter)
        }
        mainLayout.addView(linearLayout)

        val textView = TextView(this)
        val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.weight = 1.0f
        params.setMargins((Resources.getSystem().displayMetrics.density * 10).toInt(), (Resources.getSystem().displayMetrics.density * 10).toInt(), (Resources.getSystem().displayMetrics.density * 10).toInt(), (Resources.getSystem().displayMetrics.density * 10).toInt())
        textView.layoutParams = params
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        textView.setTextColor(Color.BLACK)
        textView.gravity = Gravity.START
        textView.text = text
        textView.tag = letter
        linearLayout.addView(textView)

        val button = ImageButton(this)
        val paramsButton = LinearLayout.LayoutParams((Resources.getSystem().displayMetrics.density * 60).toInt(), (Resources.getSystem().displayMetrics.density * 60).toInt())
        paramsButton.weight = 0.0f
        button.layoutParams = paramsButton
        // The button starts with no image; whether a drawable is present is the selected state
        // that getActualAnswer reads.
        button.setImageDrawable(null)
        button.setBackgroundColor(Color.TRANSPARENT)
        button.tag = letter
        linearLayout.addView(button)

        addSeparator()

        // Restores the selection from answers; contains also covers multi answers such as "A0A2",
        // where both A0 and A2 come back ticked.
        if (answers.containsKey(actualStepKey)) {
            if (answers[actualStepKey]!!.contains(letter)) {
                textView.setTypeface(null, Typeface.BOLD)
                button.setImageResource(R.mipmap.tick)
            }
        }
    }

    /**
     * Changes the tick images and bold text across all answer rows for a tapped letter, then
     * rechecks Next.
     */
    private fun selectAnswerWithKey(letter: String)
    {
        val count = mainLayout.childCount
        for(i in 0 until count) {
            val view = mainLayout.getChildAt(i) as? LinearLayout
            if (view != null) {
                if (view.childCount == 2)
                {
                    for (k in 0 until view.childCount) {

                        val button = view.getChildAt(k) as? ImageButton
                        if (button != null)
                        {
                            if (button.tag as String == letter) {
                                // In single mode the tapped row is ticked and every other row is
                                // cleared; in multi mode only the tapped row flips, from no
                                // drawable to tick or back.
                                if (!isActualStepMultipleSelection) {
                                    button.setImageResource(R.mipmap.tick)
                                }
                                else {
                                    if (button.drawable == null) {
                                        button.setImageResource(R.mipmap.tick)
                                    }
                                    else {
                                        button.setImageBitmap(null)
                                        button.setImageDrawable(null)
                                    }
                                }
                            }
                            else {
                                if (!isActualStepMultipleSelection) {
                                    button.setImageBitmap(null)
                                    button.setImageDrawable(null)
                                }
                            }
                        }

                        val textView = view.getChildAt(k) as? TextView
                        if (textView != null)
                        {
                            if (textView.tag as String == letter) {
                                if (!isActualStepMultipleSelection) {
                                    textView.setTypeface(null, Typeface.BOLD)
                                }
                                else {
                                    // A text view without a typeface counts as not bold, so the
                                    // first tap on it makes it bold.
                                    if (textView.typeface == null || textView.typeface.style != Typeface.BOLD) {
                                        textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD))
                                    }
                                    else {
                                        textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL))
                                    }

                                }
                            }
                            else {
                                if (!isActualStepMultipleSelection) {
                                    textView.setTypeface(null, Typeface.NORMAL)
                                }
                            }
                        }
                    }
                }
            }
        }
        // After a single choice the view scrolls to the bottom so that the Next button below the
        // rows comes into view.
        if (!isActualStepMultipleSelection) {
            mainScrollLayout.fullScroll(ScrollView.FOCUS_DOWN)
        }
        checkNextButtonEnabled()
    }

    /**
     * Builds the current answer from the views. The reused seek bar gives "S" plus its progress,
     * but only once its tag is "SET". For ticked rows, single mode keeps the tag of the last
     * ticked row, and multi mode concatenates tags in row order, so ticked A0 and A2 give "A0A2".
     * Nothing chosen gives "".
     */
    private fun getActualAnswer(): String {
        var ret = ""
        val count = mainLayout.childCount
        for (i in 0 until count) {
            val view = mainLayout.getChildAt(i) as? LinearLayout
            if (view != null) {
                // The seek bar block is recognised by identity with the stored reference, not by
                // its type.
                if (verticalSeekBarLinearLayout != null && verticalSeekBarLinearLayout == view) {
                    verticalSeekBarLinearLayout?.let { linearLayout ->
                        for (r in 0..linearLayout.childCount) {
                            val v = linearLayout.getChildAt(r) as? ConstraintLayout
                            if (v != null) {
                                for (k in 0..v.childCount) {
                                    when (val value = v.getChildAt(k)) {
                                        is SeekBar -> {
                                            if (value.tag == "SET") {
                                                ret += "S" + value.progress
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (view.childCount == 2)
                {
                    for (k in 0 until view.childCount) {
                        val button = view.getChildAt(k) as? ImageButton
                        if (button != null)
                        {
                            if (button.drawable != null) {
                                if (isActualStepMultipleSelection) {
                                    ret += button.tag as? String
                                }
                                else {
                                    ret = button.tag.toString()
                                }
                            }
                        }
                    }
                }
            }
        }
        return ret
    }

    /**
     * Adds a 1 dp light grey line across the full width.
     */
    private fun addSeparator() {
        val view = View(this)
        view.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        view.minimumHeight = (Resources.getSystem().displayMetrics.density * 1).toInt()
        view.setBackgroundColor(Color.rgb(200, 200, 200))
        mainLayout.addView(view)
    }

    override fun onBackPressed() {
        // Back does nothing on the type 1 score screen. On the type 2 result screen it steps back
        // to the last question, and showing the results again overwrites the saved record through
        // the same UUID.
        if (selectedQuestionnaireTypeValue == 1 && actualStep > 4) return
        if (actualStep > 0) {
            actualStep -= 1
            actualStepLayout()
        }
        else {
            val pzJsonManager = PzJsonManager(mainLayout, this)
            val guid: String = pzJsonManager.readGuidFromSettings()
            val registered: Boolean = guid.isNotEmpty()
            // Without a guid, Back on the first step moves the whole task to the background and
            // keeps this activity alive. With a guid, the activity finishes with RESULT_OK and no
            // transition animation.
            if (!registered) {
                moveTaskToBack(true)
            }
            else {
                setResult(RESULT_OK)
                super.onBackPressed()
                super.overridePendingTransition(0, 0)
            }
        }
    }

    /**
     * Up behaves like Back, except that it skips the type 1 score screen guard; the Up arrow is
     * hidden on that screen anyway.
     */
    override fun onSupportNavigateUp(): Boolean {
        if (actualStep > 0) {
            actualStep -= 1
            actualStepLayout()
        }
        else {
            onBackPressed()
        }
        return true
    }
}
