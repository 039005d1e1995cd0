/*
 * Drives a first launch and prints what each screen shows instead of asserting. It prints
 * LoadBase's texts, the download result, then Start's title and list rows. waitFor ends either
 * when Start is started again or when load_text begins with "Error". On the error path no intent
 * is pending, so run returns after printing the message.
 */
package com.evrivo.english_english.classic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as on a first launch (not a test: surefire runs it only when named, see README).
 * Needs the download server: java stubs/BaseServer.java 8765 stubs
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Prints the activity's simple name, then the text of each id. Every id given must be a
     * TextView.
     */
    private static void show(Activity activity, int... ids) {
        System.out.println("== " + activity.getClass().getSimpleName());
        for (int id : ids) {
            System.out.println(((TextView)activity.findViewById(id)).getText());
        }
    }

    @Test
    public void run() throws Exception {
        Robolectric.buildActivity(Start.class).setup();
        LoadBase load = Robolectric.buildActivity(LoadBase.class, shadowOf(app).getNextStartedActivity()).setup().get();
        show(load, R.id.load_text, R.id.load_sd, R.id.load_device);
        System.out.println("-> " + ((TextView)load.findViewById(R.id.load_device)).getText());
        load.findViewById(R.id.load_device).performClick();
        Bases.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null
                || ((TextView)load.findViewById(R.id.load_text)).getText().toString().startsWith("Error"));
        show(load, R.id.load_text);
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) {
            return;
        }
        Start start = Robolectric.buildActivity(Start.class, next).setup().get();
        show(start, R.id.title);
        ListView list = start.getListView();
        // Only rows the ListView has laid out as children are printed, not every adapter entry.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(((TextView)list.getChildAt(i).findViewById(R.id.text)).getText());
        }
    }
}
