/*
 * Drives the alarm list as a user would: names go in through the add dialog, a tapped row starts
 * Main2Activity for a result that returnResult feeds back, row boxes are clicked and the context
 * menu modifies or deletes. Each test then reads the SharedPreferences files the app keeps per
 * slot and the AlarmManager entry the queue holds. Tests start from empty preferences unless they
 * seed them first. setNow must run before anything is scheduled, because expected trigger times
 * are offsets from the time it returns.
 */
package com.altelor.adam.anti_sleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmListTest {

    /**
     * Opens the same named file the app uses, with mode 0. Values written here before an activity
     * is built are what it loads, and values the app stores can be read back.
     */
    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    /** Moves the device clock to 17 Dec 2026 at hour:minute:00.000, local time, and returns it. */
    static long setNow(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, seconds and milliseconds included. Without it the real
        // current seconds would stay in the result and break the exact trigger-time comparisons.
        calendar.clear();
        calendar.set(2026, Calendar.DECEMBER, 17, hour, minute);
        // The app's time-until toasts and trigger times follow this clock, as the checks below
        // show.
        SystemClock.setCurrentTimeMillis(calendar.getTimeInMillis());
        return calendar.getTimeInMillis();
    }

    static ShadowAlarmManager alarms() {
        // The shadow records each alarm the app sets or cancels, so tests can peek at the next one
        // or fire it.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    /** Lets Android lay out the screen's whole window, which binds the list's visible rows. */
    static View row(Activity activity, int index) {
        // Running the main looper's pending tasks performs the layout pass; before it, getChildAt
        // can return null. The index counts visible children, so it matches a list position only
        // while every row fits on screen.
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListView) activity.findViewById(R.id.alarmlist)).getChildAt(index);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static MainActivity withAlarms(String... names) {
        // setup() takes the activity through create, start and resume, so its list and add button
        // exist.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String name : names) {
            main.findViewById(R.id.add_alarm_button).performClick();
            // The add button's click shows a dialog, and the latest dialog is that name dialog.
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.edittext)).setText(name);
            dialog.findViewById(R.id.button_ok).performClick();
        }
        return main;
    }

    /** Runs Main2Activity as the given request started it, sets the picker and presses Set. */
    static Main2Activity setTime(Intent request, int hour, int minute) {
        // The request intent carries the extras the screen reads, such as the 1-based slot in
        // "code" and the on flag in "statue".
        return setTime(Robolectric.buildActivity(Main2Activity.class, request).setup().get(), hour, minute);
    }

    static Main2Activity setTime(Main2Activity main2, int hour, int minute) {
        TimePicker picker = main2.findViewById(R.id.time_picker);
        // The picker takes hours on a 24-hour scale, so 7 is morning and 22 is evening.
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        // Pressing Set shows the time-until toast. For an alarm that is already on, it also raises
        // a confirmation alert that the caller must answer.
        main2.findViewById(R.id.button_set).performClick();
        return main2;
    }

    static void returnResult(MainActivity main, Intent request, Activity answered) {
        // Idling first lets the answered screen finish and settle its result. receiveResult then
        // hands that code and intent to MainActivity, which is how the list learns the new time.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).receiveResult(request, shadowOf(answered).getResultCode(), shadowOf(answered).getResultIntent());
    }

    @Test
    public void addAlarm() {
        MainActivity main = withAlarms("Wake");
        // After one add, the count becomes 1 and the name sits under "key1", since slots are
        // numbered from 1. The add button shows the count, and the new row defaults to 08:00 AM,
        // switched off.
        assertEquals(1, prefs("counts").getInt("number_elements", 0));
        assertEquals("Wake", prefs("alarm_names").getString("key1", null));
        assertEquals("1", ((TextView) main.findViewById(R.id.add_alarm_button)).getText().toString());
        View row = row(main, 0);
        assertEquals("Wake", text(row, R.id.alarm_name));
        assertEquals("08:00 AM", text(row, R.id.alarm_time));
        assertFalse(((CheckBox) row.findViewById(R.id.ckeckbox_enable)).isChecked());

        // A second dialog shows its choosename title. Cancelling it must leave both the stored
        // count and the list at one.
        main.findViewById(R.id.add_alarm_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.findViewById(android.R.id.title).isShown());
        assertEquals(main.getString(R.string.choosename), text(dialog.getWindow().getDecorView(), android.R.id.title));
        dialog.findViewById(R.id.button_cancel).performClick();
        assertEquals(1, prefs("counts").getInt("number_elements", 0));
        assertEquals(1, ((ListView) main.findViewById(R.id.alarmlist)).getCount());
    }

    @Test
    public void showList() {
        // Seeds two slots by hand: slot 1 at 15:05 and on, and slot 2 at 00:07 with no status,
        // which reads as off.
        prefs("alarm_names").edit().putString("key1", "Long sleeper").putString("key2", "Nap").apply();
        prefs("alarm_times_hours").edit().putInt("key1", 15).putInt("key2", 0).apply();
        prefs("alarm_times_minutes").edit().putInt("key1", 5).putInt("key2", 7).apply();
        prefs("alarm_statues").edit().putBoolean("key1", true).apply();
        prefs("counts").edit().putInt("number_elements", 2).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View first = row(main, 0);
        // A long name comes back as a Spanned with exactly one RelativeSizeSpan, starting at
        // offset 8 of "Long sleeper".
        Spanned name = (Spanned) ((TextView) first.findViewById(R.id.alarm_name)).getText();
        RelativeSizeSpan[] small = name.getSpans(0, name.length(), RelativeSizeSpan.class);
        assertEquals(1, small.length);
        assertEquals(8, name.getSpanStart(small[0]));
        assertEquals("03:05 PM", text(first, R.id.alarm_time));
        assertTrue(((CheckBox) first.findViewById(R.id.ckeckbox_enable)).isChecked());
        assertNotNull(first.getBackground());
        // Hour 0 is shown as 12 in the 12-hour form, with AM.
        assertEquals("12:07 AM", text(row(main, 1), R.id.alarm_time));

        // A false "mode" flag in the hours file switches rows to 24-hour text, so 15:05 is shown
        // as is. With no flag, the list used the 12-hour form.
        prefs("alarm_times_hours").edit().putBoolean("mode", false).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("15:05", text(row(Robolectric.buildActivity(MainActivity.class).setup().get(), 0), R.id.alarm_time));
    }

    /**
     * The item click on a bound row starts Main2Activity for a result. The intent returned is the
     * request that must later go to returnResult.
     */
    static Intent tapRow(MainActivity main, int index) {
        ListView list = main.findViewById(R.id.alarmlist);
        list.performItemClick(row(main, index), index, 0);
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    static String target(ShadowAlarmManager.ScheduledAlarm alarm) {
        // The PendingIntent's saved intent names the screen the alarm will open when it fires.
        return shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void setTime() {
        // From 22:50 to 07:10 the next day is 1 h 10 min plus 7 h 10 min, that is 8 h 20 min or
        // 500 minutes, as both the toast and the trigger time below expect.
        long now = setNow(22, 50);
        MainActivity main = withAlarms("Wake");
        Intent request = tapRow(main, 0);
        assertEquals(Main2Activity.class.getName(), request.getComponent().getClassName());
        assertEquals(1, request.getIntExtra("code", 0));
        Main2Activity main2 = setTime(request, 7, 10);
        assertEquals("Alarm in 8 hour(s) 20 minute(s).", ShadowToast.getTextOfLatestToast());
        returnResult(main, request, main2);
        assertEquals(7, prefs("alarm_times_hours").getInt("key1", 0));
        assertEquals(10, prefs("alarm_times_minutes").getInt("key1", 0));
        // Setting a time stores hour, minute and the 12-hour mode flag, and switches the slot on,
        // so its box is checked.
        assertTrue(prefs("alarm_times_hours").getBoolean("mode", false));
        assertTrue(prefs("alarm_statues").getBoolean("key1", false));
        assertTrue(((CheckBox) row(main, 0).findViewById(R.id.ckeckbox_enable)).isChecked());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // Trigger times are compared in whole seconds, so sub-second differences don't count.
        assertEquals((now + (8 * 60 + 20) * 60000L) / 1000, alarm.triggerAtTime / 1000);
        assertEquals(Main3Activity.class.getName(), target(alarm));

        request = tapRow(main, 0);
        main2 = Robolectric.buildActivity(Main2Activity.class, request).setup().get();
        // Cancel returns without a new time, and the list answers with a "No changes" toast.
        main2.findViewById(R.id.button_cancel).performClick();
        returnResult(main, request, main2);
        assertEquals("No changes", ShadowToast.getTextOfLatestToast());

        request = tapRow(main, 0);
        main2 = Robolectric.buildActivity(Main2Activity.class, request).setup().get();
        // The mode switch turns on 24-hour display before the time is set. Because the alarm is
        // already on, Set asks for confirmation, and the row then shows "06:15".
        main2.findViewById(R.id.mode_stwitch).performClick();
        setTime(main2, 6, 15);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returnResult(main, request, main2);
        assertEquals("06:15", text(row(main, 0), R.id.alarm_time));
    }

    @Test
    public void changeTimeOfActiveAlarm() {
        long now = setNow(6, 0);
        MainActivity main = withAlarms("Wake");
        Intent request = tapRow(main, 0);
        // Sets slot 1 to 07:00 and switches it on; row() only idles so the result's effects
        // settle.
        returnResult(main, request, setTime(request, 7, 0));
        row(main, 0);

        request = tapRow(main, 0);
        // A switched-on alarm passes "statue" true, so Set asks before replacing it.
        assertTrue(request.getBooleanExtra("statue", false));
        Main2Activity main2 = setTime(request, 9, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        returnResult(main, request, main2);
        row(main, 0);
        // Confirming 09:00 replaces the queued entry rather than adding one: there is one element,
        // with hour 9, firing three hours after 06:00.
        assertEquals(1, prefs("timedifferences").getInt("numberofelements", 0));
        assertEquals(9, prefs("timedifferences").getInt("hour1", 0));
        assertEquals((now + 3 * 3600000L) / 1000, alarms().peekNextScheduledAlarm().triggerAtTime / 1000);

        request = tapRow(main, 0);
        main2 = setTime(request, 10, 0);
        // Declining the alert finishes the picker with RESULT_CANCELED. The stored hour and the
        // 09:00 alarm stay as they were.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main2.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(main2).getResultCode());
        assertEquals(9, prefs("alarm_times_hours").getInt("key1", 0));
        assertEquals((now + 3 * 3600000L) / 1000, alarms().peekNextScheduledAlarm().triggerAtTime / 1000);
    }

    @Test
    public void timeUntilAlarmWithinTheSameHour() {
        setNow(10, 30);
        // A request with no extras is enough for the picker to compute and toast the wait.
        Intent request = new Intent(RuntimeEnvironment.getApplication(), Main2Activity.class);
        setTime(request, 10, 45);
        // With no whole hours, the toast drops the hour part and keeps a space before the full
        // stop.
        assertEquals("Alarm in 15 minute(s) .", ShadowToast.getTextOfLatestToast());
        setTime(request, 10, 20);
        // A time earlier than now counts for tomorrow: 10:20 from 10:30 is 23 h 50 min.
        assertEquals("Alarm in 23 hour(s) 50 minute(s).", ShadowToast.getTextOfLatestToast());
        setTime(request, 10, 30);
        // A time equal to now also counts as tomorrow, a full 24 hours, and zero minutes drop the
        // minute part.
        assertEquals("Alarm in 24 hour(s) .", ShadowToast.getTextOfLatestToast());
    }

    static CheckBox box(MainActivity main, int index) {
        return row(main, index).findViewById(R.id.ckeckbox_enable);
    }

    @Test
    public void switchOnAndOff() {
        long now = setNow(6, 0);
        // Hours seeded before adding are kept by the add dialog. Slot 1 ("Work") is at 09:00 and
        // slot 2 ("Gym") at 07:00, both with minute 0.
        prefs("alarm_times_hours").edit().putInt("key1", 9).putInt("key2", 7).apply();
        MainActivity main = withAlarms("Work", "Gym");
        box(main, 0).performClick();
        // Checking slot 1 queues 09:00, three hours after 06:00, and stores its status.
        assertEquals((now + 3 * 3600000L) / 1000, alarms().peekNextScheduledAlarm().triggerAtTime / 1000);
        assertTrue(prefs("alarm_statues").getBoolean("key1", false));
        ListView list = main.findViewById(R.id.alarmlist);
        // Rebinding position 1 into the checked row's view must clear the box. So the adapter sets
        // each row's check from that slot's state rather than keeping a recycled view's.
        View recycled = list.getAdapter().getView(1, row(main, 0), list);
        assertFalse(((CheckBox) recycled.findViewById(R.id.ckeckbox_enable)).isChecked());
        // A fresh activity restores the check from the stored status.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(box(main, 0).isChecked());

        box(main, 1).performClick();
        // Slot 2 at 07:00 goes ahead of 09:00. AlarmManager now holds the one-hour alarm, and rank
        // 1 of the queue is slot 2.
        assertEquals((now + 3600000L) / 1000, alarms().peekNextScheduledAlarm().triggerAtTime / 1000);
        assertEquals(2, new Alarm_Organization(main).getPosition(1));

        box(main, 0).performClick();
        Alarm_Organization queue = new Alarm_Organization(main);
        // Unchecking slot 1 removes only its entry. Slot 2's entry stays at rank 1, and its alarm
        // stays scheduled.
        assertEquals(1, prefs("timedifferences").getInt("numberofelements", 0));
        assertEquals(2, queue.getPosition(1));
        assertFalse(queue.getState(1));
        assertFalse(prefs("alarm_statues").getBoolean("key1", true));
        assertEquals((now + 3600000L) / 1000, alarms().peekNextScheduledAlarm().triggerAtTime / 1000);

        box(main, 1).performClick();
        // With both slots off, the queue is empty and AlarmManager has nothing scheduled.
        assertEquals(0, prefs("timedifferences").getInt("numberofelements", -1));
        assertNull(alarms().peekNextScheduledAlarm());
        assertFalse(prefs("alarm_statues").getBoolean("key2", true));

        // A Video type on slot 1 makes its alarm open Video_Player instead of Main3Activity.
        prefs("selection_info").edit().putString("type1", "Video").apply();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        box(main, 0).performClick();
        assertEquals(Video_Player.class.getName(), target(alarms().peekNextScheduledAlarm()));
        box(main, 1).performClick();
        box(main, 0).performClick();
        box(main, 0).performClick();
        // Slot 2 is on, and slot 1 is toggled off and on again. AlarmManager still holds a single
        // alarm, the earliest: slot 2 at 07:00, which has no Video type and so opens
        // Main3Activity.
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(Main3Activity.class.getName(), target(alarms().peekNextScheduledAlarm()));
    }

    static void longPress(MainActivity main, int index, int item) {
        // Opening the context menu on a row tells the activity which row was pressed. The chosen
        // item is then delivered straight to onContextItemSelected.
        ListView list = main.findViewById(R.id.alarmlist);
        list.showContextMenuForChild(row(main, index));
        main.onContextItemSelected(new RoboMenuItem(item));
    }

    @Test
    public void modifyAndDelete() {
        setNow(5, 0);
        // Seeds three slots, all on, at 06:00, 07:00 and 08:00; slot 3 also has a chosen sound.
        prefs("alarm_times_hours").edit().putInt("key1", 6).putInt("key2", 7).putInt("key3", 8).apply();
        prefs("alarm_statues").edit().putBoolean("key1", true).putBoolean("key2", true).putBoolean("key3", true).apply();
        prefs("selection_info").edit().putString("name3", "Tone").putString("type3", "Audio")
                .putString("path3", "/music/tone.mp3").putFloat("volume3", 0.9f).apply();
        MainActivity main = withAlarms("A", "B", "C");
        // Once the rows are laid out, all three active slots are in the queue.
        row(main, 2);
        assertEquals(3, prefs("timedifferences").getInt("numberofelements", 0));

        longPress(main, 0, MainActivity.modify_id);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Modify from the menu starts the same picker request as a tap, for slot 1 with its on
        // state.
        assertEquals(1, request.getIntExtra("code", 0));
        assertTrue(request.getBooleanExtra("statue", false));

        // Deleting slot 2 shifts slot 3 down into key 2 across names, hours, statuses and every
        // selection_info field, and removes key 3.
        longPress(main, 1, MainActivity.delete_id);
        assertEquals(2, prefs("counts").getInt("number_elements", 0));
        assertEquals("C", prefs("alarm_names").getString("key2", null));
        assertEquals(8, prefs("alarm_times_hours").getInt("key2", 0));
        assertTrue(prefs("alarm_statues").getBoolean("key2", false));
        assertFalse(prefs("alarm_names").contains("key3"));
        assertEquals("Tone", prefs("selection_info").getString("name2", null));
        assertEquals("Audio", prefs("selection_info").getString("type2", null));
        assertEquals("/music/tone.mp3", prefs("selection_info").getString("path2", null));
        assertEquals(0.9f, prefs("selection_info").getFloat("volume2", 0), 0);
        // The queue follows the renumbering: it has two entries, slot 2 now holds 08:00, and slot
        // 3 no longer reads as on.
        Alarm_Organization queue = new Alarm_Organization(main);
        assertEquals(2, prefs("timedifferences").getInt("numberofelements", 0));
        assertEquals(1, queue.getPosition(1));
        assertEquals(2, queue.getPosition(2));
        assertEquals(8, prefs("timedifferences").getInt("hour2", 0));
        assertTrue(queue.getState(2));
        assertFalse(queue.getState(3));
        assertEquals("C", text(row(main, 1), R.id.alarm_name));
    }

    @Test
    public void firstLaunchAsksForStorage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The first launch asks for external storage with request code 22 and shows a toast
        // explaining why.
        assertEquals(22, request.requestCode);
        assertEquals(android.Manifest.permission.READ_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertEquals(main.getString(R.string.general_permission_request), ShadowToast.getTextOfLatestToast());
        // A granted answer is remembered in selection_info's "permission" flag, so the next launch
        // asks nothing.
        main.onRequestPermissionsResult(22, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(prefs("selection_info").getBoolean("permission", false));
        assertNull(shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get()).getLastRequestedPermission());
    }
}
