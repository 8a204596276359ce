/*
 * Runs a full-screen hold-to-record video screen that hands a recording back to its caller.
 * Pressing the controller starts a recording part and releasing it stops the part; once the
 * recorded duration reaches RECORD_TIME_MIN the activity ends with RESULT_OK, while shorter takes
 * and releases more than 50dp above the button discard the current part. A UI-thread refresh loop
 * redraws the progress bar and stops recording at RECORD_TIME_MAX. onResume sets up the filter
 * parser and recorder and attaches the touch handler, onPause stops recording and detaches it,
 * onStop finishes the activity, and finish releases the recorder.
 */
package callara.client.android.video.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yixia.videoeditor.adapter.UtilityAdapter;

import callara.client.android.audio.AudioUtil;
import callara.client.android.library.BaseApplication;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.materialishprogress.ProgressWheel;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.java.FileUtils;
import callara.client.android.video.camera.MediaRecorderBase;
import callara.client.android.video.camera.MediaRecorderNative;
import callara.client.android.video.camera.VCamera;
import callara.client.android.video.model.MediaObject;
import callara.client.android.video.ui.widget.ProgressView;

import java.io.File;

import yourpet.client.android.R;

public class FloatRecordActivity extends PetstarActivity implements MediaRecorderBase.OnErrorListener {

    private ProgressWheel mProgressWheel;
    private TextView mStatusText;
    private View mCloseLayout;
    private ImageView mSwitchCamera;
    private ImageView mFocusView;
    private ViewGroup mControllerLayout;

    private SurfaceView mRecordPreviewView;
    private ProgressView mProgressView;

    private View mClose;
    private TextView mController;

    /**
     * 录制相关
     */
    private MediaRecorderBase mMediaRecorder;

    /**
     * 录制SDK视频主体
     */
    private MediaObject mMediaObject;

    /**
     * 是否在录制
     */
    private volatile boolean mRecordingStatus;

    /**
     * 输出视频宽
     */
    private int mOutPutVideoWidth = 480;

    /**
     * 输出视频高
     */
    private int mOutPutVideoHeight = 360;
    /**
     * Scaled output size, passed to the recorder alongside the 480x360 output size.
     */
    private int mOutPutScaleVideoWidth = 320;
    private int mOutPutScaleVideoHeight = 240;

    /**
     * SDK视频参数对象
     */
    private VCamera mVCamera = new VCamera();

    /**
     * 最短拍摄时间
     */
    public static final int RECORD_TIME_MIN = 1200;

    /**
     * 最长拍摄时间
     */
    public static final int RECORD_TIME_MAX = 6000;

    /**
     * Extra key under which the value of getConcatYUV is returned together with RESULT_OK.
     */
    public static final String RESULT_DATA = "data";

