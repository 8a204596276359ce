package callara.client.android.retrofit.mime;

import java.io.IOException;
import java.io.InputStream;

/** A body read by a converter. */
public interface TypedInput {

    /** Length in bytes, or -1 if unknown. */
    long length();

    /** The body's stream: every call returns the same stream, so reads continue where the last ended. */
    InputStream in() throws IOException;
}
