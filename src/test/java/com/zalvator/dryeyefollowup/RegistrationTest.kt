/*
 * Registers the patient through RegistrationActivity, either by typing a code or by handing it a
 * guid as the QR scanner's result, and checks every side of a success. A success means the result
 * intent, the stored guid and the downloaded input document. Refused codes show the code_error
 * dialog: a code of the wrong length is refused with no suffix, and a code the server rejects adds
 * "(ERR1)". A third case checks that an error arriving after the screen has been left shows no
 * dialog.
 */
package com.zalvator.dryeyefollowup

import android.app.Activity
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Registration by code and by QR code. */
class RegistrationTest : AppTest() {

    /**
     * Accepts privacy first and returns the activity, so each caller can check either outcome.
     */
    private fun enterCode(code: String): RegistrationActivity {
        PzJsonManager(null, app).acceptPrivacy()
        val registration = start(RegistrationActivity::class.java)
        registration.findViewById<EditText>(R.id.inputNumberText).setText(code)
        click(registration.findViewById<Button>(R.id.registrationEnterButton))
        return registration
    }

    private fun assertRegistered(registration: RegistrationActivity) {
        // Registration completes asynchronously, so the test waits for the screen to finish before
        // reading its result.
        waitUntil { registration.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(registration).resultCode)
        assertEquals(GUID, shadowOf(registration).resultIntent.getStringExtra("SBMPatientGuid"))
        assertEquals(GUID, PzJsonManager(null, app).readGuidFromSettings())
        // The input document must hold the treatment name from the served patient data, showing
        // the download ran after registration.
        assertTrue(appFile(app.getString(R.string.server_input_file_key)).readText().contains("Hyaluronic drops"))
    }


    @Test
    fun aValidCodeRegistersThePatient() {
        assertRegistered(enterCode("ABC123"))
    }

    @Test
    fun aCodeOfTheWrongLengthOrUnknownToTheServerIsRefused() {
        // A five-character code is refused without the ERR suffix, and once the dialog is
        // dismissed the Enter button is usable again.
        val registration = enterCode("ABC12")
        assertEquals(app.getString(R.string.code_error), dialogTexts()[0])
        ShadowDialog.getLatestDialog().dismiss()
        assertTrue(registration.findViewById<Button>(R.id.registrationEnterButton).isEnabled)

        registration.findViewById<EditText>(R.id.inputNumberText).setText("ZZZ999")
        click(registration.findViewById<Button>(R.id.registrationEnterButton))
        // A six-character code the server does not know adds "(ERR1)", leaves the screen open and
        // stores no guid.
        assertEquals(app.getString(R.string.code_error) + "\n(ERR1)", dialogTexts()[0])
        assertFalse(registration.isFinishing)
        assertEquals("", PzJsonManager(null, app).readGuidFromSettings())

        // An error that arrives after another page was picked shows no dialog on the closed screen.
        val left = start(RegistrationActivity::class.java)
        left.findViewById<EditText>(R.id.inputNumberText).setText("ABC12")
        // Clears earlier dialogs, so any dialog found afterwards can only come from this screen.
        ShadowDialog.reset()
        assertTrue(left.findViewById<Button>(R.id.registrationEnterButton).performClick())
        // Picking another page finishes the screen before the pending error is handled.
        left.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.pageStore
        idle()
        assertTrue(left.isFinishing)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun theQrScannerSaysItIsNotOperationalAndAScannedGuidRegisters() {
        val registration = start(RegistrationActivity::class.java)
        click(registration.findViewById<Button>(R.id.useQRButton))
        // The QR button starts QRScannerActivity for a result.
        val scan = shadowOf(registration).nextStartedActivityForResult
        assertEquals(QRScannerActivity::class.java.name, scan.intent.component!!.className)

        val scanner = open(QRScannerActivity::class.java)
        // The scanner shows a title, a text and a close button saying it cannot work here.
        assertEquals(listOf(app.getString(R.string.qr_google_software_error_title), app.getString(R.string.qr_google_software_error_text), app.getString(R.string.close)), dialogTexts())
        // Turning the device meanwhile leaves the dialog in place.
        RuntimeEnvironment.setQualifiers("+land")
        scanner.configurationChange()
        idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // What the scanner returns for a scanned QR code.
        shadowOf(registration).receiveResult(scan.intent, 1, Intent().putExtra("SBMPatientGuid", GUID))
        assertRegistered(registration)
    }
}
