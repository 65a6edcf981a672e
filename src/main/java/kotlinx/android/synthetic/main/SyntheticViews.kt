package kotlinx.android.synthetic.main

import android.app.Activity
import android.view.View

/**
 * Looks a view up by id on the activity, as the kotlin-android-extensions properties did. Their
 * views were platform-typed, so a view that is not there yet (before setContentView) reads as null
 * and fails only where it is used.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> Activity.syntheticView(id: Int): T = findViewById<View>(id) as T
