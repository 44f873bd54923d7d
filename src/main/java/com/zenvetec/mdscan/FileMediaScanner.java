/*
 * Has the system media scanner index one file: the constructor connects, the connected callback
 * scans the file, and the completion callback disconnects.
 */
package com.zenvetec.mdscan;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

public class FileMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

    private MediaScannerConnection scannerConnection;
    private File file;

    public FileMediaScanner(Context context, File file) {
        this.file = file;
        scannerConnection = new MediaScannerConnection(context, this);
        scannerConnection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        // A null MIME type lets the scanner infer it from the file extension.
        scannerConnection.scanFile(file.getAbsolutePath(), null);
    }
    @Override
    public void onScanCompleted(String path, Uri uri) {
        scannerConnection.disconnect();
    }

}
