// Stand-in for Firebase Realtime Database (a server that can't be had here).
package com.google.firebase.database;

/** Told the value of a query once it has been read, or why it could not be. */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