    /**
     * The caller receives the result in onActivityResult under requestCode; the slow fade-in
     * replaces the default transition.
     */
    public static void launchForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, FloatRecordActivity.class);
        activity.startActivityForResult(intent, requestCode);
        activity.overridePendingTransition(R.anim.alpha_activityin_slow, R.anim.none_activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_float_record);
        mControllerLayout = (ViewGroup) findViewById(R.id.controller_layout);
        mController = (TextView) findViewById(R.id.controller);
        mSwitchCamera = (ImageView) findViewById(R.id.switch_camera);
        mClose = findViewById(R.id.close);
        mCloseLayout = findViewById(R.id.close_layout);
        mStatusText = (TextView) findViewById(R.id.status_txt);
        mFocusView = (ImageView) findViewById(R.id.focus_view);
        mProgressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        mProgressView = (ProgressView) findViewById(R.id.record_progress);
        // The progress bar is scaled to the RECORD_TIME_MAX cap, with a zero minimum and a
        // transparent background.
        mProgressView.setMaxDuration(RECORD_TIME_MAX);
        mProgressView.setMinDuration(0);
        mProgressView.setBackgroundColor(0x00000000);
        // Runs before onResume, whose initMediaRecorder reads the cache path set here and attaches
        // to the preview surface sized here.
        initVCameraLib();
        initRecordPreviewView();
        mSwitchCamera.setOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                if (mMediaRecorder != null) {
                    mMediaRecorder.switchCamera();
                }
            }
        });

        mClose.setOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });

        mCloseLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The parser is freed and re-created on each resume because onPause frees it.
        UtilityAdapter.freeFilterParser();
        UtilityAdapter.initFilterParser();
        // The first resume builds the recorder; later ones only re-prepare it and rebind the
        // progress bar to the existing media object.
        if (mMediaRecorder == null) {
            initMediaRecorder();
        } else {
            mMediaRecorder.prepare();
            // 设置进度条
            mProgressView.setData(mMediaObject);
        }
        // The handler is reattached on every resume because onPause clears it.
        mController.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true below keeps this view receiving the move and up events of the
                // same gesture.
                if (MotionEvent.ACTION_DOWN == event.getAction()) {
                    v.setAlpha(0.5f);
                    onRecording();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // 停止录像的时候，判断是否触发了上滑取消
                    v.setAlpha(1f);
                    // getY is relative to the controller, so a negative value lies above its top
                    // edge; at density 3, 50dp is 150px, so a release at y=-200 cancels while one
                    // at y=-100 only pauses.
                    if (event.getY() < -ScreenUtils.dp2px(getContext(), 50)) {
                        // 取消录像
                        stopRecord();
                        deleteAll();
                        mStatusText.setVisibility(View.GONE);
                    } else {
                        onPauseRecord();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // While the finger moves, the hint switches between release-to-cancel and
                    // slide-up-to-cancel using the same 50dp threshold.
                    mStatusText.setPadding(ScreenUtils.dp2px(getContext(), 8), 0, ScreenUtils.dp2px(getContext(), 8), 0);
                    if (event.getY() < -ScreenUtils.dp2px(getContext(), 50)) {
                        mStatusText.setText("松开取消");
                        mStatusText.setVisibility(View.VISIBLE);
                        mStatusText.setBackgroundDrawable(getResources().getDrawable(R.drawable.corners_vi_background_14));
                    } else {
                        mStatusText.setText("手指上划,取消发送");
                        mStatusText.setVisibility(View.VISIBLE);
                        mStatusText.setBackgroundDrawable(getResources().getDrawable(R.drawable.corners_1b1e21_background));
                    }
                }
                return true;
            }
        });

        // The focus indicator shrinks from full to 70% scale over 2000 ms with overshoot and is
        // shown only while the animation runs.
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(mFocusView, "scaleX", 1f, 0.7f), ObjectAnimator.ofFloat(mFocusView, "scaleY", 1f, 0.7f));
        set.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
                mFocusView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                mFocusView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
                mFocusView.setVisibility(View.GONE);
            }
        });
        set.setInterpolator(new OvershootInterpolator());
        set.setDuration(2000 / 1).start();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Audio focus is held from start to stop; onStop also finishes the activity, so the screen
        // does not survive being hidden.
        AudioUtil.requestFocus(getContext());
    }

    @Override
    protected void onStop() {
        super.onStop();
        AudioUtil.abandonAudioFocus(getContext());
        finish();
    }

    /**
     * 删除当前录制片段
     */
    private void deleteAll() {
        if (mMediaObject != null) {
            // Only the part returned by getCurrentPart is removed; earlier parts stay in the media
            // object.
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
    public void onPause() {
        super.onPause();
        // Recording is stopped before the filter parser is freed, and the touch handler is
        // detached so no recording can start while paused.
        stopRecord();
        UtilityAdapter.freeFilterParser();
        mController.setOnTouchListener(null);
    }

    @Override
    public void finish() {
        super.finish();
        // Because finish is overridden, every exit path releases the recorder: the close views,
        // the back key, errors, completion and onStop.
        if (mMediaRecorder != null) {
            mMediaRecorder.release();
        }
        overridePendingTransition(R.anim.alpha_activityin_slow, R.anim.none_activity);
    }

    private void initMediaRecorder() {
        try {
            // The cache directory is created when FileUtils.checkFile returns false for it.
            File f = new File(mVCamera.getVideoCachePath());
            if (!FileUtils.checkFile(f)) {
                f.mkdirs();
            }
            // The current time in milliseconds names both the output key and its subdirectory
            // under the cache path, so each recorder gets its own folder.
            String key = String.valueOf(System.currentTimeMillis());
            mMediaRecorder = new MediaRecorderNative();
            mMediaRecorder.setOutPutVideoWidth(mOutPutVideoWidth);
            mMediaRecorder.setOutPutVideoHeight(mOutPutVideoHeight);
            mMediaRecorder.setOutPutScaleVideoWidth(mOutPutScaleVideoWidth);
            mMediaRecorder.setOutPutScaleVideoHeight(mOutPutScaleVideoHeight);
            mMediaRecorder.setOnErrorListener(this);
            mMediaRecorder.setSurfaceHolder(mRecordPreviewView.getHolder());
            // Sizes, the error listener and the preview surface are set before prepare, and the
            // output directory is set after it; that call yields the MediaObject the rest of the
            // activity reads.
            mMediaRecorder.prepare();
            mMediaObject = mMediaRecorder.setOutputDirectory(key, mVCamera.getVideoCachePath() + File.separator + key);
        } catch (Exception e) {
            // Any failure during setup shows a message and closes the screen.
            ToastUtils.show(getContext(), "初始化视频录制模块失败");
            mMediaRecorder.release();
            finish();
        }
    }

    private void initVCameraLib() {
        mVCamera.initialize(this);
        mVCamera.setVideoCachePath(BaseApplication.app.getVideoRecordTmpDir().getAbsolutePath());
    }

    private void initRecordPreviewView() {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // The preview is full width and 4:3 tall. For a 1080px screen this gives a height of 1440
        // and a diff of |1440 - 810| = 630; at density 3 the margin is -(630 - 360) = -270px,
        // which pushes the surface's bottom below its container.
        int srcSurfaceWdith = screenWidth * 4 / 3;
        int diffMargin = Math.abs(srcSurfaceWdith - (screenWidth * 3 / 4));
        int surfaceMargin = -(diffMargin - ScreenUtils.dp2px(getContext(), 120));
        mRecordPreviewView = (SurfaceView) findViewById(R.id.record_preview);
        RelativeLayout.LayoutParams recordParams = (RelativeLayout.LayoutParams) mRecordPreviewView.getLayoutParams();
        recordParams.width = screenWidth;
        recordParams.height = srcSurfaceWdith;
        recordParams.setMargins(0, 0, 0, surfaceMargin);
        mRecordPreviewView.setLayoutParams(recordParams);
    }

    /**
     * 录制
     */
    private void startRecord() {
        if (mMediaObject != null) {
            mSwitchCamera.setVisibility(View.GONE);

            if (mMediaRecorder != null) {
                // A null part means recording did not start, so the flag stays false and no
                // refresh loop begins, while the camera switch stays hidden.
                MediaObject.MediaPart part = mMediaRecorder.startRecord();
                if (part == null) {
                    return;
                }
                mProgressView.setData(mMediaObject);
            }
            mRecordingStatus = true;
            // 刷新进度条
            refreshProgressView();
        }
    }

    /**
     * 暂停录制
     */
    private void stopRecord() {
        if (mMediaObject != null) {
            mSwitchCamera.setVisibility(View.VISIBLE);

            // The flag is cleared before the recorder stops.
            mRecordingStatus = false;
            if (mMediaRecorder != null) {
                mMediaRecorder.stopRecord();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back deletes the whole media object, not just the current part, then closes the screen
        // and consumes the key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {//返回按钮
            // 删除所有
            if (mMediaObject != null) {
                mMediaObject.delete();
            }
            finish();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private void refreshProgressView() {
        // The loop stops once the activity is destroyed or either the media object or the recorder
        // is missing.
        if ((mMediaObject != null) && (mMediaRecorder != null) && !isDestroyedActivity()) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Reaching RECORD_TIME_MAX stops recording through onPauseRecord and ends the
                    // loop; otherwise the loop redraws and queues the next pass, passing 38 to the
                    // activity's two-argument runOnUiThread.
                    if (mMediaObject.getDuration() >= RECORD_TIME_MAX) {
                        onPauseRecord();
                    } else {
                        if (mProgressView != null) {
                            mProgressView.invalidate();
                        }
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                refreshProgressView();
                            }
                        }, 38);
                    }
                }
            });
        }
    }

    private void onClickRecordDone() {
        if (mMediaObject != null) {
            // A total below RECORD_TIME_MIN returns without setting a result.
            if (mMediaObject.getDuration() < RECORD_TIME_MIN) {
                return;
            }

            Intent intent = new Intent();
            intent.putExtra(RESULT_DATA, mMediaObject.getConcatYUV());
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void onRecording() {
        if (mMediaObject != null && mMediaRecorder != null) {
            // Presses at or past RECORD_TIME_MAX are ignored.
            if (mMediaObject.getDuration() >= RECORD_TIME_MAX) {
                return;
            }
            startRecord();
        }
    }

    private void onPauseRecord() {
        // Acts only while mRecordingStatus is true, so a release after a failed start or an
        // already handled stop does nothing.
        if (mMediaObject != null && mRecordingStatus) {
            stopRecord();

            if (mMediaObject.getDuration() >= RECORD_TIME_MIN) {
                // With enough footage, the touch handler is removed so that no further parts
                // start, and the result is returned.
                mController.setOnTouchListener(null);
                onClickRecordDone();
            } else {
                // Takes longer than 200 show a too-short notice for 1200 ms, and shorter ones just
                // hide the notice: 800 shows it and 150 does not. In both cases the current part
                // is then removed.
                mStatusText.setPadding(ScreenUtils.dp2px(getContext(), 8), 0, ScreenUtils.dp2px(getContext(), 8), 0);
                // 拍摄时间太短
                if (mMediaObject.getDuration() > 200) {
                    mStatusText.setText("拍摄时间太短");
                    mStatusText.setVisibility(View.VISIBLE);
                    mStatusText.setBackgroundResource(R.drawable.corners_vi_background_14);
                    mStatusText.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            mStatusText.setVisibility(View.GONE);
                        }
                    }, 1200);
                } else {
                    mStatusText.setVisibility(View.GONE);
                }
                deleteAll();
            }
        }
    }

    /**
     * 录制错误回调
     */
    @Override
    public void onVideoError(final int what, final int extra) {
        // The work is posted with runOnUiThread so that the toast and finish run on the UI thread.
        runOnUiThread(new Runnable() {

            public void run() {
                // Only error codes 101 and 102 show the camera message and close the screen; other
                // codes are ignored.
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

            public void run() {
                // Any audio error, whatever its code, shows the microphone message and closes the
                // screen.
                Toast.makeText(getActivity(), "对不起,打开麦克风失败,请确认麦克风是否工作正常或是否禁用了有宠的麦克风权限!", Toast.LENGTH_LONG).show();
                finish();

            }
        });
    }
}
