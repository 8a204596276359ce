package callara.client.android.video.camera;

import android.content.Context;

import java.io.File;

/**
 * Settings of the video recorder: where recorded parts are kept (the app's cache by default).
 */
public class VCamera {

    private String mVideoCachePath;

    public void initialize(Context context) {
        mVideoCachePath = new File(context.getApplicationContext().getCacheDir(), "video").getAbsolutePath();
    }

    public void setVideoCachePath(String path) {
        mVideoCachePath = path;
    }

    public String getVideoCachePath() {
        return mVideoCachePath;
    }
}
