package com.altelor.adam.anti_sleep;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Started at boot, when the AlarmManager has forgotten every alarm. Alarm_Organization drops the
 * missed ones, reschedules the rest and says how many were missed.
 */
public class Boot_Receiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new Alarm_Organization(context).manageBoot();
    }
}
