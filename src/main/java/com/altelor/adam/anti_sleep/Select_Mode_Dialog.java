/*
 * Lets the user pick Video, Audio or Default as the alarm media source and opens the picker screen
 * with that choice. If a file-based source is chosen on Android 6.0 or later while the permission
 * flag is false, the dialog asks the hosting activity to request READ_EXTERNAL_STORAGE instead of
 * opening the picker.
 */
package com.altelor.adam.anti_sleep;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

public class Select_Mode_Dialog extends Dialog {
    RadioButton rb_audio;
    RadioButton rb_video;
    RadioButton rb_default;
    RadioGroup RG;
    Button ok_mode;
    Button cancel_mode;
    String type;
    Context context;
    Activity activity;
    /**
     * Flag from the caller; the OK handler treats false as storage permission not yet granted, and
     * nothing here checks it again.
     */
    Boolean permission_state;

    public Select_Mode_Dialog(Context context, Activity activity,boolean permission_state) {
        super(context);
        this.context=context;
        this.activity=activity;
        this.permission_state=permission_state;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.choosemode);
        setContentView(R.layout.select_mode_dialog_layout);
        RG=findViewById(R.id.RG);
        rb_audio=findViewById(R.id.rb_audio);
        rb_video=findViewById(R.id.rb_video);
        rb_default=findViewById(R.id.rb_default);
        ok_mode=findViewById(R.id.button_ok_mode);
        cancel_mode=findViewById(R.id.button_cancel_mode);


        ok_mode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(context,Select_Video_Audio.class);
                // The checked radio id decides type, which is sent as the "type" extra that
                // Select_Video_Audio reads to choose its list.
                if(RG.getCheckedRadioButtonId()==rb_video.getId()){ type="Video"; }
                if(RG.getCheckedRadioButtonId()==rb_audio.getId()){ type="Audio"; }
                if(RG.getCheckedRadioButtonId()==rb_default.getId()){ type="Default"; }
                intent.putExtra("type",type);
                // The dialog is dismissed before either branch runs, so the permission request or
                // the picker launch happens with no dialog left on screen.
                dismiss();
                // Only Audio and Video reach the permission request, which uses request code 22
                // and shows a long toast; Select_Video_Audio is not started on that path. Default,
                // a true flag or an older platform goes straight to the picker.
                if(!type.equals("Default")&&!permission_state&&android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
                    if((type.equals("Audio")||type.equals("Video"))&&Build.VERSION.SDK_INT>=Build.VERSION_CODES.M&&!permission_state){
                        String[] perm={android.Manifest.permission.READ_EXTERNAL_STORAGE};
                        activity.requestPermissions(perm,22);
                        Toast toast=Toast.makeText(context,context.getResources().getString(R.string.critical_permission_request),Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                else{
                    // Started from the activity rather than the dialog, so the picked path, name
                    // and type come back to that activity's result handler under request code 20.
                    activity.startActivityForResult(intent,20);
                }
            }
        });

        cancel_mode .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
