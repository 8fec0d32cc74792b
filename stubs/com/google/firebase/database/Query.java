// Stand-in for Firebase Realtime Database (a server that can't be had here).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The children of a node in key order, optionally only those before a key (endBefore) and only
 * the last n of them (limitToLast). Results arrive later on the main thread, as with the real SDK.
 */
public class Query {
    final List<String> path;
    private final String endBefore;
    private final int limitToLast;

    Query(List<String> path, String endBefore, int limitToLast) {
        this.path = path;
        this.endBefore = endBefore;
        this.limitToLast = limitToLast;
    }

    /** Children are always in key order here. */
    public Query orderByKey() {
        return this;
    }

    public Query endBefore(String key) {
        return new Query(path, key, limitToLast);
    }

    /**
     * Here a limit of zero or less means no limit, and a second call replaces the first; Firebase
     * throws in both cases.
     */
    public Query limitToLast(int limit) {
        return new Query(path, endBefore, limit);
    }

    /** Reads once. A value listener reads once too: nothing here reports later changes to the file. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        addValueEventListener(listener);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            DataSnapshot snapshot;
            try {
                snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), select(read()));
            } catch (Exception e) {
                listener.onCancelled(new DatabaseError(e));
                return;
            }
            listener.onDataChange(snapshot);
        });
        return listener;
    }

    private Object read() throws Exception {
        String json = new String(Files.readAllBytes(Paths.get(System.getProperty("firebase.database"))),
                StandardCharsets.UTF_8);
        Object node = new JSONTokener(json).nextValue();
        for (String segment : path) {
            node = node instanceof JSONObject ? ((JSONObject) node).opt(segment) : null;
        }
        return node;
    }

    private Object select(Object node) throws Exception {
        if (!(node instanceof JSONObject)) return node;
        JSONObject children = (JSONObject) node;
        List<String> keys = DataSnapshot.keysInOrder(children);
        if (endBefore != null) keys.removeIf(key -> DataSnapshot.KEY_ORDER.compare(key, endBefore) >= 0);
        if (limitToLast > 0 && keys.size() > limitToLast) keys = keys.subList(keys.size() - limitToLast, keys.size());
        JSONObject selected = new JSONObject();
        for (String key : keys) selected.put(key, children.get(key));
        return selected;
    }
}
