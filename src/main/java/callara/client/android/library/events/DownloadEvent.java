package callara.client.android.library.events;

import java.io.File;

/**
 * Posted when a download ends; isError tells a failed one apart. A non-null unZipFolder asks for
 * the downloaded archive to be unpacked there.
 */
public class DownloadEvent {
    public File unZipFolder;
    public boolean isError;
}
