/*
 * Covers SettingsActivity's buttons, the pass-code switch, PassCodeActivity's create-and-check
 * flow, and how a stored pass code protects screens. The pass code lives in the settings read by
 * PzJsonManager, and an empty string means none. Several steps set it directly through
 * setPassCodeInSettings rather than typing it. The last test checks FLAG_SECURE and when
 * MainActivity asks for the code again.
 */
package com.zalvator.dryeyefollowup

import android.content.Intent
import android.provider.Settings
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Settings, app info and the pass code. */
class SettingsTest : AppTest() {

    /**
     * Reads the stored pass code; an empty string means no code is set.
     */
    private fun passCode() = PzJsonManager(null, app).readPassCodeFromSettings()

    @Test
    fun settingsOpenNotificationSettingsAppInfoAndThePassCode() {
        register()
        val settings = start(SettingsActivity::class.java)
        click(settings.findViewById<Button>(R.id.notificationsSettingsButton))
        val notifications = nextStarted()!!
        // Notification settings are opened by action string, with the app's package as
        // EXTRA_APP_PACKAGE.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", notifications.action)
        assertEquals(app.packageName, notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE))

        click(settings.findViewById<Button>(R.id.appInfoSettingsButton))
        val info = start(InfoAppActivity::class.java, nextStarted()!!)
        // The version line joins the label and the app's version with ": ".
        assertEquals(app.getString(R.string.settings_app_info_version) + ": 1.4.16", info.findViewById<TextView>(R.id.appVersionTextView).text)

        val switch = settings.findViewById<Switch>(R.id.switchPassCode)
        assertFalse(switch.isChecked)
        click(switch)
        // Turning the switch on asks for a code through PassCodeActivity for a result.
        assertEquals(PassCodeActivity::class.java.name, shadowOf(settings).nextStartedActivityForResult.intent.component!!.className)
        PzJsonManager(null, app).setPassCodeInSettings("1234")
        // The result code is 0, yet the switch ends checked, so its state follows the stored code
        // set just before.
        shadowOf(settings).receiveResult(Intent(settings, PassCodeActivity::class.java), 0, null)
        assertTrue(switch.isChecked)
        // Switching it off removes the code.
        click(switch)
        assertEquals("", passCode())
    }

    @Test
    fun aPassCodeIsCreatedTwiceMatchingThenChecked() {
        register()
        val create = start(PassCodeActivity::class.java)
        val header = create.findViewById<TextView>(R.id.headerTextView)
        val input = create.findViewById<EditText>(R.id.inputPassCodeText)
        assertEquals(app.getString(R.string.settings_create_pass_code), header.text)
        input.setText("1234")   // four digits are checked at once
        assertEquals(app.getString(R.string.settings_confirm_pass_code), header.text)
        input.setText("9999")   // no match: start again
        assertEquals(app.getString(R.string.settings_create_pass_code), header.text)
        input.setText("1234")
        input.setText("1234")
        assertEquals("1234", passCode())
        assertTrue(create.isFinishing)

        val check = start(PassCodeActivity::class.java)
        val code = check.findViewById<EditText>(R.id.inputPassCodeText)
        // Two digits and Enter only clears the field.
        code.setText("12")
        click(check.findViewById<Button>(R.id.registrationEnterButton))
        assertEquals("", code.text.toString())
        // A wrong four-digit code keeps the screen open; the stored one closes it.
        code.setText("4321")
        assertFalse(check.isFinishing)
        code.setText("1234")
        assertTrue(check.isFinishing)
    }

    @Test
    fun withAPassCodeScreensAreSecureAndReturningToTheAppAsksForIt() {
        register()
        PzJsonManager(null, app).setPassCodeInSettings("1234")
        val main = open(MainActivity::class.java)
        // With a pass code set, the window is marked FLAG_SECURE.
        assertTrue(main.get().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        val askedAtStart = nextStarted()!!
        assertEquals(PassCodeActivity::class.java.name, askedAtStart.component!!.className)
        // The pass-code screen is started with FLAG_ACTIVITY_NEW_TASK.
        assertTrue(askedAtStart.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // Stopping alone starts nothing; coming back through restart asks again.
        main.pause().stop()
        assertEquals(null, nextStarted())
        main.restart()
        assertEquals(PassCodeActivity::class.java.name, nextStarted()!!.component!!.className)

        // With the code cleared, the same stop and restart asks for nothing.
        PzJsonManager(null, app).setPassCodeInSettings("")
        main.pause().stop().restart()
        assertEquals(null, nextStarted())
    }
}
