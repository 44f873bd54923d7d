/*
 * Backs up scanned documents' PDFs and zip files to a WebDAV server whose URL, user name and
 * password come from SettingsPrefs. uploadDocument and saveDocument queue their work on one shared
 * single-thread executor, so these transfers run one at a time in the order they were submitted.
 * Each transfer builds its own OkHttp client with 300-second timeouts, wrapped in a Sardine
 * client. A local document is tied to its remote PDF by an etag stored through DriveHelper: each
 * rename or upload lists the folder, acts on the entry whose etag matches, then lists again to
 * store the new etag. showConnectionDialog checks entered credentials by listing the URL before
 * saving them, and shareText uses it to gate the zip upload.
 */
package com.zenvetec.mdscan

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine
import com.zenvetec.mdscanlite.R
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient

abstract class WebDavBackup {

    companion object {
        /**
         * Fixed folder name under the server URL, used only by uploadZip; document PDFs go to the
         * folder named in the autosave setting instead.
         */
        private val backupFolder = "MDScan Backup"
        /**
         * One background thread shared by uploadDocument and saveDocument; queued tasks never
         * overlap, so one document's list, move and put steps cannot interleave with another
         * transfer's.
         */
        private val executor: Executor = Executors.newSingleThreadExecutor()

        fun getExecutor(): Executor {
            return executor
        }

        @JvmStatic
        fun uploadDocument(context: Context, document: ScanDocument) {
            // Returns at once; the network work, and any error toast, happen later on the executor
            // thread, so the caller gets no result.
            getExecutor().execute( Runnable { uploadPdf(context, document) } )
        }

        /**
         * Brings the remote PDF's name in line with the document's current title without sending
         * file content: it picks a free name, moves the entry whose etag matches the stored one,
         * then stores the moved entry's etag.
         */
        private fun uploadPdf(context: Context, document: ScanDocument) {
            val servString = SettingsPrefs.getWebdavUrl(context)
            val userString = SettingsPrefs.getWebdavUser(context)
            val passString = SettingsPrefs.getWebdavPassword(context)

            val okhttpClient = OkHttpClient.Builder()

            // 300 second timeouts
            okhttpClient.connectTimeout(300,TimeUnit.SECONDS)
            okhttpClient.readTimeout(300,TimeUnit.SECONDS)
            okhttpClient.writeTimeout(300,TimeUnit.SECONDS)

            val sardine = OkHttpSardine(okhttpClient.build())
            sardine.setCredentials(userString, passString, true)

            // The etag saved after the last successful upload or rename; it is what identifies
            // which remote entry belongs to this document.
            val storedEtag = DriveHelper.getWebDavEtag(context, document)
            try {

                var folderName = SettingsPrefs.getAutosaveFolderName(context)
                var webDavFolder = URLEncoder.encode(folderName, "UTF-8")
                // URLEncoder encodes in form style, turning spaces into "+", so this swap yields a
                // path-safe name; for example "My Scans" becomes "My%20Scans".
                webDavFolder = webDavFolder.replace("+", "%20")

                var servString1 = servString!!
                if (!servString1.endsWith("/")) {
                    servString1 = "$servString1/"
                }
                val resourceFolderEncoded = servString1 + webDavFolder

                // This single listing supplies both the names checked for clashes and the etags
                // matched below.
                val resources = sardine.list(servString1 + folderName)
                // We need also to rename the PDF file to the document name if it is different
                val newDocumentName = document.getSafeTitle()
                var newPdfName = newDocumentName + ".pdf"
                for (res in resources) {
                    // A clash counts only when the entry holding the target name has a different
                    // etag, i.e. is some other file; if it is this document's own entry, the name
                    // is kept. Example: title "Invoice" with "Invoice.pdf" and "Invoice(1).pdf"
                    // owned by other files tries "Invoice(1).pdf", then settles on
                    // "Invoice(2).pdf".
                    if (res.name.compareTo(newPdfName) == 0 && res.etag != storedEtag) {
                        var i = 1
                        var good: Boolean
                        do {
                            newPdfName = newDocumentName + "($i).pdf"
                            i++
                            good = true
                            for (res1 in resources) {
                                if (newPdfName.compareTo(res1.name) == 0) {
                                    good = false
                                    break
                                }
                            }
                        } while (!good)
                        // Only the first clash starts the search; each candidate is checked
                        // against every listed name, so one search is enough.
                        break
                    }
                }
                // Same space handling as the folder name; this encoded name is used only as the
                // move destination.
                var webDavName = URLEncoder.encode(newPdfName, "UTF-8")
                webDavName = webDavName.replace("+", "%20")

                // The document's remote entry is found by matching etag against the stored thumb
                // path, not by its name.
                for (res in resources) {
                    if (res.etag != null) {
                        val uuid = res.etag
                        // Moves only an entry belonging to this document whose name differs from
                        // newPdfName; when the names already match, no request is sent.
                        if (uuid.compareTo(storedEtag!!) == 0 && res.name.compareTo(newPdfName) != 0) {
                            sardine.move(servString1+folderName + "/" + res.name,
                                    resourceFolderEncoded + "/" + webDavName)
                        }
                    }
                }

                // Listing again after the call means the stored etag becomes the etag of the
                // entry now named newPdfName. If nothing matches, the stored value is unchanged.
                val resources2 = sardine.list(servString1+folderName)
                for (res in resources2) {
                    if (res.name.compareTo(newPdfName) == 0) {
                        DriveHelper.setWebDavEtag(context, document, res.etag)
                        break
                    }
                }
            } catch (ex: Throwable) {
                // Any failure ends here, including a null stored etag or server URL hitting "!!".
                // The user sees it only if the context is an Activity.
                showErrorToast(context, ex)
            }
        }

        /**
         * Queues an upload of the local file at _path; name is the base for suffixed names on a
         * clash, and autosave turns on the check that the server copy is not newer.
         */
        @JvmStatic
        fun saveDocument(
            context: Context,
            document: ScanDocument,
            _path: String,
            name: String,
            autosave: Boolean
        ) {
            getExecutor().execute( Runnable { downloadPdf(context, document, autosave, _path, name) } )
        }

        /**
         * Uploads the local PDF into the autosave folder, creating the folder when missing, then
         * removes the entry previously tied to the document and records the new entry's etag.
         */
        private fun downloadPdf(
            context: Context,
            document: ScanDocument,
            autosave: Boolean,
            _path: String,
            name: String
        ) {
            val servString = SettingsPrefs.getWebdavUrl(context)
            val userString = SettingsPrefs.getWebdavUser(context)
            val passString = SettingsPrefs.getWebdavPassword(context)

            val okhttpClient = OkHttpClient.Builder()

            okhttpClient.connectTimeout(300,TimeUnit.SECONDS)
            okhttpClient.readTimeout(300,TimeUnit.SECONDS)
            okhttpClient.writeTimeout(300,TimeUnit.SECONDS)

            val sardine = OkHttpSardine(okhttpClient.build())
            sardine.setCredentials(userString, passString, true)

            val storedEtag = DriveHelper.getWebDavEtag(context, document)

            try {
                var exist = false
                // Lists the server root to find out whether the autosave folder already exists
                // among its entries.
                val resources = sardine.list(servString)
                var folderName = SettingsPrefs.getAutosaveFolderName(context)
                for (res in resources) {
                    // Only entries where isDirectory is true and name is non-null are compared with the
                    // folder name. When none matches, sardine.createDirectory is called with the folder path.
                    if (!res.isDirectory) continue
                    if (res.name == null) continue
                    val resourceName = res.name
                    if (resourceName.compareTo(folderName!!) == 0) {
                        exist = true
                        break
                    }
                }
                var servString1 = servString!!
                if (!servString1.endsWith("/")) {
                    servString1 = "$servString1/"
                }
                val resourceFolder = servString1 + folderName

                // A newly created folder is empty, so the freshness check runs only when the
                // folder existed and autosave is on.
                if (!exist) {
                    sardine.createDirectory(resourceFolder)
                } else if (autosave) {
                    // check if path is still up todate
                    val resources2 = sardine.list(resourceFolder)
                    for (res in resources2) {
                        if (res.etag != null) {
                            if (res.etag.compareTo(storedEtag!!) == 0) {
                                // This return skips the upload entirely and leaves the stored
                                // etag as it was.
                                if (res.modified.getTime() > document.getLastModified(context)) {
                                    // remote file newer than local file. do not save.
                                    return
                                }
                            }
                        }
                    }
                }
                val pdfFile = File(_path)
                var oldCopyPath: String? = null
                var oldCopyName: String? = null
                var pdfExist = false
                // One listing, taken before the put, drives both the search for the old copy and
                // the name-clash checks, including the suffix loop below.
                val resources2 = sardine.list(resourceFolder)
                for (res in resources2) {
                    if (res.etag != null) {
                        // If several entries carry the stored etag, the last one listed becomes
                        // the old copy.
                        if (res.etag.compareTo(storedEtag!!) == 0) {
                            oldCopyPath = resourceFolder+"/" + res.name
                            oldCopyName = res.name
                        }
                    }
                    // The clash test uses the local file's name, not the name parameter.
                    if (res.name.compareTo(pdfFile.name) == 0) {
                        pdfExist = true
                    }
                }
                // The entry previously tied to this document is deleted after the upload. If it
                // had the same name as the local file, that name is reused rather than given a
                // suffix.
                if (oldCopyPath != null) {
                    if (oldCopyName != null && oldCopyName.compareTo(pdfFile.name) == 0) pdfExist = false
                }

                var pdfName = pdfFile.name
                if (pdfExist) {
                    // should rename the resource_title
                    var i = 1
                    // Tries suffixes from 1 upward on the name parameter; for example, name "Scan"
                    // with "Scan(1).pdf" already listed ends at "Scan(2).pdf".
                    while (true) {
                        pdfName = "$name($i).pdf"

                        var found = false
                        for (res in resources2) {
                            if (pdfName.compareTo(res.name) == 0) {
                                found = true
                                break
                            }
                        }
                        if (!found) {
                            break
                        }
                        i++
                    }
                }
                // An HTTP PUT replaces any entry at that path, so when the old copy had this same
                // name it is overwritten in place.
                sardine.put(
                    resourceFolder+"/" + pdfName,
                    pdfFile,
                    "application/pdf"
                )
                // Skipped when the old copy had the uploaded name, since the put already replaced
                // it and deleting would remove the new file.
                if (oldCopyPath != null && oldCopyName != pdfName) {
                    sardine.delete(oldCopyPath)
                }
                // Listing again after the upload records etag of the new entry, so the next save
                // can find and replace it.
                val resources4 = sardine.list(resourceFolder)
                for (res in resources4) {
                    if (res.name.compareTo(pdfName) == 0) {
                        DriveHelper.setWebDavEtag(context, document, res.etag)
                        break
                    }
                }
            } catch (ex: Throwable) {
                showErrorToast(context, ex)
            }
        }

        /**
         * Shows a dialog pre-filled with the saved WebDAV settings; new values are saved only once
         * listing the entered URL succeeds.
         */
        @JvmStatic
        fun showConnectionDialog(activity: Activity, callback: DialogCallback?) {
            val alertDialogBuilder = AlertDialog.Builder(activity)

            val inflater = activity.getLayoutInflater()
            val webDavLayout = inflater.inflate(R.layout.web_dav, null)
            alertDialogBuilder.setView(webDavLayout)

            val initialServerName = SettingsPrefs.getWebdavUrl(activity)
            val initialUserName = SettingsPrefs.getWebdavUser(activity)
            val initialPassword = SettingsPrefs.getWebdavPassword(activity)

            val webDavURL = webDavLayout.findViewById<View>(R.id.web_dav_url) as EditText
            if (initialServerName != null) {
                webDavURL.setText(initialServerName)
            }
            val userName = webDavLayout.findViewById<View>(R.id.web_dav_user) as EditText
            if (initialUserName != null) {
                userName.setText(initialUserName)
            }
            val UserPassword =
                webDavLayout.findViewById<View>(R.id.web_dav_password) as EditText
            if (initialPassword != null) {
                UserPassword.setText(initialPassword)
            }

            // The null listener is replaced in the show listener below, so pressing OK runs the
            // check without the dialog's automatic dismiss; the dialog stays open on a bad URL or
            // a failed connection.
            alertDialogBuilder.setPositiveButton(android.R.string.ok, null)
            val alertDialog = alertDialogBuilder.create()
            alertDialog.setOnShowListener({ dialog: DialogInterface? ->
                val button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                button.setOnClickListener(View.OnClickListener
                checker@{ view: View? -> // done after clicking OK but before dialog closes
                    val webDavURLString = webDavURL.getText().toString()
                    val userPastWdNameString = userName.getText().toString()
                    val userPastWdPasswordString = UserPassword.getText().toString()
                    if (!webDavURLString.startsWith("http://", true) &&
                        !webDavURLString.startsWith("https://", true)
                    ) {
                        Toast.makeText(
                            activity,
                            R.string.webdav_url_error,
                            Toast.LENGTH_LONG
                        ).show()
                        return@checker
                    }

                    val okhttpClient = OkHttpClient.Builder()
                    okhttpClient.connectTimeout(300,TimeUnit.SECONDS)
                    okhttpClient.readTimeout(300,TimeUnit.SECONDS)
                    okhttpClient.writeTimeout(300,TimeUnit.SECONDS)

                    okhttpClient.connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))

                    val sardine = OkHttpSardine(okhttpClient.build())
                    sardine.setCredentials(userPastWdNameString, userPastWdPasswordString)

                    // Runs the network check off the main thread; every UI change from here goes
                    // through runOnUiThread.
                    GlobalScope.launch {
                        try {
                            // listing the URL verifies the connection and credentials
                            sardine.list(webDavURLString)

                            // Settings are written only after the listing succeeds, so a failed
                            // check leaves the previous values untouched.
                            SettingsPrefs.setWebdavUrl(activity, webDavURLString)
                            SettingsPrefs.setWebdavUser(activity, userPastWdNameString)
                            SettingsPrefs.setWebdavPassword(
                                activity,
                                userPastWdPasswordString
                            )

                            activity.runOnUiThread { alertDialog.dismiss() }

                            if (callback != null) {
                                activity.runOnUiThread { callback.onSuccess() }
                            }
                        } catch (ex: Throwable) {
                            // On failure the connection dialog stays open under the error dialog,
                            // so the user can correct the fields and press OK again.
                            showErrorDialog(activity, ex)
                        }
                    }
                }
                )
            })

