package com.zalvator.dryeyefollowup

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zalvator.dryeyefollowup.stubs.PatientServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration

/**
 * Runs the app under Robolectric against the patient server stand-in, started on a copy of
 * stubs/data, with the app's server setting pointed at it.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        const val GUID = "3f2a6c1e-5b7d-4e21-9a3c-0d8e7f6b1a24"
    }

    lateinit var app: Application
    lateinit var data: Path
    lateinit var server: PatientServer

    @Before
    fun startServer() {
        app = RuntimeEnvironment.getApplication()
        // Granted at install, as on a device.
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET)
        data = Files.createTempDirectory("patient-server")
        File("stubs/data").copyRecursively(data.toFile(), overwrite = true)
        server = PatientServer.start(data, 0)
        prefs().edit().putString(app.getString(R.string.server_url), server.url()).commit()
    }

    @After
    fun stopServer() {
        opened.reversed().forEach { runCatching { it.pause() }; runCatching { it.stop() } }
        server.stop()
        data.toFile().deleteRecursively()
    }

    fun prefs() = app.getSharedPreferences(app.getString(R.string.preference_file_key), Context.MODE_PRIVATE)

    /** Privacy accepted and, with a GUID, the patient registered, with the documents downloaded. */
    fun register(guid: String? = GUID, download: Boolean = true) {
        PzJsonManager(null, app).acceptPrivacy()
        if (guid == null) return
        prefs().edit().putString(app.getString(R.string.pz_guid), guid).commit()
        if (download) {
            var done = false
            PzJsonManager(null, app).downloadPzJsonFromServer(guid) { done = true }
            waitUntil { done && appFile(app.getString(R.string.server_output_file_key)).exists() && appFile(app.getString(R.string.server_local_file_key)).exists() }
        }
    }

    fun appFile(name: String) = File(app.filesDir, name)

    fun patientFile(name: String): File = data.resolve("patients").resolve(GUID).resolve(name).toFile()

    /** Runs the main looper (and its delayed tasks) until the condition holds; fails after 10 s. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    fun idle(millis: Long = 300) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private val opened = mutableListOf<ActivityController<*>>()

    /** Creates, starts and resumes an activity; it is stopped after the test, as when the app goes away. */
    fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(app, type)): ActivityController<T> =
        Robolectric.buildActivity(type, intent.setClass(app, type)).setup().also { opened.add(it) }

    fun <T : Activity> start(type: Class<T>, intent: Intent = Intent(app, type)): T = open(type, intent).get()

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    fun click(view: View) {
        assertTrue("disabled", view.isEnabled)
        assertTrue(view.performClick())
        idle()
    }

    /** The texts of the dialog on show: title, message, buttons. */
    fun dialogTexts(): List<String> {
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return texts(ShadowDialog.getLatestDialog().window!!.decorView).filter { it.isNotEmpty() }
    }

    /** Presses a button (DialogInterface.BUTTON_POSITIVE, …) of the dialog on show. */
    fun pressDialogButton(which: Int) {
        dialogTexts()
        click((ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(which))
    }

    /** The views of a type under a view, in layout order. */
    fun <T : View> views(view: View, type: Class<T>): List<T> =
        (if (type.isInstance(view)) listOf(type.cast(view)!!) else emptyList()) +
            (if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it), type) } else emptyList())

    /** The text of the snackbar on show in the activity, if any. */
    fun snackbar(screen: Activity): String? =
        screen.window.decorView.findViewById<TextView?>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /** The texts of the visible TextViews (buttons included) under a view, in layout order. */
    fun texts(view: View): List<String> =
        if (view.visibility != View.VISIBLE) emptyList()
        else if (view is TextView) listOf(view.text.toString())
        else if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else emptyList()
}
