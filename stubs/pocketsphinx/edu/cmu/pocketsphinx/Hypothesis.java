/*
 * Stand-in for PocketSphinx's edu.cmu.pocketsphinx.Hypothesis: the recognised text. Nothing here
 * hears; whoever plays the microphone's part makes one and hands it to a RecognitionListener.
 */
package edu.cmu.pocketsphinx;

public class Hypothesis {

    private final String hypstr;

    public Hypothesis(String hypstr) {
        this.hypstr = hypstr;
    }

    public String getHypstr() {
        return hypstr;
    }
}
