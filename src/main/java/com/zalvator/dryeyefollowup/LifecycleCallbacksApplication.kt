/*
 * Opens a passcode screen whenever the app comes back to the foreground and a passcode is stored.
 * onCreate stores the singleton and registers the application as its own activity-lifecycle
 * listener. onActivityStarted and onActivityStopped keep a count of started activities, and the
 * passcode opens only when that count goes from 0 to 1. Each stop also records whether it came
 * from a configuration change, so an activity recreated by a rotation does not open the passcode.
 */
package com.zalvator.dryeyefollowup

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle

import androidx.multidex.MultiDexApplication

class LifecycleCallbacksApplication : MultiDexApplication(), Application.ActivityLifecycleCallbacks {

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { }
    override fun onActivityDestroyed(activity: Activity) { }
    override fun onActivityPaused(activity: Activity) { }
    override fun onActivityResumed(activity: Activity) { }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { }

    companion object {
        /**
         * Number of activities now between onStart and onStop; it is 0 while the whole app is in
         * the background.
         */
        private var activityReferences: Int = 0
        /**
         * Overwritten on each stop; when true, the next 0-to-1 start is treated as a recreation,
         * not a return to the foreground.
         */
        private var isActivityChangingConfigurations: Boolean = false
        lateinit var instance: LifecycleCallbacksApplication
    }

    private fun openPassCode() {
        // No saved passcode means nothing to ask for, so the app opens normally.
        if(PzJsonManager(null, this).readPassCodeFromSettings().isEmpty()) return
        val passCodeIntent = Intent(this, PassCodeActivity::class.java)
        passCodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // NEW_TASK is needed because this starts an activity from the Application context rather
        // than from an Activity.
        passCodeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(passCodeIntent)
    }

    override fun onCreate() {
        super.onCreate()
        instance = this

        registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityStarted(activity: Activity) {
        // A second activity starting while one is visible makes the count 2 and is ignored. On a
        // rotation the count drops to 0 and returns to 1, but the flag is true, so nothing opens.
        if (++activityReferences == 1 && !isActivityChangingConfigurations) {
            openPassCode()
        }
    }

    override fun onActivityStopped(activity: Activity) {
        isActivityChangingConfigurations = activity.isChangingConfigurations
        activityReferences--
    }
}
