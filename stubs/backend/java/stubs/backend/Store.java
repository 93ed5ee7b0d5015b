package stubs.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The stub backend's state: named tables (JSON arrays of JSON objects) and objects loaded
 * from stubs/backend/seed.json and the area files it includes, and the files that the app uploaded. Part of the backend stand-in.
 */
public final class Store {
    private JSONObject tables;
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextId;

    /**
     * Loads the seed state again, forgetting every change: seed.json, and the files that its
     * "include" list names (one an area), whose tables are appended and objects merged.
     */
    public synchronized void reset() {
        try {
            tables = read("seed.json");
            JSONArray include = (JSONArray) tables.remove("include");
            for (int i = 0; include != null && i < include.length(); i++) {
                JSONObject part = read(include.getString(i));
                for (Iterator<String> keys = part.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = part.get(key);
                    if (value instanceof JSONArray && tables.opt(key) instanceof JSONArray) {
                        JSONArray all = tables.getJSONArray(key);
                        for (int j = 0; j < ((JSONArray) value).length(); j++) {
                            all.put(((JSONArray) value).get(j));
                        }
                    } else if (value instanceof JSONObject && tables.opt(key) instanceof JSONObject) {
                        JSONObject all = tables.getJSONObject(key);
                        for (Iterator<String> inner = ((JSONObject) value).keys(); inner.hasNext(); ) {
                            String innerKey = inner.next();
                            all.put(innerKey, ((JSONObject) value).get(innerKey));
                        }
                    } else {
                        tables.put(key, value);
                    }
                }
            }
            files.clear();
            nextId = 1000;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("seed", e);
        }
    }

    private static JSONObject read(String name) throws IOException, JSONException {
        try (InputStream in = Store.class.getResourceAsStream("/stubs/backend/" + name)) {
            if (in == null) {
                throw new IOException("no seed file " + name);
            }
            return new JSONObject(new String(StubServer.readAll(in), StandardCharsets.UTF_8));
        }
    }

    /** A table; created empty when the seed has none. */
    public synchronized JSONArray table(String name) {
        JSONArray table = tables.optJSONArray(name);
        if (table == null) {
            table = new JSONArray();
            put(tables, name, table);
        }
        return table;
    }

    /** A single object of settings, such as the app definition; created empty when missing. */
    public synchronized JSONObject object(String name) {
        JSONObject object = tables.optJSONObject(name);
        if (object == null) {
            object = new JSONObject();
            put(tables, name, object);
        }
        return object;
    }

    /** The first row whose field equals the value (compared as text), or null. */
    public synchronized JSONObject find(String table, String field, Object value) {
        JSONArray rows = table(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && String.valueOf(value).equals(row.optString(field, null))) {
                return row;
            }
        }
        return null;
    }

    /** The rows that match, in table order. */
    public synchronized JSONArray filter(String table, Predicate<JSONObject> test) {
        JSONArray rows = table(table);
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && test.test(row)) {
                out.put(row);
            }
        }
        return out;
    }

    /** Adds a row, giving it a new numeric "id" when it has none; returns the row. */
    public synchronized JSONObject insert(String table, JSONObject row) {
        if (!row.has("id")) {
            put(row, "id", newId());
        }
        table(table).put(row);
        return row;
    }

    /** Removes the rows that match; returns how many went. */
    public synchronized int remove(String table, Predicate<JSONObject> test) {
        JSONArray rows = table(table);
        int removed = 0;
        for (int i = rows.length() - 1; i >= 0; i--) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && test.test(row)) {
                rows.remove(i);
                removed++;
            }
        }
        return removed;
    }

    public synchronized int newId() {
        return ++nextId;
    }

    public synchronized void putFile(String name, byte[] data) {
        files.put(name, data);
    }

    public synchronized byte[] file(String name) {
        return files.get(name);
    }

    /** JSONObject.put without the checked exception. */
    public static JSONObject put(JSONObject object, String key, Object value) {
        try {
            return object.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    /** A shallow copy of an object. */
    public static JSONObject copy(JSONObject object) {
        JSONObject out = new JSONObject();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            put(out, key, object.opt(key));
        }
        return out;
    }
}
