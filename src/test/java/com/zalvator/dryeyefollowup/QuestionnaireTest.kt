/*
 * Drives QuestionnaireActivity by tapping answer rows and moving its slider, then checks the
 * scored summary, what reaches patientFile("output.json"), and what happens on leaving. The extra
 * "SBMQuestionnaireType" picks the questionnaire: 1 for the DEQ-5, 2 for the periodic one. Each
 * result is a string of "Qn=answer" pieces joined by "|". The tests split it, drop empty pieces
 * and sort, so their order does not matter. Sending is asynchronous, so the tests wait until the
 * results array is non-empty before reading it.
 */
package com.zalvator.dryeyefollowup

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

/** The DEQ-5 and the periodic questionnaire. */
class QuestionnaireTest : AppTest() {

    /**
     * Set by open; the main getter looks the layout up again on each use, so it follows the screen
     * after a second open.
     */
    private lateinit var screen: QuestionnaireActivity
    private val main get() = screen.findViewById<LinearLayout>(R.id.mainLayout)

    private fun open(type: Int) {
        // idle() lets the first step finish drawing before views are searched.
        screen = start(QuestionnaireActivity::class.java, Intent().putExtra("SBMQuestionnaireType", type))
        idle()
    }

    /**
     * Next is taken to be the last Button in mainLayout, which holds only while no other Button is
     * added after it.
     */
    private fun nextButton() = views(main, Button::class.java).last()

    /** Picks the answers with these letters, then Next. */
    private fun answer(vararg letters: String) {
        for (letter in letters) {
            // An answer is found by the TextView tagged with its letter, and its parent row is
            // what gets clicked; a missing tag makes first() throw.
            click(views(main, TextView::class.java).first { it.tag == letter }.parent as LinearLayout)
        }
        // With no letters this only checks that Next is already enabled, as for a step whose
        // answer is kept or optional.
        assertTrue(nextButton().isEnabled)
        click(nextButton())
    }

    /** Moves the slider to the position, then Next. */
    private fun slide(position: Int) {
        // Next starts disabled on a slider step. A down touch is sent before the progress is set,
        // so the slider sees a touch and not only a programmatic change.
        assertFalse(nextButton().isEnabled)
        val slider = views(main, SeekBar::class.java).single()
        val t = android.os.SystemClock.uptimeMillis()
        slider.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        slider.progress = position
        click(nextButton())
    }

    private fun serverResults(): List<JSONObject> {
        // Reads the questionnaireResult array that patientFile("output.json") holds after sending.
        val results = JSONObject(patientFile("output.json").readText()).getJSONArray("questionnaireResult")
        return (0 until results.length()).map { results.getJSONObject(it) }
    }

