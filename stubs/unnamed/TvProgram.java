/*
 * Stand-in for androidx.tvprovider's PreviewProgram (no registry serves the library here): a
 * program of a preview channel over the framework's TvContract.PreviewPrograms columns.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract.PreviewPrograms;
import android.media.tv.TvContract.Programs.Genres;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * A preview program row kept as its ContentValues; fromCursor copies every column of the cursor,
 * and the Builder copies its values when it builds.
 */
public final class TvProgram extends TvRow {
    public static final String[] PROJECTION = {
            BaseColumns._ID, PreviewPrograms.COLUMN_CHANNEL_ID, PreviewPrograms.COLUMN_WEIGHT,
            PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, PreviewPrograms.COLUMN_TITLE,
            PreviewPrograms.COLUMN_CANONICAL_GENRE, PreviewPrograms.COLUMN_SHORT_DESCRIPTION,
            PreviewPrograms.COLUMN_POSTER_ART_URI, PreviewPrograms.COLUMN_INTENT_URI,
            PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO
    };

    private TvProgram(ContentValues values) {
        super(values);
    }

    public static TvProgram fromCursor(Cursor cursor) {
        return new TvProgram(read(cursor));
    }

    public long getChannelId() {
        Long id = values.getAsLong(PreviewPrograms.COLUMN_CHANNEL_ID);
        return id == null ? -1 : id;
    }

    public String getInternalProviderId() {
        return values.getAsString(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID);
    }

    public static final class Builder {
        private final ContentValues values;

        public Builder() {
            values = new ContentValues();
        }

        public Builder(TvProgram program) {
            values = new ContentValues(program.values);
        }

        public Builder setChannelId(long channelId) {
            values.put(PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
            return this;
        }

        public Builder setWeight(int weight) {
            values.put(PreviewPrograms.COLUMN_WEIGHT, weight);
            return this;
        }

        public Builder setInternalProviderId(String id) {
            values.put(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, id);
            return this;
        }

        public Builder setTitle(String title) {
            values.put(PreviewPrograms.COLUMN_TITLE, title);
            return this;
        }

        public Builder setGenres(String[] genres) {
            values.put(PreviewPrograms.COLUMN_CANONICAL_GENRE, Genres.encode(genres));
            return this;
        }

        public Builder setDescription(String description) {
            values.put(PreviewPrograms.COLUMN_SHORT_DESCRIPTION, description);
            return this;
        }

        /**
         * A null Uri throws NullPointerException in this stub, unlike the library, which stores
         * null.
         */
        public Builder setPosterArtUri(Uri uri) {
            values.put(PreviewPrograms.COLUMN_POSTER_ART_URI, uri.toString());
            return this;
        }

        /**
         * As in setPosterArtUri, a null Uri throws here, where the library stores null.
         */
        public Builder setIntentUri(Uri uri) {
            values.put(PreviewPrograms.COLUMN_INTENT_URI, uri.toString());
            return this;
        }

        public Builder setPosterArtAspectRatio(int ratio) {
            values.put(PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, ratio);
            return this;
        }

        public TvProgram build() {
            return new TvProgram(new ContentValues(values));
        }
    }
}
