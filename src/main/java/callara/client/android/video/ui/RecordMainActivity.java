/*
 * Runs a segmented video capture screen. onCreate builds the 4:3 preview, the title bar and two
 * fragments, and onResume creates or re-prepares a native recorder that writes parts into a cache
 * subfolder named by the current time. A record press starts a part and a self-rescheduling
 * refresh pass that redraws the progress bar and stops recording at the 10 second cap. Stopping
 * updates the delete and done buttons through checkStatus. Delete first marks the current part and
 * removes it on a second press. Done encodes once at least 3 seconds exist, and completion
 * captures a thumbnail and, for the share action, hands video and thumbnail to the publish screen.
 */
package callara.client.android.video.ui;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.yixia.videoeditor.adapter.UtilityAdapter;

import callara.client.android.audio.AudioUtil;
import callara.client.android.library.BaseApplication;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.share.SharePublishActivity;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.java.FileUtils;
import callara.client.android.video.camera.FFMpegUtils;
import callara.client.android.video.camera.MediaRecorderBase;
import callara.client.android.video.camera.MediaRecorderNative;
import callara.client.android.video.camera.VCamera;
import callara.client.android.video.model.MediaObject;
import callara.client.android.video.ui.fragment.CameraToolsFragment;
import callara.client.android.video.ui.fragment.VideoControllFragment;
import callara.client.android.video.ui.widget.ProgressView;

import java.io.File;

import yourpet.client.android.R;

/**
 * Listens to both fragments and to the recorder's error and encode callbacks, so user input and
 * recorder events all arrive here; mMediaObject and mMediaRecorder are shared by every path, and
 * most handlers do nothing while either is null.
 */
public class RecordMainActivity extends PetstarActivity implements CameraToolsFragment.CameraToolsFragmentListener, VideoControllFragment.VideoControllFragmentListener, MediaRecorderBase.OnErrorListener, MediaRecorderBase.OnEncodeListener {

    /**
     * Cap in milliseconds (10 000); when the refresh pass sees the total duration reach it, it
     * calls onPauseRecord, which stops the part and starts encoding.
     */
    public static final int RECORD_TIME_MAX = 10 * 1000;
    /**
     * Minimum total duration in milliseconds (3 000) before the done button turns on and
     * onClickRecordDone will encode.
     */
    public static final int RECORD_TIME_MIN = 3 * 1000;

    /**
     * Encoding dialog: created by showProgress, dismissed by hideProgress and dropped in onStop.
     */
    private MaterialDialog mProgressDialog;
    /**
     * Only passed to CameraToolsFragment at creation; later switches go through onCheckCamera and
     * do not change this field.
     */
    private int mDefaultCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    private VCamera mVCamera;
    private SurfaceView mRecordPreviewView;
    private VideoControllFragment mVideoControllFragmnet;
    private CameraToolsFragment mCameraToolsFragment;
    private TitleBar mTitleBar;
    private MediaRecorderBase mMediaRecorder;
    private MediaObject mMediaObject;
    private ProgressView mProgressView;
    /**
     * Set true in startRecord and false in stopRecord; onPauseRecord reads it so that only a
     * running part is stopped and the cap check after it runs once per part.
     */
    private volatile boolean mRecordingStatus;
    /**
     * Output and scaled sizes are handed to the recorder in initMediaRecorder; the width also
     * builds the thumbnail size string, for example "480x480".
     */
    private int mOutPutVideoWidth = 480;
    private int mOutPutVideoHeight = 480;
    private int mOutPutScaleVideoWidth = 480;
    private int mOutPutScaleVideoHeight = 480;

    /**
     * Marks the launch with action "share" and the caller's bundle; isShareAction reads the action
     * and onEncodeComplete forwards the bundle, so without this extra encoding finishes but no
     * publish screen opens.
     */
    public static void launchToShare(Activity activity, Bundle params) {
        activity.startActivity(new Intent(activity, RecordMainActivity.class)
                .putExtra("action", "share")
                .putExtra("params", params));
    }

