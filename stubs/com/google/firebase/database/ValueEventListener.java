// Stand-in for the Firebase Realtime Database client: receives the data at a location or query.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
