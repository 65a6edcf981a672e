package kotlinx.android.synthetic.main.activity_qr_scanner

import android.app.Activity
import android.view.SurfaceView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zalvator.dryeyefollowup.R
import kotlinx.android.synthetic.main.syntheticView

// The views of activity_qr_scanner.xml that the activities use by their id names.
val Activity.mainLayout: ConstraintLayout get() = syntheticView(R.id.mainLayout)
val Activity.surfaceView: SurfaceView get() = syntheticView(R.id.surfaceView)
