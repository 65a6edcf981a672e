/*
 * Typed accessors for the questionnaire screen's views, each looked up by id on every read. The
 * same names in other layout packages carry other types, such as a ConstraintLayout mainLayout, so
 * the caller's import decides which one it gets.
 */
package kotlinx.android.synthetic.main.activity_questionnaire

import android.app.Activity
import android.widget.LinearLayout
import android.widget.ScrollView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zalvator.dryeyefollowup.R
import kotlinx.android.synthetic.main.syntheticView

// The views of activity_questionnaire.xml that the activities use by their id names.
val Activity.mainLayout: LinearLayout get() = syntheticView(R.id.mainLayout)
val Activity.mainScrollLayout: ScrollView get() = syntheticView(R.id.mainScrollLayout)
val Activity.bottomNavigation: BottomNavigationView get() = syntheticView(R.id.bottomNavigation)
