/*
 * Scans QR codes with the camera and returns the first readable one to the caller as the
 * "SBMPatientGuid" extra. onCreate builds a QR-only BarcodeDetector and, if it is operational, a
 * CameraSource fed by it. The preview surface's callbacks start and stop that source.
 * activateCamera asks for the camera permission when it is missing, and onRequestPermissionsResult
 * retries once it is granted. fitCamera resizes the surface to the preview's aspect ratio after
 * each start and after configuration changes, while detections reach the processor, which posts
 * the result and finish to the main thread.
 */
package com.zalvator.dryeyefollowup

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.SurfaceHolder
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.app.ActivityCompat
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import com.google.android.material.snackbar.Snackbar
import kotlinx.android.synthetic.main.activity_qr_scanner.*
import java.io.IOException

class QRScannerActivity : AppCompatActivity() {
    /**
     * Kept in a field so onDestroy can release it by itself when the camera source was never
     * built.
     */
    private var detector: BarcodeDetector? = null
    /**
     * Stays uninitialized when the detector is not operational; the surface callbacks are
     * registered only after it is built, and fitCamera and onDestroy check isInitialized first.
     */
    lateinit var cameraSource: CameraSource
    /**
     * Request code matched in onRequestPermissionsResult to recognise the answer to the camera
     * permission request.
     */
    private val myPermissionRequestCamera = 1236

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qr_scanner)

        // Both calls throw if the theme provides no action bar.
        supportActionBar!!.title = resources.getString(R.string.qr_scanner_title)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        // Restricted to QR codes, so other barcode formats in view are ignored.
        detector = BarcodeDetector.Builder(this)
            .setBarcodeFormats(Barcode.QR_CODE)
            .build()

        if (!detector!!.isOperational) {
            AlertDialog.Builder(this)
                .setTitle(resources.getString(R.string.qr_google_software_error_title))
                .setMessage(resources.getString(R.string.qr_google_software_error_text))
                .setNeutralButton(resources.getString(R.string.close)) { dialog, _ ->
                    dialog.dismiss()
                    finish()
                }.create().show()
            // Returning here leaves cameraSource unbuilt and registers neither the surface
            // callback nor the processor, so the camera never starts; the dialog's button closes
            // the screen.
            return
        }

        // Built with the detector, so each preview frame is passed to the processor set below.
        cameraSource = CameraSource.Builder(this, detector)
            .setAutoFocusEnabled(true)
            .build()

        val holder = surfaceView.holder
        holder.addCallback(object: SurfaceHolder.Callback{
            override fun surfaceChanged(p0: SurfaceHolder, p1: Int, p2: Int, p3: Int) {
                // Runs on every size or format change, not only the first, which is why
                // activateCamera stops the source before starting it.
                activateCamera()
            }

            override fun surfaceDestroyed(p0: SurfaceHolder) {
                // Stops frames before the surface goes away; the source itself is kept for a later
                // surfaceChanged.
                cameraSource.stop()
            }

            // The camera waits for surfaceChanged, when the surface has its size.
            override fun surfaceCreated(p0: SurfaceHolder) {

            }
        })

        detector!!.setProcessor(object: Detector.Processor<Barcode> {
            override fun release() {
            }

            // Called off the main thread for each processed frame; only the first detected code is
            // used, and one with a null display value is skipped.
            override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                val barCodes = detections.detectedItems
                if (barCodes.size() > 0) {
                    val qrCodeContent = barCodes.valueAt(0)
                    if (qrCodeContent.displayValue == null)
                        return

                    val qrCode = qrCodeContent.displayValue

                    // setResult and finish are posted to the main thread. The result code 1 is not
                    // checked by RegistrationActivity, which reads only the extra.
                    Handler(Looper.getMainLooper()).post {
                        val resultIntent = Intent(applicationContext, QRScannerActivity::class.java)
                        resultIntent.putExtra("SBMPatientGuid", qrCode)
                        setResult(1, resultIntent)
                        finish()
                    }
                }
            }
        })
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // fitCamera runs 100 ms later instead of at once, reading the layout's size at that time.
        Handler().postDelayed({ fitCamera() }, 100)
    }

    private fun activateCamera() {
        // Stopping first makes a repeated call restart the source rather than start it again while
        // running.
        cameraSource.stop()
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            try {
                cameraSource.start(surfaceView.holder)
                // The preview size is known only after start, so fitting follows it.
                fitCamera()
            } catch (e: IOException) {
                // A start failure only shows a snackbar; the camera stays stopped until the next
                // surfaceChanged.
                Snackbar.make(mainLayout, resources.getString(R.string.qr_scanner_camera_error), Snackbar.LENGTH_LONG).setAction("Action", null).show()
            }
        }
        else { // Permission is not granted
            // The answer arrives in onRequestPermissionsResult, which calls activateCamera again
            // only when the permission was granted.
            ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.CAMERA),
                myPermissionRequestCamera)
        }
    }

    private fun fitCamera() {
        // Without a started camera (detector not operational, or no preview yet) there is nothing
        // to fit.
        if (!::cameraSource.isInitialized) return
        val camSize = cameraSource.previewSize ?: return

        // If the orientation is neither landscape nor portrait, both stay 0, which ConstraintSet
        // treats as MATCH_CONSTRAINT, so the surface stretches between its parent edges.
        var width = 0
        var height = 0

        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)  {
            // The ratios are compared as floats. For a 1920x1080 layout and a 1280x720 preview,
            // both give 0.5625 and this branch is taken.
            if (mainLayout.height.toFloat() / mainLayout.width <=  camSize.height.toFloat() / camSize.width) {
                height = mainLayout.height
                // Fills the layout height and widens to keep the preview ratio: a height of 1080
                // gives 1080 * 1280 / 720 = 1920 wide. A wider result than the layout is centred
                // by the constraints below.
                width = (1.0f * mainLayout.height * camSize.width.toFloat() / camSize.height.toFloat()).toInt()
            }
            else {
                width = mainLayout.width
                // Otherwise the width is filled: a 1920x1200 layout (0.625) with a 1280x720
                // preview gives width 1920 and height 1920 * 720 / 1280 = 1080.
                height = (1.0f * mainLayout.width * camSize.height.toFloat() / camSize.width.toFloat()).toInt()
            }
        }
        else if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The preview's width and height are used swapped relative to the landscape branch,
            // matching a screen turned upright.
            if (mainLayout.height / mainLayout.width <=  camSize.height / camSize.width) {
                height = mainLayout.height
                width = (1.0f * mainLayout.height * camSize.height.toFloat() / camSize.width.toFloat()).toInt()
            }
            else {
                width = mainLayout.width
                height = (1.0f * mainLayout.width * camSize.width.toFloat() / camSize.height.toFloat()).toInt()
            }
        }
        // A fresh set fixes the surface's size and ties all four sides to the parent, centring it
        // so any overflow extends past both edges equally.
        val set = ConstraintSet()
        set.constrainHeight(surfaceView.id, height)
        set.constrainWidth(surfaceView.id, width)
        set.connect(surfaceView.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0)
        set.connect(surfaceView.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0)
        set.connect(surfaceView.id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT, 0)
        set.connect(surfaceView.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, 0)
        set.applyTo(mainLayout)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        Log.d("QRScanner", "onRequestPermissionsResult()")

        when (requestCode) {
            myPermissionRequestCamera -> {
                // An empty grantResults, as on a cancelled request, counts as denied; the camera
                // then stays off and no message is shown.
                if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) activateCamera()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing the camera source also releases its detector.
        if (::cameraSource.isInitialized) cameraSource.release() else detector?.release()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up acts like Back; the scanner finishes without setting a result, so the caller receives
        // no data.
        onBackPressed()
        return true
    }
}
