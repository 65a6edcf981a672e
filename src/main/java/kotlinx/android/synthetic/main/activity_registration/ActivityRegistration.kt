/*
 * Typed accessors for the registration screen's views, each looked up by id on every read, with no
 * view kept between reads. Names such as registrationEnterButton and bottomNavigation also exist
 * in other layout packages, so which one a caller gets depends on its import.
 */
package kotlinx.android.synthetic.main.activity_registration

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zalvator.dryeyefollowup.R
import kotlinx.android.synthetic.main.syntheticView

// The views of activity_registration.xml that the activities use by their id names.
val Activity.registrationLayout: LinearLayout get() = syntheticView(R.id.registrationLayout)
val Activity.welcomeLayout: LinearLayout get() = syntheticView(R.id.welcomeLayout)
val Activity.welcomeNextButton: Button get() = syntheticView(R.id.welcomeNextButton)
val Activity.useQRButton: Button get() = syntheticView(R.id.useQRButton)
val Activity.inputNumberText: EditText get() = syntheticView(R.id.inputNumberText)
val Activity.registrationEnterButton: Button get() = syntheticView(R.id.registrationEnterButton)
val Activity.loadingProgressBar: ProgressBar get() = syntheticView(R.id.loadingProgressBar)
val Activity.bottomNavigation: BottomNavigationView get() = syntheticView(R.id.bottomNavigation)
