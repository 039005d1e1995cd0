package com.evrivo.english_english.classic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the sample bases of stubs/ as a finished download leaves them, and waiting for
 * what background threads post to the main thread.
 */
final class Bases {
    /**
     * Copies stubs/<id>.prc into the files dir before Start is built, so the bases are already
     * there; a copy that already exists makes Files.copy throw.
     */
    static Start launch(String... ids) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        for (String id : ids) {
            Files.copy(Paths.get("stubs", id + ".prc"), new File(app.getFilesDir(), id + ".prc").toPath());
        }
        return Robolectric.buildActivity(Start.class).setup().get();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs what background threads posted to the main looper, since the test thread does
            // not run it otherwise.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
