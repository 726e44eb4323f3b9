/*
 * Lists alarm media of the type given by the "type" extra, lets the user preview and check a row,
 * and returns that row's path, name and type as the activity result. Video and Audio rows come
 * from MediaStore external content, queried twice with the same sort: once for display names into
 * list and once for file paths into path, so index i of both arrays names one item. Default uses
 * six built-in entries. Audio and Default rows play a preview on tap through the shared
 * mediaplayer field, Video rows play through a context menu, and both buttons release the preview
 * before finishing.
 */
package com.altelor.adam.anti_sleep;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

public class Select_Video_Audio extends AppCompatActivity {

    String type;
    String []list;
    String []path;
    Button approve_selection;
    Button cancel_selection;
    ListView media_list;
    MediaPlayer mediaplayer;
    /**
     * Kept so the anonymous listeners can reach the activity and context directly.
     */
    Activity activity=this;
    Context context=this;
    SharedPreferences special;
    /**
     * Row that was last long-pressed; the context menu handler reads it to pick the video path.
     */
    int checkedPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select__video__audio);
        media_list=(ListView)findViewById(R.id.media_list);
        approve_selection=(Button)findViewById(R.id.approve_selection);
        cancel_selection=(Button)findViewById(R.id.cancel_selection);
        type=getIntent().getStringExtra("type");
        list=getList();
        path=getData();
        special=getSharedPreferences("pos",MODE_PRIVATE);
        ArrayAdapter<String> mAdapter= new ArrayAdapter<String>(this,android.R.layout.simple_list_item_single_choice, list);
        media_list.setAdapter(mAdapter);
        // Only video lists get the long-press context menu. Returning false from the long-click
        // listener leaves the event unconsumed, so the registered context menu still opens.
        if(type.equals("Video")) {
            registerForContextMenu(media_list);
            media_list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    checkedPosition=position;
                    return false;
                }
            });
        }
        // Tapping a Video row starts no preview, because neither branch matches that type.
        media_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Default_Fetcher default_fetcher=new Default_Fetcher();
                if(type.equals("Default")){
                    // Stop and release the running preview before Default_Fetcher hands back the
                    // player for the new row.
                    if(mediaplayer!=null){
                        if (mediaplayer.isPlaying()) { mediaplayer.stop(); }
                        mediaplayer.release();
                    }
                    mediaplayer=default_fetcher.fetch(position,mediaplayer,context);
                    mediaplayer.start();
                    mediaplayer.setVolume(0.5f,0.5f);
                }
                else if(type.equals("Audio")){
                    // The row's file path from the DATA column is parsed into the Uri that
                    // MediaPlayer.create opens.
                    Uri uri = Uri.parse(path[position]);
                    // The previous preview is released before a new player replaces the field, so
                    // only one player is held at a time.
                    if(mediaplayer!=null){ mediaplayer.release(); }
                    // create gives null for a file the player cannot open, which then has no preview.
                    mediaplayer = MediaPlayer.create(context, uri);
                    if(mediaplayer!=null){
                        mediaplayer.setVolume(0.5f,0.5f);
                        mediaplayer.start();
                    }
                }
            } });

        approve_selection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position=media_list.getCheckedItemPosition();
                // With no row checked yet there is nothing to return, so the screen stays open.
                if (position == ListView.INVALID_POSITION) { return; }
                // A playing preview is stopped, and the player is released either way.
                if (mediaplayer != null) {
                    if (mediaplayer.isPlaying()) {
                        mediaplayer.stop();
                    }
                    mediaplayer.release();
                }
                Intent return_values = new Intent();
                // The returned name matches the returned path because both arrays share the
                // position. For Default the path is the row index as text, e.g. "2" for the third
                // row.
                return_values.putExtra("the_path", path[position]);
                return_values.putExtra("the_name", list[position]);
                return_values.putExtra("the_type",type);
                setResult(Activity.RESULT_OK, return_values);
                activity.finish();
            }
        });

        cancel_selection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaplayer != null) {
                    if (mediaplayer.isPlaying()) {
                        mediaplayer.stop();
                    }
                    mediaplayer.release();
                }
                setResult(Activity.RESULT_CANCELED);
                activity.finish();
            }
        });
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // 222 is the id given to the single Play item in onCreateContextMenu; it opens
            // Video_view with the path of the row recorded by the long-press listener.
            case 222:
                Intent intent=new Intent(context,Video_view.class);
                intent.putExtra("path",path[checkedPosition]);
                startActivity(intent);
                break;
        }
        return super.onContextItemSelected(item);
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, 222, 0, context.getResources().getString(R.string.play));
    }
    /**
     * Builds the display labels. For Video and Audio the array is resized to the cursor's row
     * count, so an empty media store yields an empty list.
     */
    private String[] getList(){
        String[] songs=new String[1000];
        if(type.equals("Video")){
            Cursor mCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {  MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA}, null, null,"LOWER(" + MediaStore.Video.Media.TITLE + ") ASC");
            int count=mCursor.getCount();
            songs=new String[count];
            int j=0;
            // j advances with the cursor, filling songs in title order; the titles are lowercased
            // for sorting, so letter case does not change the order.
            if (mCursor.moveToFirst()) { do { songs[j]=(mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME))); j++; } while (mCursor.moveToNext()); } mCursor.close();
        }
        else if(type.equals("Audio")){
            Cursor mCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI , new String[] {  MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA}, null, null,"LOWER(" + MediaStore.Audio.Media.TITLE + ") ASC");
            int count=mCursor.getCount();
            songs=new String[count];
            int j=0;
            if (mCursor.moveToFirst()) { do { songs[j]=(mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME))); j++; } while (mCursor.moveToNext()); } mCursor.close();
        }
        else if(type.equals("Default")){
            songs=new String[6];
            String default_label= context.getResources().getString(R.string.Default);
            // Labels are the localised Default string followed by 01 to 06; for example, i = 2
            // gives the suffix 03.
            for(int i=0;i<6;i++){ songs[i]=default_label+" 0"+String.valueOf(i+1); }
        }
        return songs;
    }
    /**
     * Mirrors getList with the same queries and sort but reads the DATA column, so path[i] is the
     * file for list[i].
     */
    private String[] getData(){
        String[] mpath=new String[1000];
        if(type.equals("Video")){
            Cursor mCursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[] {  MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATA}, null, null,"LOWER(" + MediaStore.Video.Media.TITLE + ") ASC");
            int count=mCursor.getCount();
            mpath=new String[count];
            int j=0;
            if (mCursor.moveToFirst()) { do {  mpath[j]=(mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA))); j++; } while (mCursor.moveToNext()); } mCursor.close();
        }
        else if(type.equals("Audio")){
            Cursor mCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI , new String[] {  MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA}, null, null,"LOWER(" + MediaStore.Audio.Media.TITLE + ") ASC");
            int count=mCursor.getCount();
            mpath=new String[count];
            int j=0;
            if (mCursor.moveToFirst()) { do {  mpath[j]=(mCursor.getString(mCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA))); j++; } while (mCursor.moveToNext()); } mCursor.close();
        }
        else if(type.equals("Default")){
            mpath=new String[6];
            // Default paths are only the indexes "0" to "5", which pair with labels 01 to 06.
            for(int i=0;i<6;i++){ mpath[i]=String.valueOf(i); }
        }
        return mpath;
    }
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if(type.equals("Default")){
            // For Default, moves the list selection to index 1, the row with suffix 02, once
            // onCreate has set up the adapter.
            media_list.setSelection(1);
        }
    }
}