    @Test
    fun deq5ScoresTheAnswersGivesAdviceAndSendsTheResult() {
        register()
        open(1)
        // The first text joins the introduction and the first question with a blank line.
        assertEquals(app.getString(R.string.deq5_s0) + "\n\n" + app.getString(R.string.deq5_q0), texts(main)[0])
        assertTrue(texts(main).contains(app.getString(R.string.questions_will_be_sent)))
        assertFalse(nextButton().isEnabled)
        // The tick marks the one answer picked.
        click(views(main, TextView::class.java).first { it.tag == "A4" }.parent as LinearLayout)
        // A4 and then A2 are clicked; only the row picked last may keep a tick drawable.
        click(views(main, TextView::class.java).first { it.tag == "A2" }.parent as LinearLayout)
        assertEquals(listOf("A2"), views(main, ImageButton::class.java).filter { it.drawable != null }.map { it.tag })
        // A2 is already picked, so this only presses Next. The answers so far are Q0=A2, then
        // Q1=A3 and Q2=A1.
        answer()
        answer("A3")
        answer("A1")
        // Back pressed twice at once goes two steps back and shows that step once.
        screen.onBackPressed()
        screen.onBackPressed()
        idle()
        assertEquals(1, views(main, Button::class.java).size)
        assertEquals(app.getString(R.string.deq5_q1), texts(main)[0])
        // Q1 and Q2 are answered again, then Q3=A2 and Q4=A1.
        answer("A3")
        answer("A1")
        answer("A2")
        answer("A1")
        val result = texts(main)
        // The expected score matches the sum of the answer digits: 2 + 3 + 1 + 2 + 1 = 9.
        assertEquals(app.getString(R.string.deq5_test_result) + ": 9", result[0])
        assertTrue(result.contains("9"))
        // For a score of 9 the advice texts 1, 3, 4 and 5 are expected. They are looked up by
        // resource name, and an unknown name would give id 0, on which getString throws.
        assertTrue(result.containsAll(listOf(1, 3, 4, 5).map { app.getString(app.resources.getIdentifier("deq5_test_result_$it", "string", app.packageName)) }))
        waitUntil { serverResults().isNotEmpty() }
        assertEquals(1, serverResults()[0].getInt("type"))
        assertEquals(listOf("Q0=A2", "Q1=A3", "Q2=A1", "Q3=A2", "Q4=A1"), serverResults()[0].getString("result").split("|").filter { it.isNotEmpty() }.sorted())
        // Next on the result step opens RequestContactActivity.
        click(nextButton())
        assertEquals(RequestContactActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun deq5WithoutRegistrationIsNotSentAndPointsToASpecialist() {
        // Privacy is accepted but no patient is registered, so no guid is stored.
        PzJsonManager(null, app).acceptPrivacy()
        open(1)
        answer("A0"); answer("A0"); answer("A0"); answer("A0"); answer("A0")
        assertTrue(texts(main).contains(app.getString(R.string.deq5_test_result_0)))
        // Without registration no output document is written at all.
        assertFalse(appFile(app.getString(R.string.server_output_file_key)).exists())

        open(1)
        answer("A4"); answer("A5"); answer("A4"); answer("A5"); answer("A4")
        // 4 + 5 + 4 + 5 + 4 = 22, which brings advice texts 2 and 6.
        assertEquals(app.getString(R.string.deq5_test_result) + ": 22", texts(main)[0])
        assertTrue(texts(main).containsAll(listOf(app.getString(R.string.deq5_test_result_2), app.getString(R.string.deq5_test_result_6))))
        click(nextButton())
        // Leaving the high-score result returns RESULT_FIRST_USER to the caller.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(screen).resultCode)
    }

    @Test
    fun periodicQuestionnaireStepsSummaryAndNextRequest() {
        register()
        open(2)
        answer("A1")               // eyes not better: every question follows
        answer("A0")               // following the treatment
        slide(5)                   // cigarettes
        slide(0)                   // screen hours
        answer("A0", "A2")         // symptoms, several
        slide(1)                   // contact lens hours
        answer("A1")               // heated rooms
        answer()                   // no medicine: optional
        val summary = texts(main)
        // The contact-doctor line is filtered out before comparing, so only the answer texts b, f
        // and h are checked, in that order.
        assertEquals(listOf(R.string.periodic_questions_answer_b, R.string.periodic_questions_answer_f, R.string.periodic_questions_answer_h).map(app::getString),
            summary.filter { it != app.getString(R.string.periodic_questions_contact_doctor) })
        waitUntil { serverResults().isNotEmpty() }
        val sent = serverResults()[0].getString("result").split("|").filter { it.isNotEmpty() }.sorted()
        // Slider steps are sent as S plus the position, several picked answers run together as
        // "A0A2", and the skipped optional step gives an empty "Q7=".
        assertEquals(listOf("Q0=A1", "Q1=A0", "Q2=S5", "Q3=S0", "Q4=A0A2", "Q5=S1", "Q6=A1", "Q7="), sent)
        assertEquals(2, serverResults()[0].getInt("type"))
        val next = PzJsonManager(null, app).readNextPeriodicQuestionnaireRequestTimestampFromSettings()
        // The next periodic request is set 4 days ahead, with 30 seconds of slack for the time the
        // test itself takes.
        assertTrue(next - PzJsonManager(null, app).getMillisNow() in 4 * 86400000L - 30000..4 * 86400000L)
    }

    @Test
    fun periodicQuestionnaireEndsEarlyWhenTheEyesAreBetterAndAsksBeforeLeaving() {
        register()
        open(2)
        answer("A0")
        // Exit while the questionnaire is unfinished asks first; the question is the second dialog
        // text, and the negative button keeps the screen open.
        assertTrue(screen.onOptionsItemSelected(RoboMenuItem(R.id.action_exit)))
        assertEquals(app.getString(R.string.questionnaire_close_question), dialogTexts()[1])
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(screen.isFinishing)
        // After A0 on the first step, this answer ends the questionnaire with the single summary
        // text a.
        answer("A1")               // not following the treatment
        assertEquals(listOf(app.getString(R.string.periodic_questions_answer_a)), texts(main))
        // Once the summary is shown, exit finishes the screen without asking.
        screen.onOptionsItemSelected(RoboMenuItem(R.id.action_exit))
        assertTrue(screen.isFinishing)
    }
}
