/*
 * Holds three check boxes that report light-grating, flash and camera changes to a
 * CameraToolsFragmentListener. The layout is chosen in onCreateView from the screen's
 * height-to-width ratio, and the starting camera id comes from the arguments set by newInstance. A
 * camera switch takes effect only when onCheckCamera returns true. The flash box is then shown, or
 * unchecked and hidden, to match the new camera and the device's LED flash support, while a
 * refused switch puts the box back without firing again.
 */
package callara.client.android.photo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import callara.client.android.petstar.PetstarFragment;
import callara.client.android.utils.DeviceUtils;

import yourpet.client.android.R;

public class CameraToolsFragment extends PetstarFragment {

    /**
     * Id of the camera last accepted by the listener; the switch box maps checked to 0 and
     * unchecked to 1.
     */
    private int mCurrentCameraId;
    private CheckBox mLightGratingCheckBox;
    private CheckBox mFlashCheckBox;
    private CheckBox mSwitchCameraCheckBox;
    private CameraToolsFragmentListener mCameraToolsFragmentListener;

    public interface CameraToolsFragmentListener {
        void onCheckLightGrating(boolean checked);

        void onCheckFlash(boolean checked);

        /**
         * Returns whether the switch to cameraId succeeded; false makes the switch box revert.
         */
        boolean onCheckCamera(int cameraId);
    }

    public static CameraToolsFragment newInstance(int defaultCameraId) {
        CameraToolsFragment fragment = new CameraToolsFragment();
        Bundle args = new Bundle();
        args.putInt("defaultCameraId", defaultCameraId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        float w = (float) getResources().getDisplayMetrics().widthPixels;
        float h = (float) getResources().getDisplayMetrics().heightPixels;
        // Screens whose height is under 1.77 times their width get the low layout; for 1080 x
        // 1920, 1920 / 1080 is about 1.78, so the high layout is used.
        if ((h / w) < 1.77f) {
            return inflater.inflate(R.layout.fragment_camera_tools_low, null);
        } else {
            return inflater.inflate(R.layout.fragment_camera_tools_high, null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCurrentCameraId = getArguments().getInt("defaultCameraId");
        mLightGratingCheckBox = (CheckBox) view.findViewById(R.id.lightGratingCheckBox);
        mFlashCheckBox = (CheckBox) view.findViewById(R.id.flashCheckBox);
        mSwitchCameraCheckBox = (CheckBox) view.findViewById(R.id.switchCameraCheckBox);
        mLightGratingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (mCameraToolsFragmentListener != null) {
                    mCameraToolsFragmentListener.onCheckLightGrating(checked);
                }
            }
        });

        mFlashCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (mCameraToolsFragmentListener != null) {
                    mCameraToolsFragmentListener.onCheckFlash(checked);
                }
            }
        });

        mSwitchCameraCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                int cameraId;
                if (checked) {
                    cameraId = 0;
                } else {
                    cameraId = 1;
                }
                // Choosing the camera already in use does nothing, so no listener call is made.
                if (mCurrentCameraId != cameraId) {
                    if (mCameraToolsFragmentListener != null
                            && mCameraToolsFragmentListener.onCheckCamera(cameraId)) {
                        mCurrentCameraId = cameraId;
                        // Flash stays available only when the new camera is not 1 and the device
                        // has an LED flash; otherwise the box is unchecked, which reports
                        // onCheckFlash(false) if it was checked, and then hidden.
                        if (!(mCurrentCameraId == 1 || !DeviceUtils
                                .isSupportCameraLedFlash(getContext().getPackageManager()))) {
                            mFlashCheckBox.setVisibility(View.VISIBLE);
                        } else {
                            mFlashCheckBox.setChecked(false);
                            mFlashCheckBox.setVisibility(View.GONE);
                        }
                    } else {
                        // Switch refused: revert the check state without re-triggering this listener
                        mSwitchCameraCheckBox.setOnCheckedChangeListener(null);
                        mSwitchCameraCheckBox.setChecked(!checked);
                        mSwitchCameraCheckBox.setOnCheckedChangeListener(this);
                    }
                }
            }
        });

        // Syncs the switch box to the starting camera after its listener is attached; for ids 0
        // and 1 this never calls onCheckCamera, because the derived id already equals
        // mCurrentCameraId.
        if (mCurrentCameraId == 1) {
            mSwitchCameraCheckBox.setChecked(false);
        } else {
            mSwitchCameraCheckBox.setChecked(true);
        }
        // The initial flash visibility depends only on device support.
        if (!DeviceUtils.isSupportCameraLedFlash(getContext().getPackageManager())) {
            mFlashCheckBox.setVisibility(View.GONE);
        } else {
            mFlashCheckBox.setVisibility(View.VISIBLE);
        }
    }

    public void setCameraToolsFragmentListener(CameraToolsFragmentListener listener) {
        mCameraToolsFragmentListener = listener;
    }
}
