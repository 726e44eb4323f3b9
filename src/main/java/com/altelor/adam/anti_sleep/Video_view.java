/*
 * Previews the video whose path arrives in the "path" intent extra, playing it once at half the
 * maximum music volume and closing when playback ends.
 */
package com.altelor.adam.anti_sleep;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.VideoView;

public class Video_view extends Activity {

    VideoView videoView;
    Activity activity=this;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);
        videoView=findViewById(R.id.test_video_view) ;
        videoView.setVideoPath(getIntent().getStringExtra("path"));
        videoView.start();
        AudioManager audioManager=(AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // Integer division rounds down, so a maximum of 15 gives level 7.
        int audio_level=audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/2;
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,audio_level,0);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Finishing on completion plays the clip once, unlike the looping alarm screen.
                activity.finish();
            }
        });
    }
}
