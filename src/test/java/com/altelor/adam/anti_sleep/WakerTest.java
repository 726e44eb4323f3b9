/*
 * Robolectric tests for choosing an alarm's sound: Main2Activity opens Change_Alarm_Properties for
 * a result, that screen opens a mode dialog and then the Select_Video_Audio list, and each chosen
 * item is handed back with receiveResult because Robolectric does not deliver results between
 * activities by itself. Before every test the shadow media player is given info for any source,
 * and a fake media store provider is registered, so the app's audio and video queries get fixed
 * rows. The helpers are used in order: properties() builds the screen, chooseMode() drives the
 * dialog, list() runs pending main-looper work before the list is read, and rows() copies its
 * items. Saved choices are checked in the "selection_info" preferences through
 * AlarmListTest.prefs.
 */
package com.altelor.adam.anti_sleep;

import static com.altelor.adam.anti_sleep.AlarmListTest.prefs;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

@RunWith(RobolectricTestRunner.class)
public class WakerTest {

    /** The device's media store: audio and video files, answered in the projection and title order asked. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Each row holds a kind matched against the query path, a title used for sorting, a
         * display name and a data path; the rows are left unsorted, so the lowercase "birds" comes
         * before "Alarm clock" and the sort in query is really tested.
         */
        static final String[][] FILES = {
                {"audio", "birds", "Birds.mp3", "/music/Birds.mp3"}, {"audio", "Alarm clock", "Alarm clock.ogg", "/music/Alarm clock.ogg"},
                {"video", "Sunrise", "Sunrise.mp4", "/movies/Sunrise.mp4"}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The caller must ask for case-insensitive title order; any other order fails the test
            // from inside the provider.
            assertEquals("LOWER(title) ASC", order);
            // Sorting a copy leaves the shared static array unchanged for later queries; sorted on
            // lowercase titles, "alarm clock" comes before "birds".
            String[][] files = FILES.clone();
            Arrays.sort(files, Comparator.comparing(file -> file[1].toLowerCase()));
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] file : files) {
                // A row matches when its kind appears anywhere in the path, so a path such as
                // /external/audio/media returns both audio rows and a video path returns only
                // Sunrise.
                if (uri.getPath().contains(file[0])) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        // Only the display name and data columns are filled; every other requested
                        // column is null.
                        row[i] = projection[i].equals("_display_name") ? file[2] : projection[i].equals("_data") ? file[3] : null;
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void mediaHost() {
        // Every data source reports a duration of 1000 ms and no preparation delay; the shadow
        // player needs media info for each source it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /**
     * The permission extra decides what choosing audio does: with false a storage-permission
     * request is started (storagePermission), with true the list opens directly (pickAudioFile).
     */
    static Change_Alarm_Properties properties(boolean permission) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Change_Alarm_Properties.class)
                .putExtra("name", "Default 01").putExtra("type", "Default").putExtra("permission", permission);
        return Robolectric.buildActivity(Change_Alarm_Properties.class, intent).setup().get();
    }

    /** Presses the select button, picks a mode in Select_Mode_Dialog and returns the list it opens, if any. */
    static Intent chooseMode(Change_Alarm_Properties properties, int mode) {
        properties.findViewById(R.id.selectWaker).performClick();
        // The dialog the click just showed; the radio id must exist in it, or the lookup returns
        // null and setChecked throws.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(mode)).setChecked(true);
        dialog.findViewById(R.id.button_ok_mode).performClick();
        // Null when nothing was started for a result; a runtime permission request is also
        // recorded here, which storagePermission relies on.
        ShadowActivity.IntentForResult started = shadowOf(properties).getNextStartedActivityForResult();
        return started == null ? null : started.intent;
    }

    static ListView list(Activity activity) {
        // Runs any work queued on the main looper so the list is filled before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.media_list);
    }

    static String[] rows(ListView list) {
        String[] rows = new String[list.getCount()];
        for (int i = 0; i < rows.length; i++) {
            // Every item is expected to be a String; anything else fails the cast.
            rows[i] = (String) list.getItemAtPosition(i);
        }
        return rows;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void openProperties() {
        // The name is 30 characters long, more than the 25 at which the span is expected to start.
        String name = "A very long song name, over 25";
        // Slot 2 gets a stored name and type, so code 1 must show the defaults and code 2 the
        // stored values.
        prefs("selection_info").edit().putString("name2", name).putString("type2", "Audio").apply();
        for (int code = 1; code <= 2; code++) {
            Main2Activity main2 = Robolectric.buildActivity(Main2Activity.class, new Intent().putExtra("code", code)).setup().get();
            main2.findViewById(R.id.changeproperties).performClick();
            ShadowActivity.IntentForResult started = shadowOf(main2).getNextStartedActivityForResult();
            assertEquals(10, started.requestCode);
            Change_Alarm_Properties properties = Robolectric.buildActivity(Change_Alarm_Properties.class, started.intent).setup().get();
            assertEquals(code == 1 ? "Default 01" : name, text(properties, R.id.alarm_name));
            assertEquals(code == 1 ? "Default" : "Audio", text(properties, R.id.mode_name));
        }
        // Opened directly with the long name, the title must carry a RelativeSizeSpan starting at
        // index 25, covering the last 5 of its 30 characters; with no span, small[0] throws.
        Spanned shown = (Spanned) ((TextView) Robolectric.buildActivity(Change_Alarm_Properties.class,
                new Intent().putExtra("name", name).putExtra("type", "Audio")).setup().get().findViewById(R.id.alarm_name)).getText();
        RelativeSizeSpan[] small = shown.getSpans(0, shown.length(), RelativeSizeSpan.class);
        assertEquals(25, shown.getSpanStart(small[0]));
    }

    static void touch(SeekBar bar, int action) {
        long now = SystemClock.uptimeMillis();
        // One event at the bar's centre, with equal down and event times and no meta state.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, action, bar.getWidth() / 2f, bar.getHeight() / 2f, 0));
    }

    @Test
    public void volumePreview() {
        Change_Alarm_Properties properties = properties(false);
        SeekBar bar = (SeekBar) properties.findViewById(R.id.volume_bar);
        KeyEvent right = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
        // The D-pad press raises progress above zero first, so the volume formula is checked on a
        // value other than 0.3.
        bar.onKeyDown(right.getKeyCode(), right);
        assertTrue(bar.getProgress() > 0);
        touch(bar, MotionEvent.ACTION_DOWN);
        ShadowMediaPlayer player = shadowOf(properties.mediaPlayer);
        assertEquals(R.raw.old_telephone, player.getSourceResId());
        assertTrue(bar.getProgress() > 0);
        // Preview volume is 0.3 plus 0.007 per step; at progress 50 that is 0.3 + 0.35 = 0.65.
        assertEquals(0.3f + 0.007f * bar.getProgress(), player.getLeftVolume(), 1e-6);
        assertTrue(player.isReallyPlaying());
        touch(bar, MotionEvent.ACTION_UP);
        // END is the state a released player is in, so lifting the finger must release the
        // preview.
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
    }

    @Test
    public void pickDefaultSound() {
        Change_Alarm_Properties properties = properties(false);
        Intent request = chooseMode(properties, R.id.rb_default);
        assertEquals("Default", request.getStringExtra("type"));
        Select_Video_Audio select = Robolectric.buildActivity(Select_Video_Audio.class, request).setup().get();
        ListView list = list(select);
        assertArrayEquals(new String[] {"Default 01", "Default 02", "Default 03", "Default 04", "Default 05", "Default 06"}, rows(list));
        select.findViewById(R.id.approve_selection).performClick();
        // Approving with no row selected must leave the list screen open.
        assertFalse(select.isFinishing());
        // Position 2 is the third row, "Default 03"; its index comes back as the string "2" in
        // the_path.
        list.performItemClick(list.getChildAt(2), 2, 0);
        assertEquals(R.raw.games_of_thrones, shadowOf(select.mediaplayer).getSourceResId());
        assertTrue(select.mediaplayer.isPlaying());
        select.findViewById(R.id.approve_selection).performClick();
        Intent chosen = shadowOf(select).getResultIntent();
        assertEquals("2", chosen.getStringExtra("the_path"));
        // The request passed must match the intent that was started, or the result is not
        // delivered to the properties screen.
        shadowOf(properties).receiveResult(request, Activity.RESULT_OK, chosen);
        assertEquals("Default 03", text(properties, R.id.alarm_name));
        assertEquals("Default", text(properties, R.id.mode_name));

        // A fresh list screen with the same request checks that cancelling returns RESULT_CANCELED
        // and no data.
        select = Robolectric.buildActivity(Select_Video_Audio.class, request).setup().get();
        select.findViewById(R.id.cancel_selection).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(select).getResultCode());
        assertNull(shadowOf(select).getResultIntent());
    }

    @Test
    public void pickAudioFile() {
        Change_Alarm_Properties properties = properties(true);
        Intent request = chooseMode(properties, R.id.rb_audio);
        Select_Video_Audio select = Robolectric.buildActivity(Select_Video_Audio.class, request).setup().get();
        ListView list = list(select);
        // This order comes from the provider's lowercase title sort.
        assertArrayEquals(new String[] {"Alarm clock.ogg", "Birds.mp3"}, rows(list));
        // Setting the Alarm clock file as a source now throws an IOException, so the click on row
        // 0 takes the failure path.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/music/Alarm clock.ogg"), new IOException());
        list.performItemClick(list.getChildAt(1), 1, 0);
        MediaPlayer first = select.mediaplayer;
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Even though the new source fails, picking another row must release the player of the
        // previous row.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        list.performItemClick(list.getChildAt(1), 1, 0);
        // Clicking Birds again must start a fresh player on its data path.
        assertEquals(Uri.parse("/music/Birds.mp3"), shadowOf(select.mediaplayer).getSourceUri());
        assertTrue(select.mediaplayer.isPlaying());
        select.findViewById(R.id.approve_selection).performClick();
        shadowOf(properties).receiveResult(request, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        assertEquals("Birds.mp3", text(properties, R.id.alarm_name));
        assertEquals("Audio", text(properties, R.id.mode_name));
        assertEquals("/music/Birds.mp3", properties.path);
    }

    @Test
    public void playVideo() {
        Intent request = chooseMode(properties(true), R.id.rb_video);
        Select_Video_Audio select = Robolectric.buildActivity(Select_Video_Audio.class, request).setup().get();
        ListView list = list(select);
        assertArrayEquals(new String[] {"Sunrise.mp4"}, rows(list));
        list.showContextMenuForChild(list.getChildAt(0));
        // Item id 222 is selected directly after the menu is opened on row 0; the started intent
        // must carry that row's data path.
        select.onContextItemSelected(new RoboMenuItem(222));
        Intent play = shadowOf(select).getNextStartedActivity();
        assertEquals("/movies/Sunrise.mp4", play.getStringExtra("path"));

        Video_view view = Robolectric.buildActivity(Video_view.class, play).setup().get();
        VideoView video = view.findViewById(R.id.test_video_view);
        assertEquals("/movies/Sunrise.mp4", shadowOf(video).getVideoPath());
        AudioManager audio = (AudioManager) view.getSystemService(Context.AUDIO_SERVICE);
        // Opening a video must set the music stream to half its maximum with integer division, so
        // a maximum of 15 gives 7.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A null player is enough here; completing playback must close the screen.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(view.isFinishing());
    }

    @Test
    public void storagePermission() {
        Change_Alarm_Properties properties = properties(false);
        // Without the permission, choosing audio must start the permission-request intent instead
        // of the list, and request code 22 must be used.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, chooseMode(properties, R.id.rb_audio).getAction());
        assertNull(shadowOf(properties).getNextStartedActivityForResult());
        assertEquals(22, shadowOf(properties).getLastRequestedPermission().requestCode);
        assertEquals(properties.getString(R.string.critical_permission_request), ShadowToast.getTextOfLatestToast());
        // An empty result, as for an interrupted request, must be handled without a crash before
        // the real grant arrives.
        properties.onRequestPermissionsResult(22, new String[0], new int[0]);
        properties.onRequestPermissionsResult(22, new String[] {android.Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Once the grant is received, the same choice must open the list with type "Audio".
        assertEquals("Audio", chooseMode(properties, R.id.rb_audio).getStringExtra("type"));
    }

    @Test
    public void keepTheChoice() {
        // Code 3 selects slot 3, so the keys checked below end in 3.
        Main2Activity main2 = Robolectric.buildActivity(Main2Activity.class, new Intent().putExtra("code", 3)).setup().get();
        main2.findViewById(R.id.changeproperties).performClick();
        Intent request = shadowOf(main2).getNextStartedActivityForResult().intent;
        Change_Alarm_Properties properties = Robolectric.buildActivity(Change_Alarm_Properties.class, request).setup().get();
        properties.findViewById(R.id.cancel_selectionR).performClick();
        shadowOf(main2).receiveResult(request, shadowOf(properties).getResultCode(), shadowOf(properties).getResultIntent());
        // Robolectric starts each test with empty preferences, so any write on cancel would show
        // up here.
        assertEquals("No changes", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs("selection_info").getAll().isEmpty());

        properties = Robolectric.buildActivity(Change_Alarm_Properties.class, request).setup().get();
        // The grant carries no permission names, only a granted result, which this test expects to
        // be enough.
        properties.onRequestPermissionsResult(22, new String[0], new int[] {PackageManager.PERMISSION_GRANTED});
        Intent chosen = new Intent().putExtra("the_type", "Audio").putExtra("the_path", "/music/Birds.mp3").putExtra("the_name", "Birds.mp3");
        // The list screen is skipped: chooseMode's request intent gets a made-up result holding
        // the_type, the_path and the_name.
        shadowOf(properties).receiveResult(chooseMode(properties, R.id.rb_audio), Activity.RESULT_OK, chosen);
        SeekBar bar = (SeekBar) properties.findViewById(R.id.volume_bar);
        touch(bar, MotionEvent.ACTION_DOWN);
        // Pressing and releasing sets the volume from the touch and ends the preview before
        // approval.
        touch(bar, MotionEvent.ACTION_UP);
        properties.findViewById(R.id.approve_selectionR).performClick();
        shadowOf(main2).receiveResult(request, shadowOf(properties).getResultCode(), shadowOf(properties).getResultIntent());
        assertEquals("Birds.mp3", prefs("selection_info").getString("name3", null));
        assertEquals("Audio", prefs("selection_info").getString("type3", null));
        assertEquals("/music/Birds.mp3", prefs("selection_info").getString("path3", null));
        // The stored volume follows the same formula, e.g. 0.65 at progress 50.
        assertEquals(0.3f + 0.007f * bar.getProgress(), prefs("selection_info").getFloat("volume3", 0), 1e-6);
        assertTrue(prefs("selection_info").getBoolean("permission", false));
    }
}
