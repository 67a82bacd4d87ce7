/*
 * Stand-in for androidx.tvprovider's WatchNextProgram (no registry serves the library here), with
 * the minified names the app calls, over the framework's TvContract.WatchNextPrograms columns.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract.WatchNextPrograms;
import android.net.Uri;

public final class WatchNextProgram extends TvRow {
    private WatchNextProgram(ContentValues values) {
        super(values);
    }

    public static WatchNextProgram fromCursor(Cursor cursor) {
        return new WatchNextProgram(read(cursor));
    }

    /** The row id. */
    public long a() {
        return getId();
    }

    /** The content id. */
    public String e() {
        return values.getAsString(WatchNextPrograms.COLUMN_CONTENT_ID);
    }

    /** The columns to write. */
    public ContentValues d() {
        return toContentValues();
    }

    public static final class Builder {
        private final ContentValues values;

        public Builder() {
            values = new ContentValues();
        }

        public Builder(WatchNextProgram program) {
            values = new ContentValues(program.values);
        }

        /** Watch Next type. */
        public Builder a0(int type) {
            values.put(WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, type);
            return this;
        }

        /** Program type. */
        public Builder d0(int type) {
            values.put(WatchNextPrograms.COLUMN_TYPE, type);
            return this;
        }

        /** Last engagement time, UTC milliseconds. */
        public Builder c0(long time) {
            values.put(WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, time);
            return this;
        }

        /** Title. */
        public Builder x(String title) {
            values.put(WatchNextPrograms.COLUMN_TITLE, title);
            return this;
        }

        /** Description. */
        public Builder d(String description) {
            values.put(WatchNextPrograms.COLUMN_SHORT_DESCRIPTION, description);
            return this;
        }

        /** Poster art. */
        public Builder p(Uri uri) {
            values.put(WatchNextPrograms.COLUMN_POSTER_ART_URI, uri.toString());
            return this;
        }

        /** Intent Uri. */
        public Builder H(Uri uri) {
            values.put(WatchNextPrograms.COLUMN_INTENT_URI, uri.toString());
            return this;
        }

        /** Internal provider id. */
        public Builder K(String id) {
            values.put(WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, id);
            return this;
        }

        /** Content id. */
        public Builder D(String id) {
            values.put(WatchNextPrograms.COLUMN_CONTENT_ID, id);
            return this;
        }

        /** Poster art aspect ratio. */
        public Builder R(int ratio) {
            values.put(WatchNextPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio);
            return this;
        }

        /** Builds the program. */
        public WatchNextProgram b0() {
            return new WatchNextProgram(new ContentValues(values));
        }
    }
}
