// Stand-in for the Firebase Realtime Database library, which is not available here: a reference
// is the REST URL of one node, read once with an HTTP GET on a background thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class DatabaseReference {

    private final String nodeUrl;

    DatabaseReference(String nodeUrl) {
        this.nodeUrl = nodeUrl;
    }

    /**
     * Reads the node and calls back on the main thread: onDataChange with its value, or
     * onCancelled when the request or the JSON fails.
     */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        // Every call makes a new HTTP GET, unlike the real library, which may answer from its
        // local copy.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final DataSnapshot snapshot = new DataSnapshot(new JSONTokener(read()).nextValue());
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDataChange(snapshot);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCancelled(DatabaseError.fromException(e));
                        }
                    });
                }
            }
        }, "firebase-read").start();
    }

    private String read() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(nodeUrl).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + nodeUrl);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
