package callara.client.android.petstar.ui.hardware;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;

import java.util.List;

/**
 * Plays a track back: moves the pet marker along the points of the track line, one step at a time.
 * A pause keeps the position, so running it again resumes; a stop ends it for good.
 */
public class TrackRunnable implements Runnable {

    private static final long STEP_MILLS = 150;

    public interface OnTrackRunnableCallback {
        void onStart();

        void onStop();

        void onPause();

        Marker getPetMarker();

        Polyline getPolyline();
    }

    private OnTrackRunnableCallback mCallback;
    private volatile boolean isStop;
    private volatile boolean isPause;
    private int mIndex;

    public void setOnTrackRunnableListener(OnTrackRunnableCallback callback) {
        mCallback = callback;
    }

    public boolean isStop() {
        return isStop;
    }

    public boolean isPause() {
        return isPause;
    }

    public void stopDraw() {
        isStop = true;
    }

    public void pauseDraw() {
        isPause = true;
    }

    @Override
    public void run() {
        isStop = false;
        isPause = false;
        mCallback.onStart();
        while (true) {
            Polyline polyline = mCallback.getPolyline();
            Marker marker = mCallback.getPetMarker();
            if (isStop) {
                break;
            }
            if (polyline == null || marker == null) {
                return;
            }
            if (isPause) {
                mCallback.onPause();
                return;
            }
            List<LatLng> points = polyline.getPoints();
            if (mIndex >= points.size()) {
                break;
            }
            marker.setPosition(points.get(mIndex++));
            try {
                Thread.sleep(STEP_MILLS);
            } catch (InterruptedException e) {
                return;
            }
        }
        mIndex = 0;
        isStop = true;
        mCallback.onStop();
    }
}
