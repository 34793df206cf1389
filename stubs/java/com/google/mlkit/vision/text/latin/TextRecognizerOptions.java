/*
 * Stand-in for ML Kit's Latin-script recognizer options (stubs/, see README): selects Tesseract's
 * Hungarian and English data for the Tesseract-backed TextRecognizer.
 */
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {

    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions("hun+eng");

    private final String languages;

    private TextRecognizerOptions(String languages) {
        this.languages = languages;
    }

    public String getLanguages() {
        return languages;
    }
}
