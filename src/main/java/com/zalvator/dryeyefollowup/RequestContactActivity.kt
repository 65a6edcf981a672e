/*
 * Lets the user pick one of three kinds of request and, for two of them, fill a phone, time and
 * comments form that is added to the patient's output JSON and uploaded. The form views are
 * detached from mainLayout at start and kept in removedFormViews; the overridden findViewById
 * keeps them reachable, and showForm puts them back. Tapping send disables the button and checks
 * the server on a worker thread by fetching the JSON for the stored guid. On failure an error
 * dialog re-enables the button; on success the request is recorded and uploaded, and closing the
 * confirmation closes the screen. selectedRequestType is set by the option taps and read when the
 * request is built.
 */
package com.zalvator.dryeyefollowup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.FileNotFoundException
import java.net.URL
import java.util.UUID
import kotlin.io.readBytes

class RequestContactActivity : AppCompatActivity() {

    /**
     * Request kind stored in the new SBMContactRequest: 1 after the appointment option, 2 after
     * the contact option. It stays 0 if neither was tapped, and the send-picture option leaves it
     * unchanged.
     */
    private var selectedRequestType: Int = 0

    // The form views taken out of mainLayout stay reachable by id while they are out of it.
    private val removedFormViews = mutableMapOf<Int, View>()

