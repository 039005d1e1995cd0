/*
 * Tests the base download in Robolectric against a local HttpServer that serves stubs/. They cover
 * the first download, resuming with Range after a stop or a broken-off answer, a server that
 * ignores Range, the thread that touches the progress bar, and a server that is down. The fields
 * release and ignoreRange must be set after serve and before the download click, since the handler
 * reads them on each request. openLoadBase follows Start's redirect into LoadBase, and nextStart
 * waits for the finished download to start Start again.
 */
package com.evrivo.english_english.classic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class LoadBaseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each request is stored as "path Range", e.g. "/1001.prc bytes=1000-" or "/1001.prc null". It
     * is written on server threads and read on the test thread, so it is a copy-on-write list.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private HttpServer server;
    /** When set, the first answer for 1001 breaks off after 1000 bytes once it is counted down. */
    private CountDownLatch release;
    /**
     * When true, every answer is a 200 with the whole file, whatever Range asked for.
     */
    private boolean ignoreRange;

    @After
    public void stopServer() {
        // server stays null in the test where no server is started.
        if (server != null) {
            server.stop(0);
        }
    }

    /** The download server on the resources' port, serving stubs/. */
    private void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            byte[] data = Files.readAllBytes(Paths.get("stubs", exchange.getRequestURI().getPath()));
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(exchange.getRequestURI().getPath() + " " + range);
            // Removing the non-digits turns "bytes=1000-" into 1000. This fits the open-ended form
            // the tests expect. A start of 0 gives a full 200 answer.
            int from = (range == null || ignoreRange) ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            exchange.getResponseHeaders().set("Connection", "close");
            // The announced length counts only the bytes from 'from' on, so a 206 answer declares
            // exactly the remainder the client lacks.
            exchange.sendResponseHeaders(from == 0 ? 200 : 206, data.length - from);
            OutputStream out = exchange.getResponseBody();
            // Only the first request for 1001.prc, the one without a Range, is broken off. The
            // resumed request carries a Range and passes through normally.
            if (release != null && range == null && exchange.getRequestURI().getPath().equals("/1001.prc")) {
                out.write(data, 0, 1000);
                out.flush();
                try {
                    // The connection stays open with 1000 bytes sent until the test counts down. A
                    // latch built with 0 returns at once.
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Throwing from the handler drops the exchange short of its announced length, so
                // the client gets a truncated body.
                throw new IOException("the connection breaks");
            }
            out.write(data, from, data.length - from);
            exchange.close();
        });
        // A cached pool lets a new request be served while a handler still waits on the latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private LoadBase openLoadBase() {
        // On a first launch with no bases, Start starts LoadBase. That intent is taken here and
        // used to build LoadBase.
        Robolectric.buildActivity(Start.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoadBase.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoadBase.class, next).setup().get();
    }

    private Intent nextStart() throws Exception {
        // The download runs off the main thread. waitFor idles the main looper until some activity
        // has been started.
        Bases.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Start.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The downloaded main base is the server's file, byte for byte. */
    private void assertWholeBase() throws IOException {
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/1001.prc")),
                Files.readAllBytes(new File(app.getFilesDir(), "1001.prc").toPath()));
    }

    @Test
    public void firstLaunchDownloadsTheBasesAndListsTheWords() throws Exception {
        serve();
        openLoadBase().findViewById(R.id.load_device).performClick();
        Start start = Robolectric.buildActivity(Start.class, nextStart()).setup().get();
        assertEquals("English-English", ((TextView)start.findViewById(R.id.title)).getText().toString());
        assertEquals(30, start.getListAdapter().getCount());
        assertEquals("apple", ((TextView)start.getListView().getChildAt(0).findViewById(R.id.text)).getText().toString());
        assertEquals(2, Start.getPreferences(app).getInt(LoadBase.STORAGE_MODE, 0));
    }

    @Test
    public void aStoppedDownloadResumesWithRange() throws Exception {
        serve();
        release = new CountDownLatch(1);
        LoadBase load = openLoadBase();
        load.findViewById(R.id.load_device).performClick();
        File tmp = new File(app.getFilesDir(), "1001.tmp");
        // Waiting for exactly the 1000 bytes sent before the break makes the stop land
        // mid-download.
        Bases.waitFor(() -> tmp.length() == 1000);
        load.findViewById(R.id.load_stop).performClick();
        // Counting down after the stop lets the handler throw, so the download thread can end.
        release.countDown();
        TextView text = load.findViewById(R.id.load_text);
        Bases.waitFor(() -> text.getText().toString().equals(app.getString(R.string.shdd_not_base_stopped)));
        // The partial .tmp survives the stop, which is what the second click resumes from.
        assertEquals(1000, tmp.length());

        load.findViewById(R.id.load_device).performClick();
        nextStart();
        assertTrue(ranges.toString(), ranges.contains("/1001.prc bytes=1000-"));
        assertWholeBase();
    }

    @Test
    public void aBrokenOffAnswerIsResumedNotTakenAsWhole() throws Exception {
        serve();
        // A latch already at zero breaks the first answer right after 1000 bytes with no stop
        // click. The client must treat the short body as partial and resume from byte 1000.
        release = new CountDownLatch(0);
        openLoadBase().findViewById(R.id.load_device).performClick();
        nextStart();
        assertTrue(ranges.toString(), ranges.contains("/1001.prc bytes=1000-"));
        assertWholeBase();
    }

    @Test
    public void aServerThatIgnoresTheRangeGivesTheWholeFileOnce() throws Exception {
        serve();
        ignoreRange = true;
        byte[] data = Files.readAllBytes(Paths.get("stubs/1001.prc"));
        // A 1000-byte .tmp is left as an earlier stop would leave it. With ignoreRange, the 200
        // answer must replace it, not append to it, or assertWholeBase would find the prefix
        // twice.
        Files.write(new File(app.getFilesDir(), "1001.tmp").toPath(), Arrays.copyOf(data, 1000));
        openLoadBase().findViewById(R.id.load_device).performClick();
        nextStart();
        assertWholeBase();
    }

    @Test
    public void theProgressBarIsChangedOnTheMainThreadOnly() throws Exception {
        serve();
        LoadBase load = openLoadBase();
        List<Thread> threads = new CopyOnWriteArrayList<>();
        // Records the thread of every setIndeterminate call.
        ProgressBar bar = new ProgressBar(load) {
            @Override
            public void setIndeterminate(boolean indeterminate) {
                threads.add(Thread.currentThread());
                super.setIndeterminate(indeterminate);
            }
        };
        // startDownload is called directly on a StreamingBase built with the recording bar, so
        // that bar is the one the download drives.
        new StreamingBase(load, new TextView(load), bar, new Button(load)).startDownload(2, 16392, 0,
                app.getResources().getStringArray(R.array.dict_ids), app.getResources().getStringArray(R.array.base_urls), new ArrayList<>());
        nextStart();
        // More than one call is required, so the check covers more than a single update.
        assertTrue(threads.size() > 1);
        for (Thread thread : threads) {
            assertEquals(Looper.getMainLooper().getThread(), thread);
        }
    }

    @Test
    public void aServerThatIsDownGivesTheError() throws Exception {
        // No serve call here: nothing listens on the port, the connection fails, and the download
        // button must stay visible for another try.
        LoadBase load = openLoadBase();
        load.findViewById(R.id.load_device).performClick();
        TextView text = load.findViewById(R.id.load_text);
        Bases.waitFor(() -> text.getText().toString().equals(app.getString(R.string.shdd_not_base_error_connection)));
        assertEquals(android.view.View.VISIBLE, load.findViewById(R.id.load_device).getVisibility());
    }
}
