/*
 * Activity that takes a file shared through ACTION_SEND and uploads it to a WebDAV server whose
 * URL, user, password and folder are kept in SettingsPrefs. onCreate fills the form from the saved
 * settings and stores the incoming stream via AppUtils.saveStreamToDocs, whose returned path is
 * later uploaded. It closes at once if the intent is not a send with a stream or if storing
 * throws. Pressing send checks the URL scheme and tests the login with a list call on a background
 * coroutine. It then saves the fields, shows a spinner and runs startUpload on Dispatchers.IO. The
 * uploadFailed field links startUpload to that coroutine and decides whether the activity
 * finishes.
 */
package com.zenvetec.mdscan

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AlertDialog
import com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine
import com.zenvetec.mdscanlite.R
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

class WebDAV : ActivityMDScan() {

    /**
     * Reset before each upload, set by startUpload on failure, and read after the IO block
     * returns.
     */
    private var uploadFailed = false

    /**
     * These overrides return zero or null, so this screen gives ActivityMDScan no menu, icon, help
     * link, parent intent or title id.
     */
    override fun getMenuId(): Int = 0

    override fun getIconId(): Int = 0

    override fun getHelpUrl(): String? = null

    override fun getParentIntent(): Intent? = null

    override fun getTitleId(): Int = 0

    override fun onCreateOptionsMenu2(menu: Menu?) { TODO("Not yet implemented") }

    override fun onOptionsItemSelected2(id: Int): Boolean { return false }

    override fun handleActivityResult(
        activity: ComponentActivity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_webdav)

        // Saved values prefill the form; a null setting leaves its field as the layout defines it.
        var url = SettingsPrefs.getWebdavUrl(this)
        var user = SettingsPrefs.getWebdavUser(this)
        var pwd = SettingsPrefs.getWebdavPassword(this)
        var folder = SettingsPrefs.getWebdavFolder(this)

        val etUrl = findViewById<EditText>(R.id.web_dav_url)
        if (url != null)
            etUrl.setText(url)

        val etUser = findViewById<EditText>(R.id.web_dav_user)
        if (user != null)
            etUser.setText(user);

        val etPwd = findViewById<EditText>(R.id.web_dav_password)
        if (pwd != null)
            etPwd.setText(pwd);


        val etFolder = findViewById<EditText>(R.id.web_dav_folder)
        if (folder != null)
            etFolder.setText(folder);


        // handle input intent
        val intent: Intent = this.intent
        val extras: Bundle? = intent.extras
        val sendText: String? = intent.action
        val sendType: String? = intent.type

        // Holds the stored file path for the click listener; if EXTRA_STREAM has no Uri, element
        // stays null but the activity still opens.
        var fileName: Ref.ObjectRef<String?> = Ref.ObjectRef()

        // Any action other than ACTION_SEND, or a send without EXTRA_STREAM, closes the activity
        // before the form is used.
        if (Intent.ACTION_SEND == sendText) {
            if (extras!!.containsKey(Intent.EXTRA_STREAM)) {
                var documentName = extras.getString(Intent.EXTRA_SUBJECT, null)

                if (documentName != null) {
                    var name = documentName
                    // Scans backwards for the last '.' and cuts there, so "scan.v2.pdf" becomes
                    // "scan.v2" and ".pdf" becomes ""; a name without a dot is kept whole.
                    var pos = -1
                    var i = name.length - 1
                    while (i >= 0)
                    {
                        if (name[i] == '.') {
                            pos = i
                            break
                        }
                        i--
                    }

                    if (pos != -1) {
                        name = documentName!!.substring(0, pos)
                    }
                    documentName = name
                }

                val imageUri = extras.getParcelable<Uri?>(Intent.EXTRA_STREAM)
                if (imageUri != null) {
                    try {
                        // Passes the intent type and the trimmed subject along with the stream;
                        // any exception, including from openInputStream, closes the activity.
                        fileName.element = AppUtils.saveStreamToDocs(
                            this,
                            contentResolver.openInputStream(imageUri),
                            sendType,
                            documentName
                        )
                    } catch (e: Throwable) {
                        finish()
                        return
                    }
                }
            } else {
                finish()
                return
            }
        } else {
            finish()
            return
        }

