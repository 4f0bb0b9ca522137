package ru.evsanor.lilya;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class MainActivity extends AppCompatActivity {


    public String otvettype = "string";

    /**
     * Static, so it keeps its value across activity instances in the same process; while true,
     * onCreate, onStart and onResume call guivisible to show the buttons and labels.
     */
    public static boolean mainac = true;

    public SharedPreferences prefs;
    /**
     * Hand-off slot for Bludo: the recipe text is stored here just before the Bluda activity
     * starts, because the intent itself carries no extras.
     */
    public static  String myrecept = "";
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public  static boolean startpocket;
    public static boolean gopocket;
    final String otvet = "Команда не распознана";
    /**
     * Package name captured in onCreate; static because the static UpdateDialogFragment has no
     * reference to this activity and builds its store link from it.
     */
    public static String pnm = "";

    /**
     * Key returned by Rega and persisted under SMKEY; Serverzapros puts it as the first path
     * segment after server(), so it stays null until a registration reply has been parsed.
     */
    private String mkey;


    /**
     * Name of the list file currently selected; the show-list command sets it to the best-matching
     * title plus .txt, and onSupportNavigateUp resets it to the titles file.
     */
    public static String mytekspisok = "todo.txt";
    /**
     * Persisted under IFOK as a string; onCreate starts the lfitnes service only when the loaded
     * value contains "true".
     */
    public static String myifok = "false";

    /**
     * Set by the TTS init callback; until then speak() parks its text in queuedText instead of
     * calling the engine.
     */
    private boolean initialized;
    /**
     * Holds only the most recent text passed to speak() before the engine was ready, so a second
     * early call overwrites the first.
     */
    private String queuedText;
    public String motvet ;

    /**
     * True while a pedometer session runs; it selects the run animation, lets guivisible show the
     * distance and calorie labels, and lets onResume start the refresh timer.
     */
    public static Boolean beg = false;
    /**
     * Created once in mttsinit and shut down in onDestroy; every spoken reply goes through it with
     * QUEUE_ADD, so sentences play in the order they were queued.
     */
    private TextToSpeech mTTS;
    /**
     * Text of the current voice request; onActivityResult rewrites it step by step, and
     * Serverzapros reads and extends it on its worker thread.
     */
    public String zapros;
    public ArrayList<String> titleList = new ArrayList<>();
    public ArrayList<String> urlList = new ArrayList<>();

    private ArrayList<String> listItems;

    private ArrayAdapter<String> adapter;

    public Integer stopflag = 0;
    /**
     * 1 while the assistant is speaking: it is set by the start utterance callback and cleared on
     * vse or when an action replaces speech, and onResume uses it to pick the talk clip.
     */
    public Integer italk = 0;

    /**
     * Set to 0 when a server command switches the TTS language; listenmic switches the voice back
     * to Russian before the next recognition whenever it is not 1.
     */
    public Integer isrus = 1;
    /**
     * 1 from the moment listenmic launches the recognizer until the start utterance of the reply,
     * so onResume leaves the thinking clip in place.
     */
    public Integer listen =0;

    VideoView videoPlayer;

    private Window window;

    /**
     * Latest step count read from PedometerService, refreshed on each timer tick and once more
     * when the session is stopped.
     */
    private int mCurrentSteps;
    private float mStepWidth;
    private Intent mPedometerService;
    private float myspeed;
    private int myspeedflag = 1;


    /**
     * Prefix placed in front of the recognized text in the server URL; fab2 sets it to "VAPROS ",
     * and the other entry points clear it.
     */
    private  String dopcomand = "";

    // TAG
    private String TAG = "TTS";
    /**
     * Keys for getPreferences storage: SMKEY holds the server key, IFOK the service switch, and
     * CHUV is seeded with 15 on first run.
     */
    final String SMKEY = "saved";
    final String IFOK = "IFOK";
    final String CHUV = "CHUV";
    /**
     * Request code tying listenmic's startActivityForResult to the matching branch in
     * onActivityResult.
     */
    protected static final int RESULT_SPEECH = 1;

    /**
     * Command field of the last server reply. "dialogflow" is the neutral value, and "радио" marks
     * the radio service as playing, so the mic and stop buttons stop it first.
     */
    public String comand = "dialogflow";


    // The assistant's server; the system property "lilya.server" points the app at another one.
    static String server() {
        // Every request path is appended directly to this base, as in "reg/reg" or the key
        // followed by "/", so a replacement value must end with a slash.
        return System.getProperty("lilya.server", "http://203.0.113.10:3301/");
    }

    /**
     * Treats the device as online only if one ping packet gets an answer within one second, judged
     * by exit code 0. The target host can be overridden through a system property, a failure to
     * start or an interruption returns false, and the call blocks until ping exits.
     */
    public boolean isReallyOnline() {
        Runtime runtime = Runtime.getRuntime();
        try {
            Process ipProcess = runtime.exec("/system/bin/ping -c 1 -W 1 " + System.getProperty("lilya.ping", "8.8.8.8"));
            int exitValue = ipProcess.waitFor();
            return (exitValue == 0);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Scans the running-service list for an entry whose class name equals the given class and
     * returns true on the first match.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    /**
     * Sets up the window to wake and show over the lock screen, builds the drawer navigation and
     * buttons, and requests permissions. On first launch it also seeds the list titles and
     * registers with the server. Everything sits in one try block, so an exception at any step
     * logs a warning and skips all later setup, including the preference defaults.
     */
    @SuppressLint("InvalidWakeLockTag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            Log.e("mysignal", "ONCREATE");

            super.onCreate(savedInstanceState);


        pnm =getPackageName();
        // разрешение на показ поверх всех окон
        {
            getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY);
            // разрешения для показа поверх окна блокировки но под insecure keyguard
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // The API 27 activity methods and the older window flags are both applied on new
                // devices; older ones get only the flags.
                setTurnScreenOn(true);
                setShowWhenLocked(true);
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN); //this line unlock the screen
            }
            // requestDismissKeyguard exists only from API 26, hence the version guard around
            // dismissKeyguard.
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                dismissKeyguard(keyguardManager);
            }

        }
        setContentView(R.layout.activity_main);

        // Publishes this instance through a static field, so code holding Delegate can call public
        // methods such as GoListen and getContacts.
        Delegate.theMainActivity = this;
        // Called directly here as well as by the framework. Its setFlags mask includes
        // FLAG_DISMISS_KEYGUARD without setting that flag, so the flag added just above is cleared
        // again.
        onAttachedToWindow();
        {
            // One request covers every permission; onRequestPermissionsResult looks only at the
            // first result, RECORD_AUDIO, and closes the activity if that one was denied.
            ActivityCompat.requestPermissions(this,// запрос всех разрешений
                    new String[]{android.Manifest.permission.RECORD_AUDIO,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE,
                            android.Manifest.permission.VIBRATE,
                            android.Manifest.permission.CALL_PHONE,
                            android.Manifest.permission.WRITE_CALENDAR,
                            android.Manifest.permission.READ_CALENDAR,
                            android.Manifest.permission.READ_CONTACTS,
                            android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION,
                            android.Manifest.permission.WAKE_LOCK,
                            android.Manifest.permission.DISABLE_KEYGUARD,
                            android.Manifest.permission.FOREGROUND_SERVICE,
                            android.Manifest.permission.SYSTEM_ALERT_WINDOW},
                    PERMISSIONS_REQUEST_CODE);
        }
        // Started before the UI wiring, so the engine can finish initializing while the rest of
        // onCreate runs.
        mttsinit();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


            {
                TextView rasstoanie = findViewById(R.id.rasstoanie);
                TextView kalorii = findViewById(R.id.kalorii);

                // The distance and calorie labels start hidden; guivisible reveals them only while
                // beg is true, and the pedometer commands reveal them directly.
                rasstoanie.setVisibility(View.INVISIBLE);
                kalorii.setVisibility(View.INVISIBLE);
            }

            FloatingActionButton fab = findViewById(R.id.fab);
            FloatingActionButton fab2 = findViewById(R.id.fab2);
            FloatingActionButton fab3 = findViewById(R.id.fab3);
            ExtendedFloatingActionButton fab4 = findViewById(R.id.hlp);

            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            NavigationView navigationView = findViewById(R.id.nav_view);
            // Passing each menu ID as a set of Ids because each
            // menu should be considered as top level destinations.
            mAppBarConfiguration = new AppBarConfiguration.Builder(
                    R.id.nav_home, R.id.nav_gallery, R.id.nav_slideshow, R.id.nav_spiski, R.id.nav_settings)
                    .setDrawerLayout(drawer)
                    .build();
            NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
            NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
            NavigationUI.setupWithNavController(navigationView, navController);

            if (mainac) {
                guivisible();
            }

            {
                    // Every listening path calls stopsphinx before listenmic. listenmic itself
                    // restarts the lfitnes recognizer only when it cannot listen, and the vse
                    // callback restarts it after the reply has been spoken.
                    fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        stopsphinx();
                        dopcomand = "";
                        listenmic();
                    }
                });
            }
            {
                    // Same flow as the mic button, except that the server receives the query
                    // prefixed with "VAPROS ".
                    fab2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        stopsphinx();
                        dopcomand = "VAPROS ";
                        listenmic();
                    }
                });
            }
            {

                    // Opens the help page in whichever app handles ACTION_VIEW for that URL.
                    fab4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url = "http://assistant.example/help.html";
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                });
            }



            {

                    // Stops current speech or the radio service through stopspeak; the prefix is
                    // cleared so a later request does not inherit "VAPROS ".
                    fab3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dopcomand = "";
                        stopspeak();
                    }
                });
            }


            // A stored key means registration already happened. Without one, the app seeds the
            // three default list titles and registers, but only when the ping check passes;
            // otherwise it asks the user to enable internet and restart.
            prefs = getPreferences(MODE_PRIVATE);
            if (prefs.contains(SMKEY)) {
                mkey = prefs.getString(SMKEY, "");
            }
            else {
                if(isReallyOnline()) {
                    readItems("todo.txt");
                    listItems.add("✅ ДЕЛА");
                    listItems.add("✅ ЦЕЛИ");
                    listItems.add("✅ ПОКУПКИ");
                    writeItems("todo.txt");
                    // Rega runs on a worker thread and stores the key under SMKEY only when the
                    // reply parses; until then mkey stays null.
                    new Rega().execute();
                }
                else { Toast.makeText(getApplicationContext(), "Включите Интернет на устройстве, и перезапустите программу",Toast.LENGTH_SHORT).show();}
            }

            prefs = getPreferences(MODE_PRIVATE);
            // A stored IFOK value wins; on first run the default "false" is written so that later
            // launches read it back.
            if(prefs.contains(IFOK)) {
                myifok = prefs.getString(IFOK, "");
            }
            else{
                prefs = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(IFOK, myifok);
                editor.commit();
            }

            prefs = getPreferences(MODE_PRIVATE);
            if(!prefs.contains(CHUV)) {
                prefs = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(CHUV, String.valueOf(15));
                editor.commit();
            }


            // The running-service check avoids starting the service again on each recreation of
            // the activity; startsphinx acts only once isMyServiceRunning sees the service.
            if(myifok.contains("true")) {
                if (!isMyServiceRunning(lfitnes.class)) {
                    Log.e("infse", "Запускаю сервис при старте акивити");
                    Intent myIntent = new Intent(this, lfitnes.class);
                    myIntent.putExtra("", "go");
                    startService(myIntent);
                    startsphinx();
                }
            }

          // The version check also needs the ping to pass; CheckVersion then compares the server's
          // version string with the build's.
          if(isReallyOnline()) {  new CheckVersion().execute(); }

            // Pedometer defaults go into the default shared preferences, which are separate from
            // getPreferences storage. They are step width 70, which the calculations divide by 100
            // to get metres, sensitivity 20, and a daily goal of 5000 steps.
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            if (!sharedPrefs.contains(getApplicationContext().getResources().getString(R.string.StepWidthPreference))) {
                sharedPrefs.edit().putInt(getApplicationContext().getResources().getString(R.string.StepWidthPreference), 70).commit();
            }

            if (!sharedPrefs.contains(getApplicationContext().getResources().getString(R.string.SensitivityPreference))) {
                sharedPrefs.edit().putFloat(getApplicationContext().getResources().getString(R.string.SensitivityPreference), 20).commit();
            }

            if (!sharedPrefs.contains(getApplicationContext().getResources().getString(R.string.StepsPerDayPreference))) {
                sharedPrefs.edit().putInt(getApplicationContext().getResources().getString(R.string.StepsPerDayPreference), 5000).commit();
            }

            // VES and ROST default to 75 and 165 and are read as weight and height in the calorie
            // formula.
            if(!sharedPrefs.contains("VES")){
                sharedPrefs.edit().putInt("VES",75).commit();
            }

            if(!sharedPrefs.contains("ROST")){
                sharedPrefs.edit().putInt("ROST",165).commit();
            }

        } catch (Exception e){
            Log.w("Log", "Перехвачено исключение");
        }

    }




    /**
     * Passes a recipe to the Bluda activity through the static myrecept; Serverzapros calls this
     * for the блюдо command.
     */
    public void Bludo(String receptbluda) {
        try {
            myrecept = receptbluda;
            Intent ne = new Intent(this, Bluda.class);
            startActivity(ne);
        } catch (Exception e){
            Log.w("Log", "Перехвачено исключение");
        }
    }
    /**
     * Turns spaces into plus signs and opens a web search with the phrase in both q and oq; other
     * characters are placed in the URI unencoded.
     */
    public void GoSearch(String phrase) {
        try {
            phrase = phrase.replace(" ", "+");
            String uri = "https://www.google.com/search?q=" + phrase + "&oq=" + phrase + "&sourceid=chrome-mobile&ie=UTF-8";
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(it);
        } catch (Exception e){
            Log.w("Log", "Перехвачено исключение");
        }
    }


    /**
     * Acts only when the lfitnes service is running: it cancels that service's shared recognizer
     * and sets lfitnes.iflis to true, the state in which GoListen accepts a new request. Any
     * exception, including one from a null recognizer, is logged and ignored.
     */
    public void stopsphinx()
    {
        try {if (isMyServiceRunning(lfitnes.class)) {
            Log.e("infse", "Покетсфинкс остановлен");
            lfitnes.mRecognizer.cancel();
            lfitnes.iflis = true;


        }
        } catch (Exception e){
            Log.w("Log", "Перехвачено исключение");
        }

    }
    /**
     * Counterpart of stopsphinx: restarts the service's recognizer on KWS_SEARCH and sets iflis to
     * false. It is called after speech ends, after a failed recognizer launch, after the stop
     * button, and when a video cannot play.
     */
    public void startsphinx()
    {
        try {if (isMyServiceRunning(lfitnes.class)) {
            Log.e("infse", "Покетсфинкс запущен");
            lfitnes.mRecognizer.startListening(lfitnes.KWS_SEARCH);
            lfitnes.iflis = false;


        }
        } catch (Exception e){
            Log.w("Log", "Перехвачено исключение");
        }
    }

    /**
     * setFlags replaces every bit in the mask: show-when-locked and turn-screen-on end up set and
     * dismiss-keyguard ends up cleared, unlike the addFlags calls elsewhere, which only add bits.
     */
    @Override
    public void onAttachedToWindow() {
        try {
            this.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } catch (Exception e){
            Log.w("Log", "Перехвачено исключение");
        }
    }




    /**
     * Shows the mic, prefixed-mic, stop and help buttons and both text views, and shows the
     * distance and calorie labels only while beg is true; both mic buttons get the same start
     * icon.
     */
    public void guivisible() {

        try {if(beg){
            TextView tt = findViewById(R.id.rasstoanie);
            TextView tt2 = findViewById(R.id.kalorii);
            tt.setVisibility(View.VISIBLE);
            tt2.setVisibility(View.VISIBLE);
        }
            FloatingActionButton mic = findViewById(R.id.fab);
            FloatingActionButton help = findViewById(R.id.fab2);
            FloatingActionButton stop = findViewById(R.id.fab3);
            ExtendedFloatingActionButton fab4 = findViewById(R.id.hlp);
            TextView tt1 = findViewById(R.id.textView2);
            TextView tt2 = findViewById(R.id.textView3);
            fab4.setVisibility(View.VISIBLE);
            mic.setVisibility(View.VISIBLE);
            mic.setImageResource(R.drawable.start);
            help.setVisibility(View.VISIBLE);
            help.setImageResource(R.drawable.start);
            stop.setVisibility(View.VISIBLE);
            stop.setImageResource(R.drawable.stop);
            tt1.setVisibility(View.VISIBLE);
            tt2.setVisibility(View.VISIBLE);
        } catch (Exception e){
            Log.w("Log", "Перехвачено исключение");
        }
    }

    /**
     * Creates the engine only once. On success, onInit sets Russian, marks the engine ready and
     * speaks any text that speak() queued earlier; a missing Russian voice is only logged, and
     * initialized is still set.
     */
    public void mttsinit()
    {
        try {
            if (mTTS == null) {
                mTTS = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.ERROR) {
                            Log.e("TTS", "Ошибка GTTS");
                        } else if (status == TextToSpeech.SUCCESS) {
                            // Russian becomes the initial voice; a language picked later by a
                            // server command replaces it until listenmic restores Russian.
                            Locale locale = new Locale("ru");
                            int result = mTTS.setLanguage(locale);
                            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                Log.e("TTS", "Ошибка языка");
                            }
                            initialized = true;
                            if (queuedText != null) {
                                speak(queuedText);
                            }
                        }
                    }
                });
                // The listener is attached once, right after construction, so every later
                // utterance id reaches mProgressListener.
                mTTS.setOnUtteranceProgressListener(mProgressListener);
            }
        } catch (Exception e){
            Log.w("Log", "Перехвачено исключение");
        }
    }


    /**
     * Reacts to the utterance ids queued around each reply: start marks the assistant as speaking
     * and plays the talk clip, and vse plays the run clip or a random idle clip and calls
     * startsphinx. Other ids, such as TTS for the sentences themselves, are ignored.
     */
    private UtteranceProgressListener mProgressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(final String utteranceId) {
            // Callbacks arrive off the UI thread, and the video view must be changed on it, so the
            // work is posted with runOnUiThread; the extra thread only performs that post.
            try {Thread thread = new Thread() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The start id belongs to the empty utterance queued before the first
                            // sentence, so this branch runs as the reply begins.
                            if (utteranceId.equals("start")) {
                                listen = 0;
                                italk = 1;
                                try {
                                    videoanimation(R.raw.talk) ;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    });
                }
            };
                thread.start();
            } catch (Exception e){
                Log.w("Log", "Перехвачено исключение");
            }
        }


        @Override
        public void onDone(final String utteranceId) {
            try {Thread thread = new Thread() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // vse is queued after the last sentence, so this branch runs once the
                            // whole reply has been spoken.
                            if (utteranceId.equals("vse")) {
                                // (int)(Math.random()*3+1) yields 1, 2 or 3 because Math.random
                                // stays below 1: for example 0.7 gives 3.1, which truncates to 3.
                                try {if(beg){  videoanimation(R.raw.run) ;}
                                else {  int x = (int) (Math.random() * 3 + 1);
                                    if(x==1){ videoanimation(R.raw.idle);}
                                    if(x==2){ videoanimation(R.raw.idle2);}
                                    if(x==3){ videoanimation(R.raw.idle3);}
                                    }

                                    // Restarting the recognizer here hands listening back after
                                    // the answer. If the video call throws first, this step is
                                    // skipped, but italk is still cleared below.
                                    startsphinx();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                italk = 0;
                            }
                        }
                    });
                }
            };
                thread.start();
            } catch (Exception e){
                Log.w("Log", "Перехвачено исключение");
            }
        }

        // Errors are ignored, so a failed utterance leaves italk and the animation unchanged and
        // skips the recognizer restart.
        @Override
        public void onError(String utteranceId) {
        }


    };

    /**
     * Only the first grant result is checked, and in the onCreate request it belongs to
     * RECORD_AUDIO; the later requests made with code 1 fall outside this switch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CODE:// СПОСОБ ОБРАБОТОК ЗАПРОСА РАЗРЕШЕНИЯ
                if (grantResults.length > 0
                        && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "Вы запретили доступ к микрофону. Разрешите в настройках системы.", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
        }
    }


    /**
     * Request code shared by the onCreate permission batch and the check in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 5;

    /**
     * Loads a raw resource through an android.resource URI built from the package name and the
     * resource id. On any Throwable it falls back to restarting the lfitnes recognizer.
     */
    private void videoanimation(int myvideo) {
        try {
            videoPlayer = findViewById(R.id.videoPlayer);
            Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + myvideo);
            videoPlayer.setVideoURI(video);
            videoPlayer.start();
        }
        catch(Throwable t) {
            startsphinx();
        }
    }



    /**
     * With the radio playing, stops myradio and resets comand to dialogflow; otherwise stops the
     * TTS engine, sets stopflag and clears italk. Both paths pick a random idle clip and end by
     * restarting the lfitnes recognizer.
     */
    private void stopspeak() {
        try {if(comand.equals("радио")) {
            Intent intentt = new Intent(this, myradio.class);
            stopService(intentt);
            comand = "dialogflow";
            int x = (int) (Math.random() * 3 + 1);
            if(x==1){ videoanimation(R.raw.idle);}
            if(x==2){ videoanimation(R.raw.idle2);}
            if(x==3){ videoanimation(R.raw.idle3);}
        }
        else
        {
            stopflag = 1;
            // Stopping the engine drops every queued utterance, including the trailing vse, so the
            // startsphinx call below stands in for the vse callback.
            mTTS.stop();

            int x = (int) (Math.random() * 3 + 1);
            if(x==1){ videoanimation(R.raw.idle);}
            if(x==2){ videoanimation(R.raw.idle2);}
            if(x==3){ videoanimation(R.raw.idle3);}
            italk = 0;

        }
            startsphinx();
        } catch (Exception e){
            Log.w("Log", "Перехвачено исключение");
        }
    }


    /**
     * Needs the ping check to pass; otherwise it shows a toast and restarts the lfitnes
     * recognizer. Before listening it restores the Russian voice if a language command changed it,
     * stops the radio, silences current speech and plays the thinking clip.
     */
    private void listenmic() {
        try {if (isReallyOnline()) {
            if(isrus!=1)
            {
                Locale locale = new Locale("ru");
                int result = mTTS.setLanguage(locale);
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    Log.e("TTS", "Ошибка языка");
                }
            }
            if(comand.equals("радио")) {
                Intent intentt = new Intent(this, myradio.class);
                stopService(intentt);
                comand = "dialogflow";
                int x = (int) (Math.random() * 3 + 1);
                if(x==1){ videoanimation(R.raw.idle);}
                if(x==2){ videoanimation(R.raw.idle2);}
                if(x==3){ videoanimation(R.raw.idle3);}
            }

            italk = 0;
            stopflag = 1;
            mTTS.stop();
            // listen stays 1 until the next start utterance, and meanwhile onResume leaves the
            // thinking clip in place.
            listen =1;
            videoanimation(R.raw.think) ;
            // Asks for Russian recognition with the web-search model and up to three alternatives,
            // of which onActivityResult uses only the first.
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[]{"ru-RU"});
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU");
            intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);

            try {
                startActivityForResult(intent, RESULT_SPEECH);

            } catch (ActivityNotFoundException a) {
                // When no activity handles the recognizer intent, the request ends here and the
                // lfitnes recognizer resumes.
                Toast.makeText(getApplicationContext(),"Скачайте сперва Google сервисы", Toast.LENGTH_SHORT).show();
                startsphinx();
            }

        }
        else{
            Toast.makeText(getApplicationContext(),"Включите Интернет на устройстве", Toast.LENGTH_SHORT).show();
            startsphinx();
        }
        } catch (Exception e){
            Log.w("Log", "Перехвачено исключение");
        }
    }
    /**
     * Returns the launcher app whose label is closest in edit distance to the spoken name, scoring
     * both the name as given and its Latin transliteration. For example, "Камера" transliterates
     * to "kamera", one substitution away from a "Camera" label. minDistance starts at 100 and the
     * comparison is strict, so the first app with the best score wins ties, and null comes back
     * when nothing scores below 100.
     */
    private static ApplicationInfo getMostSimilarApp(PackageManager packageManager, String appName) {
        Intent intent = new Intent(Intent.ACTION_MAIN, null);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ApplicationInfo theMostSimilarApp = null;
        int minDistance = 100;
        List<ResolveInfo> availableActivities = packageManager.queryIntentActivities(intent, 0);
        for (final ResolveInfo app : availableActivities) {
            try {
                // Each launcher entry is looked up by its package, so a package with several
                // launcher activities is scored once per entry.
                ApplicationInfo ai = packageManager.getApplicationInfo(app.activityInfo.packageName, PackageManager.GET_META_DATA);
                int dist_one = editDistance(appName, packageManager.getApplicationLabel(ai).toString());
                int dist_two = editDistance(cyr2lat(appName), packageManager.getApplicationLabel(ai).toString());
                if (dist_one < minDistance || dist_two < minDistance) {
                    minDistance = (dist_one < minDistance) ? dist_one : minDistance;
                    minDistance = (dist_two < minDistance) ? dist_two : minDistance;
                    theMostSimilarApp = ai;
                }
            } catch (final PackageManager.NameNotFoundException neverHappens) {
            }
        }
        return theMostSimilarApp;
    }


    /**
     * Launches the package chosen by getMostSimilarApp in a new task; when nothing matched, the
     * method does nothing.
     */
    private void GoApp(final String appName) {
        final Context context = getApplicationContext();
        final PackageManager packageManager = context.getPackageManager();
        ApplicationInfo appInfo = getMostSimilarApp(packageManager, appName);
        if(appInfo != null){
            final Intent intent = packageManager.getLaunchIntentForPackage(appInfo.packageName);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }



    /**
     * Rounds to the given number of decimals by scaling, rounding half up and scaling back: 0.749
     * with one place gives 7.49, then 7, then 0.7, while 1.25 gives 12.5, then 13, then 1.3.
     */
    public static double roundAvoid(double value, int places) {
        double scale = Math.pow(10, places);
        return Math.round(value * scale) / scale;
    }


    /**
     * Refreshes the distance and calorie labels from PedometerService while beg is true. Traced
     * with 1000 steps, width 70, 600 seconds of total time, weight 75 and height 165: the distance
     * is 700 m, shown as 0.7 km, and the speed is 420, that is 4.2 km/h or about 1.17 m/s. With 10
     * minutes, calories come to (2.625 + 1.36/165 × 2.175) × 10 ≈ 26.4, shown as 26.
     */
    private void UpdateScreenData() {
        try {
            if(beg) {
                mCurrentSteps = PedometerService.getSteps();

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // Dividing the stored integer by 100 turns 70 into 0.7, so Distance comes out in
                // metres.
                mStepWidth = (float) prefs.getInt(getString(R.string.StepWidthPreference), 70) / 100;
                Integer weight = prefs.getInt("VES", 75);
                Integer height = prefs.getInt("ROST", 165);

                int mCurrentTime = PedometerService.getTotalTime();

                int Distance = Math.round(mCurrentSteps * mStepWidth);
                double Distancekm = ((double) Distance) / 1000;
                TextView tv3 = findViewById(R.id.rasstoanie);


                // Metres per second times 360 gives hundredths of km/h, so 700/600 × 360 = 420
                // stands for 4.2 km/h; zero elapsed time gives a speed of 0 instead of a division
                // by zero.
                int Speed = mCurrentTime != 0 ? (int) (((float) Distance / (float) mCurrentTime) * (float) 360) : 0;
                TextView tv2 = findViewById(R.id.kalorii);

                // Undoes the hundredths and converts km/h to m/s: 420 becomes 4.2, then 4200 m/h,
                // then about 1.167 m/s.
                Float speedKmh = ((float) Speed / 100);
                Float minutes = (float) mCurrentTime / (float) 60;
                Float speedMh = speedKmh * 1000;
                Float speedMs = speedMh / 3600;
                Float calories = ((float) 0.035 * weight + (((speedMs * speedMs) / height) * (float) 0.029 * weight)) * minutes;
                int kcal = Math.round(calories);

                // I=(0,035P+(((v^2)/r)*0,029P))*t

                tv3.setText(String.valueOf(roundAvoid(Distancekm, 1)) + "\n км");
                tv2.setText(String.valueOf(kcal) + "\n калорий");
            } }
        catch (Exception e){
            Log.w("Log", "Перехвачено исключение");
        }
    }

    /**
     * Restarts the one-second refresh timer while the pedometer runs and re-applies the
     * lock-screen window flags. It then picks the clip that matches the current state: run, a
     * random radio clip, talk, or idle when the assistant is neither speaking nor listening.
     */
    @SuppressLint("InvalidWakeLockTag")

    @Override
    protected void onResume() {
        try {Log.e("infse", "ONRESUME");
        super.onResume();

        if(beg) {
            // Cancelling the old timer first keeps a single refresh loop running across repeated
            // resumes.
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = new Timer();
            mTimerTask = new TimerTask() {
                public void run() {
                    // A TimerTask runs on the timer's own thread, so the update is posted to the
                    // main looper, where views may be changed.
                    Handler h = new Handler(Looper.getMainLooper());

                    h.post(new Runnable() {
                        public void run() {
                            UpdateScreenData();
                        }
                    });

                }
            };
            // The first refresh comes after 10 ms, then one every 1000 ms until a later resume
            // cancels this timer.
            mTimer.schedule(mTimerTask, 10, 1000);
        }

        // разрешение на показ поверх всех окон
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setTurnScreenOn(true);
            setShowWhenLocked(true);
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_FULLSCREEN |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); //this line unlock the screen
        }
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dismissKeyguard(keyguardManager);
        }


        if (mainac) {
            guivisible();
            if(beg){  videoanimation(R.raw.run);}
            else{
                if(comand.equals("радио")) {
                    int x = (int) (Math.random() * 3 + 1);
                    if(x==1){ videoanimation(R.raw.radio);}
                    if(x==2){ videoanimation(R.raw.radio2);}
                    if(x==3){ videoanimation(R.raw.radio3);}
                }
                else {
                    // While listen is 1 and nothing is being spoken, no clip is chosen, so the
                    // thinking clip from listenmic keeps playing.
                    if (italk == 0) {
                        if (listen == 0) {
                            videoanimation(R.raw.idle);
                        }
                    } else { videoanimation(R.raw.talk); }}
            }
        }
    }
        catch (Exception e){
        Log.w("Log", "Перехвачено исключение");
    }
    }


    /**
     * Replaced on each onResume while beg is true; only the previous instance is cancelled.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;


    /**
     * Re-adds the lock-screen flags and asks for the keyguard to be dismissed each time the
     * activity becomes visible, then shows the controls when mainac is set.
     */
    @Override
    protected void onStart() {
        try {super.onStart();
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); //this line unlock the screen

        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dismissKeyguard(keyguardManager);
        }



        if (mainac) {
            guivisible();
        }
        } catch (Exception e){
            Log.w("Log", "Перехвачено исключение");
        }
    }


    /**
     * Only logs the outcome of the dismissal request; a null manager skips the call.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void dismissKeyguard(KeyguardManager keyguardManager){
        if(keyguardManager != null){
            keyguardManager.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override
                public void onDismissError() {
                    super.onDismissError();
                    Log.i(TAG, Build.VERSION.SDK_INT + " : onDismissError");
                }

                @Override
                public void onDismissSucceeded() {
                    super.onDismissSucceeded();
                    Log.i(TAG, Build.VERSION.SDK_INT + " : onDismissSucceeded");
                }

                @Override
                public void onDismissCancelled() {
                    super.onDismissCancelled();
                    Log.i(TAG, Build.VERSION.SDK_INT + " : onDismissCancelled");
                }
            });
        }
    }



    /**
     * Entry point for code outside the activity. It proceeds only while lfitnes.iflis is true,
     * re-applies the lock-screen flags, clears the prefix, stops the lfitnes recognizer and opens
     * the platform recognizer.
     */
    public void GoListen(){
        try {if(lfitnes.iflis) {                                    // запрос сама проверяет на интернет


            onAttachedToWindow();
            dopcomand = "";
            stopsphinx();
            Log.e("infse","Запуск гугл спич рекогнишн");
            listenmic();
        }} catch (Exception e){
            Log.w("Log", "Перехвачено исключение");
        }
    }

    /**
     * Before the engine is ready, the text is parked in queuedText, replacing anything parked
     * earlier, and onInit speaks it later. Afterwards, the text is queued behind current speech
     * with no utterance id.
     */
    public void speak(String text) {
        try {
            if (!initialized) {
                queuedText = text;
                return;
            }
            queuedText = null;

            mTTS.speak(text, TextToSpeech.QUEUE_ADD, null, null);
        } catch (Exception e){
            Log.w("Log", "Перехвачено исключение");
        }
    }

    /**
     * Stops speech when the activity leaves the screen, dropping queued sentences together with
     * the trailing vse.
     */
    @Override
    public void onStop() {
        try {
            if (mTTS != null) {
                mTTS.stop();

            }
            super.onStop();
        } catch (Exception e){
            Log.w("Log", "Перехвачено исключение");
        }
    }

    /**
     * Releases the engine. mTTS stays non-null after shutdown, so mttsinit would not build a new
     * engine on this same instance.
     */
    @Override
    public void onDestroy() {
        try {
            if (mTTS != null) {
                mTTS.stop();
                mTTS.shutdown();
            }
            super.onDestroy();
        } catch (Exception e){
            Log.w("Log", "Перехвачено исключение");
        }
    }






    // Транслитерация заглавной кириллической буквы; остальные символы возвращаются как есть
    public static String cyr2lat(char st) {
        // Only upper-case letters are mapped, which is why cyr2lat(String) upper-cases its input
        // first. For example, Щ becomes JSH and Ж becomes ZH, while digits and Latin letters pass
        // through unchanged.
        switch (st) {
            case 'Ё': return "JE";
            case 'А': return "A";
            case 'Б': return "B";
            case 'В': return "V";
            case 'Г': return "G";
            case 'Д': return "D";
            case 'Е': return "E";
            case 'Ж': return "ZH";
            case 'З': return "Z";
            case 'И': return "I";
            case 'Й': return "Y";
            case 'К': return "K";
            case 'Л': return "L";
            case 'М': return "M";
            case 'Н': return "N";
            case 'О': return "O";
            case 'П': return "P";
            case 'Р': return "R";
            case 'С': return "S";
            case 'Т': return "T";
            case 'У': return "U";
            case 'Ф': return "F";
            case 'Х': return "KH";
            case 'Ц': return "C";
            case 'Ч': return "CH";
            case 'Ш': return "SH";
            case 'Щ': return "JSH";
            case 'Ъ': return "HH";
            case 'Ы': return "IH";
            case 'Ь': return "JH";
            case 'Э': return "EH";
            case 'Ю': return "JU";
            case 'Я': return "JA";
            default: return String.valueOf(st);
        }
    }

    /**
     * Case-insensitive Levenshtein distance kept in a single row of length after.length()+1: after
     * row i, costs[j] holds the distance between the first i characters of before and the first j
     * characters of after. For example, "кот" and "кит" give 1, and an empty string against "abc"
     * gives 3.
     */
    public static int editDistance(String before, String after) {
        before = before.toLowerCase();
        after = after.toLowerCase();
        int[] costs = new int[after.length() + 1];
        for (int i = 0; i <= before.length(); i++) {
            int last_value = i;
            for (int j = 0; j <= after.length(); j++) {
                // Row 0 is the distance from an empty prefix, which takes j insertions.
                if (i == 0)
                    costs[j] = j;
                else {
                    if (j > 0) {
                        // Before the write-back below, costs[j-1] still holds the previous row's
                        // value (the diagonal), costs[j] the cell above, and last_value the cell
                        // to the left. A match copies the diagonal, and a mismatch takes the
                        // smallest of the three plus one.
                        int new_value = costs[j - 1];
                        if (before.charAt(i - 1) != after.charAt(j - 1))
                            new_value = Math.min(Math.min(new_value, last_value),
                                    costs[j]) + 1;
                        // The current row is written one column late so that the diagonal read
                        // above is not overwritten too early; the final column is stored after the
                        // inner loop.
                        costs[j - 1] = last_value;
                        last_value = new_value;
                    }
                }
            }
            if (i > 0)
                costs[after.length()] = last_value;
        }
        return costs[after.length()];
    }






    /**
     * Upper-cases the text, maps each character through cyr2lat(char) and lower-cases the result,
     * so "Мама" becomes "mama". The builder starts at twice the length because several letters map
     * to two or three characters.
     */
    public static String cyr2lat(String cyrililcString){
        cyrililcString=cyrililcString.toUpperCase();
        StringBuilder latinsSb = new StringBuilder(cyrililcString.length() * 2);
        for (char cyrillicChar : cyrililcString.toCharArray()){
            latinsSb.append(cyr2lat(cyrillicChar));
        }
        return latinsSb.toString().toLowerCase();
    }
    /**
     * Looks up a contact by the spoken nick and dials it when read is 1. Each contact with a phone
     * number is scored by the edit distance between its name and the nick, both as given and
     * transliterated. closestPhone keeps the first number of the best-scoring contact, phone2
     * keeps the last number seen among contacts whose name contains the nick, and when calling, a
     * substring match takes precedence.
     */
    public  void getContacts(String nick, Integer read, String zvonso) {
        ContentResolver contentResolver;
        Cursor cursor1;
        String phone2 = null;
        String closestPhone = null;
        Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
        Uri Phone_CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String _ID = ContactsContract.Contacts._ID;
        String DISPLAY_NAME = ContactsContract.Contacts.DISPLAY_NAME;
        String HAS_PHONE_NUMBER = ContactsContract.Contacts.HAS_PHONE_NUMBER;
        String Phone_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
        String TELEPHONE_NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
        int minDistance = 100;
        StringBuffer output = new StringBuffer();
        contentResolver = getContentResolver();
        Cursor cursor = contentResolver.query(CONTENT_URI, null,null, null, null);
        if (cursor.getCount() > 0)
        {

            while (cursor.moveToNext())
            {

                String contact_id = cursor.getString(cursor.getColumnIndex(_ID));

                String name = cursor.getString(cursor.getColumnIndex(DISPLAY_NAME));

                // HAS_PHONE_NUMBER comes back as text and is parsed, so only contacts reporting at
                // least one number get a phone query.
                int hasPhoneNumber = Integer.parseInt(cursor.getString(cursor.getColumnIndex(HAS_PHONE_NUMBER)));

                if (hasPhoneNumber > 0)
                {
                    int dist_one = editDistance(name, nick);
                    int dist_two = editDistance(name, cyr2lat(nick));
                    // Phone rows are queried per contact by CONTACT_ID and closed after the inner
                    // loop.
                    cursor1 = contentResolver.query(Phone_CONTENT_URI, null,Phone_CONTACT_ID + " = ?", new String[]{contact_id},null);

                    while (cursor1.moveToNext())
                    {
                        // Because the comparison is strict, once a contact's first number sets
                        // minDistance, neither its other numbers nor later contacts with an equal
                        // score replace closestPhone. For the nick "мама", a contact named "Мама"
                        // scores 0, and nothing can displace it.
                        if(dist_one < minDistance || dist_two < minDistance)
                        {
                            closestPhone = cursor1.getString(cursor1.getColumnIndex(TELEPHONE_NUMBER));
                            minDistance = (dist_one < minDistance) ? dist_one : minDistance;
                            minDistance = (dist_two < minDistance) ? dist_two : minDistance;
                        }

                        // cyr2lat returns lower case, so both sides of the second test are lower
                        // case; the nick "мама" therefore also matches a contact stored as "Mama".
                        if(name.toLowerCase().contains(nick.toLowerCase()) || name.toLowerCase().contains((cyr2lat(nick))))
                        {
                            phone2 = cursor1.getString(cursor1.getColumnIndex(TELEPHONE_NUMBER));
                            output.append(phone2);

                        }

                    }
                    cursor1.close();


                }


            }

            // Results are acted on only when read is 1. ACTION_CALL dials at once without a
            // confirmation screen, which is why the caller checks CALL_PHONE first.
            if(read == 1) {
                if (phone2 != null) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + phone2));
                    startActivity(callIntent);
                    italk = 0;
                    listen = 0;
                } else {
                    if(closestPhone != null) {

                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + closestPhone));
                        startActivity(callIntent);
                        italk = 0;
                        listen = 0;
                    }
                    else{
                        // getContacts runs on Serverzapros' worker thread, so the toast is posted
                        // to the UI thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(getApplicationContext(), "Контакт с таким именем не найден", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }

        }
        cursor.close();

    }

    /**
     * Handles the recognizer's answer: it takes the first alternative, turns arithmetic symbols
     * into words when digits are present, shows the text in a toast, and then walks an ordered
     * chain of phrase checks. The first matching branch acts locally, and anything unmatched ends
     * in Serverzapros. Order matters because phrases overlap: a "где можно" request reaches the
     * generic maps search unless an earlier food, leisure or lodging branch claims it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode == RESULT_SPEECH && resultCode == RESULT_OK && data != null) {
                List<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // Only the first recognizer alternative is used, and it is also the text the
                // server receives.
                zapros = result.get(0);

                Boolean b = false;
                List<String> myCalendarBudilnik = new LinkedList<String>();




                // The loop only records whether any run of digits exists; the number of matches
                // does not matter.
                Pattern p = Pattern.compile("\\d+");
                Matcher m = p.matcher(zapros);
                boolean contains = false;
                while (m.find())
                {
                    contains = true;
                }
                if (contains)
                {
                    // For example, "сколько 12-5" becomes "Сколько 12минус5". Each symbol is
                    // replaced anywhere in the text, while the multiplication forms are replaced
                    // only with a space on both sides, so letters inside words stay.
                    zapros = zapros.replace("сколько", "Сколько");
                    zapros = zapros.replace("-", "минус");
                    zapros = zapros.replace(" x ", " умножь ");
                    zapros = zapros.replace(" х ", " умножь ");
                    zapros = zapros.replace(" X ", " умножь ");
                    zapros = zapros.replace("/", "разделить");
                    zapros = zapros.replace("+", "плюс");
                }




                Toast.makeText(getApplicationContext(), zapros, Toast.LENGTH_SHORT).show();



                // Image requests are excluded here and handled by the final else branch, which
                // opens an image search.
                if (
                        !zapros.toLowerCase().contains("покажи картинку") &&
                        !zapros.toLowerCase().contains("покажи картинки") &&
                        !zapros.toLowerCase().contains("открой картинку") &&
                        !zapros.toLowerCase().contains("открой картинки") &&
                                !zapros.toLowerCase().contains("покажи фото") &&
                                !zapros.toLowerCase().contains("открой фото")
                ) {

                    // A web search needs both a search verb and a phrase naming the internet. The
                    // cleanup then removes лилия, лиля, лилечка, пожалуйста, мне and the command
                    // words before the search URL is built.
                    if ((zapros.toLowerCase().contains("найди") || zapros.toLowerCase().contains("найти") || zapros.toLowerCase().contains("поиск")) && (zapros.toLowerCase().contains("в интернете") || zapros.toLowerCase().contains("в сети"))) {
                        italk = 0;
                        listen = 0;
                        b = true;
                        zapros = zapros.toLowerCase().replace("лилия","");
                        zapros = zapros.toLowerCase().replace("лиля","");
                        zapros = zapros.toLowerCase().replace("лилечка","");
                        zapros = zapros.toLowerCase().replace("пожалуйста","");
                        zapros = zapros.toLowerCase().replace("мне","");
                        zapros = zapros.replace("  "," ");
                        zapros = zapros.toLowerCase().replace("найди","");
                        zapros = zapros.toLowerCase().replace("найти","");
                        zapros = zapros.toLowerCase().replace("поиск","");
                        zapros = zapros.toLowerCase().replace("в интернете","");
                        zapros = zapros.toLowerCase().replace("в сети","");
                        zapros = zapros.replace("  "," ");
                        zapros = zapros.toLowerCase().replace(" " ,"+");

                        zapros = zapros.trim();
                        final String url = "https://www.google.com/search?q=" + zapros + "&oq=" + zapros + "&sourceid=chrome-mobile&ie=UTF-8";
                        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(it);
                    }
                    else if (!(zapros.toLowerCase().contains(" в ")) && (zapros.toLowerCase().contains("где можно") || zapros.toLowerCase().contains("где я могу")) && (zapros.toLowerCase().contains("поесть") || zapros.toLowerCase().contains("покушать") || zapros.toLowerCase().contains("перекусить") || zapros.toLowerCase().contains("пообедать") || zapros.toLowerCase().contains("поужинать"))) {
                        // Food requests open the maps app with a generic restaurant search. A
                        // request containing " в " skips this branch and the next two, and reaches
                        // the generic "где можно" search, which keeps the rest of the phrase.
                        b = true;
                        // Указываем широту и долготу, а также поисковый запрос (arg q - query)
                        Uri gmmIntentUri = Uri.parse("geo:0,0?q=restaurants");

                        // Строим Intent
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

                        // Указываем конкретный пакет для открытия
                        // Если не указать, то откроет список приложений который поддерживает ACTION_VIEW
                        mapIntent.setPackage("com.google.android.apps.maps");

                        // Открываем
                        startActivity(mapIntent);
                        italk = 0;
                        listen = 0;
                    } else if (!(zapros.toLowerCase().contains(" в ")) && (zapros.toLowerCase().contains("где можно") || zapros.toLowerCase().contains("где я могу")) && (zapros.toLowerCase().contains("отдохнуть") || zapros.toLowerCase().contains("развлечься") || zapros.toLowerCase().contains("потанцевать") || zapros.toLowerCase().contains("оттянуться") || zapros.toLowerCase().contains("сходить в клуб"))) {
                        // Same rule applied to leisure verbs, searching for clubs.
                        b = true;
                        Uri gmmIntentUri = Uri.parse("geo:0,0?q=club");
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        startActivity(mapIntent);
                        italk = 0;
                        listen = 0;
                    } else if (!(zapros.toLowerCase().contains(" в ")) && (zapros.toLowerCase().contains("найди отель") || zapros.toLowerCase().contains("найди хостел") || zapros.toLowerCase().contains("найди гостиницу") || (zapros.toLowerCase().contains("где можно") || zapros.toLowerCase().contains("где я могу")) && (zapros.toLowerCase().contains("переночевать") || zapros.toLowerCase().contains("найти отель") || zapros.toLowerCase().contains("остановиться") || zapros.toLowerCase().contains("найти гостиницу") || zapros.toLowerCase().contains("пожить")))) {
                        // Because && binds tighter than ||, this branch matches any "найди
                        // отель/хостел/гостиницу" phrase, or a "где можно"/"где я могу" phrase
                        // together with a lodging verb, provided " в " is absent.
                        b = true;
                        Uri gmmIntentUri = Uri.parse("geo:0,0?q=hotel");
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        startActivity(mapIntent);
                        italk = 0;
                        listen = 0;
                    } else if (zapros.toLowerCase().contains("где можно") || zapros.toLowerCase().contains("где я могу")) {
                        // Catch-all for "где можно" and "где я могу": the phrase is removed, and
                        // the remainder, with spaces turned into plus signs, becomes the maps
                        // query.
                        b = true;
                        zapros = zapros.toLowerCase().replace("где можно", "");
                        zapros = zapros.toLowerCase().replace("где я могу", "");
                        zapros = zapros.toLowerCase().replace(" ", "+");
                        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + zapros);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        startActivity(mapIntent);
                        italk = 0;
                        listen = 0;

                    } else if ((zapros.toLowerCase().contains("где") && (zapros.toLowerCase().contains("находится") || zapros.toLowerCase().contains("находятся") || zapros.toLowerCase().contains("расположен")))) {
                        // Strips the location verbs and "где" and searches the rest on the map.
                        // The longer forms расположено, расположены and расположена are removed
                        // before расположен; otherwise a trailing letter would remain, as in "где
                        // расположена школа" leaving "а школа".
                        b = true;
                        zapros = zapros.toLowerCase().replace("находится", "");
                        zapros = zapros.toLowerCase().replace("находятся", "");
                        zapros = zapros.toLowerCase().replace("расположено", "");
                        zapros = zapros.toLowerCase().replace("расположены", "");
                        zapros = zapros.toLowerCase().replace("расположена", "");
                        zapros = zapros.toLowerCase().replace("расположен", "");
                        zapros = zapros.toLowerCase().replace("где", "");
                        zapros = zapros.toLowerCase().replace("  ", " ");
                        zapros = zapros.toLowerCase().replace(" ", "+");
                        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + zapros);
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        startActivity(mapIntent);
                        italk = 0;
                        listen = 0;
                    } else if ((zapros.toLowerCase().contains("покажи меня на карте") || zapros.toLowerCase().contains("где я сейчас") || zapros.toLowerCase().contains("где сейчас я") || (zapros.toLowerCase().contains("где я") && zapros.toLowerCase().contains("могу") == false))) {
                        // "где я" counts here only without "могу"; requests with "где я могу" were
                        // handled by the "где можно"/"где я могу" branches above.
                        b = true;
                        Uri gmmIntentUri = Uri.parse("geo:0,0?q=где+я");
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        mapIntent.setPackage("com.google.android.apps.maps");
                        startActivity(mapIntent);
                        italk = 0;
                        listen = 0;
                    } else if ((zapros.toLowerCase().contains("покажи список") || zapros.toLowerCase().contains("открой список"))) {
                        b = true;
                        zapros = zapros.toLowerCase().replace("лилия","");
                        zapros = zapros.toLowerCase().replace("лиля","");
                        zapros = zapros.toLowerCase().replace("лилечка","");
                        zapros = zapros.toLowerCase().replace("пожалуйста","");
                        zapros = zapros.replace("покажи список","");
                        zapros = zapros.replace("открой список","");
                        zapros = zapros.trim();


                        // Titles are stored in upper case after the check mark, so the spoken name
                        // is upper-cased to compare like with like.
                        zapros = zapros.toUpperCase();
                        italk = 0;
                        listen = 0;
                        readItems("todo.txt");
                        String mikro = "";
                        int best = 1000;
                        for (String entry : listItems) {
                            String st = entry.replace("✅ ", "");
                            st = st.toUpperCase();
                            int myd = editDistance(st,zapros);
                            if (myd < best) {
                                best = myd;
                                mikro = st;
                            }
                        }
                        mytekspisok = mikro+".txt";

                        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
                        navController.navigate(R.id.nav_spiski);
                    } else if ((zapros.contains("оздать список") || zapros.contains("оздай список")) == false) {
                        if ((zapros.contains("обавить") || zapros.contains("обавь")) && zapros.contains("список")) {

                            b = true;
                            readItems("todo.txt");
                            // The known titles travel with the request. "[✅ ДЕЛА, ✅ ЦЕЛИ, ✅
                            // ПОКУПКИ]" becomes "qqqДЕЛАQQQЦЕЛИQQQПОКУПКИ", which is appended
                            // directly to the spoken text.
                            String spiski = String.valueOf(listItems).replace(", ✅ ", "QQQ").replace("✅ ", "qqq").replace("[", "").replace("]", "");
                            zapros = zapros + spiski.trim();
                            // The server's answer to this request is handled through the список
                            // command in Serverzapros.
                            new Serverzapros().execute();

                        } else {
                            // Only these exact, case-sensitive phrases match; anything worded
                            // differently goes on to the pedometer checks or the server.
                            if (zapros.equals("Запусти Chrome") || zapros.equals("Открой Chrome") || zapros.equals("Открой браузер") || zapros.equals("Запусти браузер") || zapros.equals("Запусти Хром")) {
                                b = true;
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://assistant.example"));
                                startActivity(browserIntent);
                                italk = 0;
                                listen = 0;
                            } else {
                                // Starts a pedometer session: command 1 goes to PedometerService,
                                // beg switches on the labels and the run clip, and the
                                // confirmation is spoken between the start and vse markers.
                                if (zapros.toLowerCase().contains("шагомер") && (zapros.toLowerCase().contains("старт") || zapros.toLowerCase().contains("запусти"))) {
                                    italk = 0;
                                    listen = 0;
                                    myspeed = 0;
                                    myspeedflag = 1;
                                    b = true;
                                    SendIntentToService(1);
                                    beg = true;

                                    {
                                        TextView tt = findViewById(R.id.rasstoanie);
                                        TextView tt2 = findViewById(R.id.kalorii);

                                        tt.setVisibility(View.VISIBLE);
                                        tt2.setVisibility(View.VISIBLE);
                                    }
                                    // Each period-separated sentence is queued as its own
                                    // utterance between the empty start and vse markers, the same
                                    // pattern used for every spoken reply.
                                    StringTokenizer token1 = new StringTokenizer("Время пошло, побежали.", ".");
                                    mTTS.speak("", TextToSpeech.QUEUE_ADD, null, "start");
                                    while (token1.hasMoreTokens()) {
                                        motvet = otvet;
                                        mTTS.speak((token1.nextToken()), TextToSpeech.QUEUE_ADD, null, "TTS");
                                    }
                                    mTTS.speak("", TextToSpeech.QUEUE_ADD, null, "vse");
                                } else if (zapros.toLowerCase().contains("шагомер") && zapros.toLowerCase().contains("сброс")) {
                                    italk = 0;
                                    listen = 0;
                                    TextView tt = findViewById(R.id.rasstoanie);
                                    TextView tt2 = findViewById(R.id.kalorii);

                                    tt.setVisibility(View.VISIBLE);
                                    tt2.setVisibility(View.VISIBLE);
                                    // Command 2 is sent to PedometerService as a reset, and the
                                    // labels are shown even when no session is running.
                                    SendIntentToService(2);


                                } else if (zapros.toLowerCase().contains("шагомер") && (zapros.toLowerCase().contains("стоп") || zapros.toLowerCase().contains("останови"))) {
                                    italk = 0;
                                    listen = 0;

                                    // Stopping reads the totals once more and speaks the distance
                                    // and calories, computed as in UpdateScreenData, before beg is
                                    // cleared, the service stopped and the labels hidden; without
                                    // a running session nothing is spoken.
                                    if (beg) {

                                        mCurrentSteps = PedometerService.getSteps();

                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                                        mStepWidth = (float) prefs.getInt(getString(R.string.StepWidthPreference), 70) / 100;
                                        Integer weight = prefs.getInt("VES", 75);
                                        Integer height = prefs.getInt("ROST", 165);

                                        int mCurrentTime = PedometerService.getTotalTime();

                                        int Distance = Math.round(mCurrentSteps * mStepWidth);
                                        double Distancekm = ((double) Distance) / 1000;
                                        TextView tv3 = findViewById(R.id.rasstoanie);
                                        int Speed = mCurrentTime != 0 ? (int) (((float) Distance / (float) mCurrentTime) * (float) 360) : 0;
                                        TextView tv2 = findViewById(R.id.kalorii);

                                        Float speedKmh = ((float) Speed / 100);
                                        Float minutes = (float) mCurrentTime / (float) 60;
                                        Float speedMh = speedKmh * 1000;
                                        Float speedMs = speedMh / 3600;
                                        Float calories = ((float) 0.035 * weight + (((speedMs * speedMs) / height) * (float) 0.029 * weight)) * minutes;
                                        int kcal = Math.round(calories);

                                        // I=(0,035P+(((v^2)/r)*0,029P))*t


                                        StringTokenizer token1 = new StringTokenizer("Вы преодолели " + String.valueOf(roundAvoid(Distancekm, 1)) + "\n километров, и сожгли " + String.valueOf(kcal) + "\n калорий", ".");
                                        mTTS.speak("", TextToSpeech.QUEUE_ADD, null, "start");
                                        while (token1.hasMoreTokens()) {
                                            motvet = otvet;
                                            mTTS.speak((token1.nextToken()), TextToSpeech.QUEUE_ADD, null, "TTS");
                                        }
                                        mTTS.speak("", TextToSpeech.QUEUE_ADD, null, "vse");
                                    }
                                    beg = false;
                                    Intent intent = new Intent(this, PedometerService.class);
                                    stopService(intent);
                                    TextView tt = findViewById(R.id.rasstoanie);
                                    TextView tt2 = findViewById(R.id.kalorii);
                                    tt.setVisibility(View.INVISIBLE);
                                    tt2.setVisibility(View.INVISIBLE);


                                } else {
                                    // b is still false on this path, so the unmatched request goes
                                    // to the server.
                                    if (!b) {

                                        new Serverzapros().execute();
                                    }
                                }
                            }
                        }
                    } else {
                        b = true;
                        zapros = zapros.toLowerCase().replace("создать список ", "");
                        zapros = zapros.toLowerCase().replace("создай список ", "");
                        readItems("todo.txt");
                        listItems.add("✅ " + zapros.toUpperCase());
                        writeItems("todo.txt");
                        StringTokenizer token1 = new StringTokenizer("Создала список", ".");
                        mTTS.speak("", TextToSpeech.QUEUE_ADD, null, "start");
                        while (token1.hasMoreTokens()) {
                            motvet = otvet;
                            mTTS.speak((token1.nextToken()), TextToSpeech.QUEUE_ADD, null, "TTS");
                        }
                        mTTS.speak("", TextToSpeech.QUEUE_ADD, null, "vse");
                    }


                }

                else{
                    // Image search: the name, politeness and command words are removed, and the
                    // remainder becomes the image query.
                    italk = 0;
                    listen = 0;
                    String search;
                    b = true;

                    zapros = zapros.toLowerCase();
                    zapros = zapros.replace("лилия","");
                    zapros = zapros.replace("лиля","");
                    zapros = zapros.replace("лилечка","");
                    zapros = zapros.replace("пожалуйста","");
                    zapros = zapros.replace("мне","");
                    zapros = zapros.replace("  "," ");
                    zapros = zapros.replace("покажи картинки","");
                    zapros = zapros.replace("покажи картинку","");
                    zapros = zapros.replace("покажи фото","");
                    zapros = zapros.replace("открой картинку","");
                    zapros = zapros.replace("открой картинки","");
                    zapros = zapros.replace("открой фото","");
                    zapros = zapros.trim();
                    search = "https://www.google.com/search?tbm=isch&source=hp&q=" + zapros + "&oq=" + zapros + "&sclient=mobile-gws-wiz-img";
                    Intent myViewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(search));
                    startActivity(myViewIntent);

                }

            }
        } catch (Exception e){
            Log.w("Log", "Перехвачено исключение");
        }
    }

    /**
     * Sends the current zapros to the server on a worker thread, carries out the command in the
     * reply and queues the reply text for speech; onPostExecute then picks the radio clip or the
     * talk clip.
     */
    public class Serverzapros extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... arg0) {



            try {

                // Reminder and alarm requests get "EVENT" and the current local time in yyyy-MM-dd
                // HH:mm:ss appended, so the server receives the device's time along with the
                // request.
                if(zapros.contains("напомни") || zapros.contains("Напомни") || zapros.contains("разбуди") || zapros.contains("Разбуди") || zapros.contains("Будильник") || zapros.contains("будильник")) {
                    Calendar c = Calendar.getInstance();
                    Date curTime = c.getTime();
                    SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String s = simpleFormat.format(curTime);
                    zapros = zapros + "EVENT" + s;
                }

                // The prefix and the text are URL-encoded together as UTF-8 and placed after the
                // key path segment.
                String response = doGet(server() + mkey + "/" +URLEncoder.encode(dopcomand+zapros, "UTF-8"));
                // Replies take the form "text|command"; the first field is either the text to
                // speak or the argument for the command.
                StringTokenizer  T = new StringTokenizer(response, "|");
                response = T.nextToken();
                try {

                    // A reply without a command field throws here; the catch below swallows it,
                    // and comand keeps the value from the previous request.
                    comand = T.nextToken();
                    // время replaces the reply with the device's current time in HH:mm.
                    if (comand.equals("время")) {
                        Calendar c = Calendar.getInstance();
                        Date curTime = c.getTime();
                        SimpleDateFormat simpleFormat = new SimpleDateFormat("HH:mm");
                        String s = simpleFormat.format(curTime);
                        response = "Сейчас "+ s;
                    }
                    // CALL_PHONE is checked at call time; without it, the permission is requested
                    // and the reply becomes a request to allow calls and repeat the command.
                    if (comand.equals("sos")){
                        boolean flag = false;
                        if (checkSelfPermission(android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                            flag = true;
                        }
                        if(!flag){
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            callIntent.setData(Uri.parse("tel:112"));
                            startActivity(callIntent);
                            italk = 0;
                            listen = 0;
                        }
                        else{
                            response =  "Разрешите приложению звонки. После этого повторите команду.";
                        }
                    }
                    // The launch, recipe and search commands take the trimmed text as their
                    // argument and are left out of speech below.
                    if (comand.equals("запусти")) {
                        italk = 0;
                        listen = 0;
                        GoApp(response.trim());
                    }
                    if (comand.equals("блюдо")) {
                        italk = 0;
                        listen = 0;
                        Bludo(response.trim());
                    }
                    if (comand.equals("поиск")) {
                        italk = 0;
                        listen = 0;
                        GoSearch(response.trim());
                    }
                    if (comand.equals("список")) {
                        String[] opts = response.trim().split("qqq");
                        String listName = opts[0].trim();
                        String item = opts[1].trim();
                        listName = listName.toUpperCase();
                        readItems(listName+".txt");
                        listItems.add(item);
                        writeItems(listName+".txt");
                        italk = 0;
                        listen = 0;
                        response = "Добавила";
                    }

                    // The reply reads "<yyyy-MM-dd HH:mm>@<title>". ":00" is appended to fit the
                    // parser pattern, and the event lasts one hour (3600000 ms) from that moment,
                    // with a reminder one minute before.
                    if (comand.equals("напомни")) {
                        italk = 0;
                        listen = 0;
                        String[] opts = response.trim().split("@");
                        String timedic = opts[0].trim();
                        timedic+=":00";
                        String title = opts[1].trim();
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = simpleDateFormat.parse(timedic);

                        long longtime = date.getTime();
                        if (checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                            Context context = getApplicationContext();
                            addEvent(context,longtime,longtime+3600000,title);
                            response = "Хорошо, напомню";

                        } else {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_CALENDAR}, 1);
                            response = "Разреши мне доступ к календарю чтобы добавить напоминание, а после повтори команду устанавливающую напоминание еще раз.";
                        }
                        // READ_CALENDAR is requested afterwards when missing; it does not affect
                        // the insert above.
                        if (checkSelfPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_CALENDAR}, 1);
                        }

                    }
                    // Uses only the hour and minute of the reply's time and asks the clock app to
                    // set an alarm; the intent is started only when some activity can handle it.
                    if (comand.equals("будильник")) {
                        italk = 0;
                        listen = 0;
                        String[] opts = response.trim().split("@");
                        String timedic = opts[0].trim();
                        timedic+=":00";
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        Date date = simpleDateFormat.parse(timedic);

                        String chas = new SimpleDateFormat("HH").format(date);
                        String minuta = new SimpleDateFormat("mm").format(date);

                        if (checkSelfPermission(Manifest.permission.SET_ALARM) == PackageManager.PERMISSION_GRANTED) {
                            Intent midIntent = new Intent(AlarmClock.ACTION_SET_ALARM);
                            midIntent.putExtra(AlarmClock.EXTRA_MESSAGE, "Просыпайся!");
                            midIntent.putExtra(AlarmClock.EXTRA_HOUR, Integer.valueOf(chas));
                            midIntent.putExtra(AlarmClock.EXTRA_MINUTES, Integer.valueOf(minuta));
                            if (midIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(midIntent);
                            }
                            response = "Будильник добавлен";
                        } else {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.SET_ALARM}, 1);
                            response = "Разреши мне доступ к календарю чтобы добавить напоминание, а после повтори команду устанавливающую напоминание еще раз.";
                        }

                    }

                    // Each language command switches the TTS voice to its locale and sets isrus to
                    // 0. An unavailable voice is only logged, and the next listenmic restores
                    // Russian.
                    if (comand.equals("английский")) {
                        Locale locale = new Locale("en");
                        int result = mTTS.setLanguage(locale);
                        isrus = 0;
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.e("TTS", "Ошибка языка");
                        }
                    }

                    if (comand.equals("немецкий")) {
                        Locale locale = new Locale("de");
                        int result = mTTS.setLanguage(locale);
                        isrus = 0;
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.e("TTS", "Ошибка языка");
                        }
                    }

                    if (comand.equals("японский")) {
                        Locale locale = new Locale("ja");
                        int result = mTTS.setLanguage(locale);
                        isrus = 0;
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.e("TTS", "Ошибка языка");
                        }
                    }

                    if (comand.equals("китайский")) {
                        Locale locale = new Locale("zh");
                        int result = mTTS.setLanguage(locale);
                        isrus = 0;
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.e("TTS", "Ошибка языка");
                        }
                    }

                    if (comand.equals("французский")) {
                        Locale locale = new Locale("fr");
                        int result = mTTS.setLanguage(locale);
                        isrus = 0;
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.e("TTS", "Ошибка языка");
                        }
                    }

                    if (comand.equals("испанский")) {
                        Locale locale = new Locale("es");
                        int result = mTTS.setLanguage(locale);
                        isrus = 0;
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.e("TTS", "Ошибка языка");
                        }
                    }

                    if (comand.equals("итальянский")) {
                        Locale locale = new Locale("it");
                        int result = mTTS.setLanguage(locale);
                        isrus = 0;
                        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                            Log.e("TTS", "Ошибка языка");
                        }
                    }

                    // Calling needs both CALL_PHONE and READ_CONTACTS. The contact search and call
                    // run only when both are already granted; otherwise the reply asks for them.
                    if (comand.equals("позвони")) {
                        boolean flag = false;
                        if (checkSelfPermission(android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                            flag = true;
                        }
                        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                            // Запрашиваем разрешение
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, 1);
                            flag = true;
                        }
                        if(!flag){
                            getContacts(response.trim(),1, "");
                        }
                        else{
                            response =  "Разрешите приложению звонки и дайте доступ к списку контактов. После этого повторите команду.";
                        }

                    }

                    if (comand.equals("смс")) {
                        response = "Отправка смс пока не поддерживается";
                    }

                    // The radio service receives the reply text under an empty extra key. This
                    // command is left out of speech, and onPostExecute shows a radio clip.
                    if (comand.equals("радио")){
                        final String finalOtvet = response.trim();
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(MainActivity.this, myradio.class);
                                intent.putExtra("", finalOtvet);
                                startService(intent);
                            }
                        });
                        thread.start();

                    }
                    // The trimmed reply text is used as the video id.
                    if (comand.equals("youtube")){
                        watchYoutubeVideo(response.trim());
                        italk = 0;
                        listen = 0;
                    }


                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }

                // When the server echoes the request back, a fallback sentence is spoken instead,
                // except for the greeting "Привет".
                if(zapros.equals(response)  && !response.equals("Привет")){
                    response ="Я пока понимаю не всё, что мне говорят";
                }
                // Commands that open another screen or start playback are not spoken. Every other
                // reply, including the error text from doGet, is read aloud sentence by sentence.
                if(!comand.equals("поиск")&&!comand.equals("блюдо")&&!comand.equals("запусти")&&!comand.equals("радио")&&!comand.equals("youtube")) {
                    StringTokenizer token1 = new StringTokenizer(response, ".");
                    mTTS.speak("", TextToSpeech.QUEUE_ADD, null, "start");
                    while (token1.hasMoreTokens()) {
                        motvet = response;
                        mTTS.speak((token1.nextToken()), TextToSpeech.QUEUE_ADD, null, "TTS");
                    }
                    mTTS.speak("", TextToSpeech.QUEUE_ADD, null, "vse");
                }


            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }




        /**
         * Runs on the UI thread after the request; comand here comes from the reply just handled,
         * or from the previous one if this reply had no command field.
         */
        @Override
        protected void onPostExecute(String s) {
            try {if(comand.equals("радио")){
                int x = (int) (Math.random() * 3 + 1);
                if(x==1){ videoanimation(R.raw.radio);}
                if(x==2){ videoanimation(R.raw.radio2);}
                if(x==3){ videoanimation(R.raw.radio3);}
            }
            else
            {
                videoanimation(R.raw.talk) ;
            }
            } catch (Exception e){
                Log.w("Log", "Перехвачено исключение");
            }
        }



        /**
         * Returns the whole body, with line breaks dropped, when the status is 200. For any other
         * status or an exception, it returns the preset error message with the dialogflow command,
         * so a failed request still parses as text plus command.
         */
        public String doGet(String url){
            String result="Произошла ошибка. Мы скоро всё починим.|dialogflow";
            HttpURLConnection urlConn;
            try {
                URL myUrl = new URL(url);
                urlConn = (HttpURLConnection) myUrl.openConnection();
                urlConn.setRequestMethod("GET");
                urlConn.setUseCaches(false);
                if (urlConn.getResponseCode()==HttpURLConnection.HTTP_OK){
                    InputStreamReader isRE = new InputStreamReader(urlConn.getInputStream(),"utf8");
                    BufferedReader reader = new BufferedReader(isRE);
                    StringBuffer buffer = new StringBuffer();
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                    result = buffer.toString();
                    reader.close();
                }
                urlConn.disconnect();
            }
            catch (Exception e) {
            }
            return result;
        }

        /**
         * Tries the installed video app through the vnd.youtube scheme and falls back to the web
         * page when no activity handles that scheme.
         */
        public void watchYoutubeVideo(String id){
            try{
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
                Intent webIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://www.youtube.com/watch?v=" + id));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    startActivity(webIntent);
                }
            } catch (Exception e){
                Log.w("Log", "Перехвачено исключение");
            }
        }

        /**
         * Inserts an event into calendar id 1 in the device's time zone, then adds a reminder for
         * the new row, whose id is the last path segment of the returned URI. Failures only print
         * a stack trace.
         */
        public void addEvent(Context c, long time1, long time2, String mytext) {
            try {
                ContentResolver cr = c.getContentResolver();
                ContentValues cv = new ContentValues();

                cv.put(CalendarContract.Events.DTSTART, time1);
                cv.put(CalendarContract.Events.DTEND, time2);

                cv.put(CalendarContract.Events.TITLE, mytext);
                cv.put(CalendarContract.Events.CALENDAR_ID, 1);
                cv.put(CalendarContract.Events.EVENT_TIMEZONE, Calendar.getInstance().getTimeZone().getID());
                System.out.println(Calendar.getInstance().getTimeZone().getID());
                long event;

                Uri newEvent = cr.insert(CalendarContract.Events.CONTENT_URI, cv);
                event = Long.parseLong(newEvent.getLastPathSegment());

                setReminder(cr, event, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Adds an alert reminder timeBefor minutes before the event, then reads the stored minutes
         * back and prints the first value.
         */
        public void setReminder(ContentResolver cr, long eventID, int timeBefor) {
            try {
                ContentValues cr_values = new ContentValues();
                cr_values.put(CalendarContract.Reminders.MINUTES, timeBefor);
                cr_values.put(CalendarContract.Reminders.EVENT_ID, eventID);
                cr_values.put(CalendarContract.Reminders.METHOD,
                        CalendarContract.Reminders.METHOD_ALERT);

                Uri newEvent = cr.insert(CalendarContract.Reminders.CONTENT_URI, cr_values);

                Cursor c = CalendarContract.Reminders.query(cr, eventID, new String[]{
                        CalendarContract.Reminders.MINUTES
                });

                if (c.moveToFirst()) {
                    System.out.println("calendar" + c.getInt(c.getColumnIndex(CalendarContract.Reminders.MINUTES)));
                }

                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * First-run registration: asks the server for a key, stores the first field in mkey and under
     * SMKEY, then toasts the key. An empty reply makes nextToken throw, which is caught, so
     * nothing is stored and registration runs again on the next launch.
     */
    public class Rega extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... arg0) {



            try {

                // The encoded empty string adds nothing, so the request path is exactly "reg/reg"
                // under server().
                String response = doGet(server() + "reg/reg" +URLEncoder.encode("", "UTF-8"));
                StringTokenizer  T = new StringTokenizer(response, "|");
                response = T.nextToken();

                mkey = response;
                prefs = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(SMKEY, mkey);
                editor.commit();


            } catch (IOException | NoSuchElementException e) {
                e.printStackTrace();
            }
            return null;
        }




        @Override
        protected void onPostExecute(String s) {
            try {Toast.makeText(getApplicationContext(), mkey ,Toast.LENGTH_SHORT).show();
            } catch (Exception e){
                Log.w("Log", "Перехвачено исключение");
            }
        }



        /**
         * Same as Serverzapros.doGet, except that a failure yields an empty string, which the
         * caller treats as no key.
         */
        public String doGet(String url){
            String result="";
            HttpURLConnection urlConn;
            try {
                URL myUrl = new URL(url);
                urlConn = (HttpURLConnection) myUrl.openConnection();
                urlConn.setRequestMethod("GET");
                urlConn.setUseCaches(false);
                if (urlConn.getResponseCode()==HttpURLConnection.HTTP_OK){
                    InputStreamReader isRE = new InputStreamReader(urlConn.getInputStream(),"utf8");
                    BufferedReader reader = new BufferedReader(isRE);
                    StringBuffer buffer = new StringBuffer();
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                    result = buffer.toString();
                    reader.close();
                }
                urlConn.disconnect();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

    }


    /**
     * Starts PedometerService with the given value under accelerometer_key: 1 when a session
     * starts and 2 for a reset.
     */
    private void SendIntentToService(int value) {
        try {mPedometerService = new Intent(this, PedometerService.class);
        mPedometerService.putExtra("accelerometer_key", value);
        startService(mPedometerService);} catch (Exception e){
            Log.w("Log", "Перехвачено исключение");
        }


    }

    /**
     * Compares the version string served at ver/ver with BuildConfig.VERSION_NAME and offers an
     * update only when the server answered with something different.
     */
    public class CheckVersion extends AsyncTask<String, Void, String> {

        String vers ="";
        String vers2 = "";
        @Override
        protected String doInBackground(String... arg0) {

            String response = doGet(server() + "ver/ver");
            vers = response.trim();
            vers2 = BuildConfig.VERSION_NAME;

            return null;
        }


        @Override
        protected void onPostExecute(String s) {
            // An empty body, which is also what every failed request produces, suppresses the
            // dialog; both sides are trimmed, so surrounding whitespace does not count as a new
            // version.
            try { if(!vers.isEmpty() && !vers.trim().equals(vers2.trim())){
                DialogFragment newFragment = new UpdateDialogFragment();
                newFragment.show(getSupportFragmentManager(), "update");
            }} catch (Exception e){
                Log.w("Log", "Перехвачено исключение");
            }

        }


        public String doGet(String url){
            String result="";
            HttpURLConnection urlConn;
            try {
                URL myUrl = new URL(url);
                urlConn = (HttpURLConnection) myUrl.openConnection();
                urlConn.setRequestMethod("GET");
                urlConn.setUseCaches(false);
                if (urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStreamReader isRE = new InputStreamReader(urlConn.getInputStream(), "utf8");
                    BufferedReader reader = new BufferedReader(isRE);
                    StringBuffer buffer = new StringBuffer();
                    String line = "";
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line);
                    }
                    result = buffer.toString();
                    reader.close();
                }
                urlConn.disconnect();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

    }




    /**
     * Update prompt whose store link is built from the static pnm, so it relies on onCreate having
     * set that field. One button only closes the dialog, and the other opens the store page.
     */
    public static class UpdateDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Використовуємо клас Builder для побудови діалогового вікна сповіщення
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Доступна новая версия программы")
                    .setPositiveButton("Не обновлять", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setNegativeButton("Обновить", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("market://details?id="+pnm));
                            startActivity(intent);
                        }
                    });
            // Створюємо об'єкт AlertDialog і повертаємо його
            return builder.create();
        }
    }


    /**
     * Declares the five drawer destinations as top level, so the toolbar shows the drawer icon on
     * them instead of an up arrow.
     */
    private AppBarConfiguration mAppBarConfiguration;

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation resets the selected list back to the titles file.
        mytekspisok = "todo.txt";
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }


    /**
     * Resolves a list name inside the files directory and throws for names whose canonical path
     * leaves it, such as "../x.txt". Comparing against the base plus a separator also rejects
     * sibling folders whose names merely share the prefix.
     */
    private File resolveListFile(File filesDir, String file) throws IOException {
        File listFile = new File(filesDir, file);
        String basePath = filesDir.getCanonicalPath() + File.separator;
        if (!listFile.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid list file name: " + file);
        }
        return listFile;
    }

    /**
     * Replaces listItems with the file's lines. A missing, unreadable or rejected file gives an
     * empty list, so callers can still add to it and write it back.
     */
    private void readItems(String file) {
        try {File filesDir = getFilesDir();
            try {
                File todoFile = resolveListFile(filesDir, file);
                listItems = new ArrayList<String>(FileUtils.readLines(todoFile));
            } catch (IOException e) {
                listItems = new ArrayList<String>();
            }
        } catch (Exception e){
            Log.w("Log", "Перехвачено исключение");
        }
    }

    /**
     * Writes listItems one per line, replacing the file's contents; a rejected name or a write
     * failure is only printed.
     */
    private void writeItems(String file) {
        try {File filesDir = getFilesDir();
            try {
                File todoFile = resolveListFile(filesDir, file);
                FileUtils.writeLines(todoFile, listItems);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e){
            Log.w("Log", "Перехвачено исключение");
        }
    }
}
