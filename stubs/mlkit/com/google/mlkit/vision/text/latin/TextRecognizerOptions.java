/*
 * Stand-in for ML Kit's Latin-script recognizer options: the stand-in recognizer has one setting,
 * the tesseract language. See README, "Stand-ins".
 */
package com.google.mlkit.vision.text.latin;

public final class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions("eng");
    private final String language;

    private TextRecognizerOptions(String language) { this.language = language; }

    public String getLanguage() { return language; }
}
