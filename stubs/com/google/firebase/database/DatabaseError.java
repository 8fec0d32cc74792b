// Stand-in for Firebase Realtime Database (a server that can't be had here).
package com.google.firebase.database;

/** Why a read was cancelled: here, a database file that can't be read. */
public class DatabaseError {
    private final Exception cause;

    DatabaseError(Exception cause) {
        this.cause = cause;
    }

    @Override
    public String toString() {
        return "DatabaseError: " + cause;
    }
}
