/*
 * Keeps the main screen's title, input field, backspace and speak buttons in static fields so
 * other classes can reach them without the activity. init looks the views up by id, so it must run
 * after R.layout.main is set; the getters return null before it and the last activity's views
 * after it.
 */
package com.evrivo.english_english.classic;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.evrivo.engine.IDictionaryInfo;

/**
 * The controls of the main screen, created by Start from R.layout.main.
 */
public class ResourseApp{
    /**
     * The activity last passed to init, used only to read localized strings.
     */
    private static Context context;
    private static TitleWindow titleWindow;
    private static Control<EditText> windowInput;
    private static Control<ImageButton> buttonBackSpace;
    private static Control<ImageButton> buttonSpeak;

    public static void init(Activity activity){
        context = activity;
        titleWindow = new TitleWindow(activity, R.id.title);
        windowInput = new Control<EditText>((EditText)activity.findViewById(R.id.input));
        buttonBackSpace = new Control<ImageButton>((ImageButton)activity.findViewById(R.id.backspace));
        buttonSpeak = new Control<ImageButton>((ImageButton)activity.findViewById(R.id.speak));
    }

    public static TitleWindow getTitleWindow(){
        return titleWindow;
    }

    public static Control<EditText> getWindowInput(){
        return windowInput;
    }

    public static Control<ImageButton> getButtonBackSpace(){
        return buttonBackSpace;
    }

    public static Control<ImageButton> getButtonSpeak(){
        return buttonSpeak;
    }

    /**
     * Fills the morphology title string with text 0 of the base, taken in the current interface
     * language.
     */
    public static String getLocalizeMorphologyTitle(IDictionaryInfo info){
        return context.getString(R.string.shdd_morphology_title,
                info.getText(ClientState.getCurrentLanguage().getCode(), 0));
    }

    /**
     * Wraps one control, as TitleWindow wraps the title; getView returns the view itself.
     */
    public static class Control<T extends View>{
        private final T view;

        Control(T view){
            this.view = view;
        }

        public T getView(){
            return view;
        }

        public void visible(boolean visible){
            // GONE, not INVISIBLE, so a hidden control takes no room in the layout.
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
