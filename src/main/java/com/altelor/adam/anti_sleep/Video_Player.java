/*
 * Plays the chosen alarm video in a loop over the lock screen at full music volume, keeping the
 * screen on, until the stop button hands off to Some_Mathematics. On creation it reads the current
 * alarm's phase, position and target time from Alarm_Organization and queues a follow-up entry for
 * the next minute, at second 40. The video path is looked up in the "selection_info" preferences
 * by position. If no path is stored, that position is reset to default values and the screen
 * closes without playing. The wake lock is shared with a Screen_Receiver that gets screen on and
 * off broadcasts, and Back presses only show a toast.
 */
package com.altelor.adam.anti_sleep;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.Calendar;

public class Video_Player extends Activity {

    Context context = this;
    PowerManager.WakeLock wakeLock;
    PowerManager powerManager;
    VideoView videoView;
    MediaPlayer mediaplayer;
    Button stop_video_button;
    String video_path;
    SharedPreferences alarm_statues,selection_info;
    PendingIntent pendingIntent_emergency;
    AlarmManager alarmManager_emergency;
    Activity activity=this;
    Window window;
    /**
     * code is the position from getPosition(1). It builds the "path", "type" and "name" preference
     * keys, so code 3 reads "path3".
     */
    int phase,target_hour,target_minute,code;
    String next_type,media_type;
    Screen_Receiver screen_receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video__player);
        videoView=findViewById(R.id.VideoView);
        stop_video_button=findViewById(R.id.stop_video_button);
        selection_info=getSharedPreferences("selection_info", Context.MODE_PRIVATE);
        window=getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        //Acquire wakelock
        powerManager=(PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire time. The lock has no timeout, so
        // every exit path must release it. It is also handed to Screen_Receiver and
        // Some_Mathematics.
        wakeLock=powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
        wakeLock.acquire();


        Alarm_Organization alarm_organization=new Alarm_Organization(context);
        phase=alarm_organization.getPhase(1);
        code=alarm_organization.getPosition(1);
        target_hour=alarm_organization.getHour();
        target_minute=alarm_organization.getMinute();

        //Set the time for the next one(this one is still running)
        Calendar calendar=Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Calendar is lenient by default, so minute 59 plus one rolls into the next hour. For
        // example, 10:59:12 becomes 11:00:40.
        calendar.set(Calendar.MINUTE,calendar.get(Calendar.MINUTE)+1);
        calendar.set(Calendar.SECOND,40);

            //Store the next type
        next_type=selection_info.getString("type"+alarm_organization.getPosition(2),"Default");

            //clean up the top
        alarm_organization.clearTop(next_type);

            //add to list
        alarm_organization.add(calendar.get(Calendar.HOUR_OF_DAY),calendar.get(Calendar.MINUTE),calendar.get(Calendar.SECOND),"Default",code,4,target_hour,target_minute);


        //get video path
        String key="path"+String.valueOf(code);
        video_path=selection_info.getString(key,null);
        // With no stored path the position is rewritten to the "0" default. The wake lock is
        // released here because onDestroy skips cleanup when isFinishing() is true. The receiver
        // is not registered yet, so nothing needs unregistering.
        if (video_path==null)
        {
            SharedPreferences.Editor editor = selection_info.edit();
            editor.putString("path" + String.valueOf(code), "0");
            editor.putString("type" + String.valueOf(code), "Default");
            editor.putString("name" + String.valueOf(code), "Default 01");
            editor.apply();
            activity.finish();
            wakeLock.release();
            return;
        }
        media_type=selection_info.getString("type"+String.valueOf(code),"Default");
        //start video

        videoView.setVideoPath(video_path);
        videoView.setMediaController(new MediaController(context));
        videoView.start();
        AudioManager audioManager=(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int volume_level= audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Sets the music stream to its maximum. Flag 0 shows no volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,volume_level,0);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Rewinding and restarting on each completion loops the video until the alarm is
                // stopped.
                videoView.seekTo(0);
                videoView.start();
            }
        });

            //Store the next type
        next_type=selection_info.getString("type"+alarm_organization.getPosition(2),"Default");

        //register screen on off
        screen_receiver = new Screen_Receiver(wakeLock,context,mediaplayer,alarmManager_emergency);
        IntentFilter intentfilter =new IntentFilter(Intent.ACTION_SCREEN_ON);
        intentfilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Registration happens only after the path check passes, so the early-return branch never
        // leaves a receiver registered.
        registerReceiver(screen_receiver,intentfilter);

        //stop the alarm
        stop_video_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preferences and all alarm state, including the shared wake lock, video view
                // and receiver, are passed so Some_Mathematics can end the alarm.
                alarm_statues=getSharedPreferences("alarm_statues",Context.MODE_PRIVATE);
                Some_Mathematics some_mathematics= new Some_Mathematics(context,code,code,alarm_statues,phase,mediaplayer,activity,wakeLock,videoView,media_type,pendingIntent_emergency,alarmManager_emergency,target_hour,target_minute,next_type,screen_receiver);
                some_mathematics.show();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK ) {
            Toast toast=Toast.makeText(context,context.getString(R.string.dontrun), Toast.LENGTH_LONG);
            toast.show();
        }
        // Returning true consumes every key press, not just Back, so volume and other keys get no
        // default handling either.
        return true;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK ) {
            Toast toast=Toast.makeText(context,context.getString(R.string.dontrun), Toast.LENGTH_LONG);
            toast.show();
        }
        return true;
    }

    /**
     * Answering the sum releases the wake lock, unregisters the receiver and finishes. A screen
     * destroyed otherwise, as when it is recreated, lets go of both here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isFinishing()) {
            unregisterReceiver(screen_receiver);
            if (wakeLock.isHeld()) { wakeLock.release(); }
        }
    }

}
