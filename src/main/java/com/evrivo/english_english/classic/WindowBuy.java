package com.evrivo.english_english.classic;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the maker's web addresses.
 */
public class WindowBuy{

    /**
     * Opens the address in the browser.
     */
    public static void getInetAdres(Context context, String url){
        // The context may be the application or a service rather than an activity, and those can
        // start an activity only in a new task.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
