/*
 * Rings an alarm over the lock screen and keeps it ringing until the stop button's dialog is dealt
 * with. onCreate reads the alarm at the head of Alarm_Organization's order, sets its state to
 * false and shows its target time. It then acts by phase: phase 1 loops the alarm's own sound,
 * phases 2 and 3 only change the prompt, and phase 4 loops a siren. Outside phase 4 it adds a
 * follow-up entry for the same alarm carrying phase 4. A Screen_Receiver shares the wake lock and
 * player, and in phases 1 and 4 a raise broadcast is scheduled two seconds ahead.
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
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.Calendar;

public class Main3Activity extends Activity{

    /**
     * Broadcast actions used both on the raise intent and in the receiver's filter; phase 4 sends
     * the emergency one, every other phase the normal one.
     */
    public static final String raiseNormal= "Raise_Normal";
    public static final String raiseEmergency= "Raise_Emergency";

    /**
     * code is the alarm's 1-based list position taken from the head of Alarm_Organization's order;
     * phase picks the branch in onCreate (1 sound, 2 and 3 confirm text, 4 siren).
     */
    int code , original_code , phase;
    Context context = this;
    Activity main3activity = this;
    SharedPreferences selection_info , alarm_statues;

    String media_path , time ,
            minute , hour , next_type;

    int default_position , target_hour , target_minute ;
    Screen_Receiver screen_receiver;


    Button stop_alarm;

    MediaPlayer mediaPlayer;

    VideoView videoView;
    /**
     * Starting volume, 0.3 of full, set on every player created in onCreate.
     */
    float volume = 0.3f;

    AlarmManager alarmManager , alarmManager_emergency;

    PendingIntent pendingIntent_raise ,pendingIntent_emergency;

    Intent intent_raise;

    Some_Mathematics dialog;

    TextView confirm  , time_indicator , under_confirm;

    /**
     * True selects the 12-hour display with AM/PM.
     */
    boolean mode ;

    Window window;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;

    String media_type;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main3);

        window = getWindow();
        // These flags let the window show above the keyguard, dismiss it, turn the screen on and
        // keep it on while the alarm rings.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken; it is acquired without
        // a timeout, so it stays held until something releases it, and the same lock is handed to
        // the receiver and the dialog.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                , "tag");

        wakeLock.acquire();

         AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
         // Routes alarm audio to the loudspeaker.
         audioManager.setSpeakerphoneOn(true);

         time_indicator = findViewById(R.id.time_indicator);
         stop_alarm = findViewById(R.id.stop_alarm);
         confirm = findViewById(R.id.text_confirm);
         under_confirm = findViewById(R.id.under_confirm);

        // alarm statues organize
        selection_info = getSharedPreferences("selection_info", MODE_PRIVATE);

        alarm_statues = getSharedPreferences("alarm_statues" , MODE_PRIVATE);
        Alarm_Organization alarm_organization = new Alarm_Organization(context);
        // getPhase(1) and getPosition(1) read the head entry; changeState then sets that alarm's
        // state to false before anything else runs.
        phase = alarm_organization.getPhase(1);

        code = alarm_organization.getPosition(1);
        alarm_organization.changeState(code , false);


        intent_raise = new Intent();
        // next_type is the sound type of the second entry in the order; both clearTop below and
        // the dialog receive it.
        next_type  = selection_info.getString(("type"+ alarm_organization.getPosition(2)), "Default");
        if (phase == 4){
            intent_raise.setAction(raiseEmergency);
        }else {
            intent_raise.setAction(raiseNormal);
            // The extra is a quarter of the gap between the alarm's saved volume and 0.3; with the
            // default 0.7 it is (0.7 - 0.3) / 4 = 0.1.
            intent_raise.putExtra("fragment",(selection_info.getFloat("volume"+String.valueOf(code),0.7f) - 0.3f)/4 );
        }

        // vibrate
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // One continuous 10-second vibration, in every phase.
        vibrator.vibrate(10000);

        // time organization
        SharedPreferences alarm_times_hours = getSharedPreferences("alarm_times_hours" , MODE_PRIVATE);

        target_hour = alarm_organization.getHour();
        target_minute = alarm_organization.getMinute();

        // Read with true as default. In 12-hour mode hour 0 shows as 12, hours 13 to 23 lose 12,
        // and hours below 10 get a leading zero, so 15 becomes "03"; hour 12 falls through to the
        // last branch and stays "12". In 24-hour mode only the padding applies, so 7 gives "07".
        mode = alarm_times_hours.getBoolean("mode" , true);

         media_type =     selection_info.getString(("type"+ String.valueOf(code)), "Default");

        //time manipulation

        if (mode && target_hour == 0) {
            hour = "12";
        }else if (target_hour < 10 ) {
            hour = "0" + String.valueOf(target_hour);
        }else if (mode && target_hour > 12){
            if (target_hour-12 < 10){
                hour = "0" + String.valueOf(target_hour-12);
            } else {
                hour = String.valueOf(target_hour-12);
            }
        }else {
            hour = String.valueOf(target_hour);
        }

        // Pads minutes to two digits, so 15:05 in 12-hour mode reads "03:05" followed by the PM
        // string.
        if (target_minute < 10){
            minute = "0" + String.valueOf(target_minute);
        }else {
            minute = String.valueOf(target_minute);
        }



        if (mode) {
            String am = context.getResources().getString(R.string.am);
            String pm = context.getResources().getString(R.string.pm);
            // Hours 12 to 23 count as PM, so 12:30 shows as PM. Hour 0 shows as 12 AM.
            if (target_hour > 11) {
                time =  hour + ":" +minute + " " + pm;
            } else {
                time =  hour + ":" + minute + " " + am;
            }
        }else {
            time =  hour + ":" + minute;
        }

        time_indicator.setText(time);

        //media adjustment
        if (phase == 1) {
            // For the "Default" type the path holds the index of a built-in sound as digits, which
            // Integer.valueOf needs; any other type stores a URI string.
            String key = "path" + String.valueOf(code);
            media_path = selection_info.getString(key, "0");
            if (media_type.equals("Default")) {
                Default_Fetcher default_fetcher = new Default_Fetcher();
                default_position = Integer.valueOf(media_path);
                mediaPlayer = default_fetcher.fetch(default_position, mediaPlayer, context);
                mediaPlayer.setVolume(volume, volume);
                mediaPlayer.start();
                mediaPlayer.setLooping(true);
            }else {
                Uri uri = Uri.parse(media_path);
                mediaPlayer = MediaPlayer.create(this, uri);
                // A file that is gone or cannot be opened gives null; the first built-in sound rings instead.
                if (mediaPlayer == null) { mediaPlayer = new Default_Fetcher().fetch(0, null, context); }
                mediaPlayer.setVolume(volume, volume);
                mediaPlayer.start();
                mediaPlayer.setLooping(true);
            }
        }

        // Phases 2 and 3 create no player and only change the prompt text.
        if (phase > 1 && phase !=4){
            confirm.setText(R.string.confirmpresence);
        }
        if (phase == 4){
            // Phase 4 ignores the chosen sound and loops the bundled siren; media_type is forced
            // to "Default" so the dialog receives the built-in type.
            mediaPlayer = MediaPlayer.create(context, R.raw.sirene);
            mediaPlayer.start();
            mediaPlayer.setLooping(true);
            media_type = "Default";
            mediaPlayer.setVolume(volume , volume);
            confirm.setText(context.getResources().getString(R.string.emergencyalarm));
            under_confirm.setText(context.getResources().getString(R.string.youdidntrespond));
            }else {
            // reshedule the next alarm
            Calendar calendar = Calendar.getInstance();
            // Moves the current time to the next minute with seconds at 40, so 07:30:15 becomes
            // 07:31:40; the lenient Calendar carries minute 60 into the next hour. The head entry
            // is cleared and one for the same code is added with 4, the phase the siren branch
            // tests, plus the original target hour and minute so that screen still shows the
            // original time.
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE)+1);
            calendar.set(Calendar.SECOND,40);
                alarm_organization.clearTop(next_type);
                alarm_organization.add(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND),
                        "Default", code, 4 , target_hour , target_minute);
            }

        alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);

        // Phases other than 4 set music volume to three quarters of the maximum in integer math,
        // so a maximum of 15 gives 11; phase 4 uses the full 15.
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (phase != 4)
            max = max*3/4;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,max,0);
        // The receiver gets the same wake lock, alarm manager and player, which is null in phases
        // 2 and 3.
        screen_receiver = new Screen_Receiver(wakeLock, context, mediaPlayer, alarmManager);

        IntentFilter screen_filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screen_filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Only a screen with a player (phases 1 and 4) takes the raise broadcasts.
        if (mediaPlayer != null) {
            screen_filter.addAction(raiseEmergency);
            screen_filter.addAction(raiseNormal);
        }

        registerReceiver(screen_receiver,screen_filter);

        if (phase == 1 || phase == 4) {
            // Request code 50 with flags 0, firing 2 seconds from now; from KitKat on setExact is
            // used because set may be delayed or batched there.
            pendingIntent_raise = PendingIntent.getBroadcast(context, 50, intent_raise, 0);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+2000, pendingIntent_raise);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+2000, pendingIntent_raise);
            }
        }

        stop_alarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new dialog is built on each tap from the fields as they are at that moment.
                dialog = new Some_Mathematics(context, code, original_code, alarm_statues, phase, mediaPlayer
                        ,main3activity, wakeLock,videoView,media_type ,pendingIntent_emergency ,
                        alarmManager_emergency, target_hour , target_minute , next_type , screen_receiver);
                dialog.show();




            }
        });

    }



    /**
     * Every key is reported as handled, so none gets the activity's default handling; Back also
     * shows the dontrun toast. The long-press handler below does the same.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Toast toast = Toast.makeText(context, context.getString(R.string.dontrun), Toast.LENGTH_LONG);
            toast.show();
        }
        return true;
    }@Override public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            Toast toast = Toast.makeText(context, context.getString(R.string.dontrun), Toast.LENGTH_LONG);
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
