/*
 * Drives the whole app through its user interface against the test assistant server from AppTest:
 * each test starts MainActivity, gives voice commands by tapping a button and answering the speech
 * recognition request, then checks what reached the server, what was spoken, which intents were
 * started and which files and provider rows were written. Permissions, installed apps and the
 * contacts and calendar providers are staged per test, the providers by the nested Device class.
 * The last test calls MainActivity's static text helpers directly.
 */
package ru.evsanor.lilya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.widget.TextView;

import androidx.navigation.Navigation;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import stub.AssistantServer;

public class AssistantTest extends AppTest {

    /**
     * Null until a registration has succeeded; getPreferences(0) is the activity's own private
     * file.
     */
    String key() {
        return activity.getPreferences(0).getString("saved", null);
    }

    /**
     * Fails with an IOException if the app never wrote the file.
     */
    List<String> file(String name) throws Exception {
        return FileUtils.readLines(new File(activity.getFilesDir(), name), StandardCharsets.UTF_8);
    }

    /**
     * Granted on the application shadow, so permission checks made anywhere in the app pass from
     * now on.
     */
    void grant(String... permissions) {
        shadowOf(activity.getApplication()).grantPermissions(permissions);
    }

    @Test
    public void firstStartRegistersAndWritesDefaultListsOnce() throws Exception {
        // The first start registers, saves a key of 32 hex digits and shows it in a toast.
        start();
        String key = key();
        assertTrue(key, key.matches("[0-9a-f]{32}"));
        assertEquals(key, ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("✅ ДЕЛА", "✅ ЦЕЛИ", "✅ ПОКУПКИ"), file("todo.txt"));

        // A second start in the same test must reuse the key: still just one toast, and the three
        // default lists are not written again.
        start();
        assertEquals(key, key());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(3, file("todo.txt").size());
        // The key works with the assistant.
        command("привет");
        assertEquals("привет", server.lastRequest());

        // With the server out of reach, no key is kept, so the next start registers again.
        activity.getPreferences(0).edit().clear().commit();
        // Port 1 on the loopback address is taken as unreachable, so the registration request
        // fails.
        System.setProperty("lilya.server", "http://127.0.0.1:1/");
        start();
        assertNull(key());
    }

    @Test
    public void versionCheckOffersTheUpdate() throws Exception {
        start();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("update"));

