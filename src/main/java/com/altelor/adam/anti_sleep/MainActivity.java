/*
 * Lists the saved alarms and keeps their stored data in step when alarms are added, edited or
 * deleted. Each alarm lives under "key" plus its 1-based position in separate name, hour, minute
 * and state preference files, with sound settings in selection_info under "name", "type", "path"
 * and "volume" plus the position. The total is kept under number_elements in counts. getData
 * reloads all of this, and the list adapter is rebuilt from the preferences after each change and
 * on every resume. Editing goes through Main2Activity with the position as request code, and
 * deleting shifts every later alarm down one slot so positions stay contiguous.
 */
package com.altelor.adam.anti_sleep;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends Activity {

    RelativeLayout main_layout;
    LayoutInflater layoutInflater;
    private ListView alarmlist;
    Button add_alarm_button;
    Context main_activity_context = this;
    Activity activity = this;
    /**
     * number_list_elements mirrors the stored count; click_position is the 1-based position of the
     * last long-pressed row, set before its context menu opens.
     */
    int number_list_elements , click_position;
    boolean mode;


    AdView adView1;

    SharedPreferences alarm_names , alarm_statues , alarm_times_hours , alarm_times_minutes
            , selection_info , counts;


    SharedPreferences.Editor alarm_names_editor , alarm_statues_editor , alarm_times_hours_editor ,
    alarm_times_minutes_editor , counts_editor , time_left_editor;

    /**
     * Preference file names; the hours file also stores the global 12-hour "mode" flag.
     */
    public final static  String name_names = "alarm_names" , name_statues = "alarm_statues"
            , name_times_hours = "alarm_times_hours" , name_times_minutes = "alarm_times_minutes";

    public final static  String name_number_elements = "number_elements";

    public final static  String  name_counts = "counts";

    /**
     * Item ids added in onCreateContextMenu and matched in onContextItemSelected.
     */
    public final static int modify_id = 1 , delete_id = 2;

    /**
     * getData writes indexes 0 through the stored count, so the count must stay below 1000.
     */
    String [] names = new String[1000];
    int [] times_minutes = new int[1000];
    int [] times_hours = new int[1000];
    boolean [] statues = new boolean[1000];

    InterstitialAd interstitialAd;


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 22 is the storage request made in onCreate; only a grant sets the flag, so
        // after a denial the request is made again on the next launch.
        if (requestCode == 22 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            SharedPreferences.Editor selection_info_editor = selection_info.edit();
            selection_info_editor.putBoolean("permission", true);
            selection_info_editor.apply() ;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        alarmlist = findViewById(R.id.alarmlist);
        add_alarm_button = findViewById(R.id.add_alarm_button);
        main_layout = findViewById(R.id.main_layout);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        adView1 = findViewById(R.id.adview1);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView1.loadAd(adRequest);

        layoutInflater = LayoutInflater.from(main_activity_context);

        selection_info = getSharedPreferences("selection_info", MODE_PRIVATE);

        // The runtime request runs only on Android 6 and later, with a toast shown alongside the
        // system prompt; on earlier versions nothing is asked and the flag stays false.
        if ( !selection_info.getBoolean("permission", false)) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                String[] permission = {android.Manifest.permission.READ_EXTERNAL_STORAGE};
                requestPermissions(permission, 22);


                Toast toast = Toast.makeText(main_activity_context, main_activity_context.getResources().getString(R.string.general_permission_request), Toast.LENGTH_LONG);
                toast.show();
            }
        }

        add_alarm_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads first so the dialog receives the current count and names.
                getData();

                Choose_Alarm_Name_Dialog dialog = new Choose_Alarm_Name_Dialog(selection_info,layoutInflater, alarmlist, add_alarm_button
                        , main_activity_context, alarm_names, alarm_names_editor, counts_editor ,counts, number_list_elements
                        , names, alarm_times_hours, alarm_times_minutes, alarm_statues);
                dialog.show();
            }
        });

        getData();

        // An empty list gets no adapter here; onResume, which follows onCreate, sets one in any
        // case.
        if (number_list_elements > 0) {

            alarmlist.setAdapter(new Alarm_List_Adapter(main_activity_context, selection_info, alarmlist,
                     alarm_names, alarm_statues, alarm_times_hours, alarm_times_minutes, counts, layoutInflater));
        }

        alarmlist.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // List rows start at 0 and stored keys at 1, so row 0 is alarm 1. Returning false
                // lets the long press go on to open the context menu registered below.
                click_position = position+1;

                return false;
            }
        });

        registerForContextMenu(alarmlist);

        alarmlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Passes the clock mode, the 1-based alarm code and its current state; the same
                // code is the request code.
                Intent intent = new Intent(MainActivity.this, Main2Activity.class);
                intent.putExtra("mode" , alarm_times_hours.getBoolean("mode" , true));
                intent.putExtra("code" , position+1);
                boolean statue =  alarm_statues.getBoolean("key"+String.valueOf(position+1) , false);

                intent.putExtra("statue" , statue);

                startActivityForResult(intent, position+1);
            }
        });


    }

    /**
     * Refreshes every preference handle and the clock mode, then copies each entry into the arrays
     * from index 0 up to the count; missing keys read as "Alarm", 8:00 and off.
     */
    private void getData() {
        alarm_names = getSharedPreferences(name_names, MODE_PRIVATE);
        alarm_times_minutes = getSharedPreferences(name_times_minutes, MODE_PRIVATE);
        alarm_times_hours = getSharedPreferences(name_times_hours, MODE_PRIVATE);
        alarm_statues = getSharedPreferences(name_statues, MODE_PRIVATE);
        counts = getSharedPreferences(name_counts, MODE_PRIVATE);
        mode = alarm_times_hours.getBoolean("mode" , true);
        number_list_elements = counts.getInt(name_number_elements, 0);
        if (number_list_elements > 0) {
            for (int i = 0; i <= number_list_elements; i++) {

                String key = "key" + String.valueOf(i);

                names[i] = alarm_names.getString(key, "Alarm");
                times_minutes[i] = alarm_times_minutes.getInt(key , 0);
                times_hours[i] = alarm_times_hours.getInt(key , 8);
                statues[i] = alarm_statues.getBoolean(key , false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();


        getData();
            // Rebuilt on each return to this screen so changes made elsewhere show.
            alarmlist.setAdapter(new Alarm_List_Adapter(main_activity_context, selection_info, alarmlist,
                    alarm_names, alarm_statues, alarm_times_hours, alarm_times_minutes, counts, layoutInflater));


    }

    @Override
    public void registerForContextMenu(View view) {
        super.registerForContextMenu(view);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.add(0,modify_id,0,main_activity_context.getResources().getString(R.string.modify));
        menu.add(0,delete_id,0,main_activity_context.getResources().getString(R.string.delete));

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {



        switch (item.getItemId()){

            // Modify uses click_position and the mode read by the last getData.
            case modify_id:
                Intent intent = new Intent(MainActivity.this, Main2Activity.class);
                intent.putExtra("code" , click_position);
                intent.putExtra("mode" , mode);
                intent.putExtra("statue" , alarm_statues.getBoolean("key"+String.valueOf(click_position) , false));
                startActivityForResult(intent , click_position);
                break;

            // Delete drops the alarm from Alarm_Organization's order if it is enabled, calls
            // codeCorrector with its position, then shifts the stored data of later alarms down
            // one slot.
            case delete_id:
                alarm_names = getSharedPreferences(name_names, MODE_PRIVATE);
                alarm_times_minutes = getSharedPreferences(name_times_minutes, MODE_PRIVATE);
                alarm_times_hours = getSharedPreferences(name_times_hours, MODE_PRIVATE);
                alarm_statues = getSharedPreferences(name_statues, MODE_PRIVATE);
                counts = getSharedPreferences(name_counts, MODE_PRIVATE);
                SharedPreferences selection_info = getSharedPreferences("selection_info", MODE_PRIVATE);
                String key = "key" + String.valueOf(click_position) ;

                Alarm_Organization alarm_organization = new Alarm_Organization(main_activity_context);
                boolean statue = alarm_statues.getBoolean("key"+String.valueOf(click_position) , false);
                // For an enabled alarm detectRank gives its place in the order; at rank 1 clearTop
                // is called with the second entry's type, otherwise remove drops that rank.
                if ( statue) {
                    int rank = alarm_organization.detectRank(click_position, 1);
                    if (rank == 1) {
                        alarm_organization.clearTop(selection_info.getString("type"+ String.valueOf(alarm_organization.getPosition(2)) ,"Default"));
                    }else {
                        alarm_organization.remove(rank);
                    }
                }

                alarm_organization.codeCorrector(click_position);

                SharedPreferences.Editor selection_info_editor = selection_info.edit();
                alarm_names_editor = alarm_names.edit();
                alarm_times_hours_editor = alarm_times_hours.edit();
                alarm_statues_editor = alarm_statues.edit();
                alarm_times_minutes_editor = alarm_times_minutes.edit();

                // New count after the deletion. With 4 alarms and alarm 2 deleted it is 3: the
                // loop copies 3 into 2 and 4 into 3, and key4 is removed below.
                number_list_elements = counts.getInt("number_elements", 0) - 1;

                for (int j = click_position; j <= number_list_elements; j++) {

                    String key_past = "key" + String.valueOf(j);
                    String key_next = "key" + String.valueOf(j + 1);

                    alarm_names_editor.putString(key_past, alarm_names.getString(key_next, "Alarm"));
                    alarm_times_hours_editor.putInt(key_past, alarm_times_hours.getInt(key_next, 8));
                    alarm_times_minutes_editor.putInt(key_past, alarm_times_minutes.getInt(key_next, 0));
                    alarm_statues_editor.putBoolean(key_past, alarm_statues.getBoolean(key_next, false));

                    // Sound settings move with the alarm; missing ones fall back to "Default 01",
                    // "Default", "0" and 0.65.
                    selection_info_editor.putString("name"+String.valueOf(j), selection_info.getString("name"+String.valueOf(j+1),"Default 01"));
                    selection_info_editor.putString("type"+String.valueOf(j), selection_info.getString("type"+String.valueOf(j+1),"Default"));
                    selection_info_editor.putString("path"+String.valueOf(j), selection_info.getString("path"+String.valueOf(j+1),"0"));
                    selection_info_editor.putFloat("volume"+String.valueOf(j), selection_info.getFloat("volume"+String.valueOf(j+1),0.65f));

                    // The Alarm_Organization state moves down too, and the freed last slot is set
                    // to false after the loop.
                    alarm_organization.changeState(j , alarm_organization.getState(j+1));

                    alarm_names_editor.apply();
                    alarm_times_hours_editor.apply();
                    alarm_times_minutes_editor.apply();
                    alarm_statues_editor.apply();

                    selection_info_editor.apply();

                }


                alarm_organization.changeState(number_list_elements+1 , false);

                // Clears the last slot, now copied into the one before it, in the four per-alarm
                // files.
                alarm_names_editor.remove("key" + String.valueOf(number_list_elements + 1));
                alarm_times_hours_editor.remove("key" + String.valueOf(number_list_elements + 1));
                alarm_statues_editor.remove("key" + String.valueOf(number_list_elements + 1));
                alarm_times_minutes_editor.remove("key" + String.valueOf(number_list_elements + 1));

                alarm_names_editor.apply();
                alarm_times_hours_editor.apply();
                alarm_times_minutes_editor.apply();
                alarm_statues_editor.apply();

                // The count is stored after the shift, so the adapter rebuilt below sees the
                // shorter list.
                counts_editor = counts.edit();
                counts_editor.putInt("number_elements", number_list_elements);
                counts_editor.apply();

                alarmlist.setAdapter(new Alarm_List_Adapter(main_activity_context, selection_info, alarmlist,
                        alarm_names, alarm_statues, alarm_times_hours, alarm_times_minutes, counts, layoutInflater));

                break;
        }

        return super.onContextItemSelected(item);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Main2Activity returns the position it edited; a missing extra gives -1 and so the key
        // "key-1". Saving always switches the alarm on.
        if (resultCode == RESULT_OK){

            String key = "key" + String.valueOf(data.getIntExtra("position", -1));

            alarm_times_hours = getSharedPreferences(name_times_hours, MODE_PRIVATE);
            alarm_times_minutes = getSharedPreferences(name_times_minutes, MODE_PRIVATE);
            alarm_statues = getSharedPreferences(name_statues, MODE_PRIVATE);
            alarm_times_hours_editor = alarm_times_hours.edit();
            alarm_times_hours_editor.putInt(key,data.getIntExtra("time_hour", 8));
            // The clock mode is global and sits in the hours file beside the per-alarm keys.
            alarm_times_hours_editor.putBoolean("mode" , data.getBooleanExtra("mode" , true));

            alarm_times_hours_editor.apply();

            alarm_times_minutes_editor = alarm_times_minutes.edit();
            alarm_times_minutes_editor.putInt(key,data.getIntExtra("time_minute", 0));

            alarm_times_minutes_editor.apply();

            alarm_statues_editor = alarm_statues.edit();
            alarm_statues_editor.putBoolean(key , true);

            alarm_statues_editor.apply();

                alarmlist.setAdapter(new Alarm_List_Adapter(main_activity_context, selection_info, alarmlist,
                        alarm_names, alarm_statues, alarm_times_hours, alarm_times_minutes, counts, layoutInflater));

        }

        // A cancelled edit changes nothing and only shows a toast.
        if (resultCode == RESULT_CANCELED){

            Toast toast = Toast.makeText(main_activity_context, main_activity_context.getString(R.string.nochangments), Toast.LENGTH_SHORT);
            toast.show();

        }

        //add ad
        interstitialAd = new InterstitialAd(main_activity_context);
        // An interstitial is requested after every result, whatever its code, and shown only if it
        // already reports loaded at this point.
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        if (interstitialAd.isLoaded()){
            interstitialAd.show();
        }



    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // Back finishes the activity. Other keys, such as volume, get their usual handling.
            activity.finish();
            return  true;
        }

        return  super.onKeyDown(keyCode, event);
    }




}
