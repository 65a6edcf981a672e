/*
 * Exercises PzJsonManager's rules directly: which stored guid counts, which privacy version counts
 * as accepted, how exam, reminder, contact and questionnaire documents are read and written, when
 * a treatment is complete, and the date patterns. Each test writes preferences or app files first
 * and then asks the manager. The manager getter builds a new manager with no view on every use, so
 * each call reads the stored settings and files afresh rather than any state held from an earlier
 * call.
 */
package com.zalvator.dryeyefollowup

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The storage and date rules of PzJsonManager: patient id, privacy version, documents, treatment end, dates. */
class PzJsonManagerRulesTest : AppTest() {

    /**
     * A getter rather than a stored val, so every use constructs a new PzJsonManager and nothing
     * is carried between calls inside one test.
     */
    private val manager get() = PzJsonManager(null, app)

    /**
     * commit() writes synchronously, so the manager call on the next line already sees the new
     * guid.
     */
    private fun storeGuid(guid: String) = prefs().edit().putString(app.getString(R.string.pz_guid), guid).commit()

    @Test
    fun onlyA36Or38CharacterGuidCountsAndABracedOneSkipsTheLocalDocument() {
        // One character short of GUID is 35 characters, so it is not taken and the read gives an
        // empty string; the braced form adds two characters to make 38, and it is returned as
        // stored.
        storeGuid(GUID.dropLast(1))
        assertEquals("", manager.readGuidFromSettings())
        storeGuid("{$GUID}")
        assertEquals("{$GUID}", manager.readGuidFromSettings())
        var called = false
        // With the braced guid stored, the download callback must stay uncalled and no local
        // document may appear, even after a second of idling.
        manager.downloadJson(2, "{$GUID}") { called = true }
        manager.uploadLocalJsonToServer()
        idle(1000)
        assertFalse(called)
        assertFalse(appFile(app.getString(R.string.server_local_file_key)).exists())
        storeGuid(GUID)
        assertEquals(GUID, manager.readGuidFromSettings())
    }

    @Test
    fun privacyHoldsOnlyForTheCurrentVersion() {
        // Nothing stored is not accepted, and a stored "0" is not the current version either; only
        // acceptPrivacy stores a version that counts.
        assertFalse(manager.isPrivacyAccepted())
        prefs().edit().putString(app.getString(R.string.privacy_version_accepted), "0").commit()
        assertFalse(manager.isPrivacyAccepted())
        manager.acceptPrivacy()
        assertTrue(manager.isPrivacyAccepted())
    }

    @Test
    fun documentsReadWithDefaultsInDateOrderAndWritesKeepTheOtherKeys() {
        // The "bad" entry has unreadable fields and gets the defaults 0, 0.0, 0L and 0. The date
        // "1700000000" is in seconds and becomes 1700000000000 ms. "bad" (date 0) then sorts ahead
        // of "late".
        val exams = manager.getExamsFromInputJson(JSONObject("""{"exams": [
            {"guid": "late", "examType": "2006", "value": "7.5", "date": "1700000000", "eye": "2"},
            {"guid": "bad", "examType": "x", "value": "y"}]}"""))
        assertEquals(listOf(SBMExam("bad", 0, 0.0, 0L, 0), SBMExam("late", 2006, 7.5, 1700000000000L, 2)), exams)

        // A key the manager does not write is planted first, to show that writing reminders merges
        // into the document instead of replacing it.
        appFile(app.getString(R.string.server_local_file_key)).writeText("""{"other": 1}""")
        // 30600000 ms is 8 h 30 min, the daily time; the date is in milliseconds.
        manager.setRemindersToLocalJson(listOf(SBMReminder("r", "t", 30600000L, 1700000000000L)))
        assertEquals(1, JSONObject(appFile(app.getString(R.string.server_local_file_key)).readText()).getInt("other"))
        assertEquals(listOf(SBMReminder("r", "t", 30600000L, 1700000000000L)), manager.getRemindersFromLocalJson())

        // Contact requests and questionnaire results go to the output document and read back
        // equal.
        manager.setContactRequestsToOutputJson(listOf(SBMContactRequest("c", 1, 1700000000000L, "1", "2", "3")))
        manager.setQuestionnaireResultToOutputJson(listOf(SBMQuestionnaireResult("q", 2, 1700000000000L, "Q0=A0|")))
        assertEquals(listOf(SBMContactRequest("c", 1, 1700000000000L, "1", "2", "3")), manager.getContactRequestsFromOutputJson())
        assertEquals(listOf(SBMQuestionnaireResult("q", 2, 1700000000000L, "Q0=A0|")), manager.getQuestionnaireResultFromOutputJson())
    }

    @Test
    fun aTreatmentEndsAfterItsLastRepetitionAndDuration() {
        val now = manager.getMillisNow()
        val day = 86400000L
        // All three start 10 days ago. The expectations fit an end at the last listed repetition
        // plus the duration: 7 + 5 = 12 days is still ahead, 7 + 2 = 9 is past, and with the
        // unreadable list "x" the duration alone, 9 days, is past.
        assertFalse(manager.treatmentCompleted(SBMTreatment(startDateEpochMillis = now - 10 * day, duration = 5, repeated = "1;7")))
        assertTrue(manager.treatmentCompleted(SBMTreatment(startDateEpochMillis = now - 10 * day, duration = 2, repeated = "1;7")))
        assertTrue(manager.treatmentCompleted(SBMTreatment(startDateEpochMillis = now - 10 * day, duration = 9, repeated = "x")))
        // After registration the downloaded data yields exactly one pending treatment.
        register()
        assertEquals(1, manager.pendingTreatmentsCount())
    }

    @Test
    fun theDatePatternWithoutTheYear() {
        // Under the test's default locale the short pattern is M/d/yy, and the year-less form
        // drops the trailing "/yy".
        assertEquals("M/d/yy", manager.getLocalizedDatePattern())
        assertEquals("M/d", manager.getLocalizedDatePatternWithoutYear())
    }
}