        // A second server reports version 5.7 against the shared server's 5.6, so this start
        // offers the update.
        AssistantServer newer = new AssistantServer(0, "5.7");
        try {
            System.setProperty("lilya.server", newer.address());
            start();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Доступна новая версия программы", shadowOf(dialog).getMessage().toString());
            // The negative button is the one that opens the app's store page.
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            assertEquals("market://details?id=ru.evsanor.lilya", started(Intent.ACTION_VIEW).getDataString());
        } finally {
            newer.stop();
        }
    }

    @Test
    public void micAndQuestionButtonsAskTheAssistant() {
        start();
        // The mic button sends the phrase unchanged and asks for Russian recognition; the question
        // button below prefixes it with VAPROS.
        tap(R.id.fab);
        say("привет");
        assertEquals("ru-RU", request.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        assertEquals("привет", server.lastRequest());
        assertTrue(spoken().contains("Привет"));

        tap(R.id.fab2);
        say("что такое счастье");
        assertEquals("VAPROS что такое счастье", server.lastRequest());
        assertTrue(spoken().contains("Я пока понимаю не всё, что мне говорят"));

        // An empty ping address, which AppTest sets to loopback before each test, makes the
        // connectivity check fail, so the mic only shows a toast.
        System.setProperty("lilya.ping", "");
        tap(R.id.fab);
        assertEquals("Включите Интернет на устройстве", ShadowToast.getTextOfLatestToast());
        assertNull(started(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
    }

    @Test
    public void localCommandsOpenSearchMapsAndBrowser() {
        start();
        // Recorded before the loop; the final check shows each of these phrases was handled on the
        // device and none reached the server.
        String lastRequest = server.lastRequest();
        String[][] commands = {
                {"найди рецепт пиццы в интернете", "https://www.google.com/search?q=+рецепт+пиццы+&oq=+рецепт+пиццы+&sourceid=chrome-mobile&ie=UTF-8"},
                {"где можно поесть", "geo:0,0?q=restaurants"},
                {"где можно отдохнуть", "geo:0,0?q=club"},
                {"найди отель", "geo:0,0?q=hotel"},
                {"где можно купить цветы", "geo:0,0?q=+купить+цветы"},
                {"где находится эрмитаж", "geo:0,0?q=+эрмитаж"},
                {"где я", "geo:0,0?q=где+я"},
                {"покажи картинки котов", "https://www.google.com/search?tbm=isch&source=hp&q=котов&oq=котов&sclient=mobile-gws-wiz-img"},
                {"Открой браузер", "http://assistant.example"},
        };
        for (String[] c : commands) {
            command(c[0]);
            Intent opened = nextStarted();
            // The phrase is the assertion message, so a failure names the command that broke.
            assertEquals(c[0], c[1], opened.getDataString());
            // Place lookups must be pinned to the maps app's package; web searches are not checked
            // for a package.
            if (c[1].startsWith("geo:")) {
                assertEquals("com.google.android.apps.maps", opened.getPackage());
            }
        }
        assertEquals("no command went to the assistant", lastRequest, server.lastRequest());
    }

    @Test
    public void voiceCreatesAndShowsLists() throws Exception {
        start();
        command("Создай список подарки");
        // Index 3, because the first start wrote the three default lists in the first three lines.
        assertEquals("✅ ПОДАРКИ", file("todo.txt").get(3));
        assertTrue(spoken().contains("Создала список"));

        command("покажи список покупок");
        // Showing a list also moves navigation to the lists screen and sets its header to the
        // matched list, ПОКУПКИ for покупок.
        assertEquals(R.id.nav_spiski, Navigation.findNavController(activity, R.id.nav_host_fragment).getCurrentDestination().getId());
        assertEquals("ПОКУПКИ", ((TextView) activity.findViewById(R.id.zagolovok)).getText().toString());
    }

    @Test
    public void assistantAnswersAreSpokenAndRewritten() {
        start();
        command("сколько будет 12 / 4");
        // The app rewrites arithmetic symbols into words before sending, "/" as разделить and "x"
        // as умножь, and capitalises the phrase's first letter.
        assertEquals("Сколько будет 12 разделить 4", server.lastRequest());
        assertTrue(spoken().contains("3"));
        command("7 x 6");
        assertEquals("7 умножь 6", server.lastRequest());
        assertTrue(spoken().contains("42"));

        command("который час");
        // Reads the second-to-last spoken text, which must be the time in HH:MM form.
        assertTrue(spoken().toString(), spoken().get(spoken().size() - 2).matches("Сейчас \\d\\d:\\d\\d"));
        command("отправь смс");
        assertTrue(spoken().contains("Отправка смс пока не поддерживается"));
        command("абракадабра");
        assertTrue(spoken().contains("Я пока понимаю не всё, что мне говорят"));
        command("говори по-английски");
        // Switching to English changes the text-to-speech language, read through the engine's
        // shadow.
        assertEquals("en", shadowOf(tts()).getCurrentLanguage().getLanguage());
    }

    @Test
    public void sosCallsOnlyWithThePermission() {
        start();
        // Without CALL_PHONE the app requests it and tells the user to repeat the command; once
        // granted, the same phrase places a direct call to the emergency number.
        command("помогите");
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(spoken().contains(" После этого повторите команду"));

        grant(Manifest.permission.CALL_PHONE);
        command("помогите");
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:112", call.getDataString());
    }

    @Test
    public void launchesTheClosestAppAndCallsTheClosestContact() {
        start();
        ShadowPackageManager apps = shadowOf(activity.getPackageManager());
        // Each fake app gets a package, a label and an activity with a launcher filter, so the
        // package manager resolves it as a launchable app.
        for (String[] app : new String[][]{{"org.telegram.messenger", "Telegram"}, {"com.example.calc", "Калькулятор"}}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app[0];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app[0];
            info.applicationInfo.nonLocalizedLabel = app[1];
            apps.installPackage(info);
            ComponentName main = new ComponentName(app[0], app[0] + ".Main");
            apps.addActivityIfNotPresent(main);
            IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
            launcher.addCategory(Intent.CATEGORY_LAUNCHER);
            apps.addIntentFilterForActivity(main, launcher);
        }
        // The spoken Cyrillic name has to reach the Latin label Telegram; cyr2lat in the last test
        // turns Телеграм into telegram.
        command("запусти телеграм");
        assertEquals("org.telegram.messenger", shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getPackageName());
        command("запусти калькулятор");
        assertEquals("com.example.calc", shadowOf(activity.getApplication()).getNextStartedActivity().getComponent().getPackageName());

        // Device answers for contacts; маме is one edit from the contact Мама, and the phone
        // lookup for her id 2 returns the number checked here.
        Robolectric.setupContentProvider(Device.class, ContactsContract.AUTHORITY);
        grant(Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS);
        command("позвони маме");
        assertEquals("tel:+79001234567", nextStarted().getDataString());
    }

    @Test
    public void recipeSearchVideoAndListAdditionCommands() throws Exception {
        start();
        // A recipe command opens Bluda; that screen is then built from the captured intent to
        // check the recipe text it shows.
        command("рецепт борща");
        Intent recipe = nextStarted();
        assertEquals(Bluda.class.getName(), recipe.getComponent().getClassName());
        Bluda screen = Robolectric.buildActivity(Bluda.class, recipe).setup().get();
        String shown = ((TextView) screen.findViewById(R.id.mbludo)).getText().toString();
        assertTrue(shown, shown.startsWith("Рецепт: борща\n1. "));

        command("найди котиков");
        assertEquals("https://www.google.com/search?q=котиков&oq=котиков&sourceid=chrome-mobile&ie=UTF-8",
                nextStarted().getDataString());
        command("включи видео про котиков");
        assertEquals("vnd.youtube:про котиков", nextStarted().getDataString());

        // Adding to a list writes the item to a file named after the list, here ПОКУПКИ.txt.
        command("добавь молоко в список покупки");
        assertEquals(Arrays.asList("молоко"), file("ПОКУПКИ.txt"));
        assertTrue(spoken().contains("Добавила"));
    }

    @Test
    public void remindersGoToTheCalendarAndAlarmsToTheClock() {
        start();
        command("напомни позвонить маме в 18:30");
        // Without calendar permission the phrase still goes to the server, with EVENT and a date
        // and time appended, and the app asks for access.
        assertTrue(server.lastRequest(), server.lastRequest().matches(
                "напомни позвонить маме в 18:30EVENT\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(spoken().contains("Разреши мне доступ к календарю чтобы добавить напоминание, а после повтори команду устанавливающую напоминание еще раз"));

        // Device now answers for the calendar, and its onCreate clears inserted, so index 0 is
        // this test's event and index 1 its reminder.
        Robolectric.setupContentProvider(Device.class, CalendarContract.AUTHORITY);
        grant(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR, Manifest.permission.SET_ALARM);
        command("напомни позвонить маме в 18:30");
        ContentValues event = Device.inserted.get(0);
        assertEquals("позвонить маме", event.getAsString(CalendarContract.Events.TITLE));
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(event.getAsLong(CalendarContract.Events.DTSTART));
        assertEquals(18, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, start.get(Calendar.MINUTE));
        // The reminder row asks for an alert 1 minute before the event starts.
        assertEquals(1, (int) Device.inserted.get(1).getAsInteger(CalendarContract.Reminders.MINUTES));
        assertTrue(spoken().contains("Хорошо, напомню"));

        // A clock activity with the default category is registered so the set-alarm intent
        // resolves; the alarm must carry hour 7 and minute 5.
        IntentFilter clock = new IntentFilter(AlarmClock.ACTION_SET_ALARM);
        clock.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName clockApp = new ComponentName("com.example.clock", "com.example.clock.SetAlarm");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(clockApp);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(clockApp, clock);
        command("разбуди меня в 7:05");
        Intent alarm = started(AlarmClock.ACTION_SET_ALARM);
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.getAction());
        assertEquals(7, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1));
        assertEquals(5, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1));
    }

    @Test
    public void stopButtonStopsSpeechAndHelpOpensTheHelpPage() {
        start();
        command("абракадабра");
        // The stop button halts the speech left from the previous answer; the help button then
        // opens the help page.
        tap(R.id.fab3);
        assertTrue(shadowOf(tts()).isStopped());
        tap(R.id.hlp);
        assertEquals("http://assistant.example/help.html", nextStarted().getDataString());
    }

    @Test
    public void editDistanceAndTransliteration() {
        // The distance ignores case, counts inserted and deleted letters (телеграм to телега drops
        // two), and against an empty string equals the other word's length.
        assertEquals(0, MainActivity.editDistance("ПОКУПКИ", "покупки"));
        assertEquals(1, MainActivity.editDistance("Мама", "маме"));
        assertEquals(3, MainActivity.editDistance("", "абв"));
        assertEquals(2, MainActivity.editDistance("телеграм", "телега"));
        // Transliteration lowercases, writes Щ as jsh, and keeps Latin letters apart from case.
        assertEquals("jshuka", MainActivity.cyr2lat("Щука"));
        assertEquals("telegram", MainActivity.cyr2lat("Телеграм"));
        assertEquals("whatsapp", MainActivity.cyr2lat("WhatsApp"));
    }

    /** Plays the device's contacts and calendar providers, which Robolectric leaves out. */
    public static class Device extends ContentProvider {
        /**
         * Static and shared by every provider instance; onCreate clears it each time Robolectric
         * sets up the provider.
         */
        static final List<ContentValues> inserted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            inserted.clear();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                contacts.addRow(new Object[]{1, "Папа", "1"});
                contacts.addRow(new Object[]{2, "Мама", "1"});
                return contacts;
            }
            MatrixCursor phones = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                    CalendarContract.Reminders.MINUTES});
            phones.addRow(new Object[]{args[0].equals("2") ? "+79001234567" : "+79007654321", 1});
            return phones;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted.add(values);
            // Ids count from 1 in insert order, taken from the list size after adding.
            return ContentUris.withAppendedId(uri, inserted.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
