/*
 * Shows the stored alarms as list rows and lets a checkbox on each row turn its alarm on or off.
 * Five SharedPreferences stores hold the data, each keyed "key1", "key2" and so on by 1-based list
 * slot. The constructor copies every stored name, status, hour and minute into 1-based arrays
 * once, and getView only reads those arrays and the mode flag. Toggling a checkbox goes through
 * Alarm_Organization. Checking queues the slot with phase 1 and sets its state flag, while
 * unchecking finds its rank and drops it with clearTop or remove, and either way the cached status
 * is written back to the statues store. The recuperation field carries word from the listener to
 * the next getView so that a row just toggled is not reset from the cache.
 */
package com.altelor.adam.anti_sleep;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Names and times are read only in the constructor, so later edits to the stores show only after a
 * new adapter is built; only the statues array is updated in place, by the checkbox listener.
 */
public class Alarm_List_Adapter extends BaseAdapter {

    Context context;
    LayoutInflater layoutInflater;
    SharedPreferences counts;
    SharedPreferences alarm_names;
    SharedPreferences alarm_statues;
    SharedPreferences alarm_times_hours;
    SharedPreferences alarm_times_minutes;
    SharedPreferences selection_info;
    TextView alarm_name;
    TextView alarm_time;
    String time;
    /**
     * Number of rows, read from "number_elements" in counts; slots 1 to count of the arrays hold
     * data and slot 0 is never filled, so at most 999 rows fit.
     */
    int count;
    CheckBox checkBox_enable;
    AlarmManager alarmManager;
    String am;
    String pm;
    SharedPreferences.Editor statues_editor;
    /**
     * Slot number (position + 1) of the row whose checkbox was just toggled, or 0; getView sets it
     * back to 0 after each bind.
     */
    int recuperation = 0;
    ListView listView;
    String[] names = new String[1000];
    int[] times_minutes = new int[1000];
    int[] times_hours = new int[1000];
    boolean[] statues = new boolean[1000];
    Intent intent;
    /**
     * True means 12-hour display with am or pm; read from the "mode" key of the hours store, with
     * true as the default.
     */
    boolean mode;

