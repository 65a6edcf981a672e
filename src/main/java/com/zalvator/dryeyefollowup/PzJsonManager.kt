/*
 * Keeps a patient's follow-up data in step between JSON files in the app's private files directory
 * and the patient server, and turns those files into exam, treatment, reminder, questionnaire and
 * contact-request objects. One SharedPreferences file holds the settings: the patient GUID, the
 * server address, the pass code and a pending-upload flag for each file type. Before downloading,
 * downloadJson checks that file's flag; if an earlier upload failed, it uploads the local copy
 * instead of overwriting it. Network work runs on new threads, while file writes after a download
 * and every error Snackbar are posted to the main looper, so download callbacks arrive on the UI
 * thread. Readers go back to the files on each call, and each setter rewrites one top-level array
 * and saves the whole file.
 */
package com.zalvator.dryeyefollowup

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.view.View
import com.google.android.material.snackbar.Snackbar
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Every operation goes through one Android Context. Errors are shown as a Snackbar on
 * viewForErrorDisplay, and when that view is null they are dropped silently.
 */
class PzJsonManager(private val viewForErrorDisplay: View?, val actualContext: Context)
{
    /**
     * Exam kinds with their numeric codes held in type: one run from 0 to 30, then a separate
     * group of codes above 1000. Exam parsing in this class keeps the raw integer and does not
     * look these entries up.
     */
    enum class SBMExamType(val type: Int)
    {
        TypeGeneric(0),
        TypeNibut(1),
        TypeCornealDeformation(2),
        TypeInterferometry(3),
        TypeMeibography(4),
        TypeSlitLamp(5),
        TypeBut(6),
        TypeBlepharitis(7),
        TypeDemodex(8),
        TypeEyeBlink(9),
        TypeStaining(10),
        TypeDownloadedPicture(11),
        TypeLidInvestigation(12),
        TypeDynamicPupillometry(13),
        TypeTearMeniscus(14),
        TypeBulbarRedness(15),
        TypeTopography(16),
        TypeMRD(17),
        TypeOSDI(18),
        TypeDEQ5(19),
        TypeCDEQ(20),
        TypeOsmolarity(21),
        TypePupillometry(22),
        TypeWTW(23),
        TypeSchirmer(24),
        TypeSymptomatology(25),
        TypeProtocolResult(26),
        TypeEyelidPlugs(27),
        TypeScheimpflug(28),
        TypeRefraction(29),
        TypeAxialLength(30),

        SBMExamTypeMeibomianGlandsResult(1012),
        SBMExamTypeTearMeniscusResult(1013),
        SBMExamTypeAutoInterferometry(1014),
        SBMExamTypeNibutResult(2006),
        SBMExamTypeLipidLayerAnalysisResult(2010),
        SBMExamTypeBlinkRateResult(2033),
        SBMExamTypeDEQ5(2059)
    }

    /**
     * Privacy counts as accepted only when the stored version string equals the current
     * privacy_version_actual resource, so changing that resource makes this return false until
     * acceptPrivacy runs again. A missing entry reads as "0".
     */
    fun isPrivacyAccepted(): Boolean
    {
        val sharedPref: SharedPreferences? = this.actualContext.getSharedPreferences(this.actualContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE) ?: return false
        val privacyVersionAccepted = sharedPref?.getString(this.actualContext.getString(R.string.privacy_version_accepted), "0") ?: "0"
        if (privacyVersionAccepted != this.actualContext.getString(R.string.privacy_version_actual))
        {
            return false
        }
        return true
    }

