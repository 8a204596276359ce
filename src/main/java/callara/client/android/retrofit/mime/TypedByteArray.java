package callara.client.android.retrofit.mime;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A body held in memory; usable as a request body and as an answer body. */
public class TypedByteArray implements TypedInput, TypedOutput {
    private final String mMimeType;
    private final byte[] mBytes;
    private final InputStream mIn;

    public TypedByteArray(String mimeType, byte[] bytes) {
        mMimeType = mimeType;
        mBytes = bytes;
        mIn = new ByteArrayInputStream(bytes);
    }

    @Override
    public String mimeType() {
        return mMimeType;
    }

    @Override
    public long length() {
        return mBytes.length;
    }

    @Override
    public InputStream in() {
        return mIn;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(mBytes);
    }
}
