/*
 * Sets the unZipFolder field inherited from DownloadEvent to the folder passed in.
 */
package callara.client.android.library.events;

import java.io.File;

public class DownloadFaceEvent extends DownloadEvent{

    public DownloadFaceEvent(File unZipFolder){
        this.unZipFolder = unZipFolder;
    }

}
