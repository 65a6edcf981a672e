/*
 * Shows the app information screen with a version label, and secures the window when a passcode is
 * stored in settings.
 */
package com.zalvator.dryeyefollowup

import android.os.Bundle
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class InfoAppActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        var localStorage = PzJsonManager(findViewById<LinearLayout>(R.id.mainLayout), this)
        var passCode = localStorage.readPassCodeFromSettings()
        // A non-empty passcode sets FLAG_SECURE before the layout is set, so screenshots and
        // recent-app previews are blocked from the first frame.
        if (passCode.length > 0) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        }

        setContentView(R.layout.activity_info_app)

        val actionBar = supportActionBar!!
        actionBar.title = getResources().getString(R.string.settings_app_info_title)
        actionBar.setDisplayHomeAsUpEnabled(true)

        // Valorizzo l'etichetta con le informazioni sull'app
        var appInfo = "${resources.getString(R.string.settings_app_info_version)}: 1.4.16"
        findViewById<TextView>(R.id.appVersionTextView).setText(appInfo)
    }

    /**
     * The up arrow in the action bar is routed to the normal back handling.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()

        return true
    }
}
