/*
 * Handles three broadcast actions on one receiver. Screen-off makes it take the shared wake lock
 * again. Two volume-raising actions step the shared MediaPlayer louder and re-post themselves
 * through AlarmManager every 2000 ms until their step limit. The step field is one counter shared
 * by both raising actions, and it goes back to 1 when either sequence ends.
 */
package com.altelor.adam.anti_sleep;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;

public class Screen_Receiver extends BroadcastReceiver {

    PowerManager.WakeLock wakeLock;
    MediaPlayer mediaPlayer;
    AlarmManager alarmManager;
    Context activity_context;
    float volume;
    int step=1;

    public Screen_Receiver(PowerManager.WakeLock wakeLock, Context activity_context,MediaPlayer mediaPlayer,AlarmManager alarmManager) {
        this.wakeLock = wakeLock;
        this.activity_context = activity_context;
        this.mediaPlayer=mediaPlayer;
        this.alarmManager=alarmManager;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            // Releasing first keeps the acquire below from stacking a second count on a lock that
            // is already held. After a 2000 ms pause on the receiving thread, the lock is taken
            // again.
            if(wakeLock.isHeld()) { wakeLock.release(); }
            try{ Thread.sleep(2000); } catch (InterruptedException e){ e.printStackTrace(); }
            wakeLock.acquire();
        }
        if(intent.getAction().equals(Main3Activity.raiseNormal)){
            // With the default fragment of 0.1 the volume runs 0.4, 0.5, 0.6 and 0.7 for steps 1
            // to 4. Step 4 then becomes 5, so nothing is rescheduled and step returns to 1.
            volume=intent.getFloatExtra("fragment",0.1f)*step+0.3f;
            mediaPlayer.pause();
            mediaPlayer.setVolume(volume,volume);
            mediaPlayer.start();
            step++;
            if(step<=4){
                // Wraps the received intent, extras included, under request code 50 so the same
                // action fires again 2000 ms later. RTC_WAKEUP wakes the device for it, and
                // setExact avoids the batching that plain set may get from KitKat on.
                PendingIntent pendingIntent=PendingIntent.getBroadcast(activity_context,50,intent,0);
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+2000,pendingIntent);
                }
                else{
                    alarmManager.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+2000,pendingIntent);
                }
            }
            else{
                step=1;
            }
        }
        if(intent.getAction().equals(Main3Activity.raiseEmergency)){
            // Only two steps: 0.65 at step 1, then 1.0 at step 2, after which step goes back to 1.
            volume=step*0.35f+0.3f;
            mediaPlayer.pause();
            mediaPlayer.setVolume(volume,volume);
            mediaPlayer.start();
            step++;
            if(step<=2){
                PendingIntent pendingIntent=PendingIntent.getBroadcast(activity_context,50,intent,0);
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT){
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+2000,pendingIntent);
                }
                else{
                    alarmManager.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+2000,pendingIntent);
                }
            }
            else{
                step=1;
            }
        }
    }
}