    public RecordMainActivity() {
        // VCamera exists before onCreate, so initVCameraLib can configure it before any recorder
        // is built.
        mVCamera = new VCamera();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_record_main_low_screen);

        // Order matters: the cache path is set before onResume reads it, and the preview view must
        // be found before initMediaRecorder attaches its holder and touch listener.
        initVCameraLib();
        initTitleBar();
        initRecordPreviewView();
        initCameraControllFragment();
        initCameraToolsFragment();
        mProgressView = (ProgressView) findViewById(R.id.record_progress);
        mProgressView.setMaxDuration(RECORD_TIME_MAX);
        mProgressView.setMinDuration(RECORD_TIME_MIN);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The filter parser is freed and re-created on every resume, pairing with the free in
        // onPause.
        UtilityAdapter.freeFilterParser();
        UtilityAdapter.initFilterParser();
        // The first resume builds the recorder; later resumes reuse it, prepare it again after
        // onPause stopped recording, and rebind the progress bar to the same media object so
        // earlier parts still show.
        if (mMediaRecorder == null) {
            initMediaRecorder();
        } else {
            mMediaRecorder.prepare();
            mProgressView.setData(mMediaObject);
        }
        checkStatus();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Audio focus is requested here and abandoned in onStop.
        AudioUtil.requestFocus(getContext());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends any running part whenever the screen leaves the foreground.
        stopRecord();
        UtilityAdapter.freeFilterParser();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AudioUtil.abandonAudioFocus(getContext());
        hideProgress();
        // Dropping the reference keeps a later hideProgress from dismissing a dialog from before
        // the stop.
        mProgressDialog = null;
    }

    @Override
    public void finish() {
        super.finish();
        // Null check because the recorder may never have been built.
        if (mMediaRecorder != null) mMediaRecorder.release();
    }

    /**
     * 初始化拍摄,分段录制
     */
    private void initMediaRecorder() {
        try {
            File cacheDir = new File(mVCamera.getVideoCachePath());
            // The cache folder is created on demand before the recorder writes into it.
            if (!FileUtils.checkFile(cacheDir)) {
                cacheDir.mkdirs();
            }
            // The current time in milliseconds is both the media key and the subfolder name, so
            // key 12345 gives the folder <cache path>/12345.
            String key = String.valueOf(System.currentTimeMillis());
            mMediaRecorder = new MediaRecorderNative();
            // The returned MediaObject collects the recorded parts; durations, progress and
            // encoding output all come from it.
            mMediaObject = mMediaRecorder.setOutputDirectory(key, mVCamera.getVideoCachePath() + File.separator + key);
            mMediaRecorder.setOutPutVideoWidth(mOutPutVideoWidth);
            mMediaRecorder.setOutPutVideoHeight(mOutPutVideoHeight);
            mMediaRecorder.setOutPutScaleVideoWidth(mOutPutScaleVideoWidth);
            mMediaRecorder.setOutPutScaleVideoHeight(mOutPutScaleVideoHeight);
            mMediaRecorder.setOnErrorListener(this);
            mMediaRecorder.setOnEncodeListener(this);
            mMediaRecorder.setOnSurfaveViewTouchListener(mRecordPreviewView);
            mMediaRecorder.setSurfaceHolder(mRecordPreviewView.getHolder());
            // prepare comes last, after sizes, listeners and the surface holder are set.
            mMediaRecorder.prepare();
        } catch (Exception e) {
            // Any failure during setup shows a toast and closes the screen.
            ToastUtils.show(getContext(), "初始化视频录制模块失败");
            mMediaRecorder.release();
            finish();
        }
    }

    /**
     * 初始化VCamera
     */
    private void initVCameraLib() {
        mVCamera.initialize(this);
        mVCamera.setVideoCachePath(BaseApplication.app.getVideoRecordTmpDir().getAbsolutePath());
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftView(R.drawable.icon_close);
        mTitleBar.setTitleViewIsGone();
        mTitleBar.setRightViewIsGone();
        mTitleBar.setFullScreen(true);
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                new MaterialDialog.Builder(getActivity())
                        .content("是否退出当前视频拍摄页面?")
                        .positiveText("确定")
                        .negativeText("取消")
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                finish();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * 初始化显示区域
     */
    private void initRecordPreviewView() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // Integer math gives a 4:3 portrait box, for example 1080 pixels wide gives 1440 tall.
        int screenHeight = screenWidth * 4 / 3;//显示4:3模式
        mRecordPreviewView = (SurfaceView) findViewById(R.id.record_preview);
        ViewGroup.LayoutParams params = mRecordPreviewView.getLayoutParams();
        params.width = screenWidth;
        params.height = screenHeight;
        mRecordPreviewView.setLayoutParams(params);
    }

    /**
     * 添加controllerFragment
     */
    private void initCameraControllFragment() {
        // An existing fragment is reused; commitAllowingStateLoss keeps the transaction from
        // throwing if state was already saved.
        if (mVideoControllFragmnet == null) {
            mVideoControllFragmnet = VideoControllFragment.newInstance();
            mVideoControllFragmnet.setVideoControllFragmentListener(this);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.controller_fragment, mVideoControllFragmnet).commitAllowingStateLoss();
    }

    /**
     * 添加toolsFragment
     */
    private void initCameraToolsFragment() {
        if (mCameraToolsFragment == null) {
            mCameraToolsFragment = CameraToolsFragment.newInstance(mDefaultCameraId);
            mCameraToolsFragment.setCameraToolsFragmentListener(this);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.tools_fragment, mCameraToolsFragment).commitAllowingStateLoss();
    }

    /**
     * 开始录制
     */
    private void startRecord() {
        if (mMediaObject != null) {
            if (mMediaRecorder != null) {
                // A null part from the recorder leaves everything unchanged: no status flag and no
                // refresh pass.
                MediaObject.MediaPart part = mMediaRecorder.startRecord();
                if (part == null)
                    return;
                mProgressView.setData(mMediaObject);
            }
            // Set before the refresh pass starts, so onPauseRecord can stop this part.
            mRecordingStatus = true;
            refreshProgressView();
        }
    }

    /**
     * 停止录制
     */
    private void stopRecord() {
        if (mMediaObject != null) {
            mRecordingStatus = false;
            if (mMediaRecorder != null) {
                mMediaRecorder.stopRecord();
            }
            // Buttons are recomputed from the new total duration after each part ends.
            checkStatus();
        }
    }

    /**
     * 取消分段视频的删除标记
     */
    private boolean cancelDelete() {
        // Returns true only when the current part was marked for deletion and has just been
        // unmarked; onRecording treats that press as a cancel instead of a new part.
        boolean status = false;
        if (mMediaObject != null) {
            MediaObject.MediaPart part = mMediaObject.getCurrentPart();
            if (part != null && part.remove) {
                part.remove = false;
                status = true;
                if (mProgressView != null) {
                    mProgressView.invalidate();
                }
            }
        }
        return status;
    }

    @Override
    public void onBackPressed() {
        if (mMediaObject != null) {
            // Anything longer than 1 ms asks before deleting and leaving; an empty recording is
            // deleted at once; with no media object, back does nothing.
            if (mMediaObject.getDuration() > 1) {
                new MaterialDialog.Builder(this)
                        .theme(Theme.LIGHT)
                        .title(R.string.hint)
                        .content(R.string.record_camera_exit_dialog_message)
                        .positiveText(R.string.record_camera_cancel_dialog_yes)
                        .negativeText(R.string.record_camera_cancel_dialog_no)
                        .positiveColor(getResources().getColor(R.color.light_theme_text_color_primary))
                        .negativeColor(getResources().getColor(R.color.light_theme_text_color_primary))
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                mMediaObject.delete();
                                finish();
                            }
                        })
                        .cancelable(false)
                        .show();
            } else {
                mMediaObject.delete();
                finish();
            }
        }
    }

    /**
     * 检测当前录制时长能否删除或者编码录制
     */
    private void checkStatus() {
        if (mMediaObject != null) {
            // Skips fragment calls once the activity is destroyed.
            if (isDestroyedActivity())
                return;
            int duration = mMediaObject.getDuration();
            // No recorded content hides both the delete and done buttons.
            if (duration == 0) {
                mVideoControllFragmnet.hideDeleteButton();
                mVideoControllFragmnet.hideDoneButton();
            } else {
                boolean hasRemove = false;
                // The flag passed to showDeleteButton is true if any part is marked for removal.
                for (MediaObject.MediaPart mediaPart : mMediaObject.mMediaList) {
                    if (mediaPart.remove) {
                        hasRemove = true;
                        break;
                    }
                }
                if (hasRemove) {
                    mVideoControllFragmnet.showDeleteButton(true);
                } else {
                    mVideoControllFragmnet.showDeleteButton(false);
                }
                // For example 2 500 ms shows done as off, while 3 000 ms or more shows it as on.
                if (duration < RECORD_TIME_MIN) {
                    mVideoControllFragmnet.showDoneButton(false);
                } else {
                    mVideoControllFragmnet.showDoneButton(true);
                }
            }
        }
    }

    /**
     * 刷新进度条,每隔38毫秒刷新一次
     */
    private void refreshProgressView() {
        // Each pass runs on the UI thread: at the cap it calls onPauseRecord, otherwise it redraws
        // the bar and posts the next pass with a 38 ms argument; passes stop once either field is
        // null or the activity is destroyed.
        if (mMediaObject != null && mMediaRecorder != null) {
            if (isDestroyedActivity())
                return;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mMediaObject.getDuration() >= RECORD_TIME_MAX) {
                        //达到拍摄的上限,停止录制
                        onPauseRecord();
                    } else {
                        if (mProgressView != null) {
                            mProgressView.invalidate();
                        }
                        //每隔38毫秒刷新一次
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshProgressView();
                            }
                        }, 38L);
                    }
                }
            });
        }
    }

    @Override
    public void onCheckLightGrating(boolean isChecked) {
        if (isChecked) {
            // Toggles the grid overlay view with the tools checkbox.
            findViewById(R.id.gridLineView).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.gridLineView).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCheckCamera(int cameraId) {
        // Returns false when no recorder exists, so the caller sees that no switch happened.
        return mMediaRecorder != null ? mMediaRecorder.switchCamera(cameraId) : false;
    }

    @Override
    public void onCheckFlash(boolean isChecked) {
        // isChecked is not used; each call toggles the recorder's flash mode.
        if (mMediaRecorder != null) {
            mMediaRecorder.toggleFlashMode();
        }
    }

    @Override
    public void onClickDelete() {
        if (mMediaObject != null) {
            // Two-step delete: the first press marks the current part, the second press removes it
            // from the media object.
            MediaObject.MediaPart part = mMediaObject.getCurrentPart();
            if (part != null) {
                if (part.remove) {
                    mMediaObject.removePart(part, true);
                } else {
                    part.remove = true;
                }
            }
            if (mProgressView != null) {
                mProgressView.invalidate();
            }
            // Recomputes the buttons after the mark or removal.
            checkStatus();
        }
    }

    @Override
    public void onClickRecordDone() {
        if (mMediaObject != null) {
            // Below the minimum nothing happens; results come back through onEncodeStart,
            // onEncodeComplete and onEncodeError.
            if (mMediaObject.getDuration() >= RECORD_TIME_MIN) {
                mMediaRecorder.startEncoding();
            }
        }
    }

    @Override
    public void onRecording() {
        if (mMediaObject == null || mMediaRecorder == null)
            return;
        // A record press at or past the cap is ignored.
        if (mMediaObject.getDuration() >= RECORD_TIME_MAX)
            return;
        // If a part was marked, this press only unmarks it and no new part starts.
        if (cancelDelete())
            return;
        if (mCameraToolsFragment != null) {
            // Camera tools stay disabled while recording and are turned back on in onPauseRecord.
            mCameraToolsFragment.setEnable(false);
        }
        startRecord();
    }

    @Override
    public void onPauseRecord() {
        if (mMediaObject != null) {
            if (mCameraToolsFragment != null) {
                mCameraToolsFragment.setEnable(true);
            }
            // Only a running part is stopped, so a second pause call does not stop or encode
            // again.
            if (mRecordingStatus) {
                stopRecord();
                // When this part reached the cap, for example a 10 000 ms total, encoding starts
                // straight away.
                if (mMediaObject.getDuration() >= RECORD_TIME_MAX) {
                    onClickRecordDone();
                }
            }
        }
    }

    @Override
    public void onEncodeStart() {
        // The dialog stays until onEncodeComplete or onEncodeError hides it.
        showProgress(getString(R.string.record_camera_progress_message));
    }

    @Override
    public void onEncodeProgress(int progress) {

    }

    @Override
    public void onEncodeComplete() {
        // nanoTime names the thumbnail file in the image temp folder.
        File thumbTmpFile = new File(BaseApplication.app.getImageTmpDir(), System.nanoTime() + ".jpg");
        // After a successful capture, only the share action opens the publish screen and finishes;
        // otherwise the screen stays open.
        if (FFMpegUtils.captureThumbnail(mMediaObject.getOutputTempVideoPath(), thumbTmpFile.getAbsolutePath(), mOutPutVideoWidth + "x" + mOutPutVideoWidth)) {
            if (isShareAction()) {
                SharePublishActivity.launch(getActivity(), Uri.fromFile(new File(mMediaObject.getOutputTempVideoPath())), Uri.fromFile(thumbTmpFile), getIntent().getBundleExtra("params"));
                finish();
            }
        } else {
            // On capture failure the current part is removed so the user can record again.
            ToastUtils.show(getContext(), "编码发生错误,请重试");
            deleteAll();
        }
        // Hidden on every path, success or failure.
        hideProgress();
    }

    /**
     * Removes only the part returned by getCurrentPart, not every part, then redraws the bar.
     */
    private void deleteAll() {
        if (mMediaObject != null) {
            MediaObject.MediaPart part = mMediaObject.getCurrentPart();
            if (part != null) {
                mMediaObject.removePart(part, true);
            }
            if (mProgressView != null) {
                mProgressView.invalidate();
            }
        }
    }

    @Override
    public void onEncodeError() {
        // Posts to the UI thread so the dialog, toast and finish run there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                Toast.makeText(getActivity(), R.string.record_video_transcoding_faild, Toast.LENGTH_SHORT).show();
                finish();
            }
        });

    }

    @Override
    public void onVideoError(final int what, int extra) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only codes 101 and 102 show the camera toast and close the screen; other codes
                // are ignored.
                if (what == 101 || what == 102) {
                    Toast.makeText(getActivity(), "对不起,打开摄像头失败,请确认摄像头是否工作正常或是否禁用了有宠的摄像头权限!", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
    }

    @Override
    public void onAudioError(int what, String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Every audio error closes the screen after the toast.
                Toast.makeText(getActivity(), "对不起,打开麦克风失败,请确认麦克风是否工作正常或是否禁用了有宠的麦克风权限!", Toast.LENGTH_LONG).show();
                finish();
            }
        });
    }

    public void showProgress(String message) {
        // Indeterminate and not cancelable, so the user cannot dismiss it during encoding; a new
        // call replaces the reference without dismissing an earlier dialog.
        mProgressDialog = new MaterialDialog.Builder(this)
                .theme(Theme.LIGHT)
                .content(message)
                .progress(true, 0)
                .cancelable(false)
                .show();
    }

    public void hideProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    private boolean isShareAction() {
        // Calling equals on the constant avoids a null check when the extra is absent.
        return "share".equals(getIntent().getStringExtra("action"));
    }
}
