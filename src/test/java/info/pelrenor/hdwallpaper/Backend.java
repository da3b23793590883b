package info.pelrenor.hdwallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.RequestQueue;

import info.pelrenor.hdwallpaper.controller.AppController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stub.backend.BackendServer;

/** Starts the backend stand-in once per test run, points the app at it, and waits for answers. */
public final class Backend {

    private static BackendServer server;

    private Backend() {
    }

    /** Must run before the app's Constants class loads: call it from @BeforeClass. */
    public static synchronized String start() {
        // A preset property points at a backend that is already running. Then no server is started
        // here.
        String base = System.getProperty("hdwallpaper.backend");
        if (base == null) {
            try {
                // Port 0 picks a free port.
                server = BackendServer.start(0);
                base = server.baseUrl();
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            // The app's Constants reads these when it loads, which is why start must run first.
            // The database URL is the db/ path on the same server.
            System.setProperty("hdwallpaper.backend", base);
            System.setProperty("firebase.database.url", base + "db/");
        }
        return base;
    }

    /** Takes the backend off the air (down) or back on the same port, for error paths. */
    public static synchronized void setDown(boolean down) throws java.io.IOException {
        if (down) {
            server.stop();
        } else {
            // The same port, so the base URL the app already holds stays valid.
            server = BackendServer.start(server.port());
        }
    }

    /** Lets the main looper and its clock run until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // idleFor moves the looper's clock on, so delayed tasks run. The sleep gives network
            // threads real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever became due as the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Counts the app's requests from now on that are queued and not yet finished. */
    public static AtomicInteger openRequests() {
        AtomicInteger open = new AtomicInteger();
        // Adds a new listener on each call, counting only from now. Events other than queued and
        // finished add 0.
        AppController.getInstance().getRequestQueue().addRequestEventListener((req, event) ->
                open.addAndGet(event == RequestQueue.RequestEvent.REQUEST_QUEUED ? 1
                        : event == RequestQueue.RequestEvent.REQUEST_FINISHED ? -1 : 0));
        return open;
    }

    /** GET (body null) or PUT/POST of a body to the backend; returns the answer. */
    public static String call(String method, String path, String body) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(start() + path).openConnection();
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                if (method.equals("POST")) {
                    // Form encoding is set only for POST. A PUT body goes with the default content
                    // type.
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // getInputStream throws for an HTTP error status, which ends in the AssertionError
            // below.
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                return bytes.toString(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
