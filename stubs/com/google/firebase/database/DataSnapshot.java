// Stand-in for Firebase Realtime Database (a server that can't be had here).
package com.google.firebase.database;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/** The value of a node at the time it was read. */
public class DataSnapshot {
    /** Firebase's key order: integer-like keys first, numerically, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asInteger(a), y = asInteger(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value == JSONObject.NULL ? null : value;
    }

    private static Integer asInteger(String key) {
        try {
            int number = Integer.parseInt(key);
            return String.valueOf(number).equals(key) ? number : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static List<String> keysInOrder(JSONObject node) {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = node.keys(); it.hasNext(); ) keys.add(it.next());
        keys.sort(KEY_ORDER);
        return keys;
    }

    /** An empty node does not exist, as in Firebase. */
    public boolean exists() {
        return value != null && !(value instanceof JSONObject && ((JSONObject) value).length() == 0);
    }

    public String getKey() {
        return key;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(path, value instanceof JSONObject ? ((JSONObject) value).opt(path) : null);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof JSONObject) {
            for (String childKey : keysInOrder((JSONObject) value)) children.add(child(childKey));
        }
        return children;
    }

    public <T> T getValue(Class<T> valueType) {
        // This only casts, and org.json reads a small whole number as an Integer, so asking for
        // Long.class throws here, while Firebase converts it.
        return valueType.cast(value);
    }
}
