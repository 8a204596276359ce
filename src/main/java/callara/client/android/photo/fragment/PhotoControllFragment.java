package callara.client.android.photo.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.photo.view.other.TouchImageView;
import callara.client.android.utils.UriUtils;

import yourpet.client.android.R;

/**
 * Shows the camera controls: a gallery button, a sound-effects button and a take-picture button
 * that also reacts to press and release. Clicks go through one OnClickListener that dispatches by
 * view id to PhotoControllFragmentListener, and the take-picture view's touch callbacks are
 * forwarded as play and stop voice events. The visibility of the gallery and sound buttons can be
 * set before the view exists; the flags are then stored and applied in onViewCreated.
 */
public class PhotoControllFragment extends PetstarFragment {
    private LayoutInflater mLayoutInflater;

    private PhotoControllFragmentListener mPhotoControllFragmnetListener;

    private ImageView mPhotosImageView;
    private TouchImageView mTakePictureImageView;
    private ImageView mSoundsImageView;

    /**
     * A single handler serves all three buttons; each branch checks the listener because it can be
     * null before registration and after onDestroy.
     */
    private OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClickNotFast(View v) {
            if (v.getId() == R.id.photos) {
                if (mPhotoControllFragmnetListener != null) {
                    mPhotoControllFragmnetListener.onClickPhotos();
                }
            } else if (v.getId() == R.id.take_pic) {
                if (mPhotoControllFragmnetListener != null) {
                    mPhotoControllFragmnetListener.onClickTakePicture();
                }
            } else if (v.getId() == R.id.sounds) {
                if (mPhotoControllFragmnetListener != null) {
                    mPhotoControllFragmnetListener.onClickSounds();
                }
            }
        }
    };

    /**
     * Pressing the take-picture view starts voice playback and lifting the finger stops it, so a
     * voice plays only while the button is held.
     */
    private TouchImageView.CustomTouchListener mCustomTouchListener = new TouchImageView.CustomTouchListener() {
        @Override
        public void onTouch() {
            if (mPhotoControllFragmnetListener != null) {
                mPhotoControllFragmnetListener.onPlayVoice();
            }
        }

        @Override
        public void onTouchUp() {
            if (mPhotoControllFragmnetListener != null) {
                mPhotoControllFragmnetListener.onStopPlayVoice();
            }
        }
    };

    public static PhotoControllFragment newInstance() {
        PhotoControllFragment instance = new PhotoControllFragment();
        return instance;
    }

    public PhotoControllFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        return inflater.inflate(R.layout.fragment_photo_controller, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPhotosImageView = (ImageView) view.findViewById(R.id.photos);
        mTakePictureImageView = (TouchImageView) view.findViewById(R.id.take_pic);
        mSoundsImageView = (ImageView) view.findViewById(R.id.sounds);

        mPhotosImageView.setOnClickListener(mOnClickListener);
        // The take-picture view gets both the click handler and the custom touch handler, so one
        // press can report a click as well as play and stop events.
        mTakePictureImageView.setOnClickListener(mOnClickListener);
        mSoundsImageView.setOnClickListener(mOnClickListener);
        mTakePictureImageView.setOnCustomTouchListener(mCustomTouchListener);

        setTakePictureButtonImage(UriUtils.newWithResourceId(R.drawable.icon_take_picture));

        // Applies the visibility requested before the view existed; if nothing was requested, the
        // fields default to false and both buttons start invisible.
        showPicturesButton(isShowPhotos);
        showFunnyVoicesButton(isShowSounds);

        mSoundsImageView.setImageURI(null);
    }

    private boolean isShowPhotos;
    private boolean isShowSounds;


    public void onDestroy() {
        super.onDestroy();

        // The listener is cleared first so that no click or touch reaches the host after
        // destruction.
        mPhotoControllFragmnetListener = null;
        mPhotosImageView.setOnClickListener(null);
        mTakePictureImageView.setOnClickListener(null);
        mSoundsImageView.setOnClickListener(null);
        mTakePictureImageView.setOnCustomTouchListener(null);
    }

    public void setPhotoControllFragmnetListener(PhotoControllFragmentListener photoControllFragmnetListener) {
        mPhotoControllFragmnetListener = photoControllFragmnetListener;
    }

    /**
     * With the view present, the change takes effect at once and is not stored; before
     * onViewCreated, it is saved in isShowPhotos and applied there. INVISIBLE keeps the button's
     * space in the layout.
     */
    public void showPicturesButton(boolean isShow) {
        if (mPhotosImageView != null) {
            if (isShow) {
                mPhotosImageView.setVisibility(View.VISIBLE);
            } else {
                mPhotosImageView.setVisibility(View.INVISIBLE);
            }
        } else {
            isShowPhotos = isShow;
        }
    }

    /**
     * Same pattern as showPicturesButton: immediate when the view exists, otherwise deferred
     * through isShowSounds.
     */
    public void showFunnyVoicesButton(boolean isShow) {
        if (mSoundsImageView != null) {
            if (isShow) {
                mSoundsImageView.setVisibility(View.VISIBLE);
            } else {
                mSoundsImageView.setVisibility(View.INVISIBLE);
            }
        } else {
            isShowSounds = isShow;
        }
    }

    /**
     * Calls the take-picture view directly, so it can be used only after onViewCreated has bound
     * that view.
     */
    public void setTakePictureButtonImage(Uri iconUri) {
        mTakePictureImageView.setImageURI(iconUri);
    }

    public interface PhotoControllFragmentListener {
        public void onClickPhotos();
        public void onClickTakePicture();
        public void onClickSounds();
        void onPlayVoice();
        void onStopPlayVoice();
    }
}
