package ru.evsanor.lilya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//----------------------------------------------------------------------------------------------------------------------
// Класс обработчика таймера, вызывающий функцию раз в час для записи текущих датавремя и шагов
//----------------------------------------------------------------------------------------------------------------------
public class EveryHourHandler extends BroadcastReceiver {

    private static int NOTIFY_ID;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Each timer broadcast does only this; the receiver's context is passed on so the step
        // count and time can be saved.
        PedometerSharedPreferences.WriteCurrentStepsAndTime(context);
    }
}
