package kotlinx.android.synthetic.main.activity_pass_code

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.zalvator.dryeyefollowup.R
import kotlinx.android.synthetic.main.syntheticView

// The views of activity_pass_code.xml that the activities use by their id names.
val Activity.headerTextView: TextView get() = syntheticView(R.id.headerTextView)
val Activity.inputPassCodeText: EditText get() = syntheticView(R.id.inputPassCodeText)
val Activity.registrationEnterButton: Button get() = syntheticView(R.id.registrationEnterButton)
