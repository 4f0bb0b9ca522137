/*
 * Stand-in for PocketSphinx's edu.cmu.pocketsphinx.SpeechRecognizerSetup: builds a stand-in
 * SpeechRecognizer with the keyword threshold set on it. No model or dictionary is loaded.
 */
package edu.cmu.pocketsphinx;

import java.io.IOException;

public class SpeechRecognizerSetup {

    private float keywordThreshold = 1e-20f;

    public static SpeechRecognizerSetup defaultSetup() {
        return new SpeechRecognizerSetup();
    }

    public SpeechRecognizerSetup setKeywordThreshold(float threshold) {
        keywordThreshold = threshold;
        return this;
    }

    public SpeechRecognizer getRecognizer() throws IOException {
        return new SpeechRecognizer(keywordThreshold);
    }
}
