package ru.evsanor.lilya;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

//----------------------------------------------------------------------------------------------------------------------
// Сервис голосовой активации: PocketSphinx слушает имя ассистента и передает управление распознаванию речи MainActivity
//----------------------------------------------------------------------------------------------------------------------
public class lfitnes extends Service implements RecognitionListener {

    static final String KWS_SEARCH = "WAKEWORD_SEARCH";
    private static final String KEYPHRASE = "лиля";

    public static SpeechRecognizer mRecognizer;
    /**
     * True while the wake-word search is stopped, so MainActivity may take the microphone.
     */
    public static boolean iflis;

    @Override
    public void onCreate() {
        super.onCreate();
        // CHUV is saved on the settings screen in MainActivity's own preferences; 15 gives 1e-15,
        // and stands in while the field is saved empty.
        SharedPreferences prefs = getSharedPreferences("MainActivity", MODE_PRIVATE);
        String chuv = prefs.getString("CHUV", "");
        if (chuv.isEmpty()) {
            chuv = "15";
        }
        try {
            mRecognizer = SpeechRecognizerSetup.defaultSetup()
                    .setKeywordThreshold(Float.parseFloat("1e-" + chuv))
                    .getRecognizer();
            mRecognizer.addListener(this);
            mRecognizer.addKeyphraseSearch(KWS_SEARCH, KEYPHRASE);
            mRecognizer.startListening(KWS_SEARCH);
            iflis = false;
            Log.e("infse", "Покетсфинкс запущен, порог 1e-" + chuv);
        } catch (IOException e) {
            Log.e("infse", "Покетсфинкс не запустился", e);
        }
    }

    @Override
    public void onPartialResult(Hypothesis hypothesis) {
        if (hypothesis != null && hypothesis.getHypstr().equals(KEYPHRASE)) {
            mRecognizer.cancel();
            iflis = true;
            Delegate.theMainActivity.GoListen();
        }
    }

    @Override
    public void onDestroy() {
        mRecognizer.cancel();
        mRecognizer.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
