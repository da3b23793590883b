// Stand-in for the Firebase Realtime Database library, which is not available here: the parsed
// JSON value of a node (JSONObject, String, Boolean, Number, or null when the node is missing).
package com.google.firebase.database;

import org.json.JSONObject;

public class DataSnapshot {

    private final Object value;

    DataSnapshot(Object value) {
        this.value = value == JSONObject.NULL ? null : value;
    }

    public DataSnapshot child(String path) {
        // This takes one key only; the real child() also accepts slash-separated paths.
        return new DataSnapshot(value instanceof JSONObject ? ((JSONObject) value).opt(path) : null);
    }

    /** Returns the value as the given type (a JSON number as Long), or null when missing. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        if (valueType == Long.class && value instanceof Number) {
            return (T) Long.valueOf(((Number) value).longValue());
        }
        return valueType.cast(value);
    }
}
