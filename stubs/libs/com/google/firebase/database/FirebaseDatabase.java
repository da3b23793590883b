// Stand-in for the Firebase Realtime Database library, which is not available here: nodes are
// read over HTTP in the database's REST form (<url><path>.json) from the URL in the system
// property firebase.database.url.
package com.google.firebase.database;

public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    /** The URL is read on each call, so a test can point it at its own server. */
    public DatabaseReference getReference(String path) {
        // The real library takes this URL from app configuration.
        String url = System.getProperty("firebase.database.url", "http://127.0.0.1:8080/db/");
        if (!url.endsWith("/")) {
            url += "/";
        }
        return new DatabaseReference(url + path + ".json");
    }
}
