/*
 * A test ContentProvider that answers contacts queries from two static lists that tests fill with
 * add and AppTestBase clears. query returns every contact for the contacts path. For any other
 * path it picks the data rows of one contact and one mimetype, read from the selection arguments
 * or parsed from a quoted id in the selection.
 */
package com.dranolor.matt;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The host's contacts provider for the tests: contacts, their names, one phone and one e-mail each. */
public class FakeContacts extends ContentProvider {

    /**
     * Each row holds the id, display name and has_phone_number flag, in the column order of the
     * contacts cursor.
     */
    static final List<String[]> contacts = new ArrayList<>();
    /** contact id, mimetype, data1, data2, data3 */
    static final List<String[]> data = new ArrayList<>();

    static void add(String id, String given, String family, int phoneType, String phone, int emailType, String email) {
        // has_phone_number is "1" only when a phone number is given; for example, add("21",
        // "Anna", "Smith", ...) gives the display name "Anna Smith".
        contacts.add(new String[] {id, given + " " + family, phone != null ? "1" : "0"});
        // For names, data1 holds the display name, data2 the given name and data3 the family name;
        // for phones and e-mails, data1 is the value and data2 the type.
        data.add(new String[] {id, StructuredName.CONTENT_ITEM_TYPE, given + " " + family, given, family});
        if (phone != null)
            data.add(new String[] {id, Phone.CONTENT_ITEM_TYPE, phone, "" + phoneType, null});
        if (email != null)
            data.add(new String[] {id, Email.CONTENT_ITEM_TYPE, email, "" + emailType, null});
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String path = uri.getPath();
        if (path.equals("/contacts")) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "display_name", "has_phone_number"});
            for (String[] contact : contacts)
                cursor.addRow(contact);
            return cursor;
        }
        String id, mimetype;
        // The generic data path carries the contact id and the mimetype as the first two selection
        // arguments.
        if (path.equals("/data")) {
            id = args[0];
            mimetype = args[1];
        } else {
            // Other paths give the id inside quotes in the selection, so "contact_id = '21'"
            // yields "21". A path ending in "phones" selects phone rows, and any other selects
            // e-mail rows.
            Matcher m = Pattern.compile("'(\\w+)'").matcher(selection);
            m.find();
            id = m.group(1);
            mimetype = path.endsWith("phones") ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE;
        }
        // data5 is always null.
        MatrixCursor cursor = new MatrixCursor(new String[] {"data1", "data2", "data3", "data5"});
        for (String[] row : data)
            if (row[0].equals(id) && row[1].equals(mimetype))
                cursor.addRow(new Object[] {row[2], row[3], row[4], null});
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // Returning true marks the provider as loaded; it needs no setup.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
