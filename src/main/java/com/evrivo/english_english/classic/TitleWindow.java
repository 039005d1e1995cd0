/*
 * Wraps one TextView found by id in an activity, colours it white on grey at construction, and
 * lets callers set its text from a string or a resource id and show or hide it.
 */
package com.evrivo.english_english.classic;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

public class TitleWindow{
    private TextView title;

    public TitleWindow(Activity activity, int id) {
        title = (TextView)activity.findViewById(id);
        init();
    }

    private void init(){
        title.setTextColor(Color.WHITE);
        title.setBackgroundColor(Color.GRAY);
    }

    public void setTitleText(String text){
        title.setText(text);
    }

    public void setTitleText(int text){
        title.setText(text);
    }

    /**
     * GONE also removes the title from the layout, so the views below move up.
     */
    public void gone(){
        title.setVisibility(TextView.GONE);
    }

    public void visible(){
        title.setVisibility(TextView.VISIBLE);
    }

    public TextView getView(){
        return title;
    }
}
