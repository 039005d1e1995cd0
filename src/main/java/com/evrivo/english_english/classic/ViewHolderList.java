/*
 * Holds the child views of one list row so they are looked up only once, and switches the row
 * between its sound icon and a spinner. A soundId of -1 marks a row without sound: initListener
 * then attaches no click handler, and hideProgress keeps the icon hidden.
 */
package com.evrivo.english_english.classic;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Хранит информации об одном элементе view для lisView
 */
public class ViewHolderList{
    TextView text;
    ImageButton icon;
    ProgressBar mWait;
    ImageView morpho;
    int soundId;
    long listId;

    public ViewHolderList(View orig){
        text = (TextView)orig.findViewById(R.id.text);
        icon = (ImageButton)orig.findViewById(R.id.icon);
        mWait = (ProgressBar)orig.findViewById(R.id.progress_small_title);
        morpho = (ImageView)orig.findViewById(R.id.ImageView01);
        mWait.setVisibility(View.GONE);
        morpho.setVisibility(View.GONE);
        icon.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
    }

    /**
     * soundId has to be set before this call; a new holder has 0, which counts as having a sound.
     */
    public void initListener(final int dictId, final IPlaySound player){
        if(-1 != soundId){
            // Keeping the button unfocusable lets the list row itself still take focus and clicks.
            icon.setFocusable(false);
            icon.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {
                    try{
                        player.playListSound(ViewHolderList.this, dictId);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public void showProgress(){
        icon.setVisibility(View.GONE);
        mWait.setVisibility(View.VISIBLE);
    }

    public void hideProgress(){
        mWait.setVisibility(View.GONE);
        if(soundId != -1){
            icon.setVisibility(View.VISIBLE);
        }
    }
}
