/*
 * Answers resolver calls on the contacts authority from one in-memory SQLite database. The URI's
 * first path segment picks the raw_contacts table, the data table or the contacts view. Query,
 * insert, update and delete pass their arguments straight to SQLite, except a delete by lookup
 * URI.
 */
package testsupport;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

/**
 * The device's contacts for tests (Robolectric has no ContactsContract provider): raw contacts and their
 * data rows in SQLite; each raw contact is its own aggregate contact, with lookup key "l<id>".
 * Register it with Robolectric.setupContentProvider(ContactsProviderFake.class, ContactsContract.AUTHORITY).
 */
public class ContactsProviderFake extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // create(null) opens an in-memory database, so every provider instance starts with no
        // contacts.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data3 TEXT)");
        // display_name comes from the name row's data1; failing that, data2 and data3 are joined
        // and trimmed, so data2 "Ann" with no data3 gives "Ann".
        db.execSQL("CREATE VIEW contacts AS SELECT r._id AS _id, 'l' || r._id AS lookup,"
                + " (SELECT COALESCE(d.data1, TRIM(COALESCE(d.data2, '') || ' ' || COALESCE(d.data3, ''))) FROM data d"
                + "  WHERE d.raw_contact_id = r._id AND d.mimetype = 'vnd.android.cursor.item/name') AS display_name"
                + " FROM raw_contacts r");
        // data4 (an organization's TITLE) and contact_id (= raw_contact_id here) for the backup job's Data reads
        db.execSQL("ALTER TABLE data ADD COLUMN data4 TEXT");
        db.execSQL("ALTER TABLE data ADD COLUMN contact_id INTEGER");
        // The trigger fills contact_id from raw_contact_id after every insert, so callers never
        // set it.
        db.execSQL("CREATE TRIGGER data_contact AFTER INSERT ON data BEGIN"
                + " UPDATE data SET contact_id = NEW.raw_contact_id WHERE _id = NEW._id; END");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return db.query(table(uri), projection, selection, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Passing "_id" as the null-column hack lets an insert with empty values, as
        // addDeviceContact makes, still add a row. The new row id is appended to the URI.
        return ContentUris.withAppendedId(uri, db.insertOrThrow(table(uri), "_id", values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        List<String> path = uri.getPathSegments();
        // A lookup URI such as contacts/lookup/l7 has three segments. Dropping the leading "l"
        // gives raw id 7, whose data rows are deleted first, and the count of deleted raw contacts
        // is returned.
        if (path.size() == 3 && path.get(1).equals("lookup")) {
            String id = path.get(2).substring(1);
            db.delete("data", "raw_contact_id = ?", new String[]{id});
            return db.delete("raw_contacts", "_id = ?", new String[]{id});
        }
        return db.delete(table(uri), selection, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String table(Uri uri) {
        String first = uri.getPathSegments().get(0);
        if (first.equals("raw_contacts") || first.equals("data") || first.equals("contacts")) {
            return first;
        }
        // Any other first segment is refused.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }
}
