// Part of the phone stand-in: the phone's contacts provider (authority com.android.contacts),
// serving the contacts in stubs/phone/contacts.json ({name, phones: [...]} each) as the rows of
// ContactsContract's phone numbers table (CommonDataKinds.Phone.CONTENT_URI), one row per
// number, in the file's order. Projection is honoured; selection and sort order are not (the app
// asks for all rows). Phone registers it when it is made.
package standin.phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rereads contacts.json on every query and builds one cursor row per number, numbering rows and
 * contacts from 1.
 */
public class Contacts extends ContentProvider {

    private static final String[] COLUMNS = {Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.MIMETYPE};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!uri.toString().startsWith(Phone.CONTENT_URI.toString())) return null;
        String[] columns = projection == null ? COLUMNS : projection;
        MatrixCursor c = new MatrixCursor(columns);
        try {
            File file = new File(System.getProperty("standin.data", "stubs/backend"), "../phone/contacts.json");
            JSONArray people = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            int id = 0;
            for (int p = 0; p < people.length(); p++) {
                JSONObject person = people.getJSONObject(p);
                JSONArray phones = person.getJSONArray("phones");
                for (int n = 0; n < phones.length(); n++) {
                    // Every number is TYPE_MOBILE here; the real provider keeps each number's own
                    // type.
                    Object[] values = {++id, p + 1, person.getString("name"), phones.getString(n), Phone.TYPE_MOBILE, Phone.CONTENT_ITEM_TYPE};
                    MatrixCursor.RowBuilder row = c.newRow();
                    for (String column : columns) {
                        int i = Arrays.asList(COLUMNS).indexOf(column);
                        row.add(i < 0 ? null : values[i]);
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("the phone's contacts could not be read", e);
        }
        return c;
    }

    @Override
    public String getType(Uri uri) {
        return Phone.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes throw here, unlike Android's contacts provider, which accepts them.
        throw new UnsupportedOperationException("the phone's contacts are read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the phone's contacts are read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the phone's contacts are read only");
    }
}
