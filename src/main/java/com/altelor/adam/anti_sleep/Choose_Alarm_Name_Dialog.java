/*
 * Dialog that asks for a new alarm name and adds it to storage the caller owns. All preferences,
 * the list, the count button and the names array are passed in and only referenced here. On OK the
 * count rises by one and is saved as "number_elements". The name goes into names and into
 * alarm_names under "key" plus the new count. The button then shows the count and the list gets a
 * new Alarm_List_Adapter before the dialog closes.
 */
package com.altelor.adam.anti_sleep;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

public class Choose_Alarm_Name_Dialog extends Dialog
{

    SharedPreferences.Editor alarm_names_editor, counts_editor;
    SharedPreferences alarm_names, counts, times_hours, times_minutes, statues, selection_info;

    Context context;
    Button button_ok, button_cancel;
    EditText editText;
    Button button;
    ListView listView;
    String[] names;

    /**
     * Number of stored alarms as given by the caller; each OK raises it by one.
     */
    int count;
    LayoutInflater layoutInflater;

    public Choose_Alarm_Name_Dialog
            (
                    SharedPreferences selection_info,
                    LayoutInflater layoutInflater,
                    ListView listView,
                    Button button,
                    Context context,
                    SharedPreferences alarm_names,
                    SharedPreferences.Editor alarm_names_editor,
                    SharedPreferences.Editor counts_editor,
                    SharedPreferences counts,
                    int count,
                    String[] names,
                    SharedPreferences times_hours,
                    SharedPreferences times_minutes,
                    SharedPreferences statues
            )
    {
        super(context);
        this.context = context;
        this.alarm_names = alarm_names;
        this.alarm_names_editor = alarm_names_editor;
        this.counts_editor = counts_editor;
        this.counts = counts;
        this.count = count;
        this.button = button;
        this.names = names;
        this.times_hours = times_hours;
        this.times_minutes = times_minutes;
        this.statues = statues;
        this.listView = listView;
        this.layoutInflater = layoutInflater;
        this.selection_info = selection_info;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_alarm_name_dialog);
        setTitle(context.getResources().getString(R.string.choosename));

        button_ok = findViewById(R.id.button_ok);
        button_cancel = findViewById(R.id.button_cancel);
        editText = findViewById(R.id.edittext);

        button_ok.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raising count first makes it the new alarm's index: with count 2 the name goes
                // to names[3] and to key "key3".
                count = count + 1;
                counts_editor = counts.edit();
                counts_editor.putInt("number_elements", count);
                counts_editor.apply();
                names[count] = editText.getText().toString();
                alarm_names_editor = alarm_names.edit();
                // apply updates the in-memory preferences at once, so this reads back the count
                // just written.
                String key = "key" + String.valueOf(counts.getInt("number_elements", 0));
                alarm_names_editor.putString(key, editText.getText().toString());
                alarm_names_editor.apply();
                button.setText(String.valueOf(count));
                // A fresh adapter built from the same preferences makes the list show the new
                // entry.
                listView.setAdapter( new Alarm_List_Adapter(context, selection_info, listView, alarm_names, statues, times_hours, times_minutes, counts, layoutInflater));
                dismiss();
            }
        } );

        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel leaves count, preferences and list untouched.
                dismiss();
            }
        });
    }
}
