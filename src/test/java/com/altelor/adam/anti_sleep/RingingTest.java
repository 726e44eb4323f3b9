/*
 * Follows an alarm from firing to being stopped. queue() switches slot 1 on from 06:00. fire()
 * moves the shadow clock to the earliest screen-opening alarm, fires it and builds the screen it
 * started, and raise() fires the broadcast that steps the volume up. Stopping opens a dialog,
 * which answer and solve work through. next() follows the phase chain: ringing queues phase 4, a
 * solved sum queues a phase-2 check, an unanswered check lets phase 4 sound a siren, and a solved
 * siren queues phase 5. Order matters, since each fire() consumes the earliest alarm.
 */
package com.altelor.adam.anti_sleep;

import static com.altelor.adam.anti_sleep.AlarmListTest.alarms;
import static com.altelor.adam.anti_sleep.AlarmListTest.box;
import static com.altelor.adam.anti_sleep.AlarmListTest.prefs;
import static com.altelor.adam.anti_sleep.AlarmListTest.setNow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class RingingTest {

    @Before
    public void mediaHost() {
        // Every media source reports a 1000 ms duration and no preparation delay, so any path or
        // raw resource can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Switches slot 1 on at hour:minute as a row's box does, from 06:00. */
    static void queue(int hour, int minute) {
        // Starts at 06:00 so the 07:30 alarm lies ahead. The type comes from selection_info and
        // falls back to "Default".
        setNow(6, 0);
        Alarm_Organization queue = new Alarm_Organization(RuntimeEnvironment.getApplication());
        queue.add(hour, minute, 0, prefs("selection_info").getString("type1", "Default"), 1, 1, hour, minute);
        // Mirrors a checked row: a queue entry, the slot state, the stored status and a count of
        // one. The list and boot handling then see slot 1 as on.
        queue.changeState(1, true);
        prefs("alarm_statues").edit().putBoolean("key1", true).apply();
        prefs("counts").edit().putInt("number_elements", 1).apply();
    }

    /** The scheduled alarm that opens a screen (broadcast false) or raises the volume (true). */
    static ShadowAlarmManager.ScheduledAlarm scheduled(boolean broadcast) {
        // Screen alarms are activity PendingIntents and volume steps are broadcasts. This picks
        // the earliest of the asked kind, or null when none is left.
        ShadowAlarmManager.ScheduledAlarm next = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).isBroadcast() == broadcast && (next == null || alarm.triggerAtTime < next.triggerAtTime)) {
                next = alarm;
            }
        }
        return next;
    }

    /** Lets the clock reach the next screen alarm, fires it as Android would and opens the screen it starts. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T fire() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled(false);
        // Moving the clock to the trigger first means the screen and the alarms it schedules count
        // from the firing moment, for example 07:30:00.
        SystemClock.setCurrentTimeMillis(alarm.triggerAtTime);
        alarms().fireAlarm(alarm);
        // Firing sends the PendingIntent. The shadow application records the activity it starts,
        // which is then built with that same intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity((Class<T>) Class.forName(started.getComponent().getClassName()), started).setup().get();
    }

    static float raise(MediaPlayer player) {
        // Runs the earliest volume-step broadcast, then idles so its receiver acts before the
        // player's volume is read.
        alarms().fireAlarm(scheduled(true));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(player).getLeftVolume();
    }

    static Dialog stop(Activity screen, int button) {
        screen.findViewById(button).performClick();
        return ShadowDialog.getLatestDialog();
    }

    static void answer(Dialog dialog, String answer) {
        ((EditText) dialog.findViewById(R.id.answer)).setText(answer);
        dialog.findViewById(R.id.result).performClick();
    }

    /** Works out the sum shown, as the sleeper does, or gives the awake word. */
    static String solve(Dialog dialog) {
        // Reads "a x b - c x d = ???" and returns a*b - c*d; for example, "10 x 14 - 10 x 5 = ???"
        // gives 90. Any other text is the awake question, answered with "Awake".
        Matcher sum = Pattern.compile("(\\d+) x (\\d+) - (\\d+) x (\\d+) = \\?\\?\\?").matcher(text(dialog.findViewById(R.id.equation)));
        if (!sum.matches()) {
            return "Awake";
        }
        return String.valueOf(Integer.parseInt(sum.group(1)) * Integer.parseInt(sum.group(2)) - Integer.parseInt(sum.group(3)) * Integer.parseInt(sum.group(4)));
    }

    static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    /** Screen alarm's time as "phase@hh:mm:ss" for rank 1 of the queue. */
    static String next() {
        Alarm_Organization queue = new Alarm_Organization(RuntimeEnvironment.getApplication());
        ShadowAlarmManager.ScheduledAlarm alarm = scheduled(false);
        // getPhase(1) is the phase of rank 1, and %tT formats the trigger as local HH:MM:SS.
        return queue.getPhase(1) + "@" + (alarm == null ? "none" : String.format("%tT", alarm.triggerAtTime));
    }

    static int musicVolume() {
        // The ringing screens set this stream: to three quarters of its maximum for a normal ring
        // and to the maximum for the siren or a video.
        return ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    static int maxVolume() {
        return ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void ring() throws Exception {
        // A Default type with path "3" plays the pink_panther raw resource, as asserted below.
        prefs("selection_info").edit().putString("path1", "3").apply();
        queue(7, 30);
        Main3Activity screen = fire();
        // The ringing screen holds a wake lock, shows 07:30 AM, vibrates for 10000 ms and loops
        // the sound at 0.3.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("07:30 AM", text(screen.findViewById(R.id.time_indicator)));
        assertEquals(10000, shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(R.raw.pink_panther, shadowOf(screen.mediaPlayer).getSourceResId());
        assertTrue(screen.mediaPlayer.isPlaying() && screen.mediaPlayer.isLooping());
        assertEquals(0.3f, shadowOf(screen.mediaPlayer).getLeftVolume(), 1e-6);
        assertEquals(maxVolume() * 3 / 4, musicVolume());
        // While it rings, phase 4 waits 100 s ahead at 07:31:40, and one volume step raises the
        // player from 0.3 to 0.4.
        assertEquals("4@07:31:40", next());
        assertEquals(0.4f, raise(screen.mediaPlayer), 1e-6);

        // Back does not close the ringing screen; it only shows the dontrun toast.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(screen.getString(R.string.dontrun), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    /** Rings slot 1 at 07:30, lets its volume ramp run out and opens its sum at 07:30:45. */
    static Some_Mathematics sumOfAlarmAt0745() throws Exception {
        queue(7, 30);
        Main3Activity screen = fire();
        // Runs every volume step until no broadcast alarm is left.
        while (scheduled(true) != null) {
            raise(screen.mediaPlayer);
        }
        // Fifty-five seconds before the phase-4 alarm at 07:31:40 is 07:30:45, the moment the sum
        // is opened.
        SystemClock.setCurrentTimeMillis(scheduled(false).triggerAtTime - 55000);
        return (Some_Mathematics) stop(screen, R.id.stop_alarm);
    }

    @Test
    public void stopWithSum() throws Exception {
        Some_Mathematics sum = sumOfAlarmAt0745();
        Main3Activity screen = (Main3Activity) sum.activity;
        MediaPlayer player = screen.mediaPlayer;
        // A wrong answer shows bad1, empties the field and keeps the dialog open.
        answer(sum, "1");
        assertEquals(screen.getString(R.string.bad1), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(sum.findViewById(R.id.answer)));
        assertTrue(sum.isShowing());

        // The right answer releases the player and the wake lock, and replaces phase 4 with a
        // phase-2 check at 07:33:20, 155 s after 07:30:45. It also switches slot 1's row off while
        // that check stays queued.
        answer(sum, solve(sum));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("2@07:33:20", next());
        assertEquals(1, prefs("timedifferences").getInt("numberofelements", 0));
        assertFalse(prefs("alarm_statues").getBoolean("key1", true));
        assertTrue(screen.isFinishing());
        assertFalse(box(Robolectric.buildActivity(MainActivity.class).setup().get(), 0).isChecked());
    }

    @Test
    public void awakeCheck() throws Exception {
        Dialog sum = sumOfAlarmAt0745();
        answer(sum, solve(sum));
        // The phase-2 alarm opens Main3Activity as a presence check and queues phase 4 80 s later,
        // at 07:34:40.
        Main3Activity check = fire();
        assertEquals(check.getString(R.string.confirmpresence), text(check.findViewById(R.id.text_confirm)));
        assertEquals("4@07:34:40", next());
        // Its stop dialog asks the equationtext2 question instead of a sum. "sleepy" is rejected
        // with bad2, and "Awake" empties the queue and finishes the screen.
        Dialog question = stop(check, R.id.stop_alarm);
        assertEquals(check.getString(R.string.equationtext2), text(question.findViewById(R.id.equation)));
        answer(question, "sleepy");
        assertEquals(check.getString(R.string.bad2), ShadowToast.getTextOfLatestToast());
        answer(question, solve(question));
        assertEquals(0, prefs("timedifferences").getInt("numberofelements", -1));
        assertNull(scheduled(false));
        assertTrue(check.isFinishing());
    }

    /** Stops slot 1's alarm with the sum, then leaves its awake check open and unanswered until the emergency fires. */
    static Main3Activity emergencyScreen() throws Exception {
        Dialog sum = sumOfAlarmAt0745();
        answer(sum, solve(sum));
        // The first fire opens the phase-2 check, which is left unanswered. The second fires phase
        // 4 at 07:34:40 and opens the siren.
        fire();
        return fire();
    }

    @Test
    public void emergency() throws Exception {
        Main3Activity siren = emergencyScreen();
        // Phase 4 loops the sirene resource at full music volume with the emergency texts. Its two
        // volume steps go to 0.65 and then 1.0.
        assertEquals(R.raw.sirene, shadowOf(siren.mediaPlayer).getSourceResId());
        assertTrue(siren.mediaPlayer.isPlaying() && siren.mediaPlayer.isLooping());
        assertEquals(maxVolume(), musicVolume());
        assertEquals(siren.getString(R.string.emergencyalarm), text(siren.findViewById(R.id.text_confirm)));
        assertEquals(siren.getString(R.string.youdidntrespond), text(siren.findViewById(R.id.under_confirm)));
        assertEquals(0.65f, raise(siren.mediaPlayer), 1e-6);
        assertEquals(1.0f, raise(siren.mediaPlayer), 1e-6);
        MediaPlayer player = siren.mediaPlayer;
        Dialog sum = stop(siren, R.id.stop_alarm);
        // Solving the siren's sum releases the player and queues phase 5 at 07:37:20, 160 s after
        // 07:34:40.
        answer(sum, solve(sum));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals("5@07:37:20", next());
        assertTrue(siren.isFinishing());
    }

    @Test
    public void phaseFiveCheck() throws Exception {
        Dialog sum = stop(emergencyScreen(), R.id.stop_alarm);
        answer(sum, solve(sum));
        // Phase 5 opens the same presence check as phase 2, again with phase 4 80 s behind it, at
        // 07:38:40.
        Main3Activity check = fire();
        assertEquals(check.getString(R.string.confirmpresence), text(check.findViewById(R.id.text_confirm)));
        assertEquals("4@07:38:40", next());
        Dialog question = stop(check, R.id.stop_alarm);
        assertEquals(check.getString(R.string.equationtext2), text(question.findViewById(R.id.equation)));
        // The awake word is accepted in capitals too, and it empties the queue.
        answer(question, "AWAKE");
        assertEquals(0, prefs("timedifferences").getInt("numberofelements", -1));
        assertNull(scheduled(false));
        assertTrue(check.isFinishing());
    }

    @Test
    public void videoAlarm() throws Exception {
        prefs("selection_info").edit().putString("type1", "Video").putString("path1", "/movies/Sunrise.mp4").apply();
        queue(7, 30);
        // A Video type opens Video_Player, which starts the stored path at full music volume.
        Video_Player screen = fire();
        ShadowVideoView video = shadowOf((VideoView) screen.findViewById(R.id.VideoView));
        assertEquals("/movies/Sunrise.mp4", video.getVideoPath());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Completion starts the video again rather than leaving it stopped.
        video.getOnCompletionListener().onCompletion(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals(maxVolume(), musicVolume());
        assertEquals("4@07:31:40", next());

        // The video screen has its own stop button. A solved sum stops playback, releases the wake
        // lock and queues phase 2.
        Dialog sum = stop(screen, R.id.stop_video_button);
        answer(sum, solve(sum));
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(2, new Alarm_Organization(RuntimeEnvironment.getApplication()).getPhase(1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void videoAlarmWithoutPath() throws Exception {
        prefs("selection_info").edit().putString("type1", "Video").apply();
        queue(7, 30);
        // With no path1, the video screen finishes at once, lets the wake lock go and resets slot
        // 1's selection to Default, path "0" and name "Default 01".
        Video_Player screen = fire();
        assertTrue(screen.isFinishing());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("Default", prefs("selection_info").getString("type1", null));
        assertEquals("0", prefs("selection_info").getString("path1", null));
        assertEquals("Default 01", prefs("selection_info").getString("name1", null));
    }

    @Test
    public void turnedScreenKeepsRingingAndAnUnansweredOneLetsGo() {
        queue(7, 30);
        SystemClock.setCurrentTimeMillis(scheduled(false).triggerAtTime);
        // Built directly at the trigger time, without firing, so only the screen's own lifecycle
        // is in play.
        ActivityController<Main3Activity> ringing = Robolectric.buildActivity(Main3Activity.class).setup();
        Main3Activity screen = ringing.get();
        Configuration turned = new Configuration(screen.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        ringing.configurationChange(turned);
        // The same instance survives the turn, so the activity handles the change itself instead
        // of being recreated.
        assertSame(screen, ringing.get());
        // Tearing the screen down releases the wake lock and unregisters its screen-off receiver.
        ringing.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
    }

    @Test
    public void soundFileThatCannotOpenRingsTheFirstBuiltInSound() throws Exception {
        prefs("selection_info").edit().putString("type1", "Audio").putString("path1", "/music/gone.mp3").apply();
        // Opening this path throws IOException. The screen then falls back to the sirene resource
        // and still plays.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/music/gone.mp3"), new IOException());
        queue(7, 30);
        Main3Activity screen = fire();
        assertEquals(R.raw.sirene, shadowOf(screen.mediaPlayer).getSourceResId());
        assertTrue(screen.mediaPlayer.isPlaying());
    }

    @Test
    public void screenOffKeepsTheWakeLock() throws Exception {
        queue(7, 30);
        fire();
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        // The screen-off broadcast makes the screen take its wake lock once more, so it has been
        // acquired twice in all and stays held.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lock.isHeld());
        assertEquals(2, shadowOf(lock).getTimesHeld());
    }

    @Test
    public void bootDropsMissedAlarms() {
        // Slot 1 at 06:30 and slot 2 at 09:00 are both on; moving the clock to 07:00 leaves slot
        // 1's time in the past.
        queue(6, 30);
        Alarm_Organization queue = new Alarm_Organization(RuntimeEnvironment.getApplication());
        queue.add(9, 0, 0, "Default", 2, 1, 9, 0);
        queue.changeState(2, true);
        prefs("counts").edit().putInt("number_elements", 2).apply();
        prefs("alarm_statues").edit().putBoolean("key2", true).apply();
        setNow(7, 0);
        // The boot broadcast reaches Boot_Receiver. Slot 1, missed, leaves the queue and its row
        // is unchecked, and slot 2 is rescheduled at 09:00 in phase 1. A notification then counts
        // one missed alarm.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1@09:00:00", next());
        assertEquals(2, new Alarm_Organization(RuntimeEnvironment.getApplication()).getPosition(1));
        assertEquals(1, prefs("timedifferences").getInt("numberofelements", 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(box(main, 0).isChecked());
        assertTrue(box(main, 1).isChecked());
        List<Notification> shown = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals("You missed 1 alarm(s)", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    static String sumAt(Activity screen, int day, int hour, int minute, int second) {
        // Sets the clock to the given moment of December 2026, opens the sum and closes it,
        // returning its text followed by right_answer.
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.clear();
        calendar.set(2026, java.util.Calendar.DECEMBER, day, hour, minute, second);
        SystemClock.setCurrentTimeMillis(calendar.getTimeInMillis());
        Some_Mathematics sum = (Some_Mathematics) stop(screen, R.id.stop_alarm);
        sum.dismiss();
        return text(sum.findViewById(R.id.equation)) + " " + sum.right_answer;
    }

    @Test
    public void sumHalvesTheClockAndSwapsTheSign() throws Exception {
        queue(7, 30);
        Main3Activity screen = fire();
        // Each expected answer equals a*b - c*d of its own text, for example 27*24 - 27*7 = 648 -
        // 189 = 459. The numbers shown change with the moment, so three moments on two days are
        // checked.
        assertEquals("10 x 14 - 10 x 5 = ??? 90", sumAt(screen, 17, 14, 5, 10));
        assertEquals("27 x 24 - 27 x 7 = ??? 459", sumAt(screen, 17, 14, 47, 53));
        assertEquals("20 x 15 - 20 x 9 = ??? 120", sumAt(screen, 18, 9, 30, 40));
    }

    static String shownAt(int hour, boolean twelveHours) {
        // Empties the queue, sets the display mode and queues slot 1 at hour:05, then reads the
        // time a fresh ringing screen shows for rank 1.
        prefs("timedifferences").edit().clear().apply();
        prefs("alarm_times_hours").edit().putBoolean("mode", twelveHours).apply();
        new Alarm_Organization(RuntimeEnvironment.getApplication()).add(hour, 5, 0, "Default", 1, 1, hour, 5);
        return text(Robolectric.buildActivity(Main3Activity.class).setup().get().findViewById(R.id.time_indicator));
    }

    @Test
    public void twelveHourDisplayOnTheRingingScreen() {
        setNow(6, 0);
        // Hour 0 shows as 12:05 AM, hour 12 as 12:05 PM, and hour 13 as 01:05 PM, or as 13:05 in
        // 24-hour mode.
        assertEquals("12:05 AM", shownAt(0, true));
        assertEquals("12:05 PM", shownAt(12, true));
        assertEquals("01:05 PM", shownAt(13, true));
        assertEquals("13:05", shownAt(13, false));
    }

    @Test
    public void volumeRampsStepByStepThenStops() throws Exception {
        // An Audio type plays the stored path as a URI, with a chosen volume of 0.9.
        prefs("selection_info").edit().putString("type1", "Audio").putString("path1", "/music/Birds.mp3").putFloat("volume1", 0.9f).apply();
        queue(7, 30);
        Main3Activity screen = fire();
        assertEquals("/music/Birds.mp3", shadowOf(screen.mediaPlayer).getSourceUri().toString());
        List<Float> levels = new ArrayList<>();
        while (scheduled(true) != null) {
            levels.add(raise(screen.mediaPlayer));
        }
        // Steps of 0.15 climb to the chosen 0.9 and stop there, leaving no volume alarm.
        assertArrayEquals(new Object[] {0.45f, 0.6f, 0.75f, 0.9f}, levels.toArray());

        // The next screen alarm is phase 4, whose siren ramps in larger steps, to 0.65 and then
        // 1.0.
        Main3Activity siren = fire();
        assertEquals(4, siren.phase);
        levels.clear();
        while (scheduled(true) != null) {
            levels.add(raise(siren.mediaPlayer));
        }
        assertArrayEquals(new Object[] {0.65f, 1.0f}, levels.toArray());
    }
}