    /**
     * A view detached from the window is not found by the normal lookup, which then returns null,
     * so the lookup falls back to removedFormViews. An id found in neither place yields null cast
     * to T.
     */
    override fun <T : View?> findViewById(id: Int): T = super.findViewById<T>(id) ?: removedFormViews[id] as T

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Marks the window secure only when a pass code is stored in settings, so its content is
        // kept out of screenshots and recent-app previews.
        if (PzJsonManager(null, this).readPassCodeFromSettings().isNotEmpty()) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE)
        }

        setContentView(R.layout.activity_request_contact)
        val pzJsonManager = PzJsonManager(findViewById(R.id.mainLayout), this)

        val actionBar : ActionBar = supportActionBar!!
        actionBar.title = resources.getString(R.string.contact_doctor_title)
        actionBar.setDisplayHomeAsUpEnabled(true)

        // Must run before the removals below, because once the views are detached they can be
        // found only through this map.
        listOf(R.id.phoneTextView, R.id.phoneEditText, R.id.timeTextView, R.id.timeEditText, R.id.commentsTextView, R.id.commentsEditText, R.id.nextButton).forEach { removedFormViews[it] = findViewById(it) }
        findViewById<LinearLayout>(R.id.mainLayout).removeView(findViewById<TextView>(R.id.phoneTextView))
        findViewById<LinearLayout>(R.id.mainLayout).removeView(findViewById<EditText>(R.id.phoneEditText))
        findViewById<LinearLayout>(R.id.mainLayout).removeView(findViewById<TextView>(R.id.timeTextView))
        findViewById<LinearLayout>(R.id.mainLayout).removeView(findViewById<EditText>(R.id.timeEditText))
        findViewById<LinearLayout>(R.id.mainLayout).removeView(findViewById<TextView>(R.id.commentsTextView))
        findViewById<LinearLayout>(R.id.mainLayout).removeView(findViewById<EditText>(R.id.commentsEditText))
        findViewById<LinearLayout>(R.id.mainLayout).removeView(findViewById<Button>(R.id.nextButton))

        // Each option highlights itself and resets the other two backgrounds. The first two
        // options then record the request type and show the form.
        findViewById<LinearLayout>(R.id.button_appointment_layout).setOnClickListener {
            findViewById<LinearLayout>(R.id.button_appointment_layout).setBackgroundResource(R.mipmap.request_contact_button_sel)
            findViewById<LinearLayout>(R.id.button_contact_layout).setBackgroundResource(R.mipmap.request_contact_button)
            findViewById<LinearLayout>(R.id.button_send_picture).setBackgroundResource(R.mipmap.request_contact_button)
            selectedRequestType = 1
            showForm()
        }
        findViewById<LinearLayout>(R.id.button_contact_layout).setOnClickListener {
            findViewById<LinearLayout>(R.id.button_appointment_layout).setBackgroundResource(R.mipmap.request_contact_button)
            findViewById<LinearLayout>(R.id.button_contact_layout).setBackgroundResource(R.mipmap.request_contact_button_sel)
            findViewById<LinearLayout>(R.id.button_send_picture).setBackgroundResource(R.mipmap.request_contact_button)
            selectedRequestType = 2
            showForm()
        }
        findViewById<LinearLayout>(R.id.button_send_picture).setOnClickListener {
            findViewById<LinearLayout>(R.id.button_appointment_layout).setBackgroundResource(R.mipmap.request_contact_button)
            findViewById<LinearLayout>(R.id.button_contact_layout).setBackgroundResource(R.mipmap.request_contact_button)
            findViewById<LinearLayout>(R.id.button_send_picture).setBackgroundResource(R.mipmap.request_contact_button_sel)
            // Opens the picture screen after a 100 ms delay instead of showing the form, and
            // leaves selectedRequestType as it was.
            Handler().postDelayed({
                startActivity(Intent(this, SendPicturesActivity::class.java))
            }, 100)
        }

        // Without a stored guid the screen closes at once. Otherwise the patient's JSON is
        // downloaded with an empty completion callback.
        val guid = pzJsonManager.readGuidFromSettings()
        if (guid.isEmpty()) {
            finish()
        } else {
            pzJsonManager.downloadPzJsonFromServer(guid) {
            }
        }

        findViewById<Button>(R.id.nextButton).setOnClickListener {
            // Disabled until this request fails, so a second tap sends no second request.
            it.isEnabled = false
            saveCurrentResult()
        }
    }

    private fun showForm() {
        // addView throws for a view that still has a parent, so each view is added only when it is
        // detached. Because the views are appended in this order, repeated taps keep the phone,
        // time, comments and button order.
        if (findViewById<TextView>(R.id.phoneTextView).parent == null) {
            findViewById<LinearLayout>(R.id.mainLayout).addView(findViewById<TextView>(R.id.phoneTextView))
        }
        if (findViewById<EditText>(R.id.phoneEditText).parent == null) {
            findViewById<LinearLayout>(R.id.mainLayout).addView(findViewById<EditText>(R.id.phoneEditText))
        }
        if (findViewById<TextView>(R.id.timeTextView).parent == null) {
            findViewById<LinearLayout>(R.id.mainLayout).addView(findViewById<TextView>(R.id.timeTextView))
        }
        if (findViewById<EditText>(R.id.timeEditText).parent == null) {
            findViewById<LinearLayout>(R.id.mainLayout).addView(findViewById<EditText>(R.id.timeEditText))
        }
        if (findViewById<TextView>(R.id.commentsTextView).parent == null) {
            findViewById<LinearLayout>(R.id.mainLayout).addView(findViewById<TextView>(R.id.commentsTextView))
        }
        if (findViewById<EditText>(R.id.commentsEditText).parent == null) {
            findViewById<LinearLayout>(R.id.mainLayout).addView(findViewById<EditText>(R.id.commentsEditText))
        }
        if (findViewById<Button>(R.id.nextButton).parent == null) {
            findViewById<LinearLayout>(R.id.mainLayout).addView(findViewById<Button>(R.id.nextButton))
        }
        // After any option tap the send button is enabled and shows the send label.
        findViewById<Button>(R.id.nextButton).isEnabled = true
        findViewById<Button>(R.id.nextButton).text = resources.getString(R.string.contact_doctor_send)

        // Focus and the keyboard are requested 100 ms after the views are added, and the scroll to
        // the bottom follows 100 ms later, which brings the reattached fields into view.
        Handler().postDelayed({
            findViewById<EditText>(R.id.phoneEditText).requestFocus()
            val imm : InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(findViewById(R.id.phoneEditText), InputMethodManager.SHOW_IMPLICIT)
            Handler().postDelayed({
                findViewById<ScrollView>(R.id.mainScrollLayout).fullScroll(View.FOCUS_DOWN);
            }, 100)
        }, 100)
    }

    /**
     * Runs the check off the main thread. A non-empty response for the stored guid counts as proof
     * that the server is reachable, and only then is the request saved and sent.
     */
    private fun saveCurrentResult() {
        Thread {
            try {
                val guid =
                    PzJsonManager(null, this).readGuidFromSettings()
                val url =
                    URL(PzJsonManager(null, this).readServerUrlFromSettings() + "/dryEyeFollowUp/getJson.php?guid=$guid")
                val pageContent = String(url.readBytes())
                if (pageContent.isEmpty()) {
                    requestError(getString(R.string.internet_needed))
                } else {
                    executeSaveAndSendCurrentResult()
                }
            } catch (e: FileNotFoundException) {
                requestError(getString(R.string.internet_needed) + "\n" + e.message)
            } catch (e: Exception) {
                requestError(getString(R.string.internet_needed))
            }
        }.start()
    }


    /**
     * Called from the worker thread, so the button and the dialog are handled on the UI thread.
     * Re-enabling the button lets the user try again.
     */
    private fun requestError(errorMessage: String) {
        runOnUiThread {
            findViewById<Button>(R.id.nextButton).isEnabled = true
            val exitDialog: AlertDialog = AlertDialog.Builder(this).setMessage(errorMessage)
                .setNeutralButton(
                    resources.getString(R.string.close),
                ) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                }
                .create()
            exitDialog.show()
        }
    }

    /**
     * Runs on the worker thread started by saveCurrentResult. For example, with two stored
     * requests the copied list gets a third one with a fresh random guid and the current time;
     * then all three are written back and the output JSON is uploaded.
     */
    private fun executeSaveAndSendCurrentResult() {
        val pzJsonManager = PzJsonManager(findViewById(R.id.mainLayout), this)
        val guid = UUID.randomUUID().toString()
        val now = pzJsonManager.getMillisNow()
        val requestsList = ArrayList(pzJsonManager.getContactRequestsFromOutputJson())
        val contactRequest = SBMContactRequest(
            guid,
            selectedRequestType.toLong(),
            now,
            findViewById<EditText>(R.id.phoneEditText).text.toString(),
            findViewById<EditText>(R.id.timeEditText).text.toString(),
            findViewById<EditText>(R.id.commentsEditText).text.toString()
        )
        requestsList.add(contactRequest)
        pzJsonManager.setContactRequestsToOutputJson(requestsList)
        pzJsonManager.uploadOutputJsonToServer()
        runOnUiThread {
            val exitDialog: AlertDialog = AlertDialog.Builder(this)
                .setTitle(resources.getString(R.string.confirm))
                .setMessage(resources.getString(R.string.contact_doctor_request_sent))
                .setNeutralButton(
                    resources.getString(R.string.close),
                ) { dialogInterface, _ ->
                    dialogInterface.dismiss()
                    // Closing the confirmation also closes this screen, so the same filled form
                    // cannot be sent again.
                    finish()
                }
                .create()
            exitDialog.show()    }
    }

    /**
     * The action-bar up arrow acts like the back button.
     */
    override fun onSupportNavigateUp() : Boolean {
        onBackPressed()
        return true
    }
}