    /**
     * Stores the current privacy version as the accepted one. commit writes synchronously, so
     * isPrivacyAccepted sees the change as soon as this returns.
     */
    fun acceptPrivacy()
    {
        val sharedPref: SharedPreferences? = this.actualContext.getSharedPreferences(this.actualContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        if (sharedPref == null)
        {
            this.requestError(this.actualContext.getString(R.string.settings_file_access_error))
        }
        else
        {
            with(sharedPref.edit())
            {
                this?.putString(this@PzJsonManager.actualContext.getString(R.string.privacy_version_accepted), this@PzJsonManager.actualContext.getString(R.string.privacy_version_actual))
                this?.commit()
            }
        }
    }

    /**
     * Returns the stored patient GUID only if it is 36 characters long (bare form) or 38 (braced
     * form). Any other length, or no entry, gives an empty string, which the upload methods treat
     * as no patient. Only the length is checked, not the characters.
     */
    fun readGuidFromSettings(): String
    {
        val sharedPref = this.actualContext.getSharedPreferences(this.actualContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE) ?: return ""
        val pzGuid = sharedPref.getString(this.actualContext.getString(R.string.pz_guid), "") ?: ""
        // The braced form's length is also used by downloadJson and uploadLocalJsonToServer to
        // skip the local JSON file.
        if ((pzGuid.length != "01234567-0123-0123-0123-0123456789AB".length) && (pzGuid.length != "{01234567-0123-0123-0123-0123456789AB}".length))
        {
            return ""
        }
        return pzGuid
    }

    /**
     * The patient server's address (scheme and host, no trailing slash); every server URL is built
     * from it.
     */
    fun readServerUrlFromSettings(): String
    {
        val defaultUrl = this.actualContext.getString(R.string.server_url_default)
        val sharedPref = this.actualContext.getSharedPreferences(this.actualContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE) ?: return defaultUrl
        // Falls back to the default both when the preferences cannot be opened and when no address
        // was ever saved.
        return sharedPref.getString(this.actualContext.getString(R.string.server_url), defaultUrl) ?: defaultUrl
    }

    /**
     * Returns an empty string when no pass code was ever saved.
     */
    fun readPassCodeFromSettings(): String
    {
        val sharedPref = this.actualContext.getSharedPreferences(this.actualContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE) ?: return ""
        val passCode = sharedPref.getString(this.actualContext.getString(R.string.pass_code), "") ?: return ""
        return passCode
    }

    /**
     * Saves the pass code with a synchronous commit. If the preferences cannot be opened, the user
     * sees a settings-file error instead.
     */
    fun setPassCodeInSettings(passCode: String)
    {
        val sharedPref: SharedPreferences? = this.actualContext.getSharedPreferences(this.actualContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        if (sharedPref == null)
        {
            this.requestError(this.actualContext.getString(R.string.settings_file_access_error))
        }
        else
        {
            with(sharedPref.edit())
            {
                this?.putString(this@PzJsonManager.actualContext.getString(R.string.pass_code), passCode)
                this?.commit()
            }
        }
    }

    /**
     * Zero means that no timestamp has been saved yet.
     */
    fun readNextPeriodicQuestionnaireRequestTimestampFromSettings(): Long
    {
        val sharedPref = this.actualContext.getSharedPreferences(this.actualContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE) ?: return 0
        val nextPeriodicQuestionnaireRequestTimestamp = sharedPref.getLong(this.actualContext.getString(R.string.next_periodic_questionnaire_request_timestamp), 0)
        return nextPeriodicQuestionnaireRequestTimestamp
    }

    /**
     * Stored as a Long under its own key with a synchronous commit. If the preferences cannot be
     * opened, a settings-file error is shown.
     */
    fun setNextPeriodicQuestionnaireRequestTimestampInSettings(nextPeriodicQuestionnaireRequestTimestamp: Long)
    {
        val sharedPref: SharedPreferences? = this.actualContext.getSharedPreferences(this.actualContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        if (sharedPref == null)
        {
            this.requestError(this.actualContext.getString(R.string.settings_file_access_error))
        }
        else
        {
            with(sharedPref.edit())
            {
                this?.putLong(this@PzJsonManager.actualContext.getString(R.string.next_periodic_questionnaire_request_timestamp), nextPeriodicQuestionnaireRequestTimestamp)
                this?.commit()
            }
        }
    }

    /**
     * Starts three independent downloads: the input JSON (1), the local JSON (2) and the output
     * JSON (3). Each runs on its own thread, so they can finish in any order. Only the input
     * download's completion reaches onDownloadCompleted; the other two get empty callbacks.
     */
    fun downloadPzJsonFromServer(pzGuid: String, onDownloadCompleted: () -> Unit)
    {
        this.downloadJson(1, pzGuid, onDownloadCompleted)
        // For types 2 and 3, downloadJson may upload instead of downloading when that type's
        // pending flag is set.
        this.downloadJson(2, pzGuid) {  }
        this.downloadJson(3, pzGuid) {  }
    }

    /**
     * Fetches one server file by type (1 input, 2 local, 3 output, 4 map markers) and writes it
     * into filesDir on the main thread. Types 2 and 3 with a pending-upload flag upload the local
     * copy instead and never call onDownloadCompleted. After writing a file of type 1 to 3, it
     * also syncs the STL gland files listed in the input JSON. onDownloadCompleted can therefore
     * run several times: once after the JSON write, once per STL file downloaded, or once on a
     * network error.
     */
    fun downloadJson(fileType: Int, pzGuid: String, onDownloadCompleted: () -> Unit)
    {
        if (fileType != 4)
        {
            // A braced 38-character GUID skips the local JSON (type 2) entirely; types 1 and 3
            // still download.
            if (pzGuid.length == "{01234567-0123-0123-0123-0123456789AB}".length)
            {
                if (fileType == 2)
                {
                    return
                }
            }
        }
        // Pending flags are stored under PENDING_UPLOAD_ followed by the type number, the same
        // keys that setPending writes.
        val sharedPref: SharedPreferences = this@PzJsonManager.actualContext.getSharedPreferences(this@PzJsonManager.actualContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE) ?: return
        val pendingUpload = sharedPref.getBoolean("PENDING_UPLOAD_" + fileType.toString(), false)
        // The flag is set when an earlier upload failed, so sending the local file here keeps the
        // server copy from overwriting changes it never received.
        if ((fileType != 4) && pendingUpload)
        {
            if (fileType == 2)
            {
                this.uploadLocalJsonToServer()
            }
            if (fileType == 3)
            {
                this.uploadOutputJsonToServer()
            }
        }
        else
        {
            Thread {
                // The type picks the PHP endpoint. The request is a plain GET with the GUID as a
                // query parameter, for example server/dryEyeFollowUp/getLocalJson.php?guid=... for
                // type 2.
                val phpPage = when(fileType)
                {
                    1 -> "getJson"
                    2 -> "getLocalJson"
                    3 -> "getOutputJson"
                    else -> "getMapJson"
                }
                try
                {
                    val url = URL(this@PzJsonManager.readServerUrlFromSettings() + "/dryEyeFollowUp/" + phpPage + ".php?guid=" + pzGuid)
                    // readBytes blocks this worker thread until the whole body has arrived. An
                    // HTTP error status surfaces as an exception and lands in the catch blocks
                    // below.
                    val responseBody = String(url.readBytes())
                    // Only the input file (type 1) reports an empty body or the ERR0 and ERR1
                    // replies. For the other types those replies are ignored and nothing is
                    // written, while an empty body falls through and is saved as an empty file.
                    if (responseBody.isEmpty() && fileType == 1)
                    {
                        requestError(this@PzJsonManager.actualContext.getString(R.string.error_comm_server))
                    }
                    else
                    {
                        if (responseBody == "ERR0")
                        {
                            if (fileType == 1) {
                                requestError(this@PzJsonManager.actualContext.getString(R.string.error_comm_server) + ". ERR0")
                            }
                        }
                        else if (responseBody == "ERR1")
                        {
                            if (fileType == 1)
                            {
                                requestError(this@PzJsonManager.actualContext.getString(R.string.code_error))
                            }
                        }
                        else
                        {
                            // File writing and the STL sync run on the main looper, so
                            // onDownloadCompleted is invoked on the UI thread.
                            Handler(Looper.getMainLooper()).post {
                                val fileName = when(fileType)
                                {
                                    1 -> R.string.server_input_file_key
                                    2 -> R.string.server_local_file_key
                                    3 -> R.string.server_output_file_key
                                    else -> R.string.map_markers_file_key
                                }
                                // Each type has its own file name in filesDir, and the whole
                                // previous content is replaced.
                                val localFile = File(this@PzJsonManager.actualContext.filesDir, this@PzJsonManager.actualContext.getString(fileName))
                                localFile.writeText(responseBody)
                                if (fileType != 4)
                                {
                                    // The STL list always comes from the input file on disk, so a
                                    // download of type 2 or 3 syncs against the last saved input
                                    // JSON. The sync is skipped when that file cannot be parsed,
                                    // and getInputJsonFromFile then also shows an error.
                                    val inputJson = this@PzJsonManager.getInputJsonFromFile()
                                    if (inputJson != null)
                                    {
                                        val stlFiles = getStlGlandsFilenamesFromInputJson(inputJson)
                                        // stlFilesPresent[i] records whether the file named in
                                        // stlFilesValues[i] already exists. The key and value
                                        // arrays come from the same map, so their indexes line up.
                                        val stlFilesPresent = BooleanArray(stlFiles.size)
                                        val stlFilesKeys = stlFiles.keys.toTypedArray()
                                        val stlFilesValues = stlFiles.values.toTypedArray()
                                        // Cancella i file STL non più utilizzati
                                        File(this@PzJsonManager.actualContext.filesDir.toURI()).walkTopDown().forEach {
                                            // The walk visits filesDir itself and every file below
                                            // it; only the part after the last slash is compared.
                                            val fileName = it.toString()
                                            val fileNameStartsAt = fileName.lastIndexOf("/") + 1
                                            // This requires a slash and at least two characters
                                            // after it. A path ending in a file name such as a.stl
                                            // passes, while a path ending in a slash or in a
                                            // one-letter name is skipped.
                                            if ((fileNameStartsAt > 0) && (fileNameStartsAt < (fileName.length - 1)))
                                            {
                                                val justFileName = fileName.substring(fileNameStartsAt)
                                                var fileNameFound = false
                                                for (idx in stlFilesKeys.indices)
                                                {
                                                    if (justFileName == stlFilesValues[idx])
                                                    {
                                                        fileNameFound = true
                                                        stlFilesPresent[idx] = true
                                                        break
                                                    }
                                                }
                                                // Any unreferenced file whose name contains ".stl"
                                                // anywhere is deleted, not only names that end with
                                                // it. Referenced names are kept whatever their
                                                // extension.
                                                if (!fileNameFound && (justFileName.contains(".stl")))
                                                {
                                                    it.delete()
                                                }
                                            }
                                        }
                                        // Scarica i file STL non presenti
                                        for (idx in stlFilesKeys.indices)
                                        {
                                            // Empty names in the input JSON are ignored, and each
                                            // missing file starts its own download thread.
                                            if (stlFilesValues[idx].isNotEmpty())
                                            {
                                                if (!stlFilesPresent[idx])
                                                {
                                                    this@PzJsonManager.downloadStlFile(stlFilesValues[idx], onDownloadCompleted)
                                                }
                                            }
                                        }
                                    }
                                }
                                // This runs whether or not STL downloads were started, and before
                                // any of them have finished.
                                onDownloadCompleted()
                            }
                        }
                    }
                }
                catch (e: FileNotFoundException)
                {
                    // HttpURLConnection raises FileNotFoundException for a 404. It is reported as
                    // a code error for every file type, unlike ERR1 above, which is reported only
                    // for type 1.
                    requestError(this@PzJsonManager.actualContext.getString(R.string.code_error))
                    // The callback still runs after a failure, posted to the main thread like the
                    // success path.
                    Handler(Looper.getMainLooper()).post { onDownloadCompleted() }
                }
                catch (e: Exception)
                {
                    // Any other failure, including a malformed server URL, is shown as a
                    // connectivity message.
                    requestError(this@PzJsonManager.actualContext.getString(R.string.internet_needed))
                    Handler(Looper.getMainLooper()).post { onDownloadCompleted() }
                }
            }.start()
        }
    }

    /**
     * Downloads one STL file into filesDir and calls onDownloadCompleted after writing it. On any
     * failure it shows the connectivity message and does not call the callback.
     */
    private fun downloadStlFile(stlFileName: String, onDownloadCompleted: () -> Unit)
    {
        Thread {
            try
            {
                val baseDir = this@PzJsonManager.actualContext.filesDir.canonicalFile
                val localFile = File(baseDir, stlFileName).canonicalFile
                // Resolving the canonical path keeps the write inside filesDir. A name such as
                // ../x.stl resolves to the parent directory, fails the prefix check and is skipped
                // without an error.
                if (!localFile.path.startsWith(baseDir.path + File.separator))
                {
                    return@Thread
                }
                val url = URL(this@PzJsonManager.readServerUrlFromSettings() + "/dryEyeFollowUp/stlGlandsFiles/" + stlFileName)
                val responseBytes = url.readBytes()
                // The bytes are fully read on the worker thread, and only the file write happens
                // on the main thread.
                Handler(Looper.getMainLooper()).post {
                    localFile.writeBytes(responseBytes)
                    onDownloadCompleted()
                }
            }
            catch (e: Exception)
            {
                requestError(this@PzJsonManager.actualContext.getString(R.string.internet_needed))
            }
        }.start()
    }

    /**
     * Sets or clears the pending-upload flag for one file type. value defaults to true, so
     * setPending(n) marks a file as pending, and downloadJson reads the flag to upload instead of
     * download. Nothing happens if the preferences cannot be opened.
     */
    fun setPending(fileType: Int, value: Boolean = true)
    {
        val sharedPref: SharedPreferences? = this.actualContext.getSharedPreferences(this.actualContext.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
        if (sharedPref != null)
        {
            with(sharedPref.edit())
            {
                this?.putBoolean("PENDING_UPLOAD_" + fileType.toString(), value)
                this?.commit()
            }
        }
    }

    /**
     * Sends the output JSON file as a multipart upload, with the patient GUID as a form field. The
     * GUID is read before the thread starts, and an empty GUID shows an error and sends nothing. A
     * failed upload leaves flag 3 set, so the next downloadJson(3, ...) uploads again instead of
     * fetching.
     */
    fun uploadOutputJsonToServer()
    {
        val pzGuid = this.readGuidFromSettings()
        if (pzGuid.isEmpty())
        {
            this.requestError(this.actualContext.getString(R.string.unexpected_empty_patient_id))
            return
        }
        Thread {
            try
            {
                val localFile = File(this@PzJsonManager.actualContext.filesDir, this@PzJsonManager.actualContext.getString(R.string.server_output_file_key))
                val multipart = Multipart(URL(this@PzJsonManager.readServerUrlFromSettings() + "/dryEyeFollowUp/putOutputJson.php"))
                multipart.addFormField("guid", pzGuid)
                multipart.addFilePart("outputJson", localFile, "output.json", "application/json")
                // The listener clears the pending flag only on success. Any failure, whether
                // reported here or thrown and caught below, sets it.
                multipart.upload(object: Multipart.OnFileUploadedListener {
                    override fun onFileUploadingSuccess(response: String)
                    {
                        this@PzJsonManager.setPending(3, false)
                    }
                    override fun onFileUploadingFailed(responseCode: Int)
                    {
                        this@PzJsonManager.setPending(3)
                        requestError(this@PzJsonManager.actualContext.getString(R.string.upload_error) + ": " + responseCode.toString())
                    }
                })
            }
            catch (e: Exception)
            {
                this@PzJsonManager.setPending(3)
                requestError(this@PzJsonManager.actualContext.getString(R.string.internet_needed))
            }
        }.start()
    }

    /**
     * Same flow as uploadOutputJsonToServer, but with flag 2. A braced 38-character GUID returns
     * before anything happens, matching downloadJson, which never fetches the local file for such
     * a GUID.
     */
    fun uploadLocalJsonToServer()
    {
        val pzGuid = this.readGuidFromSettings()
        if (pzGuid.length == "{01234567-0123-0123-0123-0123456789AB}".length)
        {
            return
        }
        if (pzGuid.isEmpty())
        {
            this.requestError(this.actualContext.getString(R.string.unexpected_empty_patient_id))
            return
        }
        Thread {
            try
            {
                val localFile = File(this@PzJsonManager.actualContext.filesDir, this@PzJsonManager.actualContext.getString(R.string.server_local_file_key))
                val multipart = Multipart(URL(this@PzJsonManager.readServerUrlFromSettings() + "/dryEyeFollowUp/putLocalJson.php"))
                multipart.addFormField("guid", pzGuid)
                multipart.addFilePart("localJson", localFile, "local.json", "application/json")
                multipart.upload(object: Multipart.OnFileUploadedListener
                {
                    override fun onFileUploadingSuccess(response: String)
                    {
                        this@PzJsonManager.setPending(2, false)
                    }
                    override fun onFileUploadingFailed(responseCode: Int)
                    {
                        this@PzJsonManager.setPending(2)
                        requestError(this@PzJsonManager.actualContext.getString(R.string.upload_error) + ": " + responseCode.toString())
                    }
                })
            }
            catch (e: Exception)
            {
                this@PzJsonManager.setPending(2)
                requestError(this@PzJsonManager.actualContext.getString(R.string.internet_needed))
            }
        }.start()
    }

    /**
     * Returns null when the input file is missing or is not valid JSON, and shows the exception
     * message if there is one. Callers use null to tell "no data" apart from an empty object.
     */
    fun getInputJsonFromFile(): JSONObject?
    {
        var inputJson: JSONObject? = null
        try
        {
            val json = File(this@PzJsonManager.actualContext.filesDir, this@PzJsonManager.actualContext.getString(R.string.server_input_file_key)).readText()
            inputJson = JSONObject(json)
        }
        catch (e: Exception)
        {
            e.message?.let { requestError(it) }
        }
        return inputJson
    }

    /**
     * A missing or unparsable local file yields an empty object, so the setters start a fresh file
     * instead of failing.
     */
    private fun getLocalJsonFromFile(): JSONObject
    {
        return try
        {
            val json = File(this@PzJsonManager.actualContext.filesDir, this@PzJsonManager.actualContext.getString(R.string.server_local_file_key)).readText()
            JSONObject(json)
        }
        catch (e: Exception)
        {
            JSONObject()
        }
    }

    /**
     * Same empty-object fallback as getLocalJsonFromFile, for the output file.
     */
    private fun getOutputJsonFromFile(): JSONObject
    {
        return try
        {
            val json = File(this@PzJsonManager.actualContext.filesDir, this@PzJsonManager.actualContext.getString(R.string.server_output_file_key)).readText()
            JSONObject(json)
        }
        catch (e: Exception)
        {
            JSONObject()
        }
    }

    /**
     * Reads the map markers file written by downloadJson with type 4, falling back to an empty
     * object.
     */
    fun getMapMarkersJsonFromFile(): JSONObject
    {
        return try
        {
            val json = File(this@PzJsonManager.actualContext.filesDir, this@PzJsonManager.actualContext.getString(R.string.map_markers_file_key)).readText()
            JSONObject(json)
        }
        catch (e: Exception)
        {
            JSONObject()
        }
    }

    /**
     * Collects the STL names for the four fixed keys eye1u, eye1l, eye2u and eye2l, in that order,
     * skipping any that are absent. Other keys under stlGlandsFiles are ignored, and the map is
     * empty when stlGlandsFiles is missing.
     */
    fun getStlGlandsFilenamesFromInputJson(jsonObj: JSONObject): Map<String, String>
    {
        val stlFilenames = mutableMapOf<String, String>()
        if (jsonObj.has("stlGlandsFiles"))
        {
            val stlGlandsFiles = jsonObj.getJSONObject("stlGlandsFiles")
            if (stlGlandsFiles.has("eye1u"))
            {
                stlFilenames["eye1u"] = stlGlandsFiles.getString("eye1u")
            }
            if (stlGlandsFiles.has("eye1l"))
            {
                stlFilenames["eye1l"] = stlGlandsFiles.getString("eye1l")
            }
            if (stlGlandsFiles.has("eye2u"))
            {
                stlFilenames["eye2u"] = stlGlandsFiles.getString("eye2u")
            }
            if (stlGlandsFiles.has("eye2l"))
            {
                stlFilenames["eye2l"] = stlGlandsFiles.getString("eye2l")
            }
        }
        return stlFilenames
    }

    /**
     * Returns the logo for the licguid value in the input JSON, using logo.png in filesDir as a
     * cache that counts as fresh for less than one whole minute. The download runs on the calling
     * thread. Returns null when there is no input file, licguid is missing or empty, or the
     * download fails.
     */
    fun getCompanyLogo(): Bitmap? {
        val inputJson = getInputJsonFromFile()
        if (inputJson == null)
        {
            return null
        }
        if (inputJson.has("licguid"))
        {
            val licGuid: String = inputJson.getString("licguid")
            if (licGuid.isNotEmpty())
            {
                val logoCacheMinutes = 1
                var logoUpToDate = false
                val logoFile = File(actualContext.filesDir, "logo.png")
                if (logoFile.exists())
                {
                    val lastModDate = Date(logoFile.lastModified())
                    // Age in whole minutes by integer division. A file written 59 seconds ago
                    // gives 0 and is reused; one written 90 seconds ago gives 1 and is fetched
                    // again.
                    val differenceInMinutes = (Date().time - lastModDate.time).div((1000 * 60))
                    if (differenceInMinutes < logoCacheMinutes)
                    {
                        logoUpToDate = true
                    }
                }
                return if (logoUpToDate)
                {
                    BitmapFactory.decodeFile(logoFile.path)
                }
                else
                {
                    var logoBmp: Bitmap? = null
                    try
                    {
                        val url = URL(this@PzJsonManager.readServerUrlFromSettings() + "/dryEyeFollowUp/logos/$licGuid.png")
                        val connection = url.openConnection() as HttpURLConnection
                        connection.doInput = true
                        val inputStream = connection.inputStream
                        logoBmp = inputStream.use { BitmapFactory.decodeStream(it) }
                    }
                    catch (e: FileNotFoundException)
                    {
                        // A 404 means the server has no logo for this licguid, so the cached copy
                        // is removed and null is returned.
                        if (logoFile.exists())
                        {
                            logoFile.delete()
                        }
                    }
                    catch (e: IOException)
                    {
                        e.printStackTrace()
                    }
                    catch (e: Exception)
                    {
                        e.printStackTrace()
                    }
                    // A successful download replaces logo.png, which also updates its modification
                    // time and so restarts the cache period.
                    if (logoBmp != null)
                    {
                        val outStream: OutputStream = FileOutputStream(logoFile)
                        logoBmp.compress(Bitmap.CompressFormat.PNG, 100, outStream)
                        outStream.flush()
                        outStream.close()
                    }
                    logoBmp
                }
            }
        }
        return null
    }

    /**
     * Builds exams from the exams array, reading each field as a string and converting it. A
     * missing or unparsable field becomes "" or 0 instead of failing the whole list. Dates arrive
     * in seconds and are scaled to milliseconds, so "1200" becomes 1200000. The result is ordered
     * by date, oldest first.
     */
    fun getExamsFromInputJson(jsonObj: JSONObject): List<SBMExam>
    {
        val exams = mutableListOf<SBMExam>()
        if (jsonObj.has("exams"))
        {
            val jsonInputExams = jsonObj.getJSONArray("exams")
            val jsonInputExamsCount = jsonInputExams.length()
            for (idx in 0 until jsonInputExamsCount)
            {
                val oneExam = jsonInputExams.getJSONObject(idx)
                val id = try { oneExam.getString("guid") } catch (e: Exception) { "" }
                // getString also accepts JSON numbers and returns their text, so both 3 and "3"
                // yield 3.
                val type = try { oneExam.getString("examType").toInt() } catch (e: Exception) { 0 }
                val value = try { oneExam.getString("value").toDouble() } catch (e: Exception) { 0.0 }
                val dateEpoch = try { oneExam.getString("date").toLong() * 1000 } catch (e: Exception) { 0 }
                val eye = try { oneExam.getString("eye").toInt() } catch (e: Exception) { 0 }
                exams.add(SBMExam(id, type, value, dateEpoch, eye))
            }
        }
        return exams.sortedBy { it.dateEpochMillis }
    }

    /**
     * Returns the first treatment whose guid equals the argument, or null when there is no match
     * or no treatments array. Fields default the same way as in getTreatmentsFromInputJson.
     */
    fun getTreatmentFromInputJson(jsonObj: JSONObject, guid: String): SBMTreatment?
    {
        if (jsonObj.has("treatments"))
        {
            val jsonInputTreatments = jsonObj.getJSONArray("treatments")
            val jsonInputTreatmentsCount = jsonInputTreatments.length()
            for (idx in 0 until jsonInputTreatmentsCount)
            {
                val oneTreatment = jsonInputTreatments.getJSONObject(idx)
                val treatmentGuid = try { oneTreatment.getString("guid") } catch (e: Exception) { "" }
                if (treatmentGuid == guid)
                {
                    val name = try { oneTreatment.getString("name") } catch(e: Exception) { "" }
                    val type = try { oneTreatment.getString("type").toInt() } catch(e: Exception) { 0 }
                    val code = try { oneTreatment.getString("code") } catch(e: Exception) { "" }
                    val description = try { oneTreatment.getString("description") } catch(e: Exception) { "" }
                    val dosage = try { oneTreatment.getString("dosage") } catch(e: Exception) { "" }
                    val duration = try { oneTreatment.getString("duration").toInt() } catch(e: Exception) { 0 }
                    val repeated = try { oneTreatment.getString("repeated") } catch(e: Exception) { "" }
                    val doctor = try { oneTreatment.getString("doctor") } catch(e: Exception) { "" }
                    // The notes come from the "note" key, not "notes".
                    val notes = try { oneTreatment.getString("note") } catch(e: Exception) { "" }
                    val startDateEpoch = try { oneTreatment.getString("startDate").toLong() * 1000 } catch(e: Exception) { 0 }
                    val eye = try { oneTreatment.getString("eye").toInt() } catch (e: Exception) { 0 }
                    return SBMTreatment(treatmentGuid, type, name, code, description, dosage, duration, repeated, doctor, notes, startDateEpoch, eye)
                }
            }
        }
        return null
    }

    /**
     * Parses every treatment with the same default-on-failure rules as exams and sorts by start
     * date, oldest first. startDate is given in seconds and scaled by 1000.
     */
    fun getTreatmentsFromInputJson(jsonObj: JSONObject): List<SBMTreatment>
    {
        val treatments = mutableListOf<SBMTreatment>()
        if (jsonObj.has("treatments"))
        {
            val jsonInputTreatments = jsonObj.getJSONArray("treatments")
            val jsonInputTreatmentsCount = jsonInputTreatments.length()
            for (idx in 0 until jsonInputTreatmentsCount)
            {
                val oneTreatment = jsonInputTreatments.getJSONObject(idx)
                val guid = try { oneTreatment.getString("guid") } catch (e: Exception) { "" }
                val type = try { oneTreatment.getString("type").toInt() } catch(e: Exception) { 0 }
                val name = try { oneTreatment.getString("name") } catch(e: Exception) { "" }
                val code = try { oneTreatment.getString("code") } catch(e: Exception) { "" }
                val description = try { oneTreatment.getString("description") } catch(e: Exception) { "" }
                val dosage = try { oneTreatment.getString("dosage") } catch(e: Exception) { "" }
                val duration = try { oneTreatment.getString("duration").toInt() } catch(e: Exception) { 0 }
                val repeated = try { oneTreatment.getString("repeated") } catch(e: Exception) { "" }
                val doctor = try { oneTreatment.getString("doctor") } catch(e: Exception) { "" }
                val notes = try { oneTreatment.getString("note") } catch(e: Exception) { "" }
                val startDateEpoch = try { oneTreatment.getString("startDate").toLong() * 1000 } catch(e: Exception) { 0 }
                val eye = try { oneTreatment.getString("eye").toInt() } catch (e: Exception) { 0 }
                treatments.add(SBMTreatment(guid, type, name, code, description, dosage, duration, repeated, doctor, notes, startDateEpoch, eye))
            }
        }
        return treatments.sortedBy { it.startDateEpochMillis }
    }

    /**
     * A treatment counts as completed once start + postponement + duration, all in milliseconds,
     * lies before getMillisNow. Example: repeated "1;3;7" with duration 10 gives 7 + 10 = 17 days
     * after the start. An empty repeated string, a non-numeric last entry or non-positive values
     * add nothing.
     */
    fun treatmentCompleted(treatment: SBMTreatment): Boolean
    {
        val millisAt0Now = getMillisNow()
        val startDateEpochMillis = treatment.startDateEpochMillis
        val repeatedDays = treatment.repeated.split(";")
        var postpone = 0L
        if (treatment.repeated.isNotEmpty())
        {
            var daysToPostpone = 0
            // The postponement is taken from the last entry of the repetition list
            for (idx in repeatedDays.indices)
            {
                try
                {
                    daysToPostpone = repeatedDays[repeatedDays.size - 1].toInt()
                }
                catch(e: Exception)
                {
                }
            }
            if (daysToPostpone > 0)
            {
                postpone = daysToPostpone * DateUtils.DAY_IN_MILLIS
            }
        }
        var planned: Long = 0
        if (treatment.duration > 0)
        {
            planned = treatment.duration * DateUtils.DAY_IN_MILLIS
        }
        return (startDateEpochMillis + postpone + planned) < millisAt0Now
    }

    /**
     * Counts the treatments that are not yet completed. -1 signals that the input file could not
     * be read, which is distinct from 0 pending.
     */
    fun pendingTreatmentsCount(): Int
    {
        val inputJson = this.getInputJsonFromFile() ?: return -1
        var count = 0
        val treatments = getTreatmentsFromInputJson(inputJson)
        for (idx in treatments.indices)
        {
            if (!treatmentCompleted(treatments[idx]))
            {
                count = count + 1
            }
        }
        return count
    }

    /**
     * Reads the reminders afresh from the local file on each call.
     */
    fun getRemindersFromLocalJson(): List<SBMReminder>
    {
        return this.getRemindersFromLocalJson(this.getLocalJsonFromFile())
    }

    /**
     * Reminder times are stored in seconds, so dailySeconds "3600" becomes dailyMillis 3600000.
     * The list is sorted by date, oldest first.
     */
    private fun getRemindersFromLocalJson(localJson: JSONObject): List<SBMReminder>
    {
        val reminders = mutableListOf<SBMReminder>()
        if (localJson.has("reminders"))
        {
            val jsonReminders = localJson.getJSONArray("reminders")
            val jsonRemindersCount = jsonReminders.length()
            for (idx in 0 until jsonRemindersCount)
            {
                val oneReminder = jsonReminders.getJSONObject(idx)
                val id = try { oneReminder.getString("guid") } catch (e: Exception) { "" }
                val treatmentId = try { oneReminder.getString("guidTreatment") } catch (e: Exception) { "" }
                val dailyMills = try { oneReminder.getString("dailySeconds").toLong() * 1000 } catch(e: Exception) { 0 }
                val dateEpoch = try { oneReminder.getString("date").toLong() * 1000 } catch(e: Exception) { 0 }
                reminders.add(SBMReminder(id, treatmentId, dailyMills, dateEpoch))
            }
        }
        return reminders.sortedBy { it.dateEpochMillis }
    }

    /**
     * Replaces the whole reminders array in the local file and keeps its other keys. Milliseconds
     * are divided by 1000 and truncated, so 1500 ms is saved as 1 and reads back as 1000. The file
     * is only written here: marking it pending or uploading it takes separate calls, and a write
     * failure is only logged.
     */
    fun setRemindersToLocalJson(reminders: List<SBMReminder>)
    {
        val jsonReminders = JSONArray()
        for (idx in reminders.indices)
        {
            val oneReminder = JSONObject()
            oneReminder.put("guid", reminders[idx].guid)
            oneReminder.put("guidTreatment", reminders[idx].guidTreatment)
            oneReminder.put("dailySeconds", reminders[idx].dailyMillis / 1000)
            oneReminder.put("date", reminders[idx].dateEpochMillis / 1000)
            jsonReminders.put(oneReminder)
        }
        val localJson = this.getLocalJsonFromFile()
        if (localJson.has("reminders"))
        {
            localJson.remove("reminders")
        }
        localJson.put("reminders", jsonReminders)
        val localJsonStr = localJson.toString()
        try
        {
            val localFile = File(this@PzJsonManager.actualContext.filesDir, this@PzJsonManager.actualContext.getString(R.string.server_local_file_key))
            localFile.writeText(localJsonStr)
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }

    /**
     * Reads questionnaire results from the output file, sorted oldest first, with type read as a
     * Long.
     */
    fun getQuestionnaireResultFromOutputJson(): List<SBMQuestionnaireResult>
    {
        return this.getQuestionnaireResultFromOutputJson(this.getOutputJsonFromFile())
    }

    private fun getQuestionnaireResultFromOutputJson(outputJson: JSONObject): List<SBMQuestionnaireResult>
    {
        val questionnaireResult = mutableListOf<SBMQuestionnaireResult>()
        if (outputJson.has("questionnaireResult"))
        {
            val jsonResult = outputJson.getJSONArray("questionnaireResult")
            val jsonResultCount = jsonResult.length()
            for (idx in 0 until jsonResultCount)
            {
                val oneQuest = jsonResult.getJSONObject(idx)
                val id = try { oneQuest.getString("guid") } catch (e: Exception) { "" }
                val type = try { oneQuest.getString("type").toLong() } catch (e: Exception) { 0 }
                val dateEpoch = try { oneQuest.getString("date").toLong() * 1000 } catch(e: Exception) { 0 }
                val result = try { oneQuest.getString("result") } catch (e: Exception) { "" }
                questionnaireResult.add(SBMQuestionnaireResult(id, type, dateEpoch, result))
            }
        }
        return questionnaireResult.sortedBy { it.dateEpochMillis }
    }

    /**
     * Rewrites only the questionnaireResult array of the output file, with dates truncated to
     * whole seconds. Other keys such as contactRequests are kept.
     */
    fun setQuestionnaireResultToOutputJson(questionnaireResults: List<SBMQuestionnaireResult>)
    {
        val jsonQuestionnaireResult = JSONArray()
        for (idx in questionnaireResults.indices)
        {
            val oneQuestionnaireResult = JSONObject()
            oneQuestionnaireResult.put("guid", questionnaireResults[idx].guid)
            oneQuestionnaireResult.put("type", questionnaireResults[idx].type)
            oneQuestionnaireResult.put("date", questionnaireResults[idx].dateEpochMillis / 1000)
            oneQuestionnaireResult.put("result", questionnaireResults[idx].result)
            jsonQuestionnaireResult.put(oneQuestionnaireResult)
        }
        val outputJson = this.getOutputJsonFromFile()
        if (outputJson.has("questionnaireResult"))
        {
            outputJson.remove("questionnaireResult")
        }
        outputJson.put("questionnaireResult", jsonQuestionnaireResult)
        val outputJsonStr = outputJson.toString()
        try
        {
            val localFile = File(this@PzJsonManager.actualContext.filesDir, this@PzJsonManager.actualContext.getString(R.string.server_output_file_key))
            localFile.writeText(outputJsonStr)
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }

    @Throws(JSONException::class)
    fun getContactRequestsFromOutputJson(): List<SBMContactRequest>
    {
        return this.getContactRequestsFromOutputJson(this.getOutputJsonFromFile())
    }

    /**
     * Missing fields default to empty strings or 0. Dates are seconds scaled to milliseconds, and
     * the list is sorted oldest first.
     */
    @Throws(JSONException::class)
    private fun getContactRequestsFromOutputJson(outputJson: JSONObject): List<SBMContactRequest>
    {
        val contactRequests = mutableListOf<SBMContactRequest>()
        if (outputJson.has("contactRequests"))
        {
            val jsonResult = outputJson.getJSONArray("contactRequests")
            val jsonResultCount = jsonResult.length()
            for (idx in 0 until jsonResultCount)
            {
                val oneContactRequest = jsonResult.getJSONObject(idx)
                val id = try { oneContactRequest.getString("guid") } catch (e: Exception) { "" }
                val type = try { oneContactRequest.getString("type").toLong() } catch (e: Exception) { 0 }
                val dateEpoch = try { oneContactRequest.getString("date").toLong() * 1000 } catch(e: Exception) { 0 }
                val phoneNumber = try { oneContactRequest.getString("phoneNumber") } catch (e: Exception) { "" }
                val favouriteTime = try { oneContactRequest.getString("favouriteTime") } catch (e: Exception) { "" }
                val comments = try { oneContactRequest.getString("comments") } catch (e: Exception) { "" }
                contactRequests.add(SBMContactRequest(id, type, dateEpoch, phoneNumber, favouriteTime, comments))
            }
        }
        return contactRequests.sortedBy { it.dateEpochMillis }
    }

    /**
     * Same replace-one-array pattern as setQuestionnaireResultToOutputJson, so saving contact
     * requests keeps the stored questionnaire results, and the reverse holds too.
     */
    @Throws(JSONException::class)
    fun setContactRequestsToOutputJson(contactRequests: List<SBMContactRequest>)
    {
        val jsonContactRequests = JSONArray()
        for (idx in contactRequests.indices)
        {
            val oneContactRequest = JSONObject()
            oneContactRequest.put("guid", contactRequests[idx].guid)
            oneContactRequest.put("type", contactRequests[idx].type)
            oneContactRequest.put("date", contactRequests[idx].dateEpochMillis / 1000)
            oneContactRequest.put("phoneNumber", contactRequests[idx].phoneNumber)
            oneContactRequest.put("favouriteTime", contactRequests[idx].favouriteTime)
            oneContactRequest.put("comments", contactRequests[idx].comments)
            jsonContactRequests.put(oneContactRequest)
        }
        val outputJson = this.getOutputJsonFromFile()
        if (outputJson.has("contactRequests"))
        {
            outputJson.remove("contactRequests")
        }
        outputJson.put("contactRequests", jsonContactRequests)
        val outputJsonStr = outputJson.toString()
        try
        {
            val localFile = File(this@PzJsonManager.actualContext.filesDir, this@PzJsonManager.actualContext.getString(R.string.server_output_file_key))
            localFile.writeText(outputJsonStr)
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }
    }

    /**
     * Shows the message in a long Snackbar. Posting to the main looper lets worker threads call
     * this, and without a view the message is dropped.
     */
    fun requestError(message: String)
    {
        if (this.viewForErrorDisplay == null)
        {
            return
        }
        Handler(Looper.getMainLooper()).post {
            val snackbar = Snackbar.make(this.viewForErrorDisplay, message, Snackbar.LENGTH_LONG)
                .setAction("Action", null)
            snackbar.show()
        }
    }

    /**
     * Returns the device's local wall-clock time as if it were UTC. The local year, day of year,
     * hour and minute are copied into a UTC calendar, while seconds and milliseconds come from the
     * current instant. Example: at 14:30 local time in UTC+2, the result is the millis for 14:30
     * UTC, two hours after the real instant. getLocalizedDate and getLocalizedTime format in UTC,
     * so such values display as local time.
     */
    fun getMillisNow(): Long
    {
        val nowTimestamp = Calendar.getInstance()
        val date = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        date[Calendar.DAY_OF_YEAR] = nowTimestamp[Calendar.DAY_OF_YEAR]
        date[Calendar.YEAR] = nowTimestamp[Calendar.YEAR]
        date[Calendar.HOUR_OF_DAY] = nowTimestamp[Calendar.HOUR_OF_DAY]
        date[Calendar.MINUTE] = nowTimestamp[Calendar.MINUTE]
        return date.timeInMillis
    }

    /**
     * Pattern of the user's short date format, such as dd/MM/yyyy. The cast requires the platform
     * to return a SimpleDateFormat.
     */
    fun getLocalizedDatePattern(): String
    {
        val dateFormat = android.text.format.DateFormat.getDateFormat(actualContext)
        return (dateFormat as SimpleDateFormat).toPattern()
    }

    /**
     * Removes the year by first reducing it to a single y and then deleting it together with one
     * adjacent separator. Example: dd/MM/yyyy becomes dd/MM/y and then dd/MM, and yyyy.MM.dd
     * becomes y.MM.dd and then MM.dd. The longer runs must be replaced first; otherwise yyyy would
     * become yy.
     */
    fun getLocalizedDatePatternWithoutYear(): String
    {
        return getLocalizedDatePattern()
            .replace("Y", "y")
            .replace("yyyy", "y")
            .replace("yyy", "y")
            .replace("yy", "y")
            .replace("/y", "")
            .replace("-y", "")
            .replace(".y", "")
            .replace("y/", "")
            .replace("y-", "")
            .replace("y.", "")
    }

    /**
     * Devices set to 24-hour time get HH:mm; others get hh:mm a, with an AM/PM marker.
     */
    private fun getLocalizedTimePattern(): String
    {
        return if (android.text.format.DateFormat.is24HourFormat(actualContext)) "HH:mm" else "hh:mm a"
    }

    /**
     * Formats in UTC, so the date's UTC fields are shown unchanged, which fits values built the
     * way getMillisNow builds them.
     */
    fun getLocalizedDate(date: Date): String
    {
        val dateFormat = SimpleDateFormat(getLocalizedDatePattern(), Locale.getDefault())
        dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        return dateFormat.format(date)
    }

    /**
     * Uses the same UTC convention as getLocalizedDate, with the time pattern.
     */
    fun getLocalizedTime(date: Date): String
    {
        val timeFormat = SimpleDateFormat(getLocalizedTimePattern(), Locale.getDefault())
        timeFormat.timeZone = TimeZone.getTimeZone("UTC")
        return timeFormat.format(date)
    }

    /**
     * Sends the token to the server for the stored GUID as a GET query tagged machineName=Android.
     * The request runs on the calling thread, nothing is sent without a GUID, and all failures are
     * swallowed.
     */
    fun sendTokenToServer(token: String)
    {
        val pzGuid = this@PzJsonManager.readGuidFromSettings()
        if (pzGuid.isNotEmpty())
        {
            try
            {
                val url = URL(this@PzJsonManager.readServerUrlFromSettings() + "/dryEyeFollowUp/tokenManager.php?guid=" + pzGuid + "&token=" + token + "&machineName=Android")
                val conn = url.openConnection() as HttpURLConnection
                conn.connect()
                // Asking for the response makes sure the request is sent (the JDK's connection
                // only opens the socket on connect).
                conn.responseCode
            }
            catch (e: Exception)
            {
            }
        }
    }

    /**
     * Maps a treatment type code to its icon. Code 2 and any code outside 0 to 18 get the default
     * icon returned at the end.
     */
    fun getResImageIdForTreatmentType(type: Int): Int
    {
        when(type)
        {
            0 -> return R.mipmap.wrantiinffiammatori
            1 -> return R.mipmap.wrciclosporina
            3 -> return R.mipmap.wrcortisone
            4 -> return R.mipmap.wrdotto
            5 -> return R.mipmap.wresame
            6 -> return R.mipmap.wrgel
            7 -> return R.mipmap.wrimmunomodulante
            8 -> return R.mipmap.wrimpacco
            9 -> return R.mipmap.wripl
            10 -> return R.mipmap.wrmassaggio
            11 -> return R.mipmap.wromega3
            12 -> return R.mipmap.wrprobiotici
            13 -> return R.mipmap.wrsalviette
            14 -> return R.mipmap.wrsostlacr
            15 -> return R.mipmap.wrunguento
            16 -> return R.mipmap.wrradiofrequenza
            17 -> return R.mipmap.wrlllt
            18 -> return R.mipmap.wrtma
        }
        return R.mipmap.wrcollirio
    }

}
