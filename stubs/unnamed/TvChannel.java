/*
 * Stand-in for androidx.tvprovider's Channel (no registry serves the library here): a channel of
 * the TV provider over the framework's TvContract.Channels columns.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.media.tv.TvContract.Channels;
import android.provider.BaseColumns;

/**
 * A channel row kept as its ContentValues; it is made only by fromCursor or by the Builder, which
 * copies its values when it builds.
 */
public final class TvChannel extends TvRow {
    /**
     * Six columns only, unlike the library's Channel.PROJECTION, which names every channel column.
     */
    public static final String[] PROJECTION = {
            BaseColumns._ID, Channels.COLUMN_TYPE, Channels.COLUMN_DISPLAY_NAME,
            Channels.COLUMN_DISPLAY_NUMBER, Channels.COLUMN_INTERNAL_PROVIDER_ID, Channels.COLUMN_BROWSABLE
    };

    private TvChannel(ContentValues values) {
        super(values);
    }

    public static TvChannel fromCursor(Cursor cursor) {
        return new TvChannel(read(cursor));
    }

    public String getInternalProviderId() {
        return values.getAsString(Channels.COLUMN_INTERNAL_PROVIDER_ID);
    }

    public boolean isBrowsable() {
        Integer browsable = values.getAsInteger(Channels.COLUMN_BROWSABLE);
        return browsable != null && browsable == 1;
    }

    public static final class Builder {
        private final ContentValues values;

        public Builder() {
            values = new ContentValues();
        }

        public Builder(TvChannel channel) {
            values = new ContentValues(channel.values);
        }

        /** The id of the built object; the provider keeps its own row id. */
        public Builder setId(int id) {
            values.put(BaseColumns._ID, id);
            return this;
        }

        public Builder setType(String type) {
            values.put(Channels.COLUMN_TYPE, type);
            return this;
        }

        public Builder setInternalProviderId(String id) {
            values.put(Channels.COLUMN_INTERNAL_PROVIDER_ID, id);
            return this;
        }

        public Builder setDisplayName(String name) {
            values.put(Channels.COLUMN_DISPLAY_NAME, name);
            return this;
        }

        /** Shows the provider id as the channel's number. */
        public Builder setProviderIdLabel(String label) {
            values.put(Channels.COLUMN_DISPLAY_NUMBER, label);
            return this;
        }

        public TvChannel build() {
            return new TvChannel(new ContentValues(values));
        }
    }
}
