package ru.evsanor.lilya;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start here: MainActivity started as the phone starts it, under Robolectric, with the
 * assistant's stand-in from stubs/; prints what the app shows and says. -Dsay="…" says a phrase
 * to the mic button. Not part of the test suite: the README's start command runs it.
 */
public class Launch extends AppTest {

    @Test
    public void run() {
        start();
        show();
        String phrase = System.getProperty("say");
        if (phrase != null) {
            command(phrase);
            show();
        }
    }

    void show() {
        System.out.println("== " + activity.getSupportActionBar().getTitle());
        for (int id : new int[]{R.id.textView2, R.id.textView3, R.id.rasstoanie, R.id.kalorii}) {
            TextView text = activity.findViewById(id);
            if (text.getVisibility() == View.VISIBLE) {
                System.out.println("text:    " + text.getText().toString().replace('\n', ' '));
            }
        }
        for (int id : new int[]{R.id.fab, R.id.fab2, R.id.fab3, R.id.hlp}) {
            View button = activity.findViewById(id);
            if (button.getVisibility() == View.VISIBLE) {
                System.out.println("button:  " + (button instanceof TextView ? ((TextView) button).getText() : button.getContentDescription()));
            }
        }
        String video = shadowOf((VideoView) activity.findViewById(R.id.videoPlayer)).getVideoURIString();
        System.out.println("video:   " + activity.getResources().getResourceEntryName(Integer.parseInt(Uri.parse(video).getLastPathSegment())));
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toast:   " + ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
        }
        System.out.println("says:    " + String.join(" ", spoken()).trim());
        for (Intent opened; (opened = nextStarted()) != null; ) {
            System.out.println("opens:   " + opened.getAction() + " " + (opened.getData() != null ? opened.getData() : opened.getComponent()));
        }
    }
}
