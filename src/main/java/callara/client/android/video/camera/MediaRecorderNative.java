package callara.client.android.video.camera;

import android.media.MediaRecorder;

import callara.client.android.video.model.MediaObject;

/**
 * Records each part with the platform recorder into an MPEG-TS file (H.264 and AAC), a format the
 * parts can be joined in without re-encoding.
 */
public class MediaRecorderNative extends MediaRecorderBase {

    private MediaRecorder mMediaRecorder;
    private MediaObject.MediaPart mCurrentPart;

    @Override
    public MediaObject.MediaPart startRecord() {
        if (mCamera == null || mMediaObject == null || mMediaRecorder != null) {
            return null;
        }
        MediaObject.MediaPart part = mMediaObject.buildMediaPart(".ts");
        try {
            mCamera.unlock();
            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setCamera(mCamera);
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_2_TS);
            mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setVideoSize(mOutPutScaleVideoWidth, mOutPutScaleVideoHeight);
            mMediaRecorder.setOrientationHint(getOrientationHint());
            mMediaRecorder.setOutputFile(part.mediaPath);
            mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
            mMediaRecorder.prepare();
            mMediaRecorder.start();
            part.startTime = System.currentTimeMillis();
            mCurrentPart = part;
            return part;
        } catch (Exception e) {
            releaseRecorder();
            mMediaObject.removePart(part, true);
            if (mOnErrorListener != null) {
                mOnErrorListener.onAudioError(0, e.getMessage());
            }
            return null;
        }
    }

    @Override
    public void stopRecord() {
        if (mMediaRecorder == null) {
            return;
        }
        MediaObject.MediaPart part = mCurrentPart;
        part.endTime = System.currentTimeMillis();
        part.recording = false;
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // stopped too soon after start: the part holds no data
            mMediaObject.removePart(part, true);
        }
        releaseRecorder();
    }

    private void releaseRecorder() {
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        mCurrentPart = null;
        if (mCamera != null) {
            mCamera.lock();
        }
    }
}
