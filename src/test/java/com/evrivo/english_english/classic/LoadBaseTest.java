package com.evrivo.english_english.classic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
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
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class LoadBaseTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    private HttpServer server;
    /** When set, the first answer breaks off after 1000 bytes once it is counted down. */
    private CountDownLatch release;

    @After
    public void stopServer() {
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
            int from = (range == null) ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            exchange.getResponseHeaders().set("Connection", "close");
            exchange.sendResponseHeaders(range == null ? 200 : 206, data.length - from);
            OutputStream out = exchange.getResponseBody();
            if (release != null && range == null) {
                out.write(data, 0, 1000);
                out.flush();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                throw new IOException("the connection breaks");
            }
            out.write(data, from, data.length - from);
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    private LoadBase openLoadBase() {
        Robolectric.buildActivity(Start.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(LoadBase.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoadBase.class, next).setup().get();
    }

    private Intent nextStart() throws Exception {
        Bases.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Start.class.getName(), next.getComponent().getClassName());
        return next;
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
        Bases.waitFor(() -> tmp.length() == 1000);
        load.findViewById(R.id.load_stop).performClick();
        release.countDown();
        TextView text = load.findViewById(R.id.load_text);
        Bases.waitFor(() -> text.getText().toString().equals(app.getString(R.string.shdd_not_base_stopped)));
        assertEquals(1000, tmp.length());

        load.findViewById(R.id.load_device).performClick();
        nextStart();
        assertTrue(ranges.toString(), ranges.contains("/1001.prc bytes=1000-"));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/1001.prc")),
                Files.readAllBytes(new File(app.getFilesDir(), "1001.prc").toPath()));
    }

    @Test
    public void aServerThatIsDownGivesTheError() throws Exception {
        LoadBase load = openLoadBase();
        load.findViewById(R.id.load_device).performClick();
        TextView text = load.findViewById(R.id.load_text);
        Bases.waitFor(() -> text.getText().toString().equals(app.getString(R.string.shdd_not_base_error_connection)));
        assertEquals(android.view.View.VISIBLE, load.findViewById(R.id.load_device).getVisibility());
    }
}
