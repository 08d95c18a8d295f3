package dorberix.anoclite.utility;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * A file picked by the user: its name and length as its content provider reports them.
 */
public class SelectedFile {

    private final Uri uri;

    public SelectedFile(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public String getName(Context context) {
        String name = query(context, OpenableColumns.DISPLAY_NAME);
        // Falls back to the last path segment when the provider reports no display name.
        return name != null ? name : uri.getLastPathSegment();
    }

    /**
     * Returns the size in bytes, or 0 when the provider does not know it.
     */
    public long length(Context context) {
        String size = query(context, OpenableColumns.SIZE);
        return size != null ? Long.parseLong(size) : 0;
    }

    private String query(Context context, String column) {
        // try-with-resources skips close on a null resource, so a null cursor needs no extra
        // handling.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null)) {
            // An empty cursor or a null value in the column gives null, so callers use their
            // fallback.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }
}
