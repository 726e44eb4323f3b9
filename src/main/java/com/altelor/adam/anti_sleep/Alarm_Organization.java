/*
 * Keeps a queue of alarm entries sorted by trigger time and stores it in the "timedifferences"
 * preferences. Each entry has rank-numbered keys (difference1, positioning1, phasing1, hour1,
 * minute1 and so on), and the store also holds the count "numberofelements" and one "state" flag
 * per list position. Each instance loads a snapshot in its constructor, edits its parallel 1-based
 * arrays and rewrites the keys after each change, so a new instance is built for each operation.
 * Only rank 1, the nearest trigger, is given to AlarmManager, through a PendingIntent with request
 * code 10 whose target activity depends on the ringtone type. add, clearTop and manageBoot
 * reschedule it, while remove, clearAll and codeCorrector do not touch AlarmManager. Callers pair
 * add with changeState(position, true) and use detectRank to find a rank before remove or
 * clearTop.
 */
package com.altelor.adam.anti_sleep;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;

public class Alarm_Organization {
    Context context;
    SharedPreferences time_differences;
    SharedPreferences.Editor time_differences_editor;
    SharedPreferences selection_info;
    AlarmManager alarmManager;
    PendingIntent pendingIntent;
    /**
     * Key prefixes: each is followed by a rank number, except state, which is followed by a list
     * position.
     */
    public static final String difference = "difference";
    Intent intent;
    public static final String state = "state";
    public static final String positioning = "positioning";
    public static final String phasing = "phasing";
    public static final String minute = "minute";
    public static final String hour = "hour";
    long[] time_differences_table = new long[1000];
    /**
     * Parallel arrays indexed by rank 1 to number_of_elements, with slot 0 unused; the same index
     * in each array describes one entry, and ranks ascend by trigger time.
     */
    int[] positions = new int[1000];
    int[] phases = new int[1000];
    int[] minutes = new int[1000];
    int[] hours = new int[1000];
    long time_difference;
    int current_minute;
    int current_hour;
    /**
     * Result holder for detectRank; it keeps its value between calls.
     */
    int rank;
    /**
     * In-memory copy of the stored count; every method that changes the queue writes it back.
     */
    int number_of_elements;
    public static final String name_number_of_elements = "numberofelements";
    public static final String name_time_differences = "timedifferences";


