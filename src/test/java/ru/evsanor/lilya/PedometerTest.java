/*
 * Drives the pedometer service with a Robolectric accelerometer. walk and feed push z-axis
 * readings to every registered sensor listener, minutes moves the main looper's clock forward, and
 * pedometer starts the service with accelerometer_key set to 0, 1 or 2. Each test then checks the
 * service's static step count, listening flag and total time, the home screen's distance and
 * calorie views, and what was spoken. deliver acts for the system when a notification button or
 * the hourly alarm fires.
 */
package ru.evsanor.lilya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Map;

public class PedometerTest extends AppTest {

    SensorManager sensors;
    Sensor accelerometer;

    @Before
    public void accelerometer() {
        // A shadow accelerometer is registered before each test so the service finds one when it
        // asks SensorManager for it.
        sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Events must carry this same Sensor object, because listeners only receive events for the
        // sensor they registered for.
        shadowOf(sensors).addSensor(accelerometer);
    }

    /** Plays the accelerometer's part: at rest, then a swing of this size (m/s²) and back, once a step. */
    void walk(int steps, float swing) {
        // Each step is a rest reading followed by a reading raised by swing, so walk(1000, 3)
        // sends 2001 readings in all.
        for (int i = 0; i < steps; i++) {
            feed(SensorManager.GRAVITY_EARTH);
            feed(SensorManager.GRAVITY_EARTH + swing);
        }
        // The closing rest reading brings z back to gravity, so a swing fed later starts from
        // rest. stepsAreSwingsLargerThanTheSensitivity relies on this when it counts its 11th
        // step.
        feed(SensorManager.GRAVITY_EARTH);
    }

    void feed(float z) {
        // x and y are zero, so each reading's whole magnitude is z.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{0, 0, z}).build());
    }

    void minutes(int minutes) {
        // This moves the looper clock and runs the tasks due in that span; 10 minutes shows up
        // below as a total time of 600, so total time is counted in seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
    }

    void pedometer(int flag) {
        // Going by the pause test, 1 listens, 0 pauses and 2 zeroes the counts while still
        // listening. idle() runs the start command that ServiceHost posts to the main looper.
        activity.startService(new Intent(activity, PedometerService.class).putExtra("accelerometer_key", flag));
        idle();
    }

