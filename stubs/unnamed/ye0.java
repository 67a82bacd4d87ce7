/*
 * Stand-in for ExoPlayer's http data source (minified ye0): only its errors, which the host's part puts in
 * a media description for the engine to raise. Java, as the library is, so the fields may be null.
 */
package unnamed;

import android.net.Uri;
import java.io.IOException;

public interface ye0 {
    /** What was requested: the Uri (a). */
    final class DataSpec {
        public final Uri a;

        public DataSpec(Uri a) {
            this.a = a;
        }
    }

    /** A request that failed; g is what was requested. */
    class c extends IOException {
        public final DataSpec g;

        public c(String message, DataSpec g) {
            super(message);
            this.g = g;
        }
    }

    /** A response with an unexpected status code (h). */
    final class e extends c {
        public final int h;

        public e(int h, DataSpec g) {
            super("Response code: " + h, g);
            this.h = h;
        }
    }
}