        val btnSend = findViewById<Button>(R.id.send)
        btnSend.setOnClickListener {
            val url2 = etUrl.text.toString()
            val user2 = etUser.text.toString()
            val pwd2 = etPwd.text.toString()
            val folder2 = etFolder.text.toString()

            if (!url2!!.startsWith("http://", true) &&
                !url2!!.startsWith("https://", true)) {
                Toast.makeText(this, R.string.webdav_url_error, Toast.LENGTH_LONG).show()
            }
            else {
                // This client uses default timeouts and serves only the login check; startUpload
                // builds its own client.
                var sardine = OkHttpSardine()
                sardine.setCredentials(user2, pwd2)

                GlobalScope.launch {
                    try {
                        // Listing the URL acts as a connection and login check; if it throws,
                        // nothing is saved and the error dialog is shown.
                        sardine.list(url2!!)

                        // save settings
                        SettingsPrefs.setWebdavUrl(this@WebDAV, url2)
                        SettingsPrefs.setWebdavUser(this@WebDAV, user2)
                        SettingsPrefs.setWebdavPassword(this@WebDAV, pwd2)
                        SettingsPrefs.setWebdavFolder(this@WebDAV, folder2)


                        // show progress
                        runOnUiThread {
                            // The dialog cannot be cancelled, so it stays until the IO block
                            // returns.
                            val progressDialog = ProgressDialog(this@WebDAV)
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                            progressDialog.setCancelable(false)
                            progressDialog.setMessage(getString(R.string.uploading))
                            progressDialog.show()

                            // upload
                            MainScope().launch {
                                // Runs the upload in the context from Dispatchers.IO, then dismisses
                                // and finishes on the main scope. Upload errors are caught inside
                                // startUpload, which then keeps the activity open for its error dialog.
                                uploadFailed = false
                                withContext(Dispatchers.IO) {
                                    startUpload(this@WebDAV, fileName.element, sendType, folder2)
                                }
                                progressDialog.dismiss()
                                if (!uploadFailed)
                                    finish()
                            }
                        }

                    } catch (e: Throwable) {
                        showErrorDialog(e)
                    }
                }
            }
        }
    }

    /**
     * Reads the URL and credentials back from SettingsPrefs, which the click handler has just
     * written, while the folder comes from the argument.
     */
    private fun startUpload(activity: Activity, strToSend: String?, mime: String?, folder: String) {

        var url = SettingsPrefs.getWebdavUrl(activity)
        var user = SettingsPrefs.getWebdavUser(activity)
        var pwd = SettingsPrefs.getWebdavPassword(activity)

        val builder = OkHttpClient.Builder()
        // Each timeout is 5 × 60 = 300 seconds.
        builder.connectTimeout(5L * 60L, TimeUnit.SECONDS)
        builder.readTimeout(5L * 60L, TimeUnit.SECONDS)
        builder.writeTimeout(5L * 60L, TimeUnit.SECONDS)
        val sardine = OkHttpSardine(builder.build())

        sardine.setCredentials(user, pwd, true)

        try {
            // With an empty folder the file goes straight under the base URL and no listing is
            // made.
            var uploadFolder = url

            if (folder.isNotEmpty()) {
                // check if folder already exists
                var exists = false
                // Only entries where isDirectory is true are compared, and the name match is exact and
                // case-sensitive.
                for (x in sardine.list(url) ) {
                    if (!x.isDirectory)
                        continue

                    if (x.name.compareTo(folder) == 0) {
                        exists = true
                        break
                    }
                }

                // append folder if needed to upload path
                if (!url!!.endsWith("/"))
                    // Joins base and folder with a single slash, so "base" + "scans" and "base/" +
                    // "scans" both give "base/scans".
                    uploadFolder = "${url}/${folder}"
                else
                    uploadFolder = "${url}${folder}"

                if (!exists) {
                    // The directory is created only when the listing showed no directory with
                    // exactly this name.
                    sardine.createDirectory(uploadFolder)
                }
            }

            // The remote name is the saved file's last path segment, placed under uploadFolder and
            // sent with the intent's MIME type.
            val u2 = File(strToSend)
            sardine.put("${uploadFolder}/${u2.name}", u2, mime)

        }
        catch (e: Throwable) {
            // The error is shown, and the caller dismisses the dialog without finishing.
            uploadFailed = true
            showErrorDialog(e)
        }
    }

    /**
     * Called from both the list-check coroutine and startUpload on the IO thread. The message is
     * the connection-error string, a newline, then the exception's localized message.
     */
    private fun showErrorDialog(e: Throwable): Unit {
        // show the error on the UI thread
        this.runOnUiThread(java.lang.Runnable {
            AlertDialog.Builder(this)
                .setMessage("${getString(R.string.webdav_connection_error)}\n${e.localizedMessage}")
                .setPositiveButton(android.R.string.ok, null)
                .show()
        })
    }
}
