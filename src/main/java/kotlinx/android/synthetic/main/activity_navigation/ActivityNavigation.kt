package kotlinx.android.synthetic.main.activity_navigation

import android.app.Activity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.zalvator.dryeyefollowup.R
import kotlinx.android.synthetic.main.syntheticView

// The views of activity_navigation.xml that the activities use by their id names.
val Activity.bottomNavigation: BottomNavigationView get() = syntheticView(R.id.bottomNavigation)
