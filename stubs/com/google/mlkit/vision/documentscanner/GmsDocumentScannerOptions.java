// Stand-in for the ML Kit document scanner (play-services-mlkit-document-scanner, not served here):
// the scanner's options.
package com.google.mlkit.vision.documentscanner;

/**
 * Builder values reach these fields unchecked, and GmsDocumentScanner sends them as intent extras;
 * the defaults are JPEG only, full mode and page limit 0.
 */
public class GmsDocumentScannerOptions {
    public static final int RESULT_FORMAT_JPEG = 101;
    public static final int RESULT_FORMAT_PDF = 102;
    public static final int SCANNER_MODE_FULL = 1;
    public static final int SCANNER_MODE_BASE_WITH_FILTER = 2;
    public static final int SCANNER_MODE_BASE = 3;

    final int[] resultFormats;
    final int scannerMode;
    final int pageLimit;

    GmsDocumentScannerOptions(int[] resultFormats, int scannerMode, int pageLimit) {
        this.resultFormats = resultFormats;
        this.scannerMode = scannerMode;
        this.pageLimit = pageLimit;
    }

    public static class Builder {
        private int[] resultFormats = {RESULT_FORMAT_JPEG};
        private int scannerMode = SCANNER_MODE_FULL;
        private int pageLimit = 0;

        public Builder setResultFormats(int format, int... more) {
            resultFormats = new int[more.length + 1];
            resultFormats[0] = format;
            System.arraycopy(more, 0, resultFormats, 1, more.length);
            return this;
        }

        public Builder setScannerMode(int mode) {
            scannerMode = mode;
            return this;
        }

        public Builder setPageLimit(int limit) {
            pageLimit = limit;
            return this;
        }

        public GmsDocumentScannerOptions build() {
            return new GmsDocumentScannerOptions(resultFormats, scannerMode, pageLimit);
        }
    }
}
