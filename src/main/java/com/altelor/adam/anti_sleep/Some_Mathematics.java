/*
 * Builds and checks the stop question for one alarm phase, then ends the alarm once it is
 * answered. onCreate reads the clock; for phases 1 and 4 it derives an arithmetic question and its
 * numeric answer and adjusts a video player's volume, while phases 2 and 5 take the question and
 * answer from string resources. A correct answer stops that phase's media and updates
 * Alarm_Organization for the alarm code. Phases 1 and 4 also queue a follow-up. The dialog then
 * dismisses itself, unregisters the screen receiver, releases the wake lock and finishes the host
 * activity.
 */
package com.altelor.adam.anti_sleep;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.util.Calendar;

/**
 * Non-cancelable dialog that must be answered before the alarm stops. Phases 1 and 4 ask
 * arithmetic built from the clock. The awake checks, phases 2 and 5, ask a fixed string question.
 */
public class Some_Mathematics extends Dialog {
    Context context;
    /**
     * Alarm code used with Alarm_Organization and in the status key "key"+code.
     */
    int code;
    int original_code;
    TextView equation;
    EditText editText;
    Button result;
    String equation_text;
    String right_answer;
    SharedPreferences alarm_statues;
    SharedPreferences.Editor alarm_statues_editor;
    int rank;
    int hour;
    int minute;
    int phase;
    int second;
    MediaPlayer mediaPlayer;
    int right_solution;
    Activity activity;
    PowerManager.WakeLock wakeLock;
    VideoView videoView;
    String media_type;
    String next_type;
    int pending_intent_code;
    Screen_Receiver screen_receiver;
    String toast_text_good;
    String toast_text_bad;
    int target_hour;
    int target_minute;

