// The device's media store, not the project's: a stand-in for MediaStore's "media" provider, for what
// Robolectric's FakeMediaProvider lacks (the bucket columns, indexing a file that is already on the
// disk by its _data). Rows of images and videos live in an in-memory SQLite table; their files stay
// on the disk at _data. Register it under the authority "media".
package device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type TEXT, _data TEXT,"
                + " mime_type TEXT, bucket_id TEXT, bucket_display_name TEXT, date_added INTEGER)");
        return true;
    }

    /** content://media/external/{images,video}/media[/id]: anything else holds no rows. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3 || !"media".equals(segments.get(2))) {
            return null;
        }
        List<String> args = new ArrayList<>();
        args.add(segments.get(1));
        String where = "media_type=?";
        if (segments.size() > 3) {
            where += " AND _id=?";
            args.add(segments.get(3));
        }
        if (selection != null) {
            where += " AND (" + selection + ")";
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        return db.query("files", projection, where, args.toArray(new String[0]), null, null, sortOrder);
    }

    /** Indexes the file at _data; mime_type is guessed from its name and date_added is now, unless given. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        String mimeType = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        Long dateAdded = values.getAsLong(MediaStore.MediaColumns.DATE_ADDED);
        ContentValues row = new ContentValues();
        row.put("media_type", uri.getPathSegments().get(1));
        row.put("_data", file.getPath());
        row.put("mime_type", mimeType != null ? mimeType : URLConnection.guessContentTypeFromName(file.getName()));
        row.put("bucket_id", String.valueOf(file.getParent().toLowerCase().hashCode()));
        row.put("bucket_display_name", file.getParentFile().getName());
        row.put("date_added", dateAdded != null ? dateAdded : System.currentTimeMillis() / 1000);
        return ContentUris.withAppendedId(uri, db.insert("files", null, row));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor cursor = query(uri, new String[]{"_data"}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(cursor.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    @Override
    public String getType(Uri uri) {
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