    /**
     * Fills ranks 1 to count from storage, and any missing key reads as 0.
     */
    public Alarm_Organization(Context context) {
        this.context = context;
        time_differences = context.getSharedPreferences(name_time_differences, Context.MODE_PRIVATE);  //storing informations of the alarms in a sharedpreferences
        number_of_elements = time_differences.getInt(name_number_of_elements, 0);  //number of scheduled alarms
        if (number_of_elements != 0) {
            for (int i = 0; i < number_of_elements; i++) {
                time_differences_table[i + 1] = time_differences.getLong(difference + String.valueOf(i + 1), 0);
                    //table containing the trigger time in milliseconds of each scheduled alarm, sorted so the closest one is on top of the list.
                positions[i + 1] = time_differences.getInt(positioning + String.valueOf(i + 1), 0);
                phases[i + 1] = time_differences.getInt(phasing + String.valueOf(i + 1), 0);
                minutes[i + 1] = time_differences.getInt(minute + String.valueOf(i + 1), 0);
                hours[i + 1] = time_differences.getInt(hour + String.valueOf(i + 1), 0);
            }
        }
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public void add(int hours, int minutes, int seconds, String type, int position, int phase, int ahour, int aminute) {
        /*
        * phase 1: entry added from the alarm list
        * phase 4: added even if the alarm of this position is already activated
        *
        * hours, minutes and seconds represent the time that the receiver have to receive the intent.
        * ahour and aminute are just the hours and minutes of the alarm, for the exemple,
        * we can have hours and minutes 00:10 while the ahour and aminute (alarm hour and alarm minute) could be 00:00.
        - these values are stored in the hour and minute tables of this class to keep in memory the values of the alarm
        in order to know the time of the alarm without opening the activity.
        *
        * */
        if (time_differences.getBoolean(state + String.valueOf(position), false) && phase != 4) {
            // An entry is skipped when its list position is already flagged active, unless phase
            // is 4; with phase 1 this prevents a second entry for the same alarm.
            return;
        }
        time_differences_editor = time_differences.edit();
        number_of_elements = number_of_elements + 1;
        // ahour and aminute go into the new last slot before sorting, so they move with their
        // entry during the swaps below.
        this.hours[number_of_elements] = ahour;
        this.minutes[number_of_elements] = aminute;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        current_hour = calendar.get(Calendar.HOUR_OF_DAY);
        current_minute = calendar.get(Calendar.MINUTE);
        // Example: at 22:30 an alarm for 07:15 becomes hour 31, and the lenient Calendar rolls
        // that into 07:15 the next day; an alarm for 22:30 at 22:30 also moves a day ahead, while
        // 22:45 stays today.
        if (hours < current_hour) {
            hours = hours + 24;
        }
        if (minutes <= current_minute && hours == current_hour) {
            hours = hours + 24;
        }
        // MILLISECOND is not set, so the milliseconds of the current time stay in the trigger.
        calendar.set(Calendar.SECOND, seconds);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.HOUR_OF_DAY, hours);

        time_difference = calendar.getTimeInMillis();
        time_differences_table[number_of_elements] = time_difference;
        positions[number_of_elements] = position;
        phases[number_of_elements] = phase;
        int temp_rank;
        int index = 1;

        long intermediate;
        int int_intermediate;
        int temp_number;
        if (number_of_elements > 1) {

            // The scan stops at the first entry that is not earlier than the new one, and it
            // always stops by the last slot because that slot is the new entry itself; on a tie
            // the new entry goes ahead of the equal time.
            while (time_differences_table[number_of_elements] > time_differences_table[index]) {
                index = index + 1;
            }
            temp_rank = index;
        } else {
            temp_rank = 1;
        }
        // Moves the new entry down from the end to temp_rank. Example: times 100, 200 and 300 plus
        // a new 250 in slot 4; the scan stops at index 3, and one swap gives 100, 200, 250, 300.
        for (temp_number = number_of_elements; temp_number > temp_rank; temp_number--) {
            intermediate = time_differences_table[temp_number - 1];
            time_differences_table[temp_number - 1] = time_differences_table[temp_number];
            time_differences_table[temp_number] = intermediate;
            int_intermediate = positions[temp_number - 1];
            positions[temp_number - 1] = positions[temp_number];
            positions[temp_number] = int_intermediate;
            int_intermediate = phases[temp_number - 1];
            phases[temp_number - 1] = phases[temp_number];
            phases[temp_number] = int_intermediate;
            int_intermediate = this.hours[temp_number - 1];
            this.hours[temp_number - 1] = this.hours[temp_number];
            this.hours[temp_number] = int_intermediate;
            int_intermediate = this.minutes[temp_number - 1];
            this.minutes[temp_number - 1] = this.minutes[temp_number];
            this.minutes[temp_number] = int_intermediate;

        }

        // Every rank is rewritten because an insertion shifts each later rank by one.
        for (int a = 0; a < number_of_elements; a++) {  //transferring all the tables to the sharedpreference for storing
            time_differences_editor.putLong(difference + String.valueOf(a + 1), time_differences_table[a + 1]);
            time_differences_editor.putInt(positioning + String.valueOf(a + 1), positions[a + 1]);
            time_differences_editor.putInt(phasing + String.valueOf(a + 1), phases[a + 1]);
            time_differences_editor.putInt(Alarm_Organization.hour + String.valueOf(a + 1), this.hours[a + 1]);
            time_differences_editor.putInt(Alarm_Organization.minute + String.valueOf(a + 1), this.minutes[a + 1]);
            time_differences_editor.apply();
        }
        time_differences_editor.putInt(name_number_of_elements, number_of_elements);
        time_differences_editor.apply();

        // Audio and Default both map to Main3Activity, and Video maps to Video_Player.
        if (type.equals("Audio") || type.equals("Default")) {
            intent = new Intent(context, Main3Activity.class);
        } else if (type.equals("Video")) {
            intent = new Intent(context, Video_Player.class);
        }
        // Request code 10 with flags 0 means a PendingIntent built for the same activity matches
        // this one, which is how a later cancel with an equal intent reaches it.
        pendingIntent = PendingIntent.getActivity(context, 10, intent, 0);

        // With one entry, that entry is the top and nothing else is queued, so it is set without
        // cancelling; when a new entry lands below rank 1, the scheduled alarm stays as it is.
        if (number_of_elements == 1) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From KitKat on, set() may be delivered late, so setExact is used there.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, time_differences_table[1], pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, time_differences_table[1], pendingIntent);
            }
        } else if (temp_rank == 1) {
            // Only a new top moves the alarm. The old top's alarm is cancelled for both target
            // activities, as it may have been set for the other one.
            alarmManager.cancel(pendingIntent);
            alarmManager.cancel(PendingIntent.getActivity(context, 10, new Intent(context, type.equals("Video") ? Main3Activity.class : Video_Player.class), 0));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, time_differences_table[1], pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, time_differences_table[1], pendingIntent);
            }
        }


    }

    /**
     * Drops the entry at rank and moves each later rank up by one without touching AlarmManager,
     * so it suits ranks above 1; rank must lie between 1 and the count. Example: with 4 entries,
     * remove(2) copies rank 3 to 2 and rank 4 to 3, rewrites ranks 1 to 3 and deletes the rank 4
     * keys.
     */
    public void remove(int rank) {  //removing
        time_differences_editor = time_differences.edit();
        number_of_elements = number_of_elements - 1;
        for (int r = rank; r <= number_of_elements; r++) {
            time_differences_table[r] = time_differences_table[r + 1];
            positions[r] = positions[r + 1];
            phases[r] = phases[r + 1];
            hours[r] = hours[r + 1];
            minutes[r] = minutes[r + 1];
        }
        time_differences_editor.putInt(name_number_of_elements, number_of_elements);
        for (int a = 0; a < number_of_elements; a++) {
            time_differences_editor.putLong(difference + String.valueOf(a + 1), time_differences_table[a + 1]);
            time_differences_editor.putInt(positioning + String.valueOf(a + 1), positions[a + 1]);
            time_differences_editor.putInt(phasing + String.valueOf(a + 1), phases[a + 1]);
            time_differences_editor.putInt(Alarm_Organization.hour + String.valueOf(a + 1), hours[a + 1]);
            time_differences_editor.putInt(Alarm_Organization.minute + String.valueOf(a + 1), minutes[a + 1]);

        }
        // After the shift, the old last rank's keys hold a copy of data that now sits one rank
        // lower, so they are deleted.
        time_differences_editor.remove(phasing + String.valueOf(number_of_elements + 1));
        time_differences_editor.remove(positioning + String.valueOf(number_of_elements + 1));
        time_differences_editor.remove(difference + String.valueOf(number_of_elements + 1));
        time_differences_editor.remove(Alarm_Organization.hour + String.valueOf(number_of_elements + 1));
        time_differences_editor.remove(Alarm_Organization.minute + String.valueOf(number_of_elements + 1));
        time_differences_editor.apply();
    }

    /**
     * Drops rank 1, moves the rest up and reschedules. type is the ringtone type of the dropped
     * entry, and the intent built from it is cancelled and then reused to set the new top, so the
     * new top fires into the activity chosen by the old entry's type.
     */
    public void clearTop(String type) {
        time_differences_editor = time_differences.edit();
        number_of_elements = number_of_elements - 1;
        for (int a = 0; a < number_of_elements; a++) {
            time_differences_table[a + 1] = time_differences_table[a + 2];
            positions[a + 1] = positions[a + 2];
            phases[a + 1] = phases[a + 2];
            minutes[a + 1] = minutes[a + 2];
            hours[a + 1] = hours[a + 2];
        }
        time_differences_editor.remove(phasing + String.valueOf(number_of_elements + 1));
        time_differences_editor.remove(positioning + String.valueOf(number_of_elements + 1));
        time_differences_editor.remove(difference + String.valueOf(number_of_elements + 1));
        time_differences_editor.remove(Alarm_Organization.hour + String.valueOf(number_of_elements + 1));
        time_differences_editor.remove(Alarm_Organization.minute + String.valueOf(number_of_elements + 1));
        time_differences_editor.putInt(name_number_of_elements, number_of_elements);
        for (int a = 0; a < number_of_elements; a++) {
            time_differences_editor.putLong(difference + String.valueOf(a + 1), time_differences_table[a + 1]);
            time_differences_editor.putInt(positioning + String.valueOf(a + 1), positions[a + 1]);
            time_differences_editor.putInt(phasing + String.valueOf(a + 1), phases[a + 1]);
            time_differences_editor.putInt(Alarm_Organization.hour + String.valueOf(a + 1), hours[a + 1]);
            time_differences_editor.putInt(Alarm_Organization.minute + String.valueOf(a + 1), minutes[a + 1]);

        }
        time_differences_editor.apply();


        if (type.equals("Audio") || type.equals("Default")) {
            intent = new Intent(context, Main3Activity.class);
        } else if (type.equals("Video")) {
            intent = new Intent(context, Video_Player.class);
        }
        pendingIntent = PendingIntent.getActivity(context, 10, intent, 0);

        // When the queue becomes empty, only the cancel below runs.
        if (number_of_elements != 0) {
            alarmManager.cancel(pendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, time_differences_table[1], pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, time_differences_table[1], pendingIntent);
            }
        }
        if (number_of_elements == 0) {
            alarmManager.cancel(pendingIntent);
        }
    }

    public int getPosition(int rank) {
        // Reads the list position stored for a rank from storage rather than from the array, and
        // gives 0 when the rank has no key.
        return time_differences.getInt(positioning + String.valueOf(rank), 0);
    }

    public int getPhase(int rank) {
        return time_differences.getInt(phasing + String.valueOf(rank), 0);
    }

    public void changeState(int position, boolean state_value) {
        time_differences_editor = time_differences.edit();
        // State flags are keyed by list position, not by rank, so they are unaffected when the
        // queue is reordered.
        time_differences_editor.putBoolean(state + String.valueOf(position), state_value);
        time_differences_editor.apply();
    }

    /**
     * Scans all ranks and keeps the last match for both position and phase; if nothing matches,
     * the earlier value of the rank field is returned, which is 0 on a new instance.
     */
    public int detectRank(int position, int phase) {
        for (int a = 0; a < number_of_elements; a++) {
            if ((positions[a + 1] == position) && (phases[a + 1] == phase)) {

                rank = a + 1;
            }
        }
        return rank;
    }

    public boolean getState(int position) {
        return time_differences.getBoolean(state + String.valueOf(position), false);
    }

    /**
     * Drops each leading entry due before one second from now, counts it as missed and turns off
     * its list status in "alarm_statues". It then schedules the new top with the activity for that
     * entry's own ringtone type, and posts a notification if any were missed. Because ranks are
     * sorted, testing only rank 1 on each pass removes exactly the past entries. Example: entries
     * at 06:00, 07:00 and 09:00 handled at 08:00 give missed = 2 and an alarm set for 09:00.
     */
    public void manageBoot() {
        int missed = 0;
        selection_info = context.getSharedPreferences("selection_info", Context.MODE_PRIVATE);

        SharedPreferences statues = context.getSharedPreferences("alarm_statues", Context.MODE_PRIVATE);
        // The one-second margin also counts an entry due within the next second as missed; once
        // the count reaches 0, the second test ends the loop.
        while ((time_differences_table[1] < (System.currentTimeMillis() + 1000)) && number_of_elements >= 1) {


                        /*
                         *the alarms which has their time lower than the current time when the phone boots will be removed from
                         *tables so they are not scheduled again.
                         *Their statue is also set to false, which deactivates the
                         * checkbox of alarmlist layout.
                         */

            if (number_of_elements >= 1) {
                missed = missed + 1;
                time_differences_editor = time_differences.edit();
                SharedPreferences.Editor statue_editor = statues.edit();
                // getPosition(1) reads storage, which still holds the entry about to be dropped
                // because the keys are rewritten only after the shift.
                statue_editor.putBoolean("key" + String.valueOf(getPosition(1)), false);
                statue_editor.apply();
                number_of_elements = number_of_elements - 1;
                for (int a = 0; a < number_of_elements; a++) {
                    time_differences_table[a + 1] = time_differences_table[a + 2];
                    positions[a + 1] = positions[a + 2];
                    phases[a + 1] = phases[a + 2];
                    hours[a + 1] = hours[a + 2];
                    minutes[a + 1] = minutes[a + 2];

                }
                time_differences_editor.remove(phasing + String.valueOf(number_of_elements + 1));
                time_differences_editor.remove(positioning + String.valueOf(number_of_elements + 1));
                time_differences_editor.remove(difference + String.valueOf(number_of_elements + 1));
                time_differences_editor.remove(Alarm_Organization.hour + String.valueOf(number_of_elements + 1));
                time_differences_editor.remove(Alarm_Organization.minute + String.valueOf(number_of_elements + 1));
                time_differences_editor.putInt(name_number_of_elements, number_of_elements);
                time_differences_editor.apply();
                for (int a = 0; a < number_of_elements; a++) {
                    time_differences_editor.putLong(difference + String.valueOf(a + 1), time_differences_table[a + 1]);
                    time_differences_editor.putInt(positioning + String.valueOf(a + 1), positions[a + 1]);
                    time_differences_editor.putInt(phasing + String.valueOf(a + 1), phases[a + 1]);
                    time_differences_editor.putInt(Alarm_Organization.hour + String.valueOf(a + 1), hours[a + 1]);
                    time_differences_editor.putInt(Alarm_Organization.minute + String.valueOf(a + 1), minutes[a + 1]);
                    time_differences_editor.apply();
                }
                time_differences_editor.apply();

            }
        }
        if (number_of_elements != 0) {


            // The keys have been rewritten by now, so getPosition(1) names the new top.
            String type_key = "type" + String.valueOf(getPosition(1));
            String ringtone_type = selection_info.getString(type_key, "Default");
            if (ringtone_type.equals("Audio") || ringtone_type.equals("Default")) {
                intent = new Intent(context, Main3Activity.class);
            } else if (ringtone_type.equals("Video")) {
                intent = new Intent(context, Video_Player.class);
            }
            pendingIntent = PendingIntent.getActivity(context, 10, intent, 0);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, time_differences_table[1], pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, time_differences_table[1], pendingIntent);
            }
        }//notification to tell that u missed alarm
        if (missed > 0) {
            // The text is the umissed string, then the count, then the alarm string, joined with
            // no added spaces.
            NotificationCompat.Builder mBuilder = new android.support.v7.app.NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.reveil)
                    .setContentTitle(context.getResources().getString(R.string.missed))
                    .setContentText(context.getResources().getString(R.string.umissed) + String.valueOf(missed) + context.getResources().getString(R.string.alarm));


            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            final int mId = 159357; /*constant id so that the same notification is updated
                                            instead of creating a new one*/
            mNotificationManager.notify(mId, mBuilder.build());
        }


    }

    /**
     * Lowers by one each stored position that is above the given one. Example: stored positions 3,
     * 1 and 5 with codeCorrector(2) become 2, 1 and 4. Only the positioning keys change; this
     * instance's positions array keeps the old numbers, so a new instance is needed to see the new
     * ones.
     */
    public void codeCorrector(int position) {
        time_differences_editor = time_differences.edit();
        for (int i = 0; i < number_of_elements; i++) {
            if (getPosition(i + 1) > position) {

                time_differences_editor.putInt(positioning + String.valueOf(i + 1), (time_differences.getInt(positioning + String.valueOf(i + 1), 0) - 1));
                time_differences_editor.apply();

            }
        }

    }

    /**
     * Returns the stored alarm minute (aminute) of rank 1, the nearest entry, not its trigger
     * minute.
     */
    public int getMinute() {
        return time_differences.getInt(minute + String.valueOf(1), 8);
    }

    /**
     * Returns the stored alarm hour (ahour) of rank 1, the nearest entry.
     */
    public int getHour() {
        return time_differences.getInt(hour + String.valueOf(1), 0);
    }

    /**
     * Keeps only entries whose stored phase is above 1, so every phase 1 entry is dropped, and
     * compacts the kept ones in their existing order so the queue stays sorted. Example: phases 1,
     * 4, 1, 4 keep old ranks 2 and 4 as ranks 1 and 2, and the keys of ranks 3 and 4 are deleted.
     * AlarmManager and the state flags are left as they are.
     */
    public void clearAll() {
        int kept = 0;
        time_differences_editor = time_differences.edit();
        for (int i = 0; i < number_of_elements; i++) {
            if (getPhase(i + 1) > 1) {
                kept = kept + 1;
                // Compacting in place works because kept never exceeds i + 1.
                time_differences_table[kept] = time_differences_table[i + 1];
                positions[kept] = positions[i + 1];
                phases[kept] = phases[i + 1];
                minutes[kept] = minutes[i + 1];
                hours[kept] = hours[i + 1];
            }
        }
        for (int a = 0; a < kept; a++) {
            time_differences_editor.putLong(difference + String.valueOf(a + 1), time_differences_table[a + 1]);
            time_differences_editor.putInt(positioning + String.valueOf(a + 1), positions[a + 1]);
            time_differences_editor.putInt(phasing + String.valueOf(a + 1), phases[a + 1]);
            time_differences_editor.putInt(Alarm_Organization.hour + String.valueOf(a + 1), hours[a + 1]);
            time_differences_editor.putInt(Alarm_Organization.minute + String.valueOf(a + 1), minutes[a + 1]);
            time_differences_editor.apply();
        }
        // Keys from rank kept+1 up to the old count no longer hold entries.
        for (int i = kept; i < number_of_elements; i++) {
            time_differences_editor.remove(phasing + String.valueOf(i + 1));
            time_differences_editor.remove(positioning + String.valueOf(i + 1));
            time_differences_editor.remove(difference + String.valueOf(i + 1));
            time_differences_editor.remove(Alarm_Organization.hour + String.valueOf(i + 1));
            time_differences_editor.remove(Alarm_Organization.minute + String.valueOf(i + 1));
            time_differences_editor.apply();
        }
        number_of_elements = kept;

        time_differences_editor.putInt(name_number_of_elements, number_of_elements);
        time_differences_editor.apply();
    }
}
