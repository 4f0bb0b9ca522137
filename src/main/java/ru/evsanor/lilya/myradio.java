/*
 * Plays the audio stream named in the start intent, replacing any stream already playing on each
 * new start.
 */
package ru.evsanor.lilya;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

//----------------------------------------------------------------------------------------------------------------------
// Сервис радио: играет поток по адресу из extra "" пока сервис запущен
//----------------------------------------------------------------------------------------------------------------------
public class myradio extends Service {

    MediaPlayer mPlayer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Releasing first frees the old player, so a second start does not leave the first stream
        // playing.
        if (mPlayer != null) {
            mPlayer.release();
        }
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(intent.getStringExtra(""));
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            // prepareAsync returns at once and start() runs in onPrepared, so buffering a network
            // stream does not block the main thread.
            mPlayer.prepareAsync();
        } catch (IOException e) {
            Log.e("radio", "Не удалось открыть поток", e);
            // On failure the service stops itself, and onDestroy then releases the player.
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // mPlayer is null if no start command ever ran.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
