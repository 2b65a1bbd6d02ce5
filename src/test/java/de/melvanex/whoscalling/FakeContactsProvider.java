/*
 * Robolectric content provider standing in for the contacts authority. add() stores each contact
 * as one map whose keys are the column names that queries project. query therefore builds a
 * MatrixCursor by copying the requested columns out of every matching map, and the first path
 * segment decides what counts as a match. The list is static and shared by all provider instances;
 * install clears it, so add must come after install.
 */
package de.melvanex.whoscalling;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The phone's contacts provider for tests: the contacts added with add() answer the contacts,
 * data (structured name), phones and phone lookup queries that ContactHelper makes.
 */
public class FakeContactsProvider extends ContentProvider {
    /**
     * Keys are column names: _id and contact_id both hold the id, data1 holds the number, and
     * data2 and data3 hold the given and family name.
     */
    private static final List<Map<String, Object>> contacts = new ArrayList<>();

    /** Registers the provider under the contacts authority, with no contacts yet. */
    public static void install() {
        // Clearing comes first, so contacts added by an earlier test do not leak into the next
        // one.
        contacts.clear();
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
    }

    public static void add(long id, String given, String family, String number) {
        Map<String, Object> c = new HashMap<>();
        c.put("_id", id);
        c.put("contact_id", id);
        c.put("display_name", given + " " + family);
        c.put("data2", given);
        c.put("data3", family);
        c.put("data1", number);
        contacts.add(c);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // A requested column that the map lacks comes back as null, because Map.get returns null
        // for a missing key.
        MatrixCursor cursor = new MatrixCursor(projection);
        List<String> path = uri.getPathSegments();
        for (Map<String, Object> c : contacts) {
            boolean match;
            // For phone_lookup, the second segment is the number and must equal data1 exactly, so
            // 01711234567 matches only when it is looked up in that same form.
            if (path.get(0).equals("phone_lookup")) {
                match = c.get("data1").equals(path.get(1));
            } else if (path.get(0).equals("contacts")) {
                // For contacts, no args matches every entry. A LIKE selection strips % and tests
                // for a substring, so %Anna% becomes Anna and matches Anna Berg; otherwise the
                // display name must equal args[0].
                match = args == null || (selection.contains("LIKE")
                        ? ((String) c.get("display_name")).contains(args[0].replace("%", ""))
                        : c.get("display_name").equals(args[0]));
            } else {
                // Any other path matches by id against args[0], so such queries must pass the id
                // as their first selection argument.
                match = String.valueOf(c.get("_id")).equals(args[0]);
            }
            if (match) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = c.get(projection[i]);
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes change nothing: insert returns null, and delete and update report 0 rows.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