            // Cancelling the dialog also turns WebDAV autosave off, and the callback hears of it
            // on the UI thread.
            alertDialog.setOnCancelListener(DialogInterface.OnCancelListener {
                SettingsPrefs.setAutosaveWebdav(activity, false)
                if (callback != null) {
                    activity.runOnUiThread { callback.onCancel() }
                }
            })

            alertDialog.show()
        }


        @JvmStatic
        fun shareText(activity: Activity, strToSend: String) {

            // The zip upload starts only after the connection check succeeds; cancelling does
            // nothing more.
            val callback: DialogCallback = object : DialogCallback {
                override fun onSuccess() {
                    val pdialog = ProgressDialog(activity)
                    pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                    pdialog.setCancelable(false)
                    pdialog.setMessage(activity.getString(R.string.uploading))
                    pdialog.show()
                    // MainScope starts on the main thread, withContext moves the upload to the IO
                    // pool, and the dismiss runs back on the main thread; since uploadZip catches
                    // every Throwable, the non-cancelable spinner is dismissed even on failure.
                    MainScope().launch {
                        withContext(Dispatchers.IO) {
                            uploadZip(activity, strToSend)
                        }
                        pdialog.dismiss()
                    }
                }
                override fun onCancel() {}
            }

            showConnectionDialog(activity, callback)

        }

        /**
         * prefix is the local path of the zip file, which is uploaded under the backup folder with
         * its own file name; errors appear as a dialog.
         */
        private fun uploadZip(activity: Activity, prefix: String) {
            val servString = SettingsPrefs.getWebdavUrl(activity)
            val userString = SettingsPrefs.getWebdavUser(activity)
            val passString = SettingsPrefs.getWebdavPassword(activity)

            val okhttpClient = OkHttpClient.Builder()

            okhttpClient.connectTimeout(300,TimeUnit.SECONDS)
            okhttpClient.readTimeout(300,TimeUnit.SECONDS)
            okhttpClient.writeTimeout(300,TimeUnit.SECONDS)

            val sardine = OkHttpSardine(okhttpClient.build())
            sardine.setCredentials(userString, passString, true)

            try {
                var exist = false
                // Only entries where isDirectory is true are compared with the fixed backup folder name.
                // When none matches, sardine.createDirectory is called with the folder path.
                val resources = sardine.list(servString)
                for (res in resources) {
                    if (!res.isDirectory) continue
                    val resourceName = res.name
                    // The match is exact and case-sensitive.
                    if (resourceName.compareTo(backupFolder) == 0) {
                        exist = true
                        break
                    }
                }

                var servString1 = servString!!
                if (!servString1.endsWith("/")) {
                    servString1 = "$servString1/"
                }
                val resourceFolder = servString1 + backupFolder

                if (!exist) {
                    sardine.createDirectory(resourceFolder)
                }

                // File.name keeps only the last path segment, e.g. "/tmp/backup.zip" gives
                // "backup.zip".
                val zipFile = File(prefix)
                // No name-clash check here: a zip with the same name in the backup folder is
                // replaced by the PUT.
                sardine.put(
                    resourceFolder+"/"+zipFile.name,
                    zipFile,
                    "application/zip"
                )

            } catch (ex : Throwable) {
                showErrorDialog(activity, ex)
            }
        }

        // Display error from the non-main thread.
        private fun showErrorToast(context: Context, ex: Throwable) {
            // For a non-Activity context the error is dropped without any message.
            if (context is Activity) {
                (context as Activity).runOnUiThread {
                    Toast.makeText(context, context.getString(R.string.webdav_connection_error)+"\n"+ex.localizedMessage, Toast.LENGTH_LONG).show()
                }
            }
        }

        // Display error from the non-main thread.
        private fun showErrorDialog(activity: Activity, ex: Throwable) {
            // Posted to the UI thread because callers run on the executor thread or in coroutines.
            activity.runOnUiThread( Runnable {
                val builder: AlertDialog.Builder = AlertDialog.Builder(activity)

                val str = activity.getString(R.string.webdav_connection_error) + "\n" +
                        ex.localizedMessage
                builder.setMessage(str)
                builder.setPositiveButton(android.R.string.ok, null)
                builder.show()
            })
        }

    }


    /**
     * showConnectionDialog delivers both callbacks on the UI thread: onSuccess after the dialog is
     * dismissed with the settings saved, onCancel after the dialog is cancelled.
     */
    interface DialogCallback {
        fun onSuccess()
        fun onCancel()
    }

}
