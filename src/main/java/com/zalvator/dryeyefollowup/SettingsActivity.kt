/*
 * Opens the system notification settings for this app, opens the app info screen, and turns the
 * pass code on or off. Turning it on hands off to PassCodeActivity for a result, while turning it
 * off clears the stored code at once. After any return from PassCodeActivity, onActivityResult
 * re-reads the stored code to set the switch, so the switch shows what was saved rather than what
 * was tapped.
 */
package com.zalvator.dryeyefollowup

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.ViewManager
import android.view.WindowManager
import android.widget.Button
import android.widget.Switch

import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //apply previously saved preferences
        val pzJsonManager = PzJsonManager(findViewById(R.id.mainLayout), this)
        val passCode = pzJsonManager.readPassCodeFromSettings()
        if(passCode.isNotEmpty()) window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        setContentView(R.layout.activity_settings)
        findViewById<Button>(R.id.notificationsSettingsButton).setOnClickListener{
            //open application notification settings
            val ACTION_APP_NOTIFICATION_SETTINGS =
                "android.settings.APP_NOTIFICATION_SETTINGS"

            val intent = Intent()
            intent.action = ACTION_APP_NOTIFICATION_SETTINGS

            // From API 26 (O) the settings screen reads the package from EXTRA_APP_PACKAGE; older
            // versions take the app_package and app_uid extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            } else {
                intent.putExtra("app_package", packageName)
                intent.putExtra("app_uid", applicationInfo.uid)
            }
            startActivity(intent)
        }

        findViewById<Button>(R.id.appInfoSettingsButton).setOnClickListener {
    startActivity(Intent(this, InfoAppActivity::class.java))
}


        // Below API 21 (Lollipop) the notification settings row is removed from its parent, so its
        // button is never shown.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
            (findViewById<View>(R.id.notificationsSettingsLinearLayout).parent as ViewManager).removeView(findViewById(R.id.notificationsSettingsLinearLayout))
        }

        val actionBar = supportActionBar
        actionBar!!.title = resources.getString(R.string.settings_title)
        actionBar.setDisplayHomeAsUpEnabled(true)

//PASS CODE====================================================================

//stato iniziale dello switch in base al pass code salvato
        findViewById<Switch>(R.id.switchPassCode).isChecked = pzJsonManager.readPassCodeFromSettings().isNotEmpty()

//attiva o disattiva il pass code
        findViewById<Switch>(R.id.switchPassCode).setOnClickListener {
            // The stored code decides the direction, not the switch's new checked state: an empty
            // code means the pass code is being turned on.
            if(pzJsonManager.readPassCodeFromSettings().isEmpty()){
                //switch off ->on
                val passCodeActivity = Intent(this, PassCodeActivity::class.java)
                // Request code 1 is not checked on return; whatever the result, onActivityResult
                // syncs the switch, so a cancelled entry leaves it off.
                startActivityForResult(passCodeActivity,1)
            }
            else{
                //switch on -> off
                pzJsonManager.setPassCodeInSettings("")
            }
        }
//PASS CODE END================================================================

    }

    //risultato dall'activity di immissione passcode
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val pzJsonManager = PzJsonManager(null, this)
        findViewById<Switch>(R.id.switchPassCode).isChecked = pzJsonManager.readPassCodeFromSettings().isNotEmpty()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }
}
