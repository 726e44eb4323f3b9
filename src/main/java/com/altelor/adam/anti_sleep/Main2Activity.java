/*
 * Edits the time and waker of one alarm slot, picked by the "code" extra. A switch toggles the
 * picker between 12- and 24-hour display. The waker button opens Change_Alarm_Properties, and its
 * approved values are saved to the selection_info preferences under keys ending in code. Setting
 * the alarm computes the wait until the picked time, shows it in a toast, and returns position,
 * target hour and minute and mode to the caller. When the "statue" extra is true it first asks for
 * confirmation and updates Alarm_Organization.
 */
package com.altelor.adam.anti_sleep;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Calendar;

public class Main2Activity extends Activity
{
    AlertDialog alertDialog;
    /**
     * Name of the preferences file holding per-alarm entries keyed by a field name plus code, such
     * as "name3" or "volume3".
     */
    public static final String name_selection_info = "selection_info";
    SharedPreferences selection_info;
    SharedPreferences.Editor selection_info_editor;
    public static final String type_A = "Audio";
    public static final String type_V = "Video";
    public static final String type_D = "Default";
    public static final String volume = "volume";
    Context context = this;
    Activity activity = this;
    int code;
    /**
     * mode true means the 12-hour picker. statue comes from the "statue" extra and decides whether
     * saving asks for confirmation first.
     */
    boolean mode, statue;
    Button button_ok, button_cancel, button_select_waker;
    int current_hour, current_minute, current_second, target_hour, target_minute, difference_hour, difference_minute;
    long time_difference;
    String toast_text;
    TimePicker timePicker;
    Switch aSwitch;
    AdView adView;
    boolean permission_state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);

        code = getIntent().getIntExtra("code", 0);
        statue = getIntent().getBooleanExtra("statue", false);

        button_ok = findViewById(R.id.button_set);
        button_cancel = findViewById(R.id.button_cancel);
        button_select_waker = findViewById(R.id.changeproperties);
        timePicker = findViewById(R.id.time_picker);
        aSwitch = findViewById(R.id.mode_stwitch);
        mode = getIntent().getBooleanExtra("mode", true);
        adView = findViewById(R.id.adview);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        aSwitch.setChecked(mode);
        // The picker shows 24-hour time when mode is false, matching the switch listener below.
        timePicker.setIs24HourView(!mode);

        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked)
                {
                    timePicker.setIs24HourView(false);
                    mode = true;
                }

                else
                {
                    timePicker.setIs24HourView(true);
                    mode = false;
                }
            }
        });

        selection_info = getSharedPreferences(name_selection_info, MODE_PRIVATE);

        button_ok.setOnClickListener(setAlarm);

        button_cancel.setOnClickListener(cancel);

        button_select_waker.setOnClickListener(selectWaker);

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Any cancelled result, whatever its request code, shows the no-changes toast.
        if(resultCode == RESULT_CANCELED)
        {
            Toast canceled_toast = Toast.makeText(context, context.getString(R.string.nochangments), Toast.LENGTH_SHORT);
            canceled_toast.show();
        }

        if(requestCode == 10 && resultCode == RESULT_OK)
        {
            String key;
            selection_info_editor = selection_info.edit();

            // Each value is stored under its field name followed by code, so each alarm slot keeps
            // its own waker.
            key = "name" + String.valueOf(code);
            selection_info_editor.putString(key, data.getStringExtra("name"));

            key = "path" + String.valueOf(code);
            selection_info_editor.putString(key, data.getStringExtra("path"));

            key = "type" + String.valueOf(code);
            selection_info_editor.putString(key, data.getStringExtra("type"));

            key = "volume" + String.valueOf(code);
            // The 0.3 fallback is also the lowest volume the properties screen produces.
            selection_info_editor.putFloat(key, data.getFloatExtra("volume", 0.3f));
            selection_info_editor.apply();

            // The permission flag has no code suffix, so one value is shared by all slots.
            selection_info_editor.putBoolean("permission", data.getBooleanExtra("permission", false));
            selection_info_editor.apply();
        }
    }

    View.OnClickListener setAlarm = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            // When statue is true the user must confirm before the existing alarm is replaced.
            // Otherwise the time is taken and the result returned at once.
            if( statue )
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setCancelable(false);
                alertDialogBuilder.setMessage(context.getResources().getString(R.string.changealarmquestion));

                alertDialogBuilder.setPositiveButton("ok", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        Alarm_Organization alarm_organization = new Alarm_Organization(context);
                        // The alarm's rank decides how it leaves Alarm_Organization: rank 1 calls
                        // clearTop with the type stored for the code at position 2, and any other
                        // rank calls remove(rank).
                        int rank = alarm_organization.detectRank(code, 1);
                        int secondCode;
                        if(rank == 1)
                        {
                            secondCode = alarm_organization.getPosition(2);
                            alarm_organization.clearTop(selection_info.getString("type" + String.valueOf(secondCode), "Default"));
                        }
                        else
                        {
                            alarm_organization.remove(rank);
                        }

                        // setTime must run before add so that target_hour and target_minute hold
                        // the picked time.
                        setTime();
                        alarm_organization.changeState(code, false);
                        // The code is switched off, re-added with the new time and its stored type
                        // ("Default" when none), then switched on again.
                        alarm_organization.add(target_hour, target_minute, 0, selection_info.getString("type" + String.valueOf(code), "Default"), code, 1, target_hour, target_minute);
                        alarm_organization.changeState(code, true);

                        alertDialog.dismiss();

                        setOk();
                        }

                });

                alertDialogBuilder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        setCancel();
                    }
                });

                alertDialog = alertDialogBuilder.create();
                alertDialog.show();


            }

            else
            {
                setTime();
                setOk();
            }
        }
    };

    View.OnClickListener cancel = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            setCancel();
        }
    };

    private void setOk()
    {
        Intent setResult = new Intent();
        // position is code without its sign, for example -3 gives 3.
        setResult.putExtra("position", Math.abs(code));
        setResult.putExtra("time", time_difference);
        setResult.putExtra("time_hour", target_hour);
        setResult.putExtra("time_minute", target_minute);
        // mode carries the switch state back to the caller.
        setResult.putExtra("mode", mode);

        setResult(RESULT_OK, setResult);
        activity.finish();
    }

    /**
     * Reads the current hour and minute and the picker's target, splits the wait into
     * difference_hour and difference_minute, and shows it in a toast. The target is always taken
     * as its next occurrence, at most 24 hours ahead.
     */
    private void setTime()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        current_hour = calendar.get(Calendar.HOUR_OF_DAY);
        current_minute = calendar.get(Calendar.MINUTE);
        current_second = calendar.get(Calendar.SECOND);
        target_hour = timePicker.getCurrentHour();
        target_minute = timePicker.getCurrentMinute();

        // A later hour means today. From 09:40 to 11:15 the hour gap is 2, but 15 < 40, so minutes
        // become 20 + 15 = 35 and hours drop to 1, giving 1 h 35 min.
        if(target_hour > current_hour )
        {
            difference_hour = target_hour - current_hour;

            if( target_minute >= current_minute )
            {
                difference_minute = target_minute - current_minute;
            }

            else
            {
                difference_minute = (60 - current_minute) + target_minute ;

                if(difference_hour == 0)
                {
                    difference_hour = 23;
                }

                else
                {
                    difference_hour = difference_hour - 1;
                }
            }
        }

        // An earlier hour means tomorrow. From 22:50 to 07:10 hours are 2 + 7 = 9; then 10 < 50
        // gives minutes 10 + 10 = 20 and hours 8.
        if(target_hour < current_hour)
        {
            difference_hour = ( 24 - current_hour ) + target_hour;

            if ( target_minute >= current_minute )
            {
                difference_minute = target_minute - current_minute;
            }

            else
            {
                difference_minute = (60 - current_minute) + target_minute ;
                difference_hour = difference_hour - 1;
            }
        }

        if(target_hour == current_hour)
        {
            // The same hour and minute counts as a full day ahead, 24 h 0 min.
            if( target_minute == current_minute )
            {
                difference_minute = 0;
                difference_hour = 24;
            }
            if( target_minute > current_minute )
            {
                difference_hour = 0;
                difference_minute = target_minute - current_minute;
            }
            // An earlier minute in the same hour wraps round: from 14:30 to 14:05 gives 23 h and
            // 30 + 5 = 35 min.
            if( target_minute < current_minute )
            {
                difference_hour = 23;
                difference_minute = (60 - current_minute) + target_minute ;
            }

        }

        // The toast drops whichever part is zero. 0 h 25 min names only minutes, 24 h 0 min names
        // only hours, and anything else names both.
        if(difference_hour == 0)
        {
            toast_text = context.getString(R.string.alarmin)
                    + " "
                    + String.valueOf(difference_minute)
                    + " "
                    + context.getString(R.string.minute)
                    + " "
                    + context.getString(R.string.pt);
        }

        else if(difference_minute == 0)
        {
            toast_text = context.getString(R.string.alarmin)
                    + " "
                    + String.valueOf(difference_hour)
                    + " "
                    + context.getString(R.string.hour)
                    + " "
                    + context.getString(R.string.pt);
        }

        else
        {
            toast_text =  context.getString(R.string.alarmin)
                    + " "
                    + String.valueOf(difference_hour)
                    + " "
                    + context.getString(R.string.hour)
                    + " "
                    + String.valueOf(difference_minute)
                    + " "
                    + context.getString(R.string.minute)
                    + context.getString(R.string.pt);
        }

        Toast toast = Toast.makeText(context, toast_text, Toast.LENGTH_LONG);
        toast.show();

    }

    private void setCancel()
    {
        setResult(RESULT_CANCELED);
        activity.finish();
    }

    View.OnClickListener selectWaker = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent call_Change_Alarm = new Intent(activity, Change_Alarm_Properties.class );
            // Falls back to "Default 01" and "Default" when this code has no saved name or type.
            call_Change_Alarm.putExtra("name", selection_info.getString("name" + String.valueOf(code), "Default 01"));
            call_Change_Alarm.putExtra("type", selection_info.getString("type" + String.valueOf(code), "Default"));
            permission_state = selection_info.getBoolean("permission", false);
            call_Change_Alarm.putExtra("permission", permission_state);
            // Request code 10 sends the reply to the branch in onActivityResult that saves it
            // under this code.
            startActivityForResult(call_Change_Alarm, 10);
        }
    };
}
