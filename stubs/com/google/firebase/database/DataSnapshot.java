// Stand-in for the Firebase Realtime Database client: an immutable copy of the data at a location
// (or of a query's matching children) at the time of an event.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public boolean exists() {
        return node != null;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.get(node, FirebaseDatabase.split(path)));
    }

    /** A fresh Map, List, String, Boolean, Long or Double, or null when there is no data. */
    public Object getValue() {
        return FirebaseDatabase.toPlain(node);
    }

    /** The data converted with Jackson (a bean, String, Boolean, Long, Double...), or null when absent. */
    public <T> T getValue(Class<T> valueType) {
        if (node == null) return null;
        try {
            return FirebaseDatabase.MAPPER.convertValue(getValue(), valueType);
        } catch (IllegalArgumentException e) {
            throw new DatabaseException("Failed to convert value at " + ref.getKey() + " to " + valueType.getName(), e);
        }
    }

    /** One snapshot per child, in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> e : FirebaseDatabase.children(node).entrySet()) {
            children.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
        }
        return children;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }
}
