/*
 * Stand-in for what androidx.tvprovider's rows share (the library is served by no registry here): a
 * row of the TV provider kept as its columns.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.BaseColumns;

abstract class TvRow {
    final ContentValues values;

    TvRow(ContentValues values) {
        this.values = values;
    }

    /** The columns of the cursor's current row. */
    static ContentValues read(Cursor cursor) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        return values;
    }

    /** The row id, -1 when not stored yet. */
    public long getId() {
        Long id = values.getAsLong(BaseColumns._ID);
        return id == null ? -1 : id;
    }

    /** The columns to write, without the row id, which the provider gives. */
    public ContentValues toContentValues() {
        ContentValues copy = new ContentValues(values);
        copy.remove(BaseColumns._ID);
        return copy;
    }
}
