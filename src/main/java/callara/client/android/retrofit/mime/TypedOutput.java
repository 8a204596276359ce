package callara.client.android.retrofit.mime;

import java.io.IOException;
import java.io.OutputStream;

/** A body written by a converter. */
public interface TypedOutput {

    String mimeType();

    void writeTo(OutputStream out) throws IOException;
}