    /** Plays the system's part: delivers what a PendingIntent broadcasts to the receiver it names. */
    void deliver(PendingIntent broadcast) throws Exception {
        // The saved intent names its receiver by component, so the receiver class must have a
        // public no-argument constructor for newInstance to build it.
        Intent intent = shadowOf(broadcast).getSavedIntent();
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName()).newInstance();
        receiver.onReceive(activity.getApplicationContext(), intent);
        // Idling afterwards runs whatever the receiver posted, such as a service start, before the
        // test asserts.
        idle();
    }

    String said() {
        // Joining with "|" shows where one utterance ends and the next begins.
        return String.join("|", spoken());
    }

    @Test
    public void voiceStartCountsStepsAndTheScreenShowsDistanceAndCalories() throws Exception {
        start();
        command("шагомер старт");
        assertTrue(PedometerService.isListenAccelerometer());
        assertTrue(spoken().contains("Время пошло, побежали"));
        TextView distance = activity.findViewById(R.id.rasstoanie);
        TextView calories = activity.findViewById(R.id.kalorii);
        assertEquals(View.VISIBLE, distance.getVisibility());
        assertEquals(View.VISIBLE, calories.getVisibility());

        walk(1000, 3);
        minutes(10);
        assertEquals(1000, PedometerService.getSteps());
        // Ten minutes of listening give 600 seconds.
        assertEquals(600, PedometerService.getTotalTime());
        // Without this wait the views would still show the values from the last refresh.
        Thread.sleep(1100); // the screen is brought up to date once a second
        idle();
        // 1000 steps at the default step width of 70 come to 0.7 km, just as 1000 steps at width
        // 100 give 1.0 km in savedSettingsChangeDistanceAndCalories.
        assertEquals("0.7\n км", distance.getText().toString());
        assertEquals("26\n калорий", calories.getText().toString());
    }

    @Test
    public void voiceResetAndStopSayTheResultAndStopTheService() {
        start();
        command("шагомер старт");
        walk(10, 3);
        // Resetting after ten steps shows that the later counts begin from zero.
        command("шагомер сброс");
        assertEquals(0, PedometerService.getSteps());
        assertEquals(0, PedometerService.getTotalTime());

        walk(1000, 3);
        minutes(10);
        command("шагомер стоп");
        // The "|" sits where 0.7 is split into two utterances at its point. Passing said() as the
        // message shows the full speech if the assertion fails.
        assertTrue(said(), said().contains("Вы преодолели 0|7\n километров, и сожгли 26\n калорий"));
        // A null here means the stop went through ServiceHost.stopService and the service was
        // destroyed.
        assertNull(ServiceHost.get(PedometerService.class));
        assertFalse(PedometerService.isListenAccelerometer());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.rasstoanie).getVisibility());
    }

    @Test
    public void savedSettingsChangeDistanceAndCalories() {
        start();
        open(R.id.nav_settings);
        ((EditText) activity.findViewById(R.id.editRost)).setText("180");
        ((EditText) activity.findViewById(R.id.editVes)).setText("100");
        ((EditText) activity.findViewById(R.id.editStepWidth)).setText("100");
        // Saving writes all three fields, and the next start of the pedometer uses them.
        tap(R.id.shagomersave);
        open(R.id.nav_home);

        command("шагомер старт");
        walk(1000, 3);
        minutes(10);
        command("шагомер стоп");
        // With a step width of 100, 1000 steps become 1.0 km; the heavier weight raises the
        // calories from 26 to 35.
        assertTrue(said(), said().contains("Вы преодолели 1|0\n километров, и сожгли 35\n калорий"));

        // A field saved empty opens empty again.
        open(R.id.nav_settings);
        ((EditText) activity.findViewById(R.id.editVes)).setText("");
        tap(R.id.shagomersave);
        open(R.id.nav_home);
        open(R.id.nav_settings);
        // The cleared weight is stored as empty rather than falling back to a default, and the
        // height beside it keeps its saved value.
        assertEquals("", ((EditText) activity.findViewById(R.id.editVes)).getText().toString());
        assertEquals("180", ((EditText) activity.findViewById(R.id.editRost)).getText().toString());
    }

    @Test
    public void notificationButtonPausesAndResumesAndEveryHourTheStepsAreRecorded() throws Exception {
        start();
        pedometer(1);
        walk(5, 3);
        // The first action of the current foreground notification toggles the service: the first
        // delivery pauses it and the second resumes it.
        PendingIntent button = shadowOf(ServiceHost.get(PedometerService.class)).getLastForegroundNotification().actions[0].actionIntent;
        deliver(button);
        assertFalse(PedometerService.isListenAccelerometer());
        walk(5, 3);
        // The five steps walked while paused are not counted.
        assertEquals(5, PedometerService.getSteps());
        deliver(button);
        assertTrue(PedometerService.isListenAccelerometer());
        walk(5, 3);
        assertEquals(10, PedometerService.getSteps());

        // The service sets a repeating alarm one hour apart. Delivering its PendingIntent by hand
        // copies the current count into the PedometerSteps preferences.
        ShadowAlarmManager.ScheduledAlarm hourly = shadowOf(activity.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_HOUR, hourly.getIntervalMs());
        deliver(hourly.operation);
        Map<String, ?> records = activity.getSharedPreferences("PedometerSteps", 0).getAll();
        assertEquals(1, records.size());
        assertEquals(10, records.values().iterator().next());
        // The single entry is keyed by a date and time of the form yyyy-MM-dd HH:mm:ss and holds
        // the 10 steps counted so far.
        assertTrue(records.keySet().iterator().next().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void stepsAreSwingsLargerThanTheSensitivity() {
        start();
        pedometer(1);
        // With the default sensitivity of 20, a swing of 1.5 counts nothing and a swing of 2.5
        // counts every step.
        walk(10, 1.5f); // sensitivity 20: a step swings more than 2 m/s²
        assertEquals(0, PedometerService.getSteps());
        walk(10, 2.5f);
        assertEquals(10, PedometerService.getSteps());
        feed(SensorManager.GRAVITY_EARTH + 2.5f);
        // A reading still above the threshold does not end the step, so the following rise is not
        // counted; only one step is added to make 11.
        feed(SensorManager.GRAVITY_EARTH + 1f); // not back down: still the same step
        feed(SensorManager.GRAVITY_EARTH + 2.5f);
        assertEquals(11, PedometerService.getSteps());

        // The service is paused while the sensitivity is changed, and listening again reads the
        // new value.
        pedometer(0);
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putFloat(activity.getString(R.string.SensitivityPreference), 10).commit();
        pedometer(1);
        walk(10, 1.5f);
        // At sensitivity 10 a swing of 1.5 counts, so the ten steps bring 11 up to 21.
        assertEquals(21, PedometerService.getSteps());
    }

    @Test
    public void pauseStopsCountingAndTimeAndResetZeroesThem() {
        start();
        pedometer(1);
        walk(3, 3);
        minutes(2);
        pedometer(0);
        walk(3, 3);
        minutes(5);
        assertEquals(3, PedometerService.getSteps());
        // Only the two listening minutes count; the five paused minutes add no time and the three
        // steps walked then add no steps.
        assertEquals(120, PedometerService.getTotalTime());
        pedometer(1);
        minutes(1);
        // Time resumes from 120 and adds 60 seconds for the minute after resuming.
        assertEquals(180, PedometerService.getTotalTime());
        pedometer(2);
        assertEquals(0, PedometerService.getSteps());
        assertEquals(0, PedometerService.getTotalTime());
        // Flag 2 zeroes both counts but leaves the accelerometer listening.
        assertTrue(PedometerService.isListenAccelerometer());
    }
}
