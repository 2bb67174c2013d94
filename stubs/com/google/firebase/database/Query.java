// Stand-in for the Firebase Realtime Database client: a location in the in-memory tree, optionally
// narrowed with orderByChild(key).equalTo(value) to the children whose child `key` equals the value.
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {

    final FirebaseDatabase db;
    final List<String> path;
    private final String orderBy;
    private final boolean filtered;
    private final String equalTo;

    Query(FirebaseDatabase db, List<String> path, String orderBy, boolean filtered, String equalTo) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.filtered = filtered;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String key) {
        return new Query(db, path, key, false, null);
    }

    /** Keeps the children whose orderByChild value equals this one (a null value matches a missing child). */
    public Query equalTo(String value) {
        if (orderBy == null) throw new IllegalArgumentException("Call orderByChild before equalTo");
        return new Query(db, path, orderBy, true, value);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        DataSnapshot snapshot = new DataSnapshot(getRef(), view(db.read()));
        FirebaseDatabase.post(() -> listener.onDataChange(snapshot));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.addValueListener(this, listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.addChildListener(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.removeListener(this, listener, false);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.removeListener(this, listener, true);
    }

    /** The data this query covers in the given tree: the node itself, or its matching children. */
    Object view(Object root) {
        Object node = FirebaseDatabase.get(root, path);
        if (!filtered) return node;
        List<String> key = FirebaseDatabase.split(orderBy);
        Map<String, Object> matches = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        FirebaseDatabase.children(node).forEach((k, v) -> {
            if (Objects.equals(equalTo, FirebaseDatabase.get(v, key))) matches.put(k, v);
        });
        return matches.isEmpty() ? null : matches;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) return false;
        Query q = (Query) o;
        return q.db == db && q.path.equals(path) && Objects.equals(q.orderBy, orderBy)
                && q.filtered == filtered && Objects.equals(q.equalTo, equalTo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, orderBy, filtered, equalTo);
    }
}
