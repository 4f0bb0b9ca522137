/*
 * Saves the pedometer's current step count in private preferences, keyed by the time of the call.
 */
package ru.evsanor.lilya;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

//----------------------------------------------------------------------------------------------------------------------
// Записи шагомера: число шагов под датойвременем записи
//----------------------------------------------------------------------------------------------------------------------
public class PedometerSharedPreferences {

    public static void WriteCurrentStepsAndTime(Context context) {
        // Locale.US keeps the digits ASCII; two writes within one second share a key, so the later
        // replaces the earlier.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        context.getSharedPreferences("PedometerSteps", Context.MODE_PRIVATE).edit()
                .putInt(now, PedometerService.getSteps())
                .commit();
    }
}