    public Alarm_List_Adapter(Context context, SharedPreferences selection_info, ListView listView, SharedPreferences alarm_names, SharedPreferences alarm_statues, SharedPreferences alarm_times_hours, SharedPreferences alarm_times_minutes, SharedPreferences counts, LayoutInflater layoutInflater) {
        this.context = context;
        this.selection_info = selection_info;
        this.alarm_names = alarm_names;
        this.listView=listView;
        this.alarm_statues = alarm_statues;
        this.alarm_times_hours = alarm_times_hours;
        this.alarm_times_minutes = alarm_times_minutes;
        this.counts = counts;
        this.layoutInflater = layoutInflater;
        count = counts.getInt("number_elements", 0);
        mode = alarm_times_hours.getBoolean("mode", true);

        // Store key "keyN" belongs to list position N-1, so position 0 reads "key1" into slot 1;
        // missing keys give the name "Alarm", status off and time 08:00.
        for(int i=0;i<count;i++) {
            String variable_name="key"+String.valueOf(i+1);
            names[i+1] = alarm_names.getString(variable_name, "Alarm");
            statues[i+1] = alarm_statues.getBoolean(variable_name, false);
            times_hours[i+1] = alarm_times_hours.getInt(variable_name, 8);
            times_minutes[i+1] = alarm_times_minutes.getInt(variable_name, 0);
            // am and pm are read inside the loop, so they stay null when count is 0; in that case
            // getCount reports no rows and getView never uses them.
            am = context.getResources().getString(R.string.am);
            pm = context.getResources().getString(R.string.pm);
        }

    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int i) {
        // Rows are not exposed as items, so callers get null here and id 0 below.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        final RelativeLayout layout;

        // A recycled row is reused when one is given, and its child views are looked up again each
        // time because the fields only hold the row bound last.
        if (convertView == null) {
            layout = (RelativeLayout) layoutInflater.inflate(R.layout.alarm_list_layout, parent, false);
        } else {
            layout = (RelativeLayout) convertView;
        }

        alarm_name = layout.findViewById(R.id.alarm_name);
        alarm_time = layout.findViewById(R.id.alarm_time);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        checkBox_enable = layout.findViewById(R.id.ckeckbox_enable);

        // Example: "Wake up early" (13 chars) keeps chars 0 to 7 at normal size and shows chars 8
        // to 12 at one tenth size; names of 8 chars or fewer get no span.
        SpannableString first_string = new SpannableString(names[position + 1]);
        int name_length = names[position + 1].length();
        if (name_length > 8) {  //if the alarm name is more than 8 characters,it gets smaller for the design
            float proportion = 0.1f;
            first_string.setSpan(new RelativeSizeSpan(proportion), 8, name_length, 0);
        }
        alarm_name.setText(first_string);

        String temp_hours;
        String temp_minutes;
        // Example outputs: 7 gives "07". In 12-hour mode, 15 gives "03" and 22 gives "10". 12
        // stays "12", and 0 shows as "12" (24-hour mode: "00").
        if (mode && times_hours[position + 1] == 0) {
            temp_hours = "12";
        } else if (times_hours[position + 1] < 10) {
            temp_hours = "0" + String.valueOf(times_hours[position + 1]);

            // setting format of the time: 01:00 for example , so if the hours value is like 1 it will become 01
        } else if (mode && times_hours[position + 1] > 12)   //convert the time to 12hours format
        {
            if (times_hours[position + 1] - 12 < 10) {
                temp_hours = "0" + String.valueOf(times_hours[position + 1] - 12);

            } else {
                temp_hours = String.valueOf(times_hours[position + 1] - 12);
            }
        } else  //hours shown as stored
        {
            temp_hours = String.valueOf(times_hours[position + 1]);
        }

        // Minutes below 10 get a leading zero, so 5 becomes "05".
        if (times_minutes[position + 1] < 10) {
            temp_minutes = "0" + String.valueOf(times_minutes[position + 1]);
        } else {
            temp_minutes = String.valueOf(times_minutes[position + 1]);
        }

        // Hours 12 to 23 take the pm string, so 12:30 reads "12:30" plus pm and 00:15 reads
        // "12:15" plus am.
        if (mode) {  //if it's in 12hours format
            if (times_hours[position + 1] > 11) {
                time = temp_hours + ':' + temp_minutes + ' ' + pm;
            } else {
                time = temp_hours + ':' + temp_minutes + ' ' + am;
            }
        } else {
            time = temp_hours + ':' + temp_minutes;
        }
        alarm_time.setText(time);

        // A new listener replaces any earlier one on a recycled checkbox, so it always captures
        // this row's position and layout; because it is attached before setChecked below, a change
        // made by that call also runs through it.
        checkBox_enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Keeps the callback from touching slots beyond the current count.
                if (position + 1 <= count) {
                    // This tells the next getView call to skip reapplying the cached status once,
                    // only if it binds this same slot again.
                    recuperation=position + 1;
                    // A new Alarm_Organization is built for each toggle so that it loads the queue
                    // as it is stored at that moment.
                    Alarm_Organization alarm_organization = new Alarm_Organization(context);
                    if (isChecked) {
                        statues[position + 1] = true;

                        if (!alarm_organization.getState(position + 1)) {    //this alarm is not activated yet
                            String type_key = "type" + String.valueOf(position + 1);
                            String ringtone_type = selection_info.getString(type_key, "Default");
                            // Trigger time and alarm time are both the list time, with seconds 0
                            // and phase 1; detectRank later finds the entry by this slot and phase
                            // 1.
                            alarm_organization.add(times_hours[position + 1], times_minutes[position + 1], 0, ringtone_type, position + 1, 1, times_hours[position + 1], times_minutes[position + 1]);
                            alarm_organization.changeState(position + 1, true);
                        }

                        Resources resources = context.getResources();
                        layout.setBackgroundDrawable(resources.getDrawable(R.drawable.background));
                    } else {
                        int counting_rank;
                        // When the slot is not active in Alarm_Organization, nothing is dequeued
                        // and the cached status keeps its previous value, which is then written
                        // back below.
                        if (alarm_organization.getState(position + 1)) {
                            String type_key = "type" + String.valueOf(position + 1);
                            String ringtone_type = selection_info.getString(type_key, "Default");
                            counting_rank = alarm_organization.detectRank(position + 1, 1);
                            // Rank 1 is the entry handed to AlarmManager, so clearTop is needed to
                            // cancel it and schedule the next one; remove only edits the queue.
                            if (counting_rank == 1) {
                                alarm_organization.clearTop(ringtone_type);
                            } else {
                                alarm_organization.remove(counting_rank);
                            }
                            alarm_organization.changeState(position + 1, false);
                            layout.setBackgroundColor(Color.TRANSPARENT);
                            statues[position + 1] = false;
                        }
                    }
                    // This is written in both branches, whether or not an entry was queued or removed.
                    statues_editor = alarm_statues.edit();
                    statues_editor.putBoolean("key" + String.valueOf(position + 1), statues[position + 1]);
                    statues_editor.apply();
                }
            }
        });

        // Skipped once for the row just toggled, so its checkbox and background keep the state the
        // listener set.
        if(recuperation != position + 1) {
            if (statues[position + 1]) {

                checkBox_enable.setChecked(true);
                layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.background));


            } else {
                layout.setBackgroundColor(Color.TRANSPARENT);
                checkBox_enable.setChecked(false);

            }
        }
        recuperation = 0;


        return layout;
    }

}
