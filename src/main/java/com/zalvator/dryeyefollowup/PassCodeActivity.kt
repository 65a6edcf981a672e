/*
 * Asks for a four-character pass code and either verifies it or sets a new one. If a code is
 * already stored, the activity only finishes on a matching entry. Otherwise the first entry is
 * held in createdPassCode and a second, matching entry saves it. A mismatch starts creation over.
 * Checking runs when the keyboard's Done action fires, the enter button is clicked, or the field
 * reaches four characters. While a code is stored, Back and Up send the app to the background, so
 * the screen cannot be skipped.
 */
package com.zalvator.dryeyefollowup

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_pass_code.*

class PassCodeActivity : AppCompatActivity() {
    // Holds the first entry during creation. Empty means the first entry has not been given yet.
    private var createdPassCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pass_code)

        val ab : ActionBar = supportActionBar!!
        ab.title = resources.getString(R.string.settings_pass_code_title)

        val jsonManager = PzJsonManager(null, applicationContext)

        // The Up arrow and the "create" header appear only when no code is stored yet.
        if (jsonManager.readPassCodeFromSettings().isEmpty()) {
            ab.setDisplayHomeAsUpEnabled(true)
            headerTextView.text = getString(R.string.settings_create_pass_code)
        }

        inputPassCodeText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                checkCode()
                true
            } else {
                false
            }
        }
        inputPassCodeText.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Input longer than four characters is wiped. Reaching exactly four checks it at
                // once. The setText("") calls in checkCode fire this again with length 0, which
                // does nothing.
                if (inputPassCodeText.length() > 4) {
                    inputPassCodeText.setText("")
                } else if (inputPassCodeText.length() == 4) {
                    checkCode()
                }
            }
            override fun afterTextChanged(s: Editable) { }
        })
        registrationEnterButton.setOnClickListener {
            checkCode()
        }

        lockButtons(false)
    }

    override fun onResume() {
        super.onResume()
        showKeyboard()
    }

    // The two 100 ms delays chain: focus is requested after the first delay and the keyboard shown
    // after the second, about 200 ms in total.
    private fun showKeyboard() {
        // force keyboard autostart
        Handler().postDelayed(
            {
                // first set focus of this widget to allow keyboard to receive input in context
                inputPassCodeText.requestFocus()
                // then display keyboard after a short delay
                Handler().postDelayed(
                    {
                        val imm: InputMethodManager =
                            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.showSoftInput(inputPassCodeText, InputMethodManager.SHOW_IMPLICIT)
                    }
                    , 100)
            }
            , 100)
    }

    private fun lockButtons(lock: Boolean) {
        inputPassCodeText.isEnabled = !lock
        registrationEnterButton.isEnabled = !lock
        // Unlocking also reopens the keyboard, so every reset leaves the field ready for the next
        // attempt.
        if (lock == false) {
            showKeyboard()
        }
    }

    private fun checkCode() {
        val textToCheck = inputPassCodeText.text

        // A shorter entry, such as Done pressed after three characters, is just cleared.
        if (inputPassCodeText.length() == 4) {
            // Input is disabled while the entry is being judged. Each branch below either
            // re-enables it or finishes.
            lockButtons(true)

            val jsonManager = PzJsonManager(null, applicationContext)
            val readPassCode = jsonManager.readPassCodeFromSettings()

            if (readPassCode.isEmpty()) {
                if (createdPassCode.isEmpty()) {
                    createdPassCode = textToCheck.toString()

                    headerTextView.text = getString(R.string.settings_confirm_pass_code)
                    inputPassCodeText.setText("")
                    lockButtons(false)
                } else {
                    // For example, entering "1234" and then "1243" clears createdPassCode and goes
                    // back to the first creation step.
                    if (createdPassCode == textToCheck.toString()) {
                        // store PASS CODE (new)
                        jsonManager.setPassCodeInSettings(textToCheck.toString())
                        finish()
                    } else {
                        // reset process
                        createdPassCode = ""

                        headerTextView.text = getString(R.string.settings_create_pass_code)
                        inputPassCodeText.setText("")
                        lockButtons(false)
                    }
                }
            } else {
                // Verify mode: a wrong code only clears the field, and there is no limit on
                // attempts.
                if (readPassCode == textToCheck.toString()) {
                    finish()
                } else {
                    inputPassCodeText.setText("")
                    lockButtons(false)
                }
            }
        } else {
            inputPassCodeText.setText("")
            lockButtons(false)
        }
    }

    override fun onBackPressed() {
        val jsonManager = PzJsonManager(null, this)

        // Back works normally only while no code exists yet, so creation can be abandoned.
        if (jsonManager.readPassCodeFromSettings().isEmpty()) {
            super.onBackPressed()
        } else {
            moveTaskToBack(true)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
