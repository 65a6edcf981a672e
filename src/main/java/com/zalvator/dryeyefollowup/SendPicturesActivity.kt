/*
 * Lets the user pick an image from the gallery or take one with the camera, shows it in the image
 * view, and uploads it with a typed note to the server as a multipart request. Each source goes
 * through a permission check and then an activity started for a result. onActivityResult puts that
 * result into the image view and enables the send button and the note field. For the camera,
 * createImageFile must run before launch so that imageFilePath names the file the camera writes
 * into. The upload runs on a worker thread that writes the scaled image and the note to private
 * files, then reports success or failure through dialogs on the UI thread.
 */
package com.zalvator.dryeyefollowup

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import com.google.android.material.snackbar.Snackbar

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SendPicturesActivity : AppCompatActivity() {

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell a camera result
     * (401) from a gallery result (402).
     */
    private val cameraRequestCode = 401
    private val readExternalStorageRequestCode = 402
    /**
     * Permission request codes that onRequestPermissionsResult matches to decide which action to
     * run again after a grant.
     */
    private val myPermissionRequestCamera = 1236
    private val myPermissionRequestReadExternalStorage = 1237
    /**
     * Set by createImageFile before the camera starts, and kept in the saved state in case the
     * screen is recreated meanwhile. Read back when the camera result arrives; reading it earlier
     * throws because it is lateinit.
     */
    private lateinit var imageFilePath : String
    /**
     * Read from settings in onCreate and sent as the guid form field with every upload; it stays
     * empty if onCreate finishes early.
     */
    private var pzGuid = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the camera target path saved in onSaveInstanceState, so a camera result that
        // arrives after the screen is recreated still finds its file.
        savedInstanceState?.getString("imageFilePath")?.let { imageFilePath = it }

        //apply previously saved preferences
        val pzJsonManager = PzJsonManager(findViewById(R.id.mainLayout), this)
        val passCode = pzJsonManager.readPassCodeFromSettings()
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays whenever a
        // non-empty pass code is stored.
        if(passCode.isNotEmpty()) window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)

        setContentView(R.layout.activity_send_pictures)

        val actionBar = supportActionBar
        actionBar!!.title = resources.getString(R.string.send_picture_title)
        actionBar.setDisplayHomeAsUpEnabled(true)

        //abort if no file has been found
        val inputJson = pzJsonManager.getInputJsonFromFile()
        // Without input data the screen closes at once, before any button listener is attached.
        if(inputJson == null) {
            finish()
            return
        }

        pzGuid = pzJsonManager.readGuidFromSettings()

        findViewById<LinearLayout>(R.id.button_select_from_gallery).setOnClickListener{
            readFromGallery()
        }

        findViewById<LinearLayout>(R.id.button_take_picture).setOnClickListener{
            activateCamera()
        }

        findViewById<Button>(R.id.sendButton).setOnClickListener{
            uploadPictureFromImageView()
        }
        // Send and the note field stay disabled until onActivityResult has put an image in the
        // view.
        findViewById<Button>(R.id.sendButton).isEnabled = false
        findViewById<EditText>(R.id.editTextTextMultiLine).isEnabled = false

        findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.GONE
    }

    @Throws(IOException::class)
    fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(
            Date()
        )
        // The prefix becomes JPEG_ plus a yyyyMMdd_HHmmss stamp plus an underscore. createTempFile
        // then adds a unique part and .jpg, so two calls within the same second still get
        // different files.
        val imageFileName: String = "JPEG_" + timeStamp + "_"
        // This is the app-specific pictures directory; the !! throws if getExternalFilesDir
        // returns null because external storage is unavailable.
        val storageDir: File = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        if(!storageDir.exists()) storageDir.mkdirs()
        val image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",  /* suffix */
            storageDir /* directory */
        )

        // Save a file: path for use with Intent
        imageFilePath = image.absolutePath

        return image
    }

    //Reads from gallery
    private fun readFromGallery(){
        // Runtime permissions exist from API 23 (M); on older versions READ_EXTERNAL_STORAGE is
        // granted at install, so the picker opens directly.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Se il permesso di lettura della memoria non è stato attivato esegue una richiesta
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                // The picker is not opened here; onRequestPermissionsResult calls readFromGallery
                // again after the user grants access.
                requestPermissions(permissions, myPermissionRequestReadExternalStorage)
            } else {
                pickImageFromGallery()
            }
        } else{
            pickImageFromGallery()
        }
    }

    //pick image from gallery
    private fun pickImageFromGallery() {
        // Create an Intent with action as ACTION_PICK
        val intent = Intent(Intent.ACTION_PICK)
        // Sets the type as image/*. This ensures only components of type image are selected
        intent.type = "image/*"
        // Launching the Intent
        startActivityForResult(intent, readExternalStorageRequestCode)
    }

    //activate the camera
    private fun activateCamera(){
        // Without camera permission this only asks for it, and onRequestPermissionsResult calls
        // activateCamera again after a grant.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            try {
                val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

                try {
                    // Create the File inside the pictures dir of the external files dir
                    var photoFile: File? = null
                    try {
                        // If this fails, photoFile stays null and the error dialog appears, so the
                        // camera is never started.
                        photoFile = createImageFile()
                    } catch (ex: IOException) {
                        val alertDialog: AlertDialog = AlertDialog.Builder(
                            this
                        )
                            .setTitle(resources.getString(R.string.error_title))
                            .setMessage(resources.getString(R.string.send_picture_error_file_creation) + " (" + ex.message + ")")
                            .setNeutralButton(resources.getString(R.string.close)) { dialogI, _ -> dialogI.dismiss()}
                            .create()
                        alertDialog.show()
                    }

                    // Continue if the File was successfully created
                    if (photoFile != null) {
                        // The camera app receives a content URI from the FileProvider registered
                        // under the package name plus .fileprovider, not a plain file path, and
                        // writes the full-size photo there through EXTRA_OUTPUT.
                        val photoURI = FileProvider.getUriForFile(
                            this,
                            packageName + ".fileprovider",
                            photoFile
                        )
                        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                        startActivityForResult(captureIntent, cameraRequestCode)
                    }
                } catch (ex: IOException) {
                    Toast.makeText(this, "Could not create file!", Toast.LENGTH_SHORT).show()
                }
            } catch (e: IOException) {
                Snackbar.make(findViewById<LinearLayout>(R.id.mainLayout), resources.getString(R.string.qr_scanner_camera_error), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show()
            }
        } else {
            val permissions = arrayOf(Manifest.permission.CAMERA)
            ActivityCompat.requestPermissions(this, permissions, myPermissionRequestCamera)
        }
    }

    /**
     * Scales the image so its longer side equals maxSize and keeps the aspect ratio; an image with
     * both sides below maxSize comes back unchanged. For example, 4000x3000 with maxSize 2000
     * gives a ratio of 1.333, so width is 2000 and height is 2000 / 1.333 = 1500. A square
     * 3000x3000 image has ratio 1, takes the else branch and becomes 2000x2000.
     */
    private fun getResizedBitmap(image: Bitmap, maxSize: Int): Bitmap {
        var width = image.width
        var height = image.height
        val bitmapRatio = width.toFloat() / height.toFloat()
        if (width < maxSize && height < maxSize) return image // use current size as max size
        if (bitmapRatio > 1) {
            width = maxSize
            height = (width / bitmapRatio).toInt()
        } else {
            height = maxSize
            width = (height * bitmapRatio).toInt()
        }
        return Bitmap.createScaledBitmap(image, width, height, true)
    }


    /**
     * Shows the progress bar and disables Send so a second tap cannot start another upload. File
     * writing and the request then run on a new thread, because Android does not allow network
     * calls on the main thread.
     */
    private fun uploadPictureFromImageView(){
        findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.VISIBLE

        runOnUiThread {
            findViewById<Button>(R.id.sendButton).isEnabled = false

            findViewById<ImageView>(R.id.imageView).invalidate()

            val multipartUploadThread = Thread {
                try {
                    val drawable = findViewById<ImageView>(R.id.imageView).drawable
                    // The cast expects the view to hold a BitmapDrawable; any other drawable, or
                    // none at all, throws here and the generic catch below reports it.
                    val bitmap = getResizedBitmap((drawable as BitmapDrawable).bitmap, 2000)
                    val picFile = File(filesDir, "upload.jpg")
                    // Written as JPEG at quality 100 to the same private file each time,
                    // overwriting the previous upload.
                    FileOutputStream(picFile).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                    val picFileName = picFile.name

                    val noteFile = File(filesDir, "upload.txt")
                    noteFile.writeText(findViewById<EditText>(R.id.editTextTextMultiLine).text.toString())
                    val noteFileName = noteFile.name

                    // The endpoint is the server URL from settings with
                    // /dryEyeFollowUp/uploadPicture.php appended; a malformed URL throws and
                    // reaches the generic catch.
                    val multipartRequest = Multipart(URL(PzJsonManager(null, this).readServerUrlFromSettings() + "/dryEyeFollowUp/uploadPicture.php"))

                    // The guid goes in with the files; the picture part's content type comes from
                    // the file extension, so upload.jpg is sent as image/jpg.
                    multipartRequest.addFormField("guid", pzGuid)
                    // Adds a upload file section
                    multipartRequest.addFilePart(
                        "uploadFile", picFile,
                        picFileName, "image/" + picFileName.substringAfterLast('.', "")
                    )
                    multipartRequest.addFilePart(
                        "uploadNoteFile", noteFile,
                        noteFileName, "text/plain"
                    )

                    multipartRequest.upload(object : Multipart.OnFileUploadedListener {

                        override fun onFileUploadingSuccess(response: String) {
                            // Removes the temporary JPEG; upload.txt is left for the next upload
                            // to overwrite.
                            picFile.delete()

                            // Views and dialogs must be touched on the UI thread, so the success
                            // handling is posted there whichever thread delivers this callback.
                            runOnUiThread {
                                findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.GONE

                                val alertDialog: AlertDialog = AlertDialog.Builder(
                                    this@SendPicturesActivity
                                )
                                    .setTitle(resources.getString(R.string.confirm))
                                    .setMessage(resources.getString(R.string.send_picture_picture_sent))
                                    .setNeutralButton(resources.getString(R.string.close)) { dialogI, _ ->
                                        dialogI.dismiss()

                                        // Closing the dialog starts MainActivity in a new, cleared
                                        // task with EXIT set to true, and this screen finishes.
                                        val intent = Intent(applicationContext, MainActivity::class.java)
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        intent.putExtra("EXIT", true)
                                        startActivity(intent)
                                        finish()
                                    }
                                    .create()
                                alertDialog.show()
                            }
                        }

                        override fun onFileUploadingFailed(responseCode: Int) {
                            picFile.delete()

                            // requestError switches to the UI thread itself, so it can be called
                            // from the worker thread or from a callback.
                            requestError(resources.getString(R.string.send_picture_error_sending_picture) + " (" + responseCode + ")")
                        }
                    })
                }catch (uhostEx: UnknownHostException){
                    //launch error
                    val errorString = getString(R.string.internet_needed)
                    // UnknownHostException is caught ahead of the generic handler, so a failed
                    // host lookup shows the internet-needed message instead of the raw exception
                    // text.
                    requestError(errorString)
                } catch (ex: Exception) {
                    requestError(ex.message ?: ex.toString())
                }
            }
            multipartUploadThread.start()
        }
    }

    /**
     * Hides the progress bar and enables Send again, so the user can retry with the same picture
     * and note still on screen.
     */
    private fun requestError(errorString:String){
        //Display error and return to input screen
        runOnUiThread {
            findViewById<ProgressBar>(R.id.loadingProgressBar).visibility = View.GONE
            findViewById<Button>(R.id.sendButton).isEnabled = true

            val alertDialog: AlertDialog = AlertDialog.Builder(
                this@SendPicturesActivity
            )
                .setMessage(errorString)
                .setNeutralButton(resources.getString(R.string.close)) { dialogI, _ -> dialogI.dismiss()}
                .create()
            alertDialog.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(requestCode == cameraRequestCode) {
            // The photo was written to the file prepared before launch, so it is loaded from
            // imageFilePath rather than from data; a cancelled capture changes nothing.
            if(resultCode== RESULT_OK) {
                //from camera activity
                val uri = Uri.Builder().path(imageFilePath).build()

                findViewById<ImageView>(R.id.imageView).setImageURI(uri)
                findViewById<Button>(R.id.sendButton).isEnabled = true
                findViewById<EditText>(R.id.editTextTextMultiLine).isEnabled = true
            }
        }else{
            if(requestCode == readExternalStorageRequestCode) {
                // The gallery returns the chosen image as a URI in data.data; a cancelled pick
                // leaves the screen as it was.
                if(resultCode== RESULT_OK && data != null) {
                    //from gallery activity
                    findViewById<ImageView>(R.id.imageView).setImageURI(data.data)
                    findViewById<Button>(R.id.sendButton).isEnabled = true
                    findViewById<EditText>(R.id.editTextTextMultiLine).isEnabled = true
                }
            }else {
                Toast.makeText(this, "Unrecognized request code", Toast.LENGTH_SHORT).show()
            }
        }
    }

    //risultato della richiesta dei permessi per fotocamera e galleria
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.d("QRScanner", "onRequestPermissionsResult()")
        // A refusal ends here; on a grant each branch re-runs the original action, which
        // re-checks the permission.
        if(grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) return
        if(requestCode == myPermissionRequestCamera){
            activateCamera()
        } else if(requestCode == myPermissionRequestReadExternalStorage){
            readFromGallery()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The guard skips saving when no camera launch has set the path yet.
        if (::imageFilePath.isInitialized) outState.putString("imageFilePath", imageFilePath)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation acts like Back and returns to whatever screen is underneath.
        onBackPressed()
        return true
    }
}
