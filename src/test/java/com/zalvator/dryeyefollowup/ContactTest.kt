package com.zalvator.dryeyefollowup

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** A contact request, and a picture with a note for the specialist. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContactTest : AppTest() {

    @Test
    fun aContactRequestIsAddedToTheOutputDocumentAndSent() {
        register()
        val main = start(MainActivity::class.java)
        click(main.findViewById<ImageButton>(R.id.main_button_3))
        val contact = start(RequestContactActivity::class.java, nextStarted()!!)
        val phone = contact.findViewById<EditText>(R.id.phoneEditText)
        // The phone field starts outside the layout and is only added once the contact option is
        // chosen.
        assertNull(phone.parent)

        click(contact.findViewById<LinearLayout>(R.id.button_contact_layout))
        assertEquals(R.mipmap.request_contact_button_sel, shadowOf(contact.findViewById<View>(R.id.button_contact_layout).background).createdFromResId)
        assertEquals(contact.findViewById<View>(R.id.mainLayout), phone.parent)
        phone.setText("+39 333 1234567")
        contact.findViewById<EditText>(R.id.timeEditText).setText("mornings")
        contact.findViewById<EditText>(R.id.commentsEditText).setText("Eyes still dry")
        click(contact.findViewById<Button>(R.id.nextButton))
        // Index 1 is the dialog's message, since dialogTexts puts the title first.
        assertEquals(app.getString(R.string.contact_doctor_request_sent), dialogTexts()[1])
        // Sending does not block the test, so it waits until the server's copy of the output
        // document holds a non-empty contactRequests array.
        waitUntil { patientFile("output.json").readText().contains("contactRequests\":[{") }
        val request = JSONObject(patientFile("output.json").readText()).getJSONArray("contactRequests").getJSONObject(0)
        // The contact option records type "2", and the other fields come back exactly as typed.
        assertEquals(listOf("2", "+39 333 1234567", "mornings", "Eyes still dry"),
            listOf("type", "phoneNumber", "favouriteTime", "comments").map { request.getString(it) })
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL)
        assertTrue(contact.isFinishing)

        click(start(RequestContactActivity::class.java).findViewById<LinearLayout>(R.id.button_send_picture))
        assertEquals(SendPicturesActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun withoutANetworkTheRequestIsNotSavedAndWithoutAPatientTheScreenCloses() {
        register()
        val contact = start(RequestContactActivity::class.java)
        click(contact.findViewById<LinearLayout>(R.id.button_appointment_layout))
        // Stopping the server after the screen is open makes only the send fail.
        server.stop()
        click(contact.findViewById<Button>(R.id.nextButton))
        assertEquals(app.getString(R.string.internet_needed), dialogTexts()[0])
        // After the failed send, no contact request may be kept in the output document.
        assertFalse(PzJsonManager(null, app).getContactRequestsFromOutputJson().any())

        prefs().edit().remove(app.getString(R.string.pz_guid)).commit()
        // Without a stored patient id, the screen finishes as soon as it starts.
        assertTrue(start(RequestContactActivity::class.java).isFinishing)
    }

    @Test
    fun aPictureFromTheCameraIsSentWithItsNote() {
        register()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val screen = open(SendPicturesActivity::class.java)
        assertFalse(screen.get().findViewById<Button>(R.id.sendButton).isEnabled)
        click(screen.get().findViewById<LinearLayout>(R.id.button_take_picture))
        val capture = shadowOf(screen.get()).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        // Starting the capture leaves exactly one file, named JPEG_…, in the app's pictures
        // folder.
        val photo = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single()
        assertTrue(photo.name.startsWith("JPEG_"))
        // The camera writes its picture into the file it was given; the screen may be recreated
        // meanwhile.
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result goes to a recreated activity, so the screen must still know its photo file
        // after recreation.
        val send = screen.recreate().get()
        shadowOf(send).receiveResult(capture.intent, Activity.RESULT_OK, null)

        send.findViewById<EditText>(R.id.editTextTextMultiLine).setText("Left eye, this morning")
        click(send.findViewById<Button>(R.id.sendButton))
        assertEquals(app.getString(R.string.send_picture_picture_sent), dialogTexts()[1])
        // The server stores the note as a numbered .txt file next to the numbered .jpg image,
        // starting at 1.
        assertEquals("Left eye, this morning", patientFile("pictures/1.txt").readText())
        assertTrue(patientFile("pictures/1.jpg").length() > 0)
        pressDialogButton(DialogInterface.BUTTON_NEUTRAL)
        val restart = nextStarted()!!
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // Closing the dialog starts the main screen with the EXIT extra set to true.
        assertTrue(restart.getBooleanExtra("EXIT", false))
    }

    @Test
    fun theGalleryAsksForItsPermissionFirst() {
        register()
        val send = start(SendPicturesActivity::class.java)
        click(send.findViewById<LinearLayout>(R.id.button_select_from_gallery))
        val asked = shadowOf(send).lastRequestedPermission
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked.requestedPermissions.single())
        // Pops anything the first click started, so the later read sees only what the second click
        // starts.
        shadowOf(send).nextStartedActivityForResult
        // A refusal is not asked again.
        send.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1))
        // The refusal, result -1 (PackageManager.PERMISSION_DENIED), leaves the same request
        // object as the last one, so no second request was made.
        assertSame(asked, shadowOf(send).lastRequestedPermission)
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        click(send.findViewById<LinearLayout>(R.id.button_select_from_gallery))
        val pick = shadowOf(send).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        assertEquals("image/*", pick.type)
    }
}
