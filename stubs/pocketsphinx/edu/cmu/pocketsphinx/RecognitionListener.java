/*
 * Stand-in for PocketSphinx's edu.cmu.pocketsphinx.RecognitionListener, whose native decoder and
 * Russian model can't be had here: only the callback the app uses.
 */
package edu.cmu.pocketsphinx;

public interface RecognitionListener {

    /** Called with what has been recognised so far; a keyword search calls it when its phrase is heard. */
    void onPartialResult(Hypothesis hypothesis);
}
