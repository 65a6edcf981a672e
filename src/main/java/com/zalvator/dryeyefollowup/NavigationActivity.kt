/*
 * Shows a bottom navigation bar and immediately launches the help page for result. The launched
 * page's result code picks the next page to open: 0 help, 1 store, 2 questionnaire, 3
 * registration, and any negative code runs back handling instead. Choosing an item in this bar
 * finishes the activity with that page's index as its result. Two stored settings shape it: a
 * non-empty pass code blocks screenshots, and a non-empty guid enables Up, drops the questionnaire
 * and registration items and lets Back close the activity.
 */
package com.zalvator.dryeyefollowup

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_navigation.*

class NavigationActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_navigation)

        val jsonManager = PzJsonManager(findViewById(R.id.mainLayout), this)

        if (jsonManager.readPassCodeFromSettings().isNotEmpty()) {
            // secure confidential information
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE)
        }

        val ab : ActionBar = supportActionBar!!
        ab.title = resources.getString(R.string.dry_eye_help_title)
        ab.title = getString(R.string.dry_eye_help_title)

        if (jsonManager.readGuidFromSettings().isNotEmpty()) {
            ab.setDisplayHomeAsUpEnabled(true)
            bottomNavigation.menu.removeItem(R.id.pageDEQ5)
            bottomNavigation.menu.removeItem(R.id.pageRegister)
        }

        // The item is selected before the listener is attached, so this does not set a result and
        // finish.
        bottomNavigation.selectedItemId = R.id.pageArticles

        // the result code tells the caller which page index to present next
        bottomNavigation.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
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
                R.id.pageRegister -> {
                    setResult(3, Intent())
                    finish()
                    overridePendingTransition(0, 0)
                }
            }
            return@setOnNavigationItemSelectedListener true
        }

        // Opens help at once, so this activity sits beneath every page it launches.
        presentPage(0)
    }

    // page index: 0 help, 1 store, 2 questionnaire, 3 registration
    private fun presentPage(newPage: Int) {
        // Help is also the fallback for any index outside 1 to 3.
        var activity: Class<*> = HelpActivity::class.java
        when (newPage) {
            1 -> {
                activity = MapsActivity::class.java
            }
            2 -> {
                activity = QuestionnaireActivity::class.java
            }
            3 -> {
                activity = RegistrationActivity::class.java
            }
        }

        val intent = Intent(this, activity)
        if (newPage == 2) {
            // Only the questionnaire page gets this extra.
            intent.putExtra("SBMQuestionnaireType", 1)
        }
        startActivityForResult(intent, 0)
        overridePendingTransition(0, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A page that finishes without setting a result returns RESULT_CANCELED (0), which reopens
        // help, while RESULT_OK (-1) counts as negative and triggers back handling.
        if (resultCode < 0)
            onBackPressed()
        else
            presentPage(resultCode)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        val jsonManager = PzJsonManager(findViewById(R.id.mainLayout), this)

        // Without a guid, Back sends the whole task to the background rather than finishing, so
        // this activity stays alive.
        if (jsonManager.readGuidFromSettings().isNotEmpty()) {
            super.onBackPressed()
        } else {
            moveTaskToBack(true)
        }
    }
}
