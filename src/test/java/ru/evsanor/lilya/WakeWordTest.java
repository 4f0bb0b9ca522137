/*
 * Checks the wake-word service lfitnes through the SpeechRecognizer replacement it holds. The
 * settings checkbox and the IFOK flag stored before launch decide whether the service runs and
 * listens on WAKEWORD_SEARCH. A partial result containing the assistant's name opens system speech
 * recognition, and the search resumes once the answer is spoken. Saving the sensitivity restarts
 * the service with a new keyword threshold.
 */
package ru.evsanor.lilya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.speech.RecognizerIntent;
import android.widget.EditText;

import edu.cmu.pocketsphinx.Hypothesis;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class WakeWordTest extends AppTest {

    String ifok() {
        // Returns null if IFOK was never stored, and the string "true" or "false" otherwise.
        return activity.getPreferences(0).getString("IFOK", null);
    }

    void startWithWakeWordOn() {
        // The flag is written to the "MainActivity" preferences before launch, so the app reads it
        // at startup the same way ifok() reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit().putString("IFOK", "true").commit();
        start();
    }

    @Test
    public void settingsCheckboxStartsAndStopsTheService() {
        start();
        open(R.id.nav_settings);
        tap(R.id.mycheckbox);
        assertNotNull(ServiceHost.get(lfitnes.class));
        assertEquals("WAKEWORD_SEARCH", lfitnes.mRecognizer.getSearchName());
        // A freshly enabled service uses the stored CHUV default of 15, which appears here as a
        // threshold of 1e-15.
        assertEquals(1e-15f, lfitnes.mRecognizer.getKeywordThreshold(), 0);
        assertEquals("true", ifok());

        tap(R.id.mycheckbox);
        assertNull(ServiceHost.get(lfitnes.class));
        // Unchecking stops the service and also stops the recognizer's search.
        assertNull(lfitnes.mRecognizer.getSearchName());
        assertEquals("false", ifok());
    }

    @Test
    public void wakeWordOnAtStartStartsTheService() {
        startWithWakeWordOn();
        assertNotNull(ServiceHost.get(lfitnes.class));
        assertEquals("WAKEWORD_SEARCH", lfitnes.mRecognizer.getSearchName());
    }

    @Test
    public void theAssistantsNameOpensSpeechRecognition() {
        startWithWakeWordOn();
        lfitnes service = ServiceHost.get(lfitnes.class);
        service.onPartialResult(new Hypothesis("привет"));
        idle();
        // A phrase without the assistant's name starts no speech recognition.
        assertNull(started(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));

        service.onPartialResult(new Hypothesis("лиля"));
        idle();
        assertTrue(lfitnes.iflis);
        // Hearing the name sets iflis and cancels the keyword search while the system recognizer
        // listens.
        assertNull(lfitnes.mRecognizer.getSearchName());
        say("привет");
        // The recognition request asks for Russian.
        assertEquals("ru-RU", request.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // Once the answer is said, the wake word is listened for again.
        assertEquals("WAKEWORD_SEARCH", lfitnes.mRecognizer.getSearchName());
    }

    @Test
    public void savingTheSensitivityRestartsTheServiceWithIt() {
        start();
        open(R.id.nav_settings);
        tap(R.id.mycheckbox);
        lfitnes first = ServiceHost.get(lfitnes.class);
        ((EditText) activity.findViewById(R.id.editTextNumber)).setText("20");
        tap(R.id.button999);
        // A different instance shows that saving stopped the service and started it again rather
        // than reusing it.
        assertNotSame(first, ServiceHost.get(lfitnes.class));
        // Saving 20 makes the threshold 1e-20.
        assertEquals(1e-20f, lfitnes.mRecognizer.getKeywordThreshold(), 0);
        assertEquals("WAKEWORD_SEARCH", lfitnes.mRecognizer.getSearchName());
        assertEquals("true", ifok());

        // Saved empty, the default is listened with, and the field opens empty again.
        ((EditText) activity.findViewById(R.id.editTextNumber)).setText("");
        tap(R.id.button999);
        // An empty field falls back to the 1e-15 threshold but is stored as empty, so the settings
        // screen shows it empty again.
        assertEquals(1e-15f, lfitnes.mRecognizer.getKeywordThreshold(), 0);
        open(R.id.nav_home);
        open(R.id.nav_settings);
        assertEquals("", ((EditText) activity.findViewById(R.id.editTextNumber)).getText().toString());
    }
}
