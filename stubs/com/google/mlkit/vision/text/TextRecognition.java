// Stand-in for ML Kit text recognition's entry point (com.google.mlkit:text-recognition), whose
// native pipeline is an Android library that does not load here: the client it gives hands on to
// Tesseract (see TextRecognizer).
package com.google.mlkit.vision.text;

import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

public final class TextRecognition {
    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptions options) {
        return new TextRecognizer();
    }
}
