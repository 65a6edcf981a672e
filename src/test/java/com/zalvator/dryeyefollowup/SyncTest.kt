/*
 * Checks what PzJsonManager moves between the app and the patient server. Downloads write the
 * documents and sync the model files. Pending flags turn a download into an upload, and those
 * flags stay set when an upload fails. Server and network errors map to snackbar texts, the
 * company logo is cached, and a new push token is sent. Most steps run asynchronously, so the
 * tests poll with waitUntil on files, preferences or snackbar text instead of checking right after
 * the call.
 */
package com.zalvator.dryeyefollowup

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Patient data sync, the company logo and the push token. */
class SyncTest : AppTest() {

    /**
     * Getters, so each use reads the file names from resources.
     */
    private val localKey get() = app.getString(R.string.server_local_file_key)
    private val outputKey get() = app.getString(R.string.server_output_file_key)

    @Test
    fun downloadWritesTheDocumentsAndSyncsTheStlFiles() {
        // A stray .stl file and a non-model file are planted; after sync the .stl is gone and the
        // .txt stays.
        appFile("old.stl").writeText("solid old")
        appFile("keep.txt").writeText("not a model")
        register()
        assertTrue(appFile(app.getString(R.string.server_input_file_key)).readText().contains("lic-demo"))
        // The local and output documents are stored exactly as the server has them.
        assertEquals(patientFile("local.json").readText(), appFile(localKey).readText())
        assertEquals(patientFile("output.json").readText(), appFile(outputKey).readText())
        // Model files arrive asynchronously; the PNG is then compared byte for byte with the
        // served copy.
        waitUntil { appFile("eye1u.stl").exists() && appFile("eye2u.png").exists() }
        assertTrue(appFile("eye2u.png").readBytes().contentEquals(data.resolve("stlGlandsFiles/eye2u.png").toFile().readBytes()))
        assertFalse(appFile("old.stl").exists())
        assertTrue(appFile("keep.txt").exists())

        var markersIn = false
        // Download type 4 fetches the map markers, three in the served data.
        PzJsonManager(null, app).downloadJson(4, GUID) { markersIn = true }
        waitUntil { markersIn }
        assertEquals(3, PzJsonManager(null, app).getMapMarkersJsonFromFile().getJSONArray("markers").length())
    }

    @Test
    fun pendingUploadsAreRetriedInsteadOfDownloadingAndStaySetWhenTheyFail() {
        register()
        val manager = PzJsonManager(null, app)
        // 8 × 3600000 ms is 8:00 as a daily time.
        manager.setRemindersToLocalJson(listOf(SBMReminder("r1", "t-drops", 8 * 3600000L, 0L)))
        manager.setQuestionnaireResultToOutputJson(listOf(SBMQuestionnaireResult("q1", 1, 1700000000000L, "A0")))
        // Sets the flags stored as PENDING_UPLOAD_2 and PENDING_UPLOAD_3.
        manager.setPending(2)
        manager.setPending(3)
        manager.downloadPzJsonFromServer(GUID) { }
        // The default true means the wait ends only when each flag exists and has been cleared,
        // after the uploads that replace the download.
        waitUntil { !prefs().getBoolean("PENDING_UPLOAD_2", true) && !prefs().getBoolean("PENDING_UPLOAD_3", true) }
        assertTrue(patientFile("local.json").readText().contains("\"guidTreatment\":\"t-drops\""))
        assertTrue(patientFile("output.json").readText().contains("\"guid\":\"q1\""))

        // The server refuses an unknown patient: the flag stays set, so the next sync retries.
        prefs().edit().putString(app.getString(R.string.pz_guid), "00000000-0000-0000-0000-000000000000").commit()
        manager.uploadOutputJsonToServer()
        // Default false: the wait needs the flag present and set again after the refused upload.
        waitUntil { prefs().getBoolean("PENDING_UPLOAD_3", false) }
        // No server at all: the same.
        prefs().edit().putString(app.getString(R.string.pz_guid), GUID).commit()
        server.stop()
        // Cleared first, so finding it set later proves the failed upload set it.
        manager.setPending(2, false)
        manager.uploadLocalJsonToServer()
        waitUntil { prefs().getBoolean("PENDING_UPLOAD_2", false) }
    }

    @Test
    fun serverErrorsAreShownAsTheCodeSays() {
        PzJsonManager(null, app).acceptPrivacy()
        val screen = start(InfoAppActivity::class.java)
        // A manager given a view reports errors in a snackbar on that screen.
        val manager = PzJsonManager(screen.findViewById(R.id.appVersionTextView), screen)
        var calls = 0
        // An unknown patient: ERR1, the code error, and no callback.
        manager.downloadJson(1, "00000000-0000-0000-0000-000000000000") { calls++ }
        waitUntil { snackbar(screen) == app.getString(R.string.code_error) }
        // Besides the code_error snackbar, the callback must not run and no input document is
        // written.
        assertEquals(0, calls)
        assertFalse(appFile(app.getString(R.string.server_input_file_key)).exists())

        // An empty input document: the communication error.
        patientFile("input.json").writeText("")
        manager.downloadJson(1, GUID) { calls++ }
        waitUntil { snackbar(screen) == app.getString(R.string.error_comm_server) }

        // A missing page (404): the code error, and the callback still runs.
        prefs().edit().putString(app.getString(R.string.server_url), server.url() + "/moved").commit()
        manager.downloadJson(1, GUID) { calls++ }
        waitUntil { calls == 1 }
        // No server: internet needed, and the callback runs.
        server.stop()
        manager.downloadJson(1, GUID) { calls++ }
        // With no server the callback still runs and the text asks for internet.
        waitUntil { calls == 2 && snackbar(screen) == app.getString(R.string.internet_needed) }
    }

    @Test
    fun aScreenThatDownloadsOnOpeningShowsTheError() {
        register()
        server.stop()
        // Each of these screens downloads as it opens; the questionnaire type extra does not
        // matter to the others.
        val screens = listOf(ExamsListActivity::class.java, ExamFollowUpActivity::class.java, TreatmentsListActivity::class.java,
            RemindersListActivity::class.java, RequestContactActivity::class.java, QuestionnaireActivity::class.java)
        for (type in screens) {
            val screen = start(type, android.content.Intent().putExtra("SBMQuestionnaireType", 1))
            waitUntil { snackbar(screen) == app.getString(R.string.internet_needed) }
        }
    }

    @Test
    fun theCompanyLogoIsFetchedCachedForAMinuteAndDroppedWhenGone() {
        register()
        val manager = PzJsonManager(null, app)
        // The first call fetches the logo and saves it as logo.png.
        assertNotNull(manager.getCompanyLogo())
        assertTrue(appFile("logo.png").exists())
        // Within the minute the cached file is used, even with the server's logo gone.
        data.resolve("logos/lic-demo.png").toFile().delete()
        assertNotNull(manager.getCompanyLogo())
        // Past the minute it is fetched again; a 404 removes the cached logo.
        appFile("logo.png").setLastModified(System.currentTimeMillis() - 120000)
        assertNull(manager.getCompanyLogo())
        assertFalse(appFile("logo.png").exists())
    }

    @Test
    fun aNewPushTokenIsSentWithTheStoredGuid() {
        register()
        val service = Robolectric.buildService(DryEyeFirebaseMessagingService::class.java).create().get()
        service.onNewToken("token-123")
        // The token is sent followed by " Android" and a newline, with the stored guid.
        assertEquals("token-123 Android\n", patientFile("token.txt").readText())
    }
}
