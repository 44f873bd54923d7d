// Stand-in for the ML Kit document scanner's entry point (not served here).
package com.google.mlkit.vision.documentscanner;

public class GmsDocumentScanning {
    public static GmsDocumentScanner getClient(GmsDocumentScannerOptions options) {
        return new GmsDocumentScanner(options);
    }
}
