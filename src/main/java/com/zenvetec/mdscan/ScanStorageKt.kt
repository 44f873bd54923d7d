/*
 * Writes scanned pages as JPEG images into a "<app name> scans" folder under the public Pictures
 * directory, and picks numbers for new scan names. On API 29 and later all access goes through
 * MediaStore's content resolver. On older versions the code uses files in Environment's public
 * Pictures path. saveToGallery ties these together: it gets a name, which may come from
 * nextScanNumber, then opens a stream with openScanOutput. openScanOutput first removes any
 * existing entry with that name, so saving under an existing name replaces it.
 */
@file:JvmName("ScanStorageKt")

package com.zenvetec.mdscan

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import com.zenvetec.mdscanlite.R
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.logging.Level
import java.util.logging.Logger

/**
 * The path pattern is a substring match, so every image whose relative path contains the scans
 * folder name and whose display name is name, with or without ".jpg", is removed.
 */
fun deleteMediaEntry(context: Context, name:String){
    var resolver = context.contentResolver
    var selection = MediaStore.Images.ImageColumns.RELATIVE_PATH + " like ? and (" +
            MediaStore.Images.ImageColumns.DISPLAY_NAME + " = ? or " +
            MediaStore.Images.ImageColumns.DISPLAY_NAME + " = ?)"
    // For example, name "Scan 3" gives "%<app name> scans%" and the names "Scan 3" and "Scan 3.jpg".
    var selectionArgs = arrayOf("%" + getScansFolderName(context) + "%", name, name + ".jpg")

    // The number of deleted rows is returned by delete but ignored here, so finding no match is
    // not an error.
    resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection, selectionArgs)
}

/**
 * Both storage paths and the MediaStore queries use this folder name, so renaming the app changes
 * where scans are found.
 */
private fun getScansFolderName(context: Context): String {
    return context.getString(R.string.app_name) + " scans"
}

fun openScanOutput(context:Context, name:String) : OutputStream{

    val dir = getScansFolderName(context)

    if (Build.VERSION.SDK_INT >= 29)
    {
        // Old entries with the same name are removed first, so the insert below does not leave two
        // gallery images with one name.
        deleteMediaEntry(context, name)

        var resolver = context.contentResolver
        var cv = ContentValues()
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + dir)

        // The MediaStore display name is given without ".jpg"; the MIME type marks it as JPEG. A
        // null insert result fails this cast.
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv) as Uri

        return resolver.openOutputStream(uri)!!
    }

    var modDirName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() +
            File.separator + dir
    var modDir = File(modDirName)
    // mkdir creates only the last folder, so this relies on the Pictures directory already
    // existing.
    if (!modDir.exists()) modDir.mkdir()

    // FileOutputStream truncates an existing file of the same name, so an older scan is
    // overwritten.
    var file = File(modDirName , name + ".jpg")
    return FileOutputStream(file)
}

/**
 * Returns the smallest number n from 1 upward for which no name in the scans folder contains "Scan
 * n".
 */
fun nextScanNumber(context: Context): Int {

    val log = Logger.getLogger("autojpeg")

    var dir = getScansFolderName(context)

    var dirFiles : Array<String>
    var dirFilesList = ArrayList<String>()

    if (Build.VERSION.SDK_INT >= 29) {
        val projection = arrayOf( MediaStore.Images.ImageColumns.DISPLAY_NAME )
        val selection = MediaStore.Images.ImageColumns.RELATIVE_PATH + " like ?"
        val selectionArgs = arrayOf("%" + dir + "%")
        val sortOrder = null

        val queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

        val cursor = context.contentResolver.query(
            queryUri,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )

        var columnIndex = cursor?.getColumnIndex(projection[0])
        // A missing display-name column means no names can be read, so numbering starts at 1.
        if (columnIndex == -1) return 1

        // This would allow you to continue looping through rows until you reach the end
        while (cursor!!.moveToNext()) {
            // Get the value of the item you need to check
            var val1 = columnIndex?.let { cursor.getString(it) }
            log.log(Level.INFO, val1)

            if (val1 != null) {
                dirFilesList.add(val1)
            }
        }

        cursor.close()
    } else {
        var modDirName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() +
                File.separator + dir
        var modDir = File(modDirName)
        // Without the folder there are no scans yet, so the first number is 1.
        if (!modDir.exists()) return 1;
        dirFiles =  modDir.list()
        for (i in 0..dirFiles.count()-1)
            dirFilesList.add(dirFiles[i])
    }

    var done: Boolean
    var result = 1

    // Each pass restarts the scan after a hit, which ends because the list is finite. The test is
    // a substring match. With "Scan 1.jpg" and "Scan 2.jpg" present, the result is 3. With only
    // "Scan 12" present, "Scan 1" matches, so the result is 2.
    do {
        done = true
        for (i in dirFilesList) {
            if (i.contains("Scan " + result)) {
                done = false
                result++
                break
            }
        }
    } while (!done)

    return result
}

fun showDefaultNameDialog(context: Context){

    nextScanNumber(context)

    var builder = AlertDialog.Builder(context)

    var selected = SettingsPrefs.getDefaultJpegName(context)

    builder
        .setTitle(R.string.default_name)
        .setSingleChoiceItems(R.array.default_name, selected) { dialog, which -> selected = which }
        .setPositiveButton(android.R.string.ok) { dialog, which ->
                            SettingsPrefs.setDefaultJpegName(context ,selected)
        }

    var dialog = builder.create()
    dialog.show()
}

fun saveToGallery(context: Context, pageFileName: String, gallaryName: String) : String {

    var scanName = gallaryName

    // An empty gallery name is replaced by a generated name built from the next free scan number.
    if (scanName.length == 0) scanName = SettingsPrefs.getScanName(context, nextScanNumber(context))

    val os: OutputStream? = openScanOutput(context, scanName)
    AppUtils.copyFileTo(pageFileName, os)

    // The stream is closed here so the image is complete before the caller uses the returned name.
    os?.close()

    return scanName
}
