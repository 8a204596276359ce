package callara.client.android.video.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import callara.client.android.video.model.MediaObject;

import java.io.File;
import java.util.List;

/**
 * Camera preview and the recording session: the subclass records the parts; encoding joins them
 * into one video. Encode callbacks arrive on the main thread.
 */
public abstract class MediaRecorderBase implements SurfaceHolder.Callback {

    /** Error codes of onVideoError: the camera could not be opened, or its preview not started. */
    public static final int MEDIA_ERROR_CAMERA_OPEN = 101;
    public static final int MEDIA_ERROR_CAMERA_PREVIEW = 102;

    public interface OnErrorListener {
        void onVideoError(int what, int extra);

        void onAudioError(int what, String message);
    }

    public interface OnEncodeListener {
        void onEncodeStart();

        void onEncodeProgress(int progress);

        void onEncodeComplete();

        void onEncodeError();
    }

    protected Camera mCamera;
    protected int mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    protected SurfaceHolder mSurfaceHolder;
    protected MediaObject mMediaObject;
    protected OnErrorListener mOnErrorListener;
    protected int mOutPutVideoWidth;
    protected int mOutPutVideoHeight;
    protected int mOutPutScaleVideoWidth;
    protected int mOutPutScaleVideoHeight;
    private OnEncodeListener mOnEncodeListener;
    private boolean isFlashOn;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public abstract MediaObject.MediaPart startRecord();

    public abstract void stopRecord();

    public MediaObject setOutputDirectory(String key, String path) {
        new File(path).mkdirs();
        mMediaObject = new MediaObject(key, path);
        return mMediaObject;
    }

    /** Size asked of the camera preview (landscape, e.g. 480x360). */
    public void setOutPutVideoWidth(int width) {
        mOutPutVideoWidth = width;
    }

    public void setOutPutVideoHeight(int height) {
        mOutPutVideoHeight = height;
    }

    /** Size of the recorded video. */
    public void setOutPutScaleVideoWidth(int width) {
        mOutPutScaleVideoWidth = width;
    }

    public void setOutPutScaleVideoHeight(int height) {
        mOutPutScaleVideoHeight = height;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnEncodeListener(OnEncodeListener listener) {
        mOnEncodeListener = listener;
    }

    /** A tap on the preview focuses the camera. */
    public void setOnSurfaveViewTouchListener(SurfaceView surfaceView) {
        surfaceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP && mCamera != null) {
                    try {
                        mCamera.autoFocus(null);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        });
    }

    public void setSurfaceHolder(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        holder.addCallback(this);
    }

    /** Opens the camera and starts the preview once the surface exists. */
    public void prepare() {
        if (mSurfaceHolder != null && mSurfaceHolder.getSurface() != null && mSurfaceHolder.getSurface().isValid()) {
            startPreview();
        }
    }

    private void startPreview() {
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            if (mOnErrorListener != null) {
                mOnErrorListener.onVideoError(MEDIA_ERROR_CAMERA_OPEN, 0);
            }
            return;
        }
        try {
            Camera.Parameters params = mCamera.getParameters();
            Camera.Size size = choosePreviewSize(params.getSupportedPreviewSizes());
            if (size != null) {
                params.setPreviewSize(size.width, size.height);
            }
            List<String> focusModes = params.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            mCamera.setParameters(params);
            mCamera.setDisplayOrientation(getOrientationHint());
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
            setFlash(isFlashOn);
        } catch (Exception e) {
            releaseCamera();
            if (mOnErrorListener != null) {
                mOnErrorListener.onVideoError(MEDIA_ERROR_CAMERA_PREVIEW, 0);
            }
        }
    }

    private Camera.Size choosePreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (best == null || Math.abs(size.width - mOutPutVideoWidth) + Math.abs(size.height - mOutPutVideoHeight)
                        < Math.abs(best.width - mOutPutVideoWidth) + Math.abs(best.height - mOutPutVideoHeight)) {
                    best = size;
                }
            }
        }
        return best;
    }

    /** Degrees the camera image is turned for a portrait screen. */
    protected int getOrientationHint() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - info.orientation % 360) % 360;
        }
        return info.orientation;
    }

    protected void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /** Returns false when there is no such camera. */
    public boolean switchCamera(int cameraId) {
        if (cameraId < 0 || cameraId >= Camera.getNumberOfCameras()) {
            return false;
        }
        if (cameraId != mCameraId) {
            stopRecord();
            releaseCamera();
            mCameraId = cameraId;
            prepare();
        }
        return true;
    }

    /** Between the back and the front camera. */
    public void switchCamera() {
        switchCamera(mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK
                ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public void toggleFlashMode() {
        setFlash(!isFlashOn);
    }

    private void setFlash(boolean on) {
        isFlashOn = on;
        if (mCamera == null) {
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        List<String> modes = params.getSupportedFlashModes();
        String mode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        if (modes != null && modes.contains(mode)) {
            params.setFlashMode(mode);
            mCamera.setParameters(params);
        }
    }

    /** Joins the parts into getOutputTempVideoPath() off the main thread. */
    public void startEncoding() {
        if (mOnEncodeListener != null) {
            mOnEncodeListener.onEncodeStart();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean ok = FFMpegUtils.concatVideoParts(mMediaObject.getConcatYUV(), mMediaObject.getOutputTempVideoPath());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnEncodeListener == null) {
                            return;
                        }
                        if (ok) {
                            mOnEncodeListener.onEncodeProgress(100);
                            mOnEncodeListener.onEncodeComplete();
                        } else {
                            mOnEncodeListener.onEncodeError();
                        }
                    }
                });
            }
        }).start();
    }

    public void release() {
        stopRecord();
        releaseCamera();
        if (mSurfaceHolder != null) {
            mSurfaceHolder.removeCallback(this);
        }
        mOnErrorListener = null;
        mOnEncodeListener = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopRecord();
        releaseCamera();
    }
}
