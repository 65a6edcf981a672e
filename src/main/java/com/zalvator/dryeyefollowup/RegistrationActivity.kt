/*
 * Registers the device to a patient GUID, taken either from a six-character code typed by the user
 * or from a QR code scanned by QRScannerActivity. A typed code is sent to the server on a
 * background thread. The GUID it returns, like a scanned one, goes to setPatientGuid, which
 * downloads the patient's settings, stores the GUID in shared preferences and finishes with
 * RESULT_OK and the GUID as an extra. lockButtons disables the inputs while a lookup or scan is
 * pending, and requestError or a result without a GUID unlocks them. The bottom navigation
 * finishes with result codes 0, 1 or 2 to tell the caller which page was picked.
 */
package com.zalvator.dryeyefollowup

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_registration.*
import java.net.URL
import java.net.URLEncoder

class RegistrationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)

        // The screen opens on the registration form; the welcome layout starts hidden.
        registrationLayout.visibility = View.VISIBLE
        welcomeLayout.visibility = View.GONE

        // Swaps the welcome layout for the form and puts the cursor and keyboard in the code
        // field.
        welcomeNextButton.setOnClickListener {
            welcomeLayout.visibility = View.INVISIBLE
            registrationLayout.visibility = View.VISIBLE
            inputNumberText.requestFocus()
            val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(inputNumberText, InputMethodManager.SHOW_IMPLICIT)
        }

        useQRButton.setOnClickListener {
            useQR()
        }

        // The keyboard's Done key works like the enter button; returning false for other actions
        // leaves them to the default handling.
        inputNumberText.setOnEditorActionListener { _, actionId, _ ->
            var handled = false
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // Inputs are locked before the lookup; its error paths end in requestError, which
                // unlocks them.
                lockButtons(true)
                checkCode()
                handled = true
            }
            handled
        }

        registrationEnterButton.setOnClickListener {
            lockButtons(true)
            checkCode()
        }

        val extras = intent.extras
        // With the SBMUseQr extra set, the scanner opens at once; otherwise unlocking also focuses
        // the field and shows the keyboard after 100 ms.
        if (extras != null && extras.getBoolean("SBMUseQr"))
            useQR()
        else
            lockButtons(false)

        // Selected before the listener is attached, so this assignment does not trigger it and
        // finish the screen.
        bottomNavigation.selectedItemId = R.id.pageRegister
        bottomNavigation.setOnNavigationItemSelectedListener {menuitem ->

            when (menuitem.itemId) {
                // Result codes 0, 1 and 2 name the chosen page, while a successful registration
                // uses RESULT_OK (-1), so the caller can tell them apart. Passing 0, 0 to
                // overridePendingTransition removes the closing animation.
                R.id.pageArticles -> {
                    setResult(0, Intent())
                    finish()
                    overridePendingTransition(0, 0)
                }
                R.id.pageStore -> {
                    setResult(1, Intent())
                    finish()
                    overridePendingTransition(0, 0)
                }
                R.id.pageDEQ5 -> {
                    setResult(2, Intent())
                    finish()
                    overridePendingTransition(0, 0)
                }
            }

            // Returning true for every item marks it selected; pageRegister itself does nothing.
            true
        }
    }

    private fun useQR() {
        lockButtons(true)
        // The scanner starts 100 ms after the inputs lock, and they stay locked until
        // onActivityResult.
        Handler().postDelayed({
            startActivityForResult(Intent(this, QRScannerActivity::class.java), 0)
        }, 100)
    }

    /**
     * While locked, the progress bar shows and the QR button, code field and enter button are
     * disabled.
     */
    private fun lockButtons(locked: Boolean) {
        if (locked)
            loadingProgressBar.visibility = View.VISIBLE
        else
            loadingProgressBar.visibility = View.GONE
        useQRButton.isEnabled = !locked
        inputNumberText.isEnabled = !locked
        registrationEnterButton.isEnabled = !locked
        if (!locked) {
            // On unlock, focus and keyboard return after 100 ms.
            Handler().postDelayed({
                inputNumberText.requestFocus()
                val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.showSoftInput(inputNumberText, InputMethodManager.SHOW_IMPLICIT)
            }, 100)
        }
    }

    /**
     * requestCode and resultCode are not checked: any returning activity with a non-empty
     * SBMPatientGuid extra registers that value. Leaving the scanner by Back gives null data, and
     * the inputs unlock without a message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            val extra = data.extras
            var pzGuid = ""
            if (extra != null) {
                pzGuid = extra.getString("SBMPatientGuid") ?: ""
            }
            if (pzGuid.isNotEmpty())
                setPatientGuid(pzGuid)
            else
                lockButtons(false)
        }
        else
            lockButtons(false)

    }

    private fun checkCode() {
        // The text is checked only for length: "12345" shows the code error, "123456" goes to the
        // server.
        val code = inputNumberText.text

        if (code.length != 6) {
            requestError(getString(R.string.code_error))
            return
        }

        // The request runs on its own thread, as Android forbids network calls on the main thread;
        // results reach the UI through requestError and setPatientGuid, which both post to the
        // main looper.
        Thread(Runnable {
            try {
                // The code is URL-encoded so any typed characters stay inside the query value.
                val apiURL = PzJsonManager(null, this).readServerUrlFromSettings() + "/dryEyeFollowUp/activationCode.php?code=" + URLEncoder.encode(code.toString(), "UTF-8")
                // readText returns the whole response body. An empty body or "ERR0" counts as a
                // server error, a body of 36 or 38 characters is taken as the GUID, and any other
                // body is shown inside the code error message.
                val pzCode = URL(apiURL).readText()
                if (pzCode.isEmpty())
                    requestError(getString(R.string.error_comm_server))
                else if (pzCode == "ERR0")
                    requestError(getString(R.string.error_comm_server) + ": ERR0")
                else if (pzCode.length == 36 || pzCode.length == 38)
                    setPatientGuid(pzCode)
                else
                    requestError(getString(R.string.code_error) + "\n($pzCode)")
            }
            catch (e: Exception) {
                // There was some unknown error.
                requestError(getString(R.string.internet_needed))
            }
        }).start()

    }

    /**
     * Called from the lookup thread and from onActivityResult on the main thread. The length check
     * also covers scanned values; 36 and 38 are the lengths of a hyphenated GUID string without
     * and with braces.
     */
    private fun setPatientGuid(pzGuid: String) {
        if (pzGuid.length != 36 && pzGuid.length != 38) {
            requestError(getString(R.string.code_error))
            return
        }

        Handler(Looper.getMainLooper()).post {
            if (pzGuid.isNotEmpty()) {
                Snackbar.make(
                    registrationLayout,
                    pzGuid,
                    Snackbar.LENGTH_LONG
                ).setAction("Action", null).show()

                // Success is judged by getInputJsonFromFile returning non-null once the download
                // callback runs, not by the callback alone.
                val settingsFileManager = PzJsonManager(welcomeLayout, this)
                settingsFileManager.downloadPzJsonFromServer(pzGuid) {
                    if (settingsFileManager.getInputJsonFromFile() != null) {
                        val sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                        if (sharedPref == null)
                            requestError(getString(R.string.settings_file_access_error))
                        else {
                            // commit writes synchronously, so the GUID is stored before the screen
                            // finishes.
                            with(sharedPref.edit()) {
                                putString(getString(R.string.pz_guid), pzGuid)
                                commit()
                            }

                            // The caller gets RESULT_OK with the GUID under the same extra key the
                            // scanner uses.
                            val resultIntent = Intent(applicationContext, RegistrationActivity::class.java)
                            resultIntent.putExtra("SBMPatientGuid", pzGuid)
                            setResult(Activity.RESULT_OK, resultIntent)
                            finish()
                        }
                    }
                    else
                        requestError(getString(R.string.code_error))
                }
            } else  {
                requestError(getString(R.string.code_error))
            }
        }
    }

    /**
     * This can be called from any thread. The inputs are unlocked before the dialog appears; a
     * screen that has closed meanwhile shows none.
     */
    internal fun requestError(errorText: String) {
        Handler(Looper.getMainLooper()).post {
            if (isFinishing || isDestroyed) return@post
            lockButtons(false)
            AlertDialog.Builder(this)
                .setMessage(errorText)
                .setNeutralButton(resources.getString(R.string.close)) { dialog, _ ->
                    dialog.dismiss()
                }.create().show()
        }
    }

    override fun onBackPressed() {
        // Back does not finish this screen; the whole task moves to the background, so no result
        // reaches the caller. Up does the same.
        moveTaskToBack(true)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
