/*
 * Counts steps from the accelerometer in a foreground service and keeps the count and the counting
 * time in static fields, so other classes read them through the static getters without binding.
 * Each start command carries a flag that starts, pauses or resets counting, then rebuilds the
 * ongoing notification to match. onCreate zeroes that state and schedules an hourly broadcast;
 * onDestroy folds the running time into the total and cancels the broadcast.
 */
package ru.evsanor.lilya;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

//----------------------------------------------------------------------------------------------------------------------
// Шагомер. Extra "accelerometer_key": 1 - считать шаги по акселерометру, 0 - пауза, 2 - сброс шагов и времени.
// Уведомление сервиса держит кнопку паузы (NotificationStateButtonHandler), раз в час EveryHourHandler пишет шаги.
//----------------------------------------------------------------------------------------------------------------------
public class PedometerService extends Service implements SensorEventListener {

    private static final String CHANNEL_ID = "pedometer";
    private static final int NOTIFY_ID = 1;

    /**
     * Static, so the values outlive one instance, but onCreate clears steps, time and state, so
     * each new service starts from zero.
     */
    private static int mSteps;
    // Milliseconds counted before the current run, and when the current run began.
    private static long mTotalTime;
    private static long mStartTime;
    private static boolean mListenAccelerometer;

    private SensorManager mSensorManager;
    private float mThreshold;
    // Step detection: a step is a rise of the acceleration's magnitude by more than mThreshold
    // above its lowest value since the last fall; a fall by as much makes the next rise count.
    private boolean mRising = true;
    /**
     * Starts at Float.MAX_VALUE so the first reading sets the lowest value instead of counting as
     * a rise.
     */
    private float mExtreme = Float.MAX_VALUE;

    public static int getSteps() {
        return mSteps;
    }

    /** Seconds of counting, pauses left out. */
    public static int getTotalTime() {
        // While counting, the current run is added on top of the saved total: 60000 ms saved and a
        // run begun 5500 ms ago give 65500 ms, returned as 65 s after integer division.
        long time = mTotalTime + (mListenAccelerometer ? SystemClock.elapsedRealtime() - mStartTime : 0);
        return (int) (time / 1000);
    }

    public static boolean isListenAccelerometer() {
        return mListenAccelerometer;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mSteps = 0;
        mTotalTime = 0;
        mListenAccelerometer = false;
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Шагомер", NotificationManager.IMPORTANCE_LOW));
        }
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The first broadcast comes an hour after creation and then every hour, waking the device.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR,
                AlarmManager.INTERVAL_HOUR, everyHour());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra defaults to 1, so a plain start intent begins counting.
        int flag = intent.getIntExtra("accelerometer_key", 1);
        // Starting while already counting, or pausing while paused, changes nothing but still
        // refreshes the notification.
        if (flag == 1 && !mListenAccelerometer) {
            // Sensitivity 20 (the default) means a swing of 2 m/s².
            mThreshold = PreferenceManager.getDefaultSharedPreferences(this)
                    .getFloat(getString(R.string.SensitivityPreference), 20) / 10;
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_GAME);
            // Marks the start of this run; pause() adds the span from here to mTotalTime.
            mStartTime = SystemClock.elapsedRealtime();
            mListenAccelerometer = true;
        } else if (flag == 0 && mListenAccelerometer) {
            pause();
        } else if (flag == 2) {
            // Reset works in either state: while counting, the run restarts from now; while
            // paused, mStartTime is set again on the next resume anyway.
            mSteps = 0;
            mTotalTime = 0;
            mStartTime = SystemClock.elapsedRealtime();
        }
        // Runs on every command so the notification text and button label follow the state just
        // set.
        startForeground(NOTIFY_ID, notification());
        return START_NOT_STICKY;
    }

    private void pause() {
        mSensorManager.unregisterListener(this);
        mTotalTime += SystemClock.elapsedRealtime() - mStartTime;
        mListenAccelerometer = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // The magnitude ignores direction, so steps count however the phone is held; at rest it
        // sits near gravity, about 9.8 m/s².
        float magnitude = (float) Math.sqrt(x * x + y * y + z * z);
        // Example with threshold 2: at rest the low is 9.8; a reading of 12.0 is 2.2 above it,
        // counts a step and switches to falling with 12.0 as the high; the high climbs to 12.5,
        // and a drop to 10.3 is 2.2 below it, so counting re-arms with 10.3 as the new low.
        if (mRising) {
            if (magnitude - mExtreme > mThreshold) {
                mSteps++;
                mRising = false;
                mExtreme = magnitude;
            } else {
                mExtreme = Math.min(mExtreme, magnitude);
            }
        } else {
            if (mExtreme - magnitude > mThreshold) {
                mRising = true;
                mExtreme = magnitude;
            } else {
                mExtreme = Math.max(mExtreme, magnitude);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private PendingIntent everyHour() {
        // Same target and request code on every call, so the pending intent cancelled in onDestroy
        // matches the one scheduled in onCreate.
        return PendingIntent.getBroadcast(this, 0, new Intent(this, EveryHourHandler.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // The ongoing notification; its button broadcasts to NotificationStateButtonHandler, which toggles counting.
    private Notification notification() {
        PendingIntent toggle = PendingIntent.getBroadcast(this, 0, new Intent(this, NotificationStateButtonHandler.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.start)
                .setContentTitle("Шагомер")
                .setContentText(mListenAccelerometer ? "Считаю шаги" : "Пауза")
                .setOngoing(true)
                .addAction(0, mListenAccelerometer ? "Пауза" : "Продолжить", toggle)
                .build();
    }

    @Override
    public void onDestroy() {
        // Stops the sensor and keeps the last run's time; the static counts stay readable after
        // the service ends.
        if (mListenAccelerometer) {
            pause();
        }
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(everyHour());
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
