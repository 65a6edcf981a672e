/*
 * Builds a multipart/form-data body in memory from form fields and file contents, then sends it in
 * one POST and reports the outcome to a listener. Each add call stores a part's header lines with
 * its body bytes. upload writes every part between boundary lines, ends with the closing boundary
 * and reads the status. A 200 status passes the response text to onFileUploadingSuccess, and any
 * other status passes its code to onFileUploadingFailed.
 */
package com.zalvator.dryeyefollowup

import java.io.DataOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * One multipart/form-data POST: the form fields and files are sent in the order they were added.
 * upload runs on the calling thread; network errors are thrown to the caller.
 */
class Multipart(private val url: URL)
{
    interface OnFileUploadedListener
    {
        fun onFileUploadingSuccess(response: String)
        fun onFileUploadingFailed(responseCode: Int)
    }

    /**
     * The random UUID, with its dashes dropped, makes it unlikely that the boundary occurs inside
     * any part's bytes.
     */
    private val boundary = "----DryEyeFollowUp" + UUID.randomUUID().toString().replace("-", "")
    private val parts = mutableListOf<Pair<String, ByteArray>>()

    fun addFormField(name: String, value: String)
    {
        parts.add(Pair("Content-Disposition: form-data; name=\"$name\"\r\n", value.toByteArray()))
    }

    fun addFilePart(fieldName: String, file: File, fileName: String, contentType: String)
    {
        // The whole file is read into memory here, when the part is added, not at upload time.
        parts.add(Pair("Content-Disposition: form-data; name=\"$fieldName\"; filename=\"$fileName\"\r\nContent-Type: $contentType\r\n", file.readBytes()))
    }

    fun upload(listener: OnFileUploadedListener)
    {
        val connection = url.openConnection() as HttpURLConnection
        try
        {
            connection.doOutput = true
            connection.requestMethod = "POST"
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            DataOutputStream(connection.outputStream).use { out ->
                for ((headers, body) in parts)
                {
                    // Each header line already ends in CRLF, so the extra CRLF here leaves the
                    // blank line that ends a part's header block.
                    out.writeBytes("--$boundary\r\n$headers\r\n")
                    out.write(body)
                    out.writeBytes("\r\n")
                }
                out.writeBytes("--$boundary--\r\n")
            }
            val responseCode = connection.responseCode
            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                listener.onFileUploadingSuccess(connection.inputStream.bufferedReader().use { it.readText() })
            }
            else
            {
                listener.onFileUploadingFailed(responseCode)
            }
        }
        finally
        {
            connection.disconnect()
        }
    }
}
