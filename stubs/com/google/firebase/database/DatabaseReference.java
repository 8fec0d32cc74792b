// Stand-in for Firebase Realtime Database (a server that can't be had here).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

/** A node of the tree, named by its path. */
public class DatabaseReference extends Query {
    DatabaseReference(List<String> path) {
        super(path, null, 0);
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) childPath.add(segment);
        }
        return new DatabaseReference(childPath);
    }
}
