/*
 * Toggles accelerometer listening in PedometerService on each broadcast: it reads the service's
 * current state and starts the service with an accelerometer_key extra asking for the opposite
 * state.
 */
package ru.evsanor.lilya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//----------------------------------------------------------------
//  Включает и выключает шагомер (accelerometer)
//  -------------------------------------------------------------
public class NotificationStateButtonHandler extends BroadcastReceiver
{
    private Intent mPedometerService;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Flag 1 is sent when not listening and 0 when listening, so each broadcast flips the
        // state.
        if (!PedometerService.isListenAccelerometer())
        {
            SendIntentToService(context, 1);
        }
        else
        {
            SendIntentToService(context, 0);
        }
    }

    private void SendIntentToService(Context context, int flag)
    {
        mPedometerService = new Intent(context, PedometerService.class);
        mPedometerService.putExtra("accelerometer_key", flag);
        context.startService(mPedometerService);
    }
}
