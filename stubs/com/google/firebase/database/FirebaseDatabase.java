// Stand-in for the Firebase Realtime Database client: one in-memory JSON tree per process.
// Every node is immutable (a write copies the maps along its path), so snapshots can share them.
// Like the real client, every listener callback and task completion is posted to the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Keeps all data in memory for the life of the process, with no server, security rules or network.
 * Nothing here ever calls a listener's onCancelled, unlike the real client, which calls it when a
 * read is refused. Writes and listener registrations work out their events under this object's
 * lock and post each callback to the main looper.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    static final ObjectMapper MAPPER = new ObjectMapper()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    // Firebase's key order: keys that are 32-bit integers first, numerically, then the others as strings.
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = asIndex(a), y = asIndex(b);
        if (x != null && y != null) return Integer.compare(x, y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };

    /** A registered value or child listener (one object may be both, registered twice). */
    static final class Registration {
        final Query query;
        final Object listener;
        final boolean child;
        volatile boolean active = true;

        Registration(Query query, Object listener, boolean child) {
            this.query = query;
            this.listener = listener;
            this.child = child;
        }
    }

    // null, or a non-empty TreeMap of String/Boolean/Long/Double/TreeMap values, never modified
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) instance = new FirebaseDatabase();
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    synchronized Object read() {
        return root;
    }

    /** Replaces the node at path (null removes it) and posts the events the change causes. */
    synchronized void write(List<String> path, Object value) {
        Object old = root;
        root = set(root, path, 0, value);
        List<Registration> regs = new ArrayList<>(registrations);
        for (Registration r : regs) {
            if (r.child) postChildEvents(r, old, root);
        }
        for (Registration r : regs) {
            if (!r.child) {
                Object before = r.query.view(old), after = r.query.view(root);
                if (!Objects.equals(before, after)) postValue(r, after);
            }
        }
    }

    synchronized void addValueListener(Query query, ValueEventListener listener) {
        Registration r = new Registration(query, listener, false);
        registrations.add(r);
        postValue(r, query.view(root));
    }

    synchronized void addChildListener(Query query, ChildEventListener listener) {
        Registration r = new Registration(query, listener, true);
        registrations.add(r);
        postChildEvents(r, null, root);
    }

    synchronized void removeListener(Query query, Object listener, boolean child) {
        registrations.removeIf(r -> {
            boolean match = r.listener == listener && r.child == child && r.query.equals(query);
            if (match) r.active = false;
            return match;
        });
    }

    private void postValue(Registration r, Object view) {
        DataSnapshot snapshot = new DataSnapshot(r.query.getRef(), view);
        post(() -> {
            if (r.active) ((ValueEventListener) r.listener).onDataChange(snapshot);
        });
    }

    /**
     * Posts removed, then added, then changed events for the children of the registration's view.
     * Children always stay in key order, so onChildMoved is never needed.
     */
    private void postChildEvents(Registration r, Object oldRoot, Object newRoot) {
        Map<String, Object> before = children(r.query.view(oldRoot)), after = children(r.query.view(newRoot));
        ChildEventListener l = (ChildEventListener) r.listener;
        DatabaseReference ref = r.query.getRef();
        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (!after.containsKey(e.getKey())) {
                DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                post(() -> {
                    if (r.active) l.onChildRemoved(s);
                });
            }
        }
        for (boolean added : new boolean[] {true, false}) {
            String previous = null;
            for (Map.Entry<String, Object> e : after.entrySet()) {
                Object was = before.get(e.getKey());
                if (added ? was == null : was != null && !was.equals(e.getValue())) {
                    DataSnapshot s = new DataSnapshot(ref.child(e.getKey()), e.getValue());
                    String prev = previous;
                    post(() -> {
                        if (!r.active) return;
                        if (added) l.onChildAdded(s, prev);
                        else l.onChildChanged(s, prev);
                    });
                }
                previous = e.getKey();
            }
        }
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // ---- tree helpers ----

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) segments.add(s);
        return segments;
    }

    static Map<String, Object> children(Object node) {
        return node instanceof Map ? asMap(node) : new TreeMap<>();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object node) {
        return (Map<String, Object>) node;
    }

    static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = asMap(node).get(key);
        }
        return node;
    }

    private static Object set(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (node instanceof Map) map.putAll(asMap(node));
        String key = path.get(i);
        Object child = set(map.get(key), path, i + 1, value);
        if (child == null) map.remove(key);
        else map.put(key, child);
        return map.isEmpty() ? null : map;
    }

    /** Converts a value given to setValue into a stored node (null if it holds no data). */
    static Object toNode(Object value) {
        Object tree;
        try {
            tree = MAPPER.convertValue(value, Object.class);
        } catch (IllegalArgumentException e) {
            throw new DatabaseException("Failed to convert value of type " + value.getClass().getName(), e);
        }
        return normalise(tree);
    }

    private static Object normalise(Object v) {
        if (v instanceof Map || v instanceof List) {
            TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
            if (v instanceof List) {
                List<?> list = (List<?>) v;
                for (int i = 0; i < list.size(); i++) putIfPresent(map, String.valueOf(i), normalise(list.get(i)));
            } else {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    putIfPresent(map, String.valueOf(e.getKey()), normalise(e.getValue()));
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (v instanceof Float) return Double.valueOf(v.toString()); // 36.6f stays 36.6
        if (v instanceof Double || v instanceof BigDecimal) return ((Number) v).doubleValue();
        if (v instanceof Number) return ((Number) v).longValue();
        return v; // String, Boolean or null
    }

    private static void putIfPresent(Map<String, Object> map, String key, Object value) {
        if (value != null) map.put(key, value);
    }

    /** Turns a stored node into a fresh plain value; a map keyed "0","1",... comes back as a List. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = asMap(node);
        int max = -1;
        for (String key : map.keySet()) {
            Integer index = asIndex(key);
            if (index == null || index < 0) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, index);
        }
        if (max < 2 * map.size()) {
            List<Object> list = new ArrayList<>(Arrays.asList(new Object[max + 1]));
            map.forEach((k, v) -> list.set(Integer.parseInt(k), toPlain(v)));
            return list;
        }
        Map<String, Object> plain = new LinkedHashMap<>();
        map.forEach((k, v) -> plain.put(k, toPlain(v)));
        return plain;
    }

    private static Integer asIndex(String key) {
        if (!key.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long n = Long.parseLong(key);
        return n == (int) n ? (int) n : null;
    }
}
