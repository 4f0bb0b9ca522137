/*
 * Shows web pages in a WebView with an address bar, and reads the current page's main text aloud
 * with TextToSpeech. Typed input becomes a URL or a Google search. The WebViewClient keeps each
 * navigation inside the WebView and stores the loaded address in tekurl. The reader fetches that
 * address again with Jsoup, extracts the article with Readability4J and queues it in
 * sentence-sized pieces. Silent marker utterances, "start" and "vse", tie the reading to the speak
 * button's icon and to italk. The speech engine is created with each view and shut down in
 * onDestroyView.
 */
package ru.evsanor.lilya.ui.slideshow;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.IOException;
import java.util.Locale;
import java.util.StringTokenizer;

import net.dankito.readability4j.Readability4J;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import ru.evsanor.lilya.MainActivity;
import ru.evsanor.lilya.R;

public class SlideshowFragment extends Fragment {
    public WebView browser2;

    public String rawHTML="";
    /**
     * Address of the page last started or finished in the WebView. Both URL handlers fall back to
     * it on empty input, and GetTx fetches it.
     */
    public String tekurl="http://app-start.example/start.html";
    private SlideshowViewModel slideshowViewModel;
    /**
     * Set to 1 by the speak button to stop queuing. GetTx sets it back to 0 before each reading.
     */
    Integer stopflag = 0;
    /**
     * 1 while a reading is queued or playing, 0 otherwise. The speak button decides between start
     * and stop on it.
     */
    Integer italk=0;
    private TextToSpeech mTTS2;
    // Switches the speak button icon when reading starts and when the whole text is done
    private UtteranceProgressListener mProgressListener = new UtteranceProgressListener() {
        @Override
        public void onStart(String utteranceId) {
            // Progress callbacks do not arrive on the UI thread, so the icon change is posted to
            // speakurl. Only the silent "start" utterance switches the icon, not each sentence.
            new Thread() {
                public void run() {
                    speakurl.post(new Runnable() {
                        public void run() {
                            if (utteranceId.equals("start")) {
                                speakurl.setBackgroundResource(R.drawable.din2);
                            }
                        }
                    });
                }

            }.start();
        }
        @Override
        public void onDone(String utteranceId) {
            new Thread() {
                public void run() {
                    speakurl.post(new Runnable() {
                        public void run() {
                            // Only the trailing "vse" marker ends a reading. Completions of the
                            // per-sentence "TTS" utterances are ignored.
                            if (utteranceId.equals("vse")) {
                                italk=0;
                                speakurl.setBackgroundResource(R.drawable.din);
                            }
                        }
                    });
                }
            }.start();
        }
        @Override
        public void onError(String utteranceId) {
        }

    };
    /**
     * Becomes true once the engine has initialized successfully. Until then speak() keeps the text
     * in queuedText2, and onInit speaks it.
     */
    private boolean initialized2;
    private String queuedText2;
    protected static final int RESULT_SPEECH = 1;
    public EditText urledit;
    ImageButton cleanurl;
    ImageButton speakurl;

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public  View onCreateView(LayoutInflater inflater,
                              ViewGroup container, Bundle savedInstanceState) {
        // Cleared here and again in onResume, so the flag is false while this screen is shown.
        MainActivity.mainac=false;

        slideshowViewModel =
                ViewModelProviders.of(this).get(SlideshowViewModel.class);
        final View root = inflater.inflate(R.layout.fragment_slideshow, container, false);
        speakurl=root.findViewById(R.id.speakurl);

        // The engine initializes asynchronously. onInit sets Russian and then speaks any text that
        // speak() stored before the engine was ready. A missing or unsupported language is only
        // logged, and initialized2 is still set.
        mTTS2 = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.ERROR) {
                    Log.e("TTS", "Ошибка");
                } else if (status == TextToSpeech.SUCCESS) {
                    Locale locale = new Locale("ru");
                    int result = mTTS2.setLanguage(locale);
                    if (result == TextToSpeech.LANG_MISSING_DATA ||
                            result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("TTS", "Ошибка");
                    }
                    initialized2 = true;
                    if (queuedText2 != null) {
                        speak(queuedText2);
                    }
                }
            }
        });
        // Without this listener the "start" and "vse" markers would not switch the icon or reset
        // italk.
        mTTS2.setOnUtteranceProgressListener(mProgressListener);


        browser2 = root.findViewById(R.id.web_view2);
        // Keeps link navigation inside this view and keeps tekurl and the address bar up to date.
        browser2.setWebViewClient(new MyWebViewClient());
        browser2.getSettings().setJavaScriptEnabled(true);
        browser2.getSettings().setDefaultTextEncodingName("utf-8");
        browser2.loadUrl("https://app-start.example/start.html");

        urledit = root.findViewById(R.id.editurl);

        cleanurl = root.findViewById(R.id.cleanurl);
        urledit.setHint("https://app-start.example/start.html");
        urledit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    String go_url = ((EditText) root.findViewById(R.id.editurl)).getText().toString();
                    if (go_url.isEmpty()) {
                        go_url = tekurl;
                    }
                    // Covers the case where tekurl itself is empty.
                    if (go_url.isEmpty()) {
                        go_url = "http://app-start.example/start.html";
                    }
                    if (!go_url.startsWith("http://") && !go_url.startsWith("https://")) {
                        if (go_url.contains(".")) {
                            go_url="http://"+go_url;
                        }
                    }

                    if (!go_url.startsWith("http://")&&!go_url.contains(".")) {
                        go_url="https://www.google.com/search?&q="+Uri.encode(go_url);
                    }

                    browser2.loadUrl(go_url);

                    // Returning false lets the EditText handle the Enter key as well.
                    return false;

                }
                return false;
            }
        });

        browser2.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back steps through WebView history first. On the first page, false lets the key
                // reach the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP
                        && browser2.canGoBack()) {
                    browser2.goBack();
                    return true;
                }

                return false;
            }
        });

        // Applies the same text-to-URL rules as the Enter key in the address field.
        final ImageButton goUrlButton=root.findViewById(R.id.gourl);
        goUrlButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String go_url = ((EditText) root.findViewById(R.id.editurl)).getText().toString();
                if (go_url.isEmpty()) {
                    go_url = tekurl;
                }
                if (go_url.isEmpty()) {
                    go_url = "http://app-start.example/start.html";
                }
                if (!go_url.startsWith("http://") && !go_url.startsWith("https://")) {
                    if (go_url.contains(".")) {
                        go_url="http://"+go_url;
                    }
                }

                if (!go_url.startsWith("http://")&&!go_url.contains(".")) {
                    go_url="https://www.google.com/search?&q="+Uri.encode(go_url);
                }

                browser2.loadUrl(go_url);

            }
        });


   cleanurl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                browser2.loadUrl("https://app-start.example/start.html");

            }
        });

        speakurl.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // While nothing is being read, a tap starts GetTx. Otherwise stop() drops
                // everything queued, and the icon and italk are reset at once without waiting for
                // the "vse" completion.
                if (italk == 0) {
                    (new GetTx()).execute();
                }else{

                    stopflag=1;
                    mTTS2.stop();
                    italk=0;
                    speakurl.setBackgroundResource(R.drawable.din);

                }
            }
        });

        // These views belong to the activity's layout, not this fragment's, and are hidden while
        // this screen is shown.
        FloatingActionButton fab = getActivity().findViewById(R.id.fab);
        fab.setVisibility(View.INVISIBLE);

        FloatingActionButton fab2 = getActivity().findViewById(R.id.fab2);
        fab2.setVisibility(View.INVISIBLE);

        FloatingActionButton fab3 = getActivity().findViewById(R.id.fab3);
        fab3.setVisibility(View.INVISIBLE);

        ExtendedFloatingActionButton fahlp = getActivity().findViewById(R.id.hlp);
        fahlp.setVisibility(View.INVISIBLE);

        TextView starttxt = getActivity().findViewById(R.id.textView2);
        starttxt.setVisibility(View.INVISIBLE);

        TextView startingtxt = getActivity().findViewById(R.id.textView3);
        startingtxt.setVisibility(View.INVISIBLE);

        return root;
    }

    /**
     * Adds text to the end of the speech queue. Before the engine is ready it stores the text for
     * onInit instead, and a second early call replaces the first.
     */
    public void speak(String text) {
        if (!initialized2) {
            queuedText2 = text;
            return;
        }
        queuedText2 = null;
        mTTS2.speak(text, TextToSpeech.QUEUE_ADD, null,null);
    }

    @Override
    public void onResume() {
        MainActivity.mainac=false;
        super.onResume();

    }

    @Override
    public void onDestroyView() {
        // mTTS2 is made anew with each view.
        mTTS2.shutdown();
        super.onDestroyView();
    }


    // запуск Webview
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Loads every requested URL in this same view and returns true, so no other app
            // handles the link.
            view.loadUrl(request.getUrl().toString());
            return true;
        }

        /**
         * Overload used by older platform versions, with the same behavior.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            super.onPageStarted(view, url, favicon);
            // The address shows as a hint over an empty field, so Enter on that field reloads
            // tekurl. The speak button stays hidden while the page loads and comes back in
            // onPageFinished.
            tekurl = url;
            urledit.setText("");
            urledit.setHint(url);
            speakurl.setVisibility(View.INVISIBLE);
            hideKeyboardFrom(getContext(), getView());
        }


        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);
            tekurl = url;
            urledit.setText("");
            urledit.setHint(url);
            speakurl.setVisibility(View.VISIBLE);
        }


    }


    /**
     * Downloads tekurl again with Jsoup rather than reading the WebView, extracts the article text
     * with Readability4J and queues it for speech.
     */
    public class GetTx extends AsyncTask<String, Void, String> {
        Document doc = null;
        protected void onPreExecute() {
            speakurl.setBackgroundResource(R.drawable.din3);
        }

        /**
         * Runs off the UI thread. The result is passed through the doc field, and the return value
         * is unused. On an IOException doc stays null.
         */
        protected String doInBackground(String... params) {
            try {
                doc=Jsoup.connect(tekurl).get();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(String response) {
            // A failed download restores the speak button icon without speaking.
            if (doc == null) {
                speakurl.setBackgroundResource(R.drawable.din);
                return;
            }

            String uri = tekurl;
            String html = doc.html();
            Readability4J readability4J = new Readability4J(uri, html);
            response = readability4J.parse().getTextContent();


            // Read the article aloud sentence by sentence
            StringTokenizer st = new StringTokenizer(response,".");

                // Reset before queuing so an earlier stop does not cut this reading short. italk=1
                // makes the next tap a stop.
                stopflag=0;
                italk=1;
                // The empty "start" utterance switches the icon in onStart. The empty "vse" after
                // the last piece resets italk and the icon in onDone.
                mTTS2.speak("", TextToSpeech.QUEUE_ADD, null,"start");
            while (st.hasMoreTokens() && (stopflag==0)) {

                    // Each piece between periods is queued separately, and the periods are
                    // dropped. For "Один. Два." the pieces are "Один" and " Два".
                    mTTS2.speak(st.nextToken(), TextToSpeech.QUEUE_ADD, null,"TTS");


            }
                mTTS2.speak("", TextToSpeech.QUEUE_ADD, null,"vse");

        }

    }

}
