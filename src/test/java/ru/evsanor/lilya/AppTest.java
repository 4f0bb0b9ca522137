package ru.evsanor.lilya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import stub.AssistantServer;

/** Starts the assistant's stand-in, and the app as a new process starts it; plays the user's part. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceHost.class)
public abstract class AppTest {

    static AssistantServer server;
    // The AsyncTasks' thread, so that a test can tell when their work is done.
    static final ThreadPoolExecutor BACKGROUND =
            new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    // What the app's threads died of; on a phone, each would have closed the app.
    static final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    ActivityController<MainActivity> controller;
    MainActivity activity;
    // The last speech recognition request that say() answered.
    Intent request;

    @Before
    public void newProcess() throws IOException {
        if (server == null) {
            server = new AssistantServer(0, "5.6");
        }
        System.setProperty("lilya.server", server.address());
        System.setProperty("lilya.ping", "127.0.0.1");
        ShadowPausedAsyncTask.overrideExecutor(BACKGROUND);
        crashes.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        ServiceHost.running.clear();
        MainActivity.mainac = true;
        MainActivity.beg = false;
        MainActivity.myifok = "false";
        MainActivity.mytekspisok = "todo.txt";
        lfitnes.iflis = false;
        lfitnes.mRecognizer = null;
    }

    @After
    public void noThreadCrashed() {
        assertEquals(Collections.emptyList(), crashes);
    }

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Runs the main looper until it, the AsyncTasks' thread and the threads they start are quiet. */
    static void idle() {
        for (int quiet = 0, round = 0; quiet < 5 && round < 500; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            boolean done = BACKGROUND.getCompletedTaskCount() == BACKGROUND.getTaskCount()
                    && shadowOf(Looper.getMainLooper()).isIdle();
            quiet = done ? quiet + 1 : 0;
        }
    }

    /** Picks a screen in the drawer. */
    void open(int destination) {
        NavigationView drawer = activity.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(destination, 0);
        idle();
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** The next activity the app started with this action, or null. */
    Intent started(String action) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && !action.equals(intent.getAction()));
        return intent;
    }

    /**
     * Plays the recogniser's part: the app goes to the background while it listens, and comes back
     * with what was said.
     */
    void say(String phrase) {
        request = started(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        assertNotNull("no speech recognition was asked for", request);
        controller.pause().stop().restart();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(phrase))));
        controller.resume();
        idle();
    }

    /** The mic button, then the phrase. */
    void command(String phrase) {
        tap(R.id.fab);
        say(phrase);
    }

    TextToSpeech tts() {
        return ReflectionHelpers.getField(activity, "mTTS");
    }

    List<String> spoken() {
        return shadowOf(tts()).getSpokenTextList();
    }

    /** The next activity the app started, other than speech recognition. */
    Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }
}
