/*
 * Checks the activity's screens as a user reaches them: the launch defaults, drawer navigation,
 * the help page, the browser's address bar and article reader, the lists screen with its text
 * files, and the recipe activity. currentDestination and screen() read the navigation host, while
 * file() and press() read and drive the lists screen. The reader test runs a local HTTP server
 * that serves a single page.
 */
package ru.evsanor.lilya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class ScreensTest extends AppTest {

    @Test
    public void startShowsHomeAndStoresDefaults() {
        System.setProperty("lilya.ping", "");
        start();
        // The launch reports the missing Internet connection with a toast and still goes on to
        // show the home screen checked below.
        assertEquals("Включите Интернет на устройстве, и перезапустите программу", ShadowToast.getTextOfLatestToast());
        // HomeFragment starts myvid; onResume then plays the idle avatar over it.
        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.videoPlayer));
        assertEquals("android.resource://ru.evsanor.lilya/" + R.raw.idle, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        for (int id : new int[]{R.id.toolbar, R.id.fab, R.id.fab2, R.id.fab3, R.id.hlp, R.id.textView2, R.id.textView3, R.id.videoPlayer}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // Pedometer defaults are stored as typed values in the default preferences. CHUV and IFOK
        // are stored as strings in the activity's own preferences.
        SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(70, defaults.getInt(activity.getString(R.string.StepWidthPreference), 0));
        assertEquals(20, defaults.getFloat(activity.getString(R.string.SensitivityPreference), 0), 0);
        assertEquals(5000, defaults.getInt(activity.getString(R.string.StepsPerDayPreference), 0));
        assertEquals(75, defaults.getInt("VES", 0));
        assertEquals(165, defaults.getInt("ROST", 0));
        assertEquals("15", activity.getPreferences(0).getString("CHUV", ""));
        assertEquals("false", activity.getPreferences(0).getString("IFOK", ""));
    }

    int currentDestination() {
        // The ids compared against this are the same ids used to open screens from the drawer.
        return Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId();
    }

    @Test
    public void drawerOpensEachScreenAndHomeShowsTheButtonsAgain() {
        start();
        int[] homeViews = {R.id.fab, R.id.fab2, R.id.fab3, R.id.hlp, R.id.textView2, R.id.textView3};
        // Every other screen hides the six home controls, and going back home must show each of
        // them again.
        for (int screen : new int[]{R.id.nav_gallery, R.id.nav_slideshow, R.id.nav_spiski, R.id.nav_settings}) {
            open(screen);
            assertEquals(screen, currentDestination());
            for (int id : homeViews) {
                assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
            }
            open(R.id.nav_home);
            assertEquals(R.id.nav_home, currentDestination());
            for (int id : homeViews) {
                assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
            }
        }
    }

    @Test
    public void helpScreenLoadsTheBundledPage() throws Exception {
        start();
        open(R.id.nav_gallery);
        WebView help = activity.findViewById(R.id.web_view);
        assertEquals("file:///android_asset/help.html", shadowOf(help).getLastLoadedUrl());
        // The bundled page is read straight from assets to check that it documents the pedometer
        // command.
        assertTrue(new String(activity.getAssets().open("help.html").readAllBytes(), "UTF-8").contains("Шагомер старт"));
    }

    <T extends Fragment> T screen() {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The primary navigation fragment is the destination on screen now; the unchecked cast
        // fails at the caller if a different screen is showing.
        return (T) host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void addressBarTakesUrlsDomainsAndWords() {
        start();
        open(R.id.nav_slideshow);
        WebView browser = activity.findViewById(R.id.web_view2);
        EditText address = activity.findViewById(R.id.editurl);
        String[][] typed = {
                {"https://example.org/page", "https://example.org/page"},
                {"example.org", "http://example.org"},
                {"котики милые", "https://www.google.com/search?&q=%D0%BA%D0%BE%D1%82%D0%B8%D0%BA%D0%B8%20%D0%BC%D0%B8%D0%BB%D1%8B%D0%B5"},
        };
        for (String[] rule : typed) {
            address.setText(rule[0]);
            tap(R.id.gourl);
            assertEquals(rule[1], shadowOf(browser).getLastLoadedUrl());
        }
        address.setText("example.net");
        // Enter in the address field loads the address just as the go button does.
        address.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("http://example.net", shadowOf(browser).getLastLoadedUrl());
        tap(R.id.cleanurl);
        // The clean button loads the app's start page whatever was typed.
        assertEquals("https://app-start.example/start.html", shadowOf(browser).getLastLoadedUrl());
    }

    @Test
    public void readerSpeaksTheArticleAndStopsWhenPressedAgain() throws Exception {
        // Port 0 lets the system choose a free loopback port, and the page is served for any path.
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        byte[] page = ("<html><head><title>Кошки</title></head><body><div>Меню</div><article><h1>Кошки</h1>"
                + "<p>Кошки живут рядом с людьми уже много тысяч лет, и за это время они научились понимать нас лучше, чем кажется. "
                + "Они ловят мышей, охраняют амбары и любят спать на солнце, свернувшись клубком на подоконнике. "
                + "Учёные считают, что первыми кошек приручили земледельцы Ближнего Востока, когда начали хранить зерно.</p>"
                + "</article></body></html>").getBytes(StandardCharsets.UTF_8);
        site.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.getResponseHeaders().add("Connection", "close");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        site.start();
        try {
            start();
            open(R.id.nav_slideshow);
            WebView browser = activity.findViewById(R.id.web_view2);
            String url = "http://127.0.0.1:" + site.getAddress().getPort() + "/cats.html";
            // The shadow WebView fetches nothing, so the page-finished callback is called by hand;
            // it puts the URL into the address field's hint.
            shadowOf(browser).getWebViewClient().onPageFinished(browser, url);
            assertEquals(url, ((EditText) activity.findViewById(R.id.editurl)).getHint().toString());

            tap(R.id.speakurl);
            TextToSpeech tts = ReflectionHelpers.getField(screen(), "mTTS2");
            List<String> spoken = shadowOf(tts).getSpokenTextList();
            // Only the article is spoken, one sentence at a time, each with a leading space and no
            // final period; the menu outside the article is left out.
            assertTrue(spoken.toString(), spoken.contains(" Они ловят мышей, охраняют амбары и любят спать на солнце, свернувшись клубком на подоконнике"));
            assertFalse(spoken.toString().contains("Меню"));

            // Pressed again while it reads: the page is fetched, and its sentences queued, not yet said.
            activity.findViewById(R.id.speakurl).performClick();
            // Waiting on an empty task on BACKGROUND lets the page fetch started by the click get
            // ahead before the main looper is driven.
            BACKGROUND.submit(() -> { }).get();
            // Tasks are run one at a time, and only until italk turns nonzero, so the queued
            // sentences are not yet spoken when the button is pressed again.
            while (ReflectionHelpers.<Integer>getField(screen(), "italk") == 0) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            activity.findViewById(R.id.speakurl).performClick();
            assertTrue(shadowOf(tts).isStopped());

            // Leaving the reader releases its engine, and what the engine reports later finds no screen.
            UtteranceProgressListener progress = ReflectionHelpers.getField(screen(), "mProgressListener");
            open(R.id.nav_home);
            assertTrue(shadowOf(tts).isShutdown());
            // Reporting a finished utterance after shutdown must not throw; the test passes if
            // idle() completes.
            progress.onDone("vse");
            idle();
        } finally {
            // The server is stopped at once even if an assertion fails.
            site.stop(0);
        }
    }

    List<String> file(String name) throws IOException {
        // Each list is a UTF-8 text file in the app's files directory, one item per line.
        return FileUtils.readLines(new File(activity.getFilesDir(), name), StandardCharsets.UTF_8);
    }

    void press(ListView list, int position, boolean longPress) {
        // The item view is built straight from the adapter, because the list is not laid out under
        // Robolectric.
        View item = list.getAdapter().getView(position, null, list);
        if (longPress) {
            // ListView has no method that performs a long click, so the listener is called
            // directly; the position doubles as the row id.
            list.getOnItemLongClickListener().onItemLongClick(list, item, position, position);
        } else {
            list.performItemClick(item, position, position);
        }
        idle();
    }

    @Test
    public void listsScreenOpensAddsAndDeletes() throws Exception {
        start();
        open(R.id.nav_spiski);
        ListView list = activity.findViewById(R.id.lvItems);
        EditText item = activity.findViewById(R.id.etNewItem);
        TextView title = activity.findViewById(R.id.zagolovok);
        // The list of lists opens with three entries.
        assertEquals(3, list.getAdapter().getCount());

        item.setText("подарки");
        tap(R.id.btnAddItem);
        // A new list name is stored upper-cased with a check mark in front, after the three
        // existing ones.
        assertEquals(Arrays.asList("✅ ДЕЛА", "✅ ЦЕЛИ", "✅ ПОКУПКИ", "✅ ПОДАРКИ"), file("todo.txt"));

        press(list, 2, false);
        assertEquals("✅ ПОКУПКИ", title.getText().toString());
        item.setText("молоко");
        tap(R.id.btnAddItem);
        item.setText("хлеб");
        tap(R.id.btnAddItem);
        // Items inside a list keep the case they were typed in and go into a file named after the
        // list without its mark.
        assertEquals(Arrays.asList("молоко", "хлеб"), file("ПОКУПКИ.txt"));
        press(list, 0, true);
        // A long press deletes the item from both the file and the adapter.
        assertEquals(Arrays.asList("хлеб"), file("ПОКУПКИ.txt"));
        assertEquals(1, list.getAdapter().getCount());

        // Both home buttons return to the list of lists, which now holds four entries.
        for (int home : new int[]{R.id.myhome, R.id.homespiski}) {
            tap(home);
            assertEquals("Ваши списки: ", title.getText().toString());
            assertEquals(4, list.getAdapter().getCount());
            press(list, 3, false);
            assertEquals("✅ ПОДАРКИ", title.getText().toString());
        }
        tap(R.id.closespiski);
        assertEquals(R.id.nav_home, currentDestination());

        MainActivity.mytekspisok = "ЦЕЛИ.txt";
        open(R.id.nav_spiski);
        assertEquals("ЦЕЛИ", ((TextView) activity.findViewById(R.id.zagolovok)).getText().toString());
        activity.onSupportNavigateUp();
        assertEquals("todo.txt", MainActivity.mytekspisok);
    }

    @Test
    public void recipeScreenShowsTheRecipeWithItsLineBreaks() {
        // Bluda reads its text from this static field, so the field is set before the activity is
        // built.
        MainActivity.myrecept = "Борщ\nСвёкла, капуста\nВарить час";
        Bluda recipe = Robolectric.buildActivity(Bluda.class).setup().get();
        assertEquals("Борщ\nСвёкла, капуста\nВарить час", ((TextView) recipe.findViewById(R.id.mbludo)).getText().toString());
    }
}
