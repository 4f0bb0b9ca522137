/*
 * Checks the voice-started radio. radio() registers a media source at the test server's "radio"
 * path, launches the app and says "включи радио", then returns the MediaPlayer held by the running
 * myradio service. The tests check the player's data source and state, the avatar video chosen,
 * and the command mode the activity records.
 */
package ru.evsanor.lilya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class RadioTest extends AppTest {

    MediaPlayer radio() {
        // What the device's player would find at the stand-in's stream address.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.address() + "radio"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        start();
        command("включи радио");
        return ServiceHost.get(myradio.class).mPlayer;
    }

    @Test
    public void voiceRadioPlaysTheStreamTheAssistantNames() {
        MediaPlayer player = radio();
        assertEquals(DataSource.toDataSource(server.address() + "radio"), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals("радио", activity.comand);
        String video = shadowOf((VideoView) activity.findViewById(R.id.videoPlayer)).getVideoURIString();
        // Any of the three radio clips is accepted, matched by its raw resource id at the end of
        // the URI.
        assertTrue(video, video.matches(".*/(" + R.raw.radio + "|" + R.raw.radio2 + "|" + R.raw.radio3 + ")"));
    }

    @Test
    public void stopButtonStopsTheRadio() {
        MediaPlayer player = radio();

        tap(R.id.fab3);
        assertNull(ServiceHost.get(myradio.class));
        // END is the shadow player's state after release, so stopping the service also released
        // the player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // With the radio stopped, the activity's command mode returns to "dialogflow".
        assertEquals("dialogflow", activity.comand);
    }
}
