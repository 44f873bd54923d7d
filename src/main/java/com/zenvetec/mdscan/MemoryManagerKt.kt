/*
 * Reports and frees the app's disk usage in a dialog, and builds a text report of it for support.
 * showMemoryManager inflates the layout and fills its labels through updateSizeLabels.
 * updateSizeLabels sums file sizes with the recursive walks directorySize and sizeOfOriginals,
 * then prints them with formatSize. Each free button empties a location and then recomputes every
 * label, so the dialog stays current. The neutral button walks the same four locations with
 * describeTree and hands the text to AppUtils.sendEmailWithLog.
 */
@file:JvmName("MemoryManagerKt")

package com.zenvetec.mdscan

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.zenvetec.mdscanlite.R
import java.io.File

/**
 * Adds up the lengths of all regular files below the directory, recursing into subdirectories;
 * directories themselves add nothing.
 */
private fun directorySize(_dir: File): Long {
    var dir = _dir

    var result: Long = 0
    // listFiles returns null for a path that is not a readable directory, so such a path counts as
    // 0 bytes.
    var children = dir.listFiles() ?: return 0

    for (child in children) {
        if (child.isDirectory)  result += directorySize(child)
        else result += child.length()
    }

    return result
}

/**
 * Deletes every file below the directory, depth first, but keeps the directories themselves, so
 * the tree's folders stay in place; a failed delete is not reported.
 */
private fun clearDirectory(_dir: File) {
    var dir = _dir

    var children = dir.listFiles() ?: return

    for (child in children) {
        if (child.isDirectory)  clearDirectory(child)
        else child.delete()
    }
}

/**
 * Every label is recomputed from disk on each call, so it can be called again after any deletion.
 */
private fun updateSizeLabels(dialog: View, activity: Activity){

    val internalCacheSize = directorySize(activity.cacheDir)
    val internalCacheString = formatSize(internalCacheSize)
    var ic = dialog.findViewById<TextView>(R.id.internal_cash_val)
    ic.text = internalCacheString

    // A missing external cache directory counts as 0 bytes and still shows a label.
    val externalCacheSize = activity.externalCacheDir?.let { directorySize(it) } ?: 0L
    val externalCacheString = formatSize(externalCacheSize)
    ic = dialog.findViewById<TextView>(R.id.external_cash_val)
    ic.text = externalCacheString

    val internalDataSize = directorySize(activity.filesDir!!)
    var mdscanDir = File(SettingsPrefs.getMdscanDir(activity))
    val mdscanDirSize = directorySize(mdscanDir)
    // "Originals" are files named exactly Page.getShotFileName() anywhere under the scans directory.
    val origSize = sizeOfOriginals(mdscanDir)

    val origDirSize = formatSize(origSize)
    ic = dialog.findViewById<TextView>(R.id.originals_val)
    ic.text = origDirSize

    // Originals are taken out of the scans total and internal data is added, so 10 MB of scans
    // with 4 MB of originals and 1 MB of internal data shows 7 MB.
    val scnysize = formatSize(mdscanDirSize - origSize + internalDataSize)
    ic = dialog.findViewById<TextView>(R.id.scans_val)
    ic.text = scnysize

    // The total adds the whole scans directory, originals included, to both caches.
    val all = formatSize(mdscanDirSize + externalCacheSize  + internalCacheSize )
    ic = dialog.findViewById<TextView>(R.id.all_val)
    ic.text = all

}

/**
 * Returns one line per directory with its recursive size, then one line per file, indented one
 * step deeper than its directory.
 */
private fun describeTree(dir: File?, level: Int) : String{
    if (dir == null) return ""
    var retval = ""

    var sp = ""
    // The range is inclusive, so level 0 already gives three spaces and each level adds three
    // more.
    for (j in 0 .. level)
        sp += "   "

    val size = directorySize(dir)
    val strSize = formatSize(size)

    retval += sp + dir.name +"      " + strSize + "\n"

    var children = dir.listFiles() ?: return retval

    for (child in children) {
        if (child.isDirectory)  retval += describeTree(child, level+1)
        else retval += "   " + sp + child.name +"      " + formatSize(child.length()) + "\n"
    }

    return retval
}

private fun sizeOfOriginals(_dir: File): Long{
    var dir = _dir
    var result : Long = 0

    var children = dir.listFiles() ?: return 0

    for (child in children) {
        if (child.isDirectory)  result += sizeOfOriginals(child)
        else {
            // compareTo returning 0 means the names are equal, so the match is exact and
            // case-sensitive.
            if (child.name.compareTo(Page.getShotFileName()) == 0) result += child.length()
        }
    }

    return result
}

private fun shareStorageReport(activity: Activity){
    var log = ""

    log += "*****INTERNAL CACHE*******\n"
    var intDir = activity.cacheDir
    log += describeTree(intDir, 0)

    log += "*****EXTERNAL CACHE*******\n"
    intDir = activity.externalCacheDir
    log += describeTree(intDir, 0)

    log += "*****INTERNAL DATA*******\n"
    intDir = activity.filesDir
    log += describeTree(intDir, 0)

    log += "*****DATA*******\n"
    intDir = File(SettingsPrefs.getMdscanDir(activity));
    log += describeTree(intDir, 0)

    AppUtils.sendEmailWithLog(activity, log)
}

fun showMemoryManager (activity: Activity) {
    var builder = AlertDialog.Builder(activity)

    var text = activity.getString(R.string.memory_manager)

    builder.setTitle(text);

    var li = activity.layoutInflater;
    var mmd = li.inflate(R.layout.memory_manager, null)

    builder.setView(mmd)

    // Labels are filled before the dialog is shown.
    updateSizeLabels(mmd, activity)

    var ic = mmd.findViewById<ImageButton>(R.id.free_internal_cache)
    ic.setOnClickListener(){
        var intDir = activity.cacheDir
        clearDirectory(intDir)
        updateSizeLabels(mmd, activity)
    }

    ic = mmd.findViewById(R.id.free_external_cache)
    ic.setOnClickListener(){
        var extDir = activity.externalCacheDir
        if (extDir != null)  clearDirectory(extDir)
        updateSizeLabels(mmd, activity)
    }

    ic = mmd.findViewById(R.id.free_originals)
    ic.setOnClickListener(){
        ScanDocument.deleteCacheFiles(activity)
        updateSizeLabels(mmd, activity)
    }

    // The OK button has no action of its own; pressing it only closes the dialog.
    builder.setPositiveButton(android.R.string.ok) { dialog, which ->  }
    builder.setNeutralButton(R.string.support) { dialog, which -> shareStorageReport(activity) }

    builder.show()

}

/**
 * Values are divided by 1024 in steps. The unit becomes GB only above 1 GB and MB from 1 MB.
 * Adding 0.009 before rounding to two places pushes most values up one hundredth: 1572864 bytes
 * gives mb 1.5, formatted as 1.51MB. Output uses the default locale's decimal separator.
 */
private fun formatSize(size1:Long): String {
    var size = size1.toFloat() / 1024
    var mb = size / 1024
    var gb = mb / 1024
    if (gb > 1) {
        return String.format("%.2fGB", gb + 0.009)
    }

    if (mb >= 1) {
        return String.format("%.2fMB", mb + 0.009)
    }

    return String.format("%.2fKB", size + 0.009)

}
