// Stand-in for the Firebase Realtime Database client: a path in the in-memory tree that can be
// read (as a Query) and written. Writes apply at once; their events and completion are posted.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path, null, false, null);
    }

    /** path may hold several keys separated by '/'. */
    public DatabaseReference child(String path) {
        List<String> full = new ArrayList<>(this.path);
        full.addAll(FirebaseDatabase.split(path));
        return new DatabaseReference(db, full);
    }

    public DatabaseReference getRoot() {
        return db.getReference();
    }

    /** The last key of the path, null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /**
     * Stores a Map, List, String, Boolean, number or bean (its getter properties); null removes.
     * Maps and lists left without data are not stored.
     */
    public Task<Void> setValue(Object value) {
        db.write(path, value == null ? null : FirebaseDatabase.toNode(value));
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        FirebaseDatabase.post(() -> done.setResult(null));
        return done.getTask();
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }
}
