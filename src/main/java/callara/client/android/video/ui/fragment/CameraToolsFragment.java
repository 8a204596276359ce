package callara.client.android.video.ui.fragment;

import android.os.Bundle;
import android.view.View;

import yourpet.client.android.R;

/**
 * The camera toolbar of the photo screen, which can be switched off while a part is recording.
 */
public class CameraToolsFragment extends callara.client.android.photo.fragment.CameraToolsFragment {

    public static CameraToolsFragment newInstance(int defaultCameraId) {
        CameraToolsFragment fragment = new CameraToolsFragment();
        Bundle args = new Bundle();
        args.putInt("defaultCameraId", defaultCameraId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setEnable(boolean enable) {
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.lightGratingCheckBox).setEnabled(enable);
            view.findViewById(R.id.flashCheckBox).setEnabled(enable);
            view.findViewById(R.id.switchCameraCheckBox).setEnabled(enable);
        }
    }
}
