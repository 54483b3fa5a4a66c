// Part of the phone stand-in: the phone's media provider (authority media), holding one image, the
// picture the camera and the gallery hand over (Phone.picture), with its file path in MediaStore's
// DATA column. Projection is honoured; selection and sort order are not. Phone registers it.
package standin.phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;

import java.io.File;

public class Gallery extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection == null ? new String[] {Media._ID, Media.DATA, Media.MIME_TYPE} : projection;
        MatrixCursor c = new MatrixCursor(columns);
        if (!uri.toString().startsWith(Media.EXTERNAL_CONTENT_URI.toString()) || !Phone.picture.isFile()) return c;
        MatrixCursor.RowBuilder row = c.newRow();
        for (String column : columns) {
            row.add(column.equals(Media._ID) ? 1 : column.equals(Media.DATA) ? Phone.picture.getAbsolutePath()
                    : column.equals(Media.MIME_TYPE) ? getType(uri) : null);
        }
        return c;
    }

    /** MediaStore's scan of a file (arg) that the app hands the camera: the camera keeps its file Uri. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        if ("scan_file".equals(method)) out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
        return out;
    }

    @Override
    public String getType(Uri uri) {
        return Phone.picture.getName().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("the phone's gallery is read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the phone's gallery is read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("the phone's gallery is read only");
    }
}