    public Some_Mathematics(Context context,int code, int original_code, SharedPreferences alarm_statues, int phase, MediaPlayer mediaPlayer, Activity activity, PowerManager.WakeLock wakeLock, VideoView videoView, String media_type, PendingIntent pendingIntent_emergency, AlarmManager alarmManager_emergency,int target_hour,int target_minute,String next_type,Screen_Receiver screen_receiver) {
        super(context);
        this.code=code;
        this.screen_receiver=screen_receiver;
        this.context=context;
        this.alarm_statues=alarm_statues;
        this.phase=phase;
        this.mediaPlayer=mediaPlayer;
        this.activity=activity;
        this.wakeLock=wakeLock;
        this.videoView=videoView;
        this.media_type=media_type;
        this.original_code=original_code;
        this.next_type=next_type;
        this.target_hour=target_hour;
        this.target_minute=target_minute;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.some_mathematics);
        setCancelable(false);
        setTitle(context.getString(R.string.stopalarm));
        result=findViewById(R.id.result);
        equation=findViewById(R.id.equation);
        editText=findViewById(R.id.answer);
        // Final so the submit handler can reuse it to build the follow-up time.
        final Calendar calendar=Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        hour=calendar.get(Calendar.HOUR_OF_DAY);
        minute=calendar.get(Calendar.MINUTE);
        second=calendar.get(Calendar.SECOND);
        if(phase==1||phase==4) {
            // Halving, rounded up, happens only past second 30: 45 becomes 23, 31 becomes 16 and
            // 59 becomes 30. Inside this block second is therefore always above 15, so the hour
            // test depends only on hour > 10 and the minute test always passes.
            if(second>30) {
                if (second % 2 > 0) { second = (second + 1) / 2; }
                else { second = second / 2; }
                if (second>15 && hour>10){
                    // For example, hour 13 becomes 7 and hour 22 becomes 11.
                    if(hour % 2 > 0) { hour = (hour + 1) / 2; }
                    else{ hour = hour/2; }
                }
                if (second>15 || minute>20){
                    // For example, minute 47 becomes 24.
                    if(minute % 2 > 0) { minute = (minute + 1) / 2; }
                    else{ minute = minute/2; }
                }
            }
            // Volume and looping change here only for Video; for Audio and Default the player is
            // left as it was.
            if(mediaPlayer!=null) {
                if(media_type.equals("Video")) {
                    if (phase == 1) {
                        mediaPlayer.pause();
                        mediaPlayer.setVolume(0.25f, 0.25f);
                        mediaPlayer.start();
                        mediaPlayer.setLooping(true);
                    }
                    if (phase == 4) {
                        mediaPlayer.pause();
                        mediaPlayer.setVolume(0.4f, 0.4f);
                        mediaPlayer.start();
                        mediaPlayer.setLooping(true);
                    }
                }
            }
            pending_intent_code=code;
            // A phone keypad suits the numeric answer.
            editText.setInputType(InputType.TYPE_CLASS_PHONE);
            toast_text_good=context.getString(R.string.good1);
            toast_text_bad=context.getString(R.string.bad1);
            // At 13:47:45 the values are second 23, hour 7 and minute 24, giving 23 x 24 - 23 x 7
            // = 552 - 161 = 391, shown in that order. A negative result is written with its terms
            // swapped so the shown difference equals the positive answer: at 09:05:10, 10 x 5 - 10
            // x 9 = -40 becomes "10 x 9 - 10 x 5" with answer 40.
            right_solution=(second*minute) - (second*hour);
            if(right_solution<0) {
                right_solution = Math.abs(right_solution);
                equation_text = String.valueOf(second) + " x " + String.valueOf(hour) + " - " + String.valueOf(second) + " x " + String.valueOf(minute) + " = ???";
            }
            else{
                equation_text = String.valueOf(second) + " x " + String.valueOf(minute) + " - " + String.valueOf(second) + " x " + String.valueOf(hour) + " = ???";
            }
            right_answer=String.valueOf(right_solution);
        }
        // For these phases the answer is a string resource, and because both sides are lowercased
        // on submit, letter case in the typed answer does not matter.
        if(phase==2||phase==5) {
            equation_text=context.getString(R.string.equationtext2);
            toast_text_good=context.getString(R.string.good2);
            toast_text_bad=context.getString(R.string.bad2);
            right_answer=context.getString(R.string.rightanswer2);
        }
        result.setText(context.getString(R.string.submitanswer));
        equation.setText(equation_text);
        result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String answer=editText.getText().toString().toLowerCase();
                if(answer.equals(right_answer.toLowerCase())) {
                    if(phase==1){
                        // Phase 1 ends its own media: the player for Audio or Default, the
                        // VideoView for Video. Phase 4 stops and releases mediaPlayer whatever the
                        // type.
                        if(media_type.equals("Audio")||media_type.equals("Default")){
                            mediaPlayer.stop();
                            mediaPlayer.release();
                        }
                        if(media_type.equals("Video")){
                            if(videoView!=null) { videoView.stopPlayback(); }
                        }
                    }
                    if(phase==4){
                        mediaPlayer.stop();
                        mediaPlayer.release();
                    }
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    // Starts from the current time with MINUTE set to the current minute plus 3,
                    // not the one halved for the sum, and SECOND fixed at 20. Calendar is lenient
                    // by default, so 58 + 3 rolls into the next hour.
                    calendar.set(Calendar.MINUTE,calendar.get(Calendar.MINUTE)+3);
                    calendar.set(Calendar.SECOND,20);
                    Alarm_Organization alarm_organization=new Alarm_Organization(context);
                    alarm_organization.changeState(code,false);
                    rank=alarm_organization.detectRank(code,4);
                    // The rank found for this code chooses clearTop with next_type when it is 1,
                    // and remove with that rank otherwise.
                    if(rank==1){ alarm_organization.clearTop(next_type); } else{alarm_organization.remove(rank); }
                    if(phase==1||phase==4) {
                        // Only phases 1 and 4 queue a follow-up alarm, at phase + 1, so 2 or 5.
                        // Its status key "key"+code is stored as false. A correct phase 2 or 5 answer
                        // ends without scheduling anything.
                        alarm_organization.add(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), "Default", code, phase + 1,target_hour,target_minute);
                        alarm_statues_editor = alarm_statues.edit();
                        String key = "key" + String.valueOf(code);
                        alarm_statues_editor.putBoolean(key, false);
                        alarm_statues_editor.apply();
                    }
                    Toast toast=Toast.makeText(context,toast_text_good,Toast.LENGTH_SHORT);
                    toast.show();
                    dismiss();
                    // Stops screen-off events from re-acquiring the wake lock once the alarm is
                    // answered, then lets the screen sleep again. unregisterReceiver throws if the
                    // receiver is not registered on this context.
                    context.unregisterReceiver(screen_receiver);
                    if (wakeLock.isHeld()) { wakeLock.release(); }
                    activity.finish(); }
                else{
                    Toast toast = Toast.makeText(context, toast_text_bad, Toast.LENGTH_SHORT);
                    toast.show();
                    // The dialog stays open after a wrong answer; only a correct one dismisses it.
                    editText.setText(null);
                } }
        });
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for every key code, so no key reaches the default dialog handling; back and
        // long-press back only show a warning toast.
        if (keyCode == KeyEvent.KEYCODE_BACK) { Toast toast=Toast.makeText(context, context.getString(R.string.dontrun), Toast.LENGTH_LONG);toast.show(); } return true;
    }
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { Toast toast=Toast.makeText(context, context.getString(R.string.dontrun), Toast.LENGTH_LONG);toast.show(); } return true;
    }
}
