package com.evrivo.english_english.classic;

import android.content.SharedPreferences;

/**
 * State of the running client: the screen mode (0 list, 1 translation, 2 about) and the saved
 * settings.
 */
public class ClientState{
    public static Translation translation;
    private static int mode;
    private static SharedPreferences preferences;
    /**
     * Always code 0; nothing here sets another language.
     */
    private static final Language language = new Language(0);

    public static void setMode(int newMode){
        mode = newMode;
    }

    public static int getMode(){
        return mode;
    }

    public static Language getCurrentLanguage(){
        return language;
    }

    /**
     * Registration is not rebuilt here: nothing in the app saves it, so this is false unless the
     * saved setting says otherwise.
     */
    public static boolean isRegistered(){
        return preferences != null && preferences.getBoolean("registered", false);
    }

    public static boolean isMorphologyActive(){
        // Morphology is on by default: true before the settings are loaded and when none was
        // saved.
        return preferences == null || preferences.getBoolean("morphology", true);
    }

    /**
     * True once the saved state has been loaded.
     */
    public static boolean isLaunch(){
        return preferences != null;
    }

    public static void loadFromXml(SharedPreferences settings){
        // isLaunch turns true here; Start loads only while it is false, so the first settings
        // given stay for the process.
        preferences = settings;
    }

    /**
     * The language of the interface; code 0 is the first language.
     */
    public static class Language{
        private final int code;

        public Language(int code){
            this.code = code;
        }

        public int getCode(){
            return code;
        }
    }
}
