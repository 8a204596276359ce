package callara.client.android.photo.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import callara.client.android.petstar.PetstarFragment;

import java.util.List;

/**
 * Camera preview in portrait. A picture is turned upright and cut to the square seen below the top
 * bar, then handed to the listener under the id of its capture.
 */
public class ClientCameraFragment extends PetstarFragment implements SurfaceHolder.Callback {

    public interface ClientCameraFragmentListener {
        void onCreateImageStart(long operationId);

        void onCreateImageComplete(long operationId, Bitmap bitmap);

        void onCreateImageFail(long operationId);
    }

    private ClientCameraFragmentListener mListener;
    private int mCameraId;
    private Camera mCamera;
    private SurfaceHolder mHolder;
    private boolean isFlashOn;

    public static ClientCameraFragment newInstance(int cameraId, int width, int height, int topBarHeight) {
        ClientCameraFragment fragment = new ClientCameraFragment();
        Bundle args = new Bundle();
        args.putInt("cameraId", cameraId);
        args.putInt("width", width);
        args.putInt("height", height);
        args.putInt("topBarHeight", topBarHeight);
        fragment.setArguments(args);
        return fragment;
    }

    public void setClientCameraFragmentListener(ClientCameraFragmentListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCameraId = getArguments().getInt("cameraId");
        SurfaceView surfaceView = new SurfaceView(getActivity());
        surfaceView.setLayoutParams(new ViewGroup.LayoutParams(getArguments().getInt("width"), getArguments().getInt("height")));
        surfaceView.getHolder().addCallback(this);
        return surfaceView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mHolder != null) {
            openCamera();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHolder = holder;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHolder = null;
        releaseCamera();
    }

    private void openCamera() {
        if (mCamera != null) {
            return;
        }
        try {
            mCamera = Camera.open(mCameraId);
            mCamera.setDisplayOrientation(getOrientation());
            mCamera.setPreviewDisplay(mHolder);
            setFlash(isFlashOn);
            mCamera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
            releaseCamera();
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /** Degrees to turn the camera image for a portrait screen. */
    private int getOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - info.orientation % 360) % 360;
        }
        return info.orientation;
    }

    /** Returns false when there is no such camera or it cannot be opened. */
    public boolean switchCamera(int cameraId) {
        if (cameraId >= Camera.getNumberOfCameras()) {
            return false;
        }
        releaseCamera();
        mCameraId = cameraId;
        if (mHolder != null) {
            openCamera();
            return mCamera != null;
        }
        return true;
    }

    public void flashOn() {
        setFlash(true);
    }

    public void flashOff() {
        setFlash(false);
    }

    private void setFlash(boolean on) {
        isFlashOn = on;
        if (mCamera == null) {
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        List<String> modes = params.getSupportedFlashModes();
        String mode = on ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF;
        if (modes != null && modes.contains(mode)) {
            params.setFlashMode(mode);
            mCamera.setParameters(params);
        }
    }

    public void takePicture(final long operationId) {
        if (mListener != null) {
            mListener.onCreateImageStart(operationId);
        }
        if (mCamera == null) {
            if (mListener != null) {
                mListener.onCreateImageFail(operationId);
            }
            return;
        }
        final boolean front = isFrontCamera();
        final int orientation = front ? (360 - getOrientation()) % 360 : getOrientation();
        final float top = getArguments().getInt("topBarHeight") / (float) getArguments().getInt("height");
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(final byte[] data, Camera camera) {
                camera.startPreview();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Bitmap bitmap = null;
                        try {
                            bitmap = toSquare(BitmapFactory.decodeByteArray(data, 0, data.length), orientation, front, top);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (mListener == null) {
                            return;
                        }
                        if (bitmap != null) {
                            mListener.onCreateImageComplete(operationId, bitmap);
                        } else {
                            mListener.onCreateImageFail(operationId);
                        }
                    }
                }).start();
            }
        });
    }

    private boolean isFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(mCameraId, info);
        return info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /** Turns the picture upright (mirrored for the front camera) and cuts the square below the top bar. */
    private static Bitmap toSquare(Bitmap source, int orientation, boolean mirror, float topFraction) {
        Matrix matrix = new Matrix();
        matrix.postRotate(orientation);
        if (mirror) {
            matrix.postScale(-1, 1);
        }
        Bitmap upright = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        if (upright != source) {
            source.recycle();
        }
        int side = Math.min(upright.getWidth(), upright.getHeight());
        int top = Math.min((int) (upright.getHeight() * topFraction), upright.getHeight() - side);
        Bitmap square = Bitmap.createBitmap(upright, 0, top, side, side);
        if (square != upright) {
            upright.recycle();
        }
        return square;
    }
}
