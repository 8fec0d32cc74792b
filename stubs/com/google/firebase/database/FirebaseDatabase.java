// Stand-in for Firebase Realtime Database (a server that can't be had here).
package com.google.firebase.database;

import java.util.Collections;

/**
 * The database is a JSON tree read from the file that the system property "firebase.database"
 * names, read again for each listener added.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(Collections.emptyList()).child(path);
    }
}
