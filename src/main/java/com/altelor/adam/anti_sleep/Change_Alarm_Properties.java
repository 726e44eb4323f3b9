/*
 * Shows one alarm's waker name and type from the launching intent and lets the user change the
 * waker or its volume before returning. Dragging the seek bar plays a preview sound at the chosen
 * volume. The waker button opens Select_Mode_Dialog, and a result with request code 20 replaces
 * name, type and path. permission_state starts from the "permission" extra and is updated by the
 * answer to permission request 22. Approve returns name, type, path, volume and permission_state
 * with RESULT_OK, and cancel returns RESULT_CANCELED.
 */
package com.altelor.adam.anti_sleep;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class Change_Alarm_Properties extends AppCompatActivity
{
    Button change_waker, approve_selection, cancel_selection;
    TextView alarm_name, mode_name;
    String name, type, path;
    SpannableString spannableString;
    SeekBar seekBar;
    MediaPlayer mediaPlayer;
    /**
     * Preview volume from the latest seek-bar change. Approve recomputes the value from the bar
     * itself, so an untouched bar still yields a valid volume.
     */
    float media_player_volume;
    Activity activity = this;
    Context context = this;
    /**
     * Starts from the caller's "permission" extra and may change in onRequestPermissionsResult. It
     * is both handed to Select_Mode_Dialog and returned on approval.
     */
    Boolean permission_state;
    AdView adView_B;
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only an answered request code 22 updates permission_state. Otherwise, as when the request
        // is cancelled, it keeps the value from the "permission" extra or from the last answer.
        if(requestCode == 22 && grantResults.length > 0)
        {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                permission_state = true;
            }

            else
                {
                 permission_state = false;
                }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change__alarm__properties);

        alarm_name = (TextView) findViewById(R.id.alarm_name);
        mode_name = (TextView) findViewById(R.id.mode_name);
        change_waker = (Button) findViewById(R.id.selectWaker);
        approve_selection = (Button) findViewById(R.id.approve_selectionR);
        cancel_selection = (Button) findViewById(R.id.cancel_selectionR);
        seekBar = (SeekBar) findViewById(R.id.volume_bar);
        adView_B = (AdView) findViewById(R.id.adviewB);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView_B.loadAd(adRequest);

        name = getIntent().getStringExtra("name");
        type = getIntent().getStringExtra("type");
        permission_state = getIntent().getBooleanExtra("permission", false);

        spannableString = new SpannableString(name);
        int length = name.length();

        // Characters from index 25 onward are drawn at a tenth of normal size. For a 30-character
        // name, characters 25 to 29 shrink and the first 25 stay full size.
        if(length > 25)
        {
            spannableString.setSpan( new RelativeSizeSpan(0.1f), 25, length, 0 );
        }

        alarm_name.setText(spannableString);
        mode_name.setText(type);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress linearly from 0.3 upward: progress 0 gives 0.3, 50 gives 0.65 and
                // 100 gives 1.0.
                media_player_volume = 0.3f + 0.007f * progress;
                // Only a drag has a player; a change by key or accessibility has none to preview.
                if (mediaPlayer == null) { return; }
                // Restarting from the beginning at the new volume lets each step be heard at once.
                mediaPlayer.pause();
                mediaPlayer.setVolume(media_player_volume, media_player_volume);
                mediaPlayer.seekTo(0);
                mediaPlayer.start();


            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // A new player is made for each drag and freed in onStopTrackingTouch, so previews
                // play only while the thumb is held.
                mediaPlayer = MediaPlayer.create(context, R.raw.old_telephone);
                mediaPlayer.start();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    // Clearing the field makes later changes that do not come from a drag skip the
                    // preview instead of touching a released player.
                    mediaPlayer = null;
                }

            }
        });

        change_waker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Select_Mode_Dialog selectModeDialog = new Select_Mode_Dialog(context, activity, permission_state);
                selectModeDialog.show();
            }
        });

        approve_selection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent return_values = new Intent();
                return_values.putExtra("name", name);
                return_values.putExtra("type", type);
                // path stays null unless a result with request code 20 has arrived.
                return_values.putExtra("path", path);
                // Uses the same mapping as the preview, read from the bar's current progress.
                return_values.putExtra("volume", 0.3f + 0.007f * seekBar.getProgress());
                return_values.putExtra("permission", permission_state);
                activity.setResult(Activity.RESULT_OK, return_values);
                activity.finish();
            }
        });

        cancel_selection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            }
        });

    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request code 20 is used. Its extras replace name, type and path,
        // and the label is rebuilt with the same 25-character shrinking as in onCreate.
        if(requestCode == 20 && resultCode == RESULT_OK)
        {
            type = data.getStringExtra("the_type");
            path = data.getStringExtra("the_path");
            name = data.getStringExtra("the_name");

            spannableString = new SpannableString(name);
            int length = name.length();

            if(length > 25)
            {
                spannableString.setSpan( new RelativeSizeSpan(0.1f), 25, length, 0 );
            }

            alarm_name.setText(spannableString);
            mode_name.setText(type);

        }
    }
}
