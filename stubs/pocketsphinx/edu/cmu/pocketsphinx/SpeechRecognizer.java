/*
 * Stand-in for PocketSphinx's edu.cmu.pocketsphinx.SpeechRecognizer. The real one runs a native
 * decoder on the microphone; this one keeps the searches, the listeners and which search it
 * listens on, and hears nothing by itself.
 */
package edu.cmu.pocketsphinx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpeechRecognizer {

    private final float keywordThreshold;
    private final List<RecognitionListener> listeners = new ArrayList<>();
    private final Map<String, String> keyphrases = new HashMap<>();
    private String searchName;
    private boolean shutdown;

    SpeechRecognizer(float keywordThreshold) {
        this.keywordThreshold = keywordThreshold;
    }

    public void addListener(RecognitionListener listener) {
        listeners.add(listener);
    }

    public void addKeyphraseSearch(String name, String phrase) {
        keyphrases.put(name, phrase);
    }

    /** Starts listening on a search added before; false if there is no such search. */
    public boolean startListening(String searchName) {
        if (shutdown || !keyphrases.containsKey(searchName)) {
            return false;
        }
        this.searchName = searchName;
        return true;
    }

    /** Stops listening without a result; true if it was listening. */
    public boolean cancel() {
        boolean wasListening = searchName != null;
        searchName = null;
        return wasListening;
    }

    public void shutdown() {
        cancel();
        shutdown = true;
    }

    /** The search it listens on, or null while it doesn't listen. */
    public String getSearchName() {
        return searchName;
    }

    public float getKeywordThreshold() {
        return keywordThreshold;
    }
}
