/*
 * Turns a list position from 0 to 5 into one of six bundled sounds, creating a MediaPlayer for it,
 * starting it and returning it. The passed-in player is replaced only when a position matches.
 * name gives back the position as text.
 */
package com.altelor.adam.anti_sleep;

import android.content.Context;
import android.media.MediaPlayer;

public class Default_Fetcher {

    public MediaPlayer fetch (int position, MediaPlayer mediaPlayer, Context context)
    {
        if(position == 0)
        {
            mediaPlayer = MediaPlayer.create(context, R.raw.sirene);
        }

        if(position == 1)
        {
            mediaPlayer = MediaPlayer.create(context, R.raw.felix_cartal_feat_autoerotique_heat_original_mix);
        }

        if(position == 2)
        {
            mediaPlayer = MediaPlayer.create(context, R.raw.games_of_thrones);
        }

        if(position == 3)
        {
            mediaPlayer = MediaPlayer.create(context, R.raw.pink_panther);
        }

        if(position == 4)
        {
            mediaPlayer = MediaPlayer.create(context, R.raw.old_telephone);
        }

        if(position == 5)
        {
            mediaPlayer = MediaPlayer.create(context, R.raw.super_mario_bros);
        }

        mediaPlayer.start();

        return mediaPlayer;
    }

    public String name (int position)
    {
        // Returns the position as text, for example 3 gives "3".
        return String.valueOf(position);
    }
}
