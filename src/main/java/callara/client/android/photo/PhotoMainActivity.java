/*
 * Runs a full-screen camera screen built from four fragments: a camera preview, a tools bar, a
 * capture controller and a funny-voices picker. The activity receives their callbacks and routes
 * each one. A shutter press starts PhotoPrettifyActivity at once with an operation id, and the
 * bitmap for that id arrives later as a sticky CreateImageEvent. A gallery pick goes through
 * MultiImageSelectorActivity, and an OK result from either child is handed back to the caller
 * before finishing. One AudioPlayer plays the chosen voice and is stopped in finish, and an
 * "action" extra of "share" switches both child launches to their share variants with the "params"
 * bundle.
 */
package callara.client.android.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import callara.client.android.audio.AudioPlayer;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.photo.event.CreateImageEvent;
import callara.client.android.photo.fragment.CameraToolsFragment;
import callara.client.android.photo.fragment.ClientCameraFragment;
import callara.client.android.photo.fragment.FunnyVoicesFragment;
import callara.client.android.photo.fragment.PhotoControllFragment;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.utils.ClientUtils;
import callara.client.android.utils.Helper;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;

import java.io.File;
import java.util.List;

import me.nereo.multiimageselector.MultiImageSelectorActivity;

import yourpet.client.android.R;
import yourpet.client.android.corelibrary.EventBusUtil;

public class PhotoMainActivity extends PetstarActivity implements
        ClientCameraFragment.ClientCameraFragmentListener,
        CameraToolsFragment.CameraToolsFragmentListener,
        PhotoControllFragment.PhotoControllFragmentListener,
        FunnyVoicesFragment.FunnyVoicesFragmentListener{

    /**
     * Request codes that onActivityResult matches to tell a prettify result from a gallery-pick
     * result.
     */
    private static final int REQUEST_CODE_PHOTO_PRETTIFY = 2000;
    private static final int REQUEST_CODE_PHOTO_PICKER_SINGLE = 2002;

    private TitleBar mTitleBar;

    private ClientCameraFragment mCurrentCameraFragment;

    private CameraToolsFragment mCameraToolsFragment;

    private PhotoControllFragment mPhotoControllFragment;

    private FunnyVoicesFragment mFunnyVoicesFragment;

    /**
     * Read from the launch extra and forwarded to the single-image picker only in non-share mode.
     */
    private boolean isCropAndPrettify;
    /**
     * Set before the camera fragment is scheduled, so the repeated onResume calls schedule its
     * creation at most once.
     */
    private boolean isInitCamera;

    public static void launchForResult(Activity activity, boolean is_crop_and_prettify, int requestCode){
        activity.startActivityForResult(new Intent(activity, PhotoMainActivity.class)
                .putExtra("isCropAndPrettify", is_crop_and_prettify), requestCode);
    }

    /**
     * The "action" extra makes isShareAction true, and shareParams is later forwarded unchanged to
     * whichever child activity is launched.
     */
    public static void launchToShareForResult(Activity activity, int requestCode, Bundle shareParams){
        activity.startActivityForResult(new Intent(activity, PhotoMainActivity.class)
                .putExtra("action", "share").putExtra("params", shareParams), requestCode);
    }

    private AudioPlayer mCurrentAudioPlayer = new AudioPlayer();

    /**
     * Computed in initCameraFragmentLayout during onCreate and passed to
     * ClientCameraFragment.newInstance, which runs from onResume, so the values are always set
     * first.
     */
    private int mCameraFragmentLayoutWidth;
    private int mCameraFragmentLayoutHeight;
    private int mTopBarHeight;

    /**
     * Which bottom bar is showing; onClickSounds and onChoiceVoice branch on it.
     */
    private enum DisplayBarMode{
        Tools,
        FunnyVoices,
        None
    }

    /**
     * In high-screen mode the tools and voices bars swap places; otherwise the voices bar is
     * toggled while the tools bar stays visible.
     */
    private boolean isHighScreenMode = false;
    /**
     * Starts null, but showCameraToolsFragment in onCreate calls hideFunnyVoicesFragment, which
     * leaves it None in low-screen mode.
     */
    private DisplayBarMode mDisplayBarMode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isCropAndPrettify = getIntent().getBooleanExtra("isCropAndPrettify", false);

        // requestWindowFeature must come before setContentView; Android rejects it once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        isHighScreenMode = false;
        setContentView(R.layout.activity_photo_main_low_screen);

        // The tip key is prefixed with the account uuid, so each logged-in user sees the voice tip
        // until they dismiss it.
        if(ClientUtils.isFirstOpenApp(getContext(), getLoginAccount().getUuid() + "camera_voice_tip")){
            final View newUserTipStatusBarFlag = findViewById(R.id.tip_point_top_flag);
            if(Helper.isFullScreen()){
                newUserTipStatusBarFlag.setVisibility(View.VISIBLE);
            }else{
                newUserTipStatusBarFlag.setVisibility(View.GONE);
            }
            final View newUserTip = findViewById(R.id.tip_layout_share);
            newUserTip.setVisibility(View.VISIBLE);
            newUserTip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View view) {
                    // Dismissal clears both the global key and the per-user key.
                    ClientUtils.setFirstOpenApp(PhotoMainActivity.this.getContext(), "camera_voice_tip", false);
                    ClientUtils.setFirstOpenApp(PhotoMainActivity.this.getContext(), PhotoMainActivity.this.getLoginAccount().getUuid() + "camera_voice_tip", false);
                    newUserTip.setVisibility(View.GONE);
                }
            });
        }

        // The controller and tools fragments are attached here, while the camera preview waits for
        // onResume.
        initTitleBar();
        initCameraControllFragment();
        showCameraToolsFragment();
        initCameraFragmentLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initCameraFragment();
    }

    private void initTitleBar(){
        mTitleBar = (TitleBar)findViewById(R.id.titleBar);
        mTitleBar.setLeftView(R.drawable.icon_close);
        mTitleBar.setTitleViewIsGone();
        mTitleBar.setRightViewIsGone();
        mTitleBar.setFullScreen(true);
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                PhotoMainActivity.this.finish();
            }
        });
    }

    private void initCameraFragmentLayout(){
        // The preview is full width at a 3:4 ratio, e.g. a 1080 px wide screen gives 1080 × 4 / 3
        // = 1440 px high; integer division truncates any remainder.
        mCameraFragmentLayoutWidth = getResources().getDisplayMetrics().widthPixels;
        mCameraFragmentLayoutHeight = mCameraFragmentLayoutWidth * 4 / 3;
        // 48 dp top bar height, converted to pixels and handed to the camera fragment.
        mTopBarHeight = ScreenUtils.dp2px(getContext(), 48.0F);
        FrameLayout fl_camera_fragment = (FrameLayout)findViewById(R.id.camera_fragment);
        ViewGroup.LayoutParams params = fl_camera_fragment.getLayoutParams();
        // A view without layout params gets new ones; otherwise the existing object keeps its type
        // and only its size changes.
        if(params == null){
            params = new ViewGroup.LayoutParams(mCameraFragmentLayoutWidth, mCameraFragmentLayoutHeight);
        }else{
            params.width = mCameraFragmentLayoutWidth;
            params.height = mCameraFragmentLayoutHeight;
        }
        fl_camera_fragment.setLayoutParams(params);
    }

    private void initCameraFragment(){
        // The flag check covers repeated resumes before the scheduled creation runs, and the null
        // check inside covers a fragment that already exists.
        if(!isInitCamera && mCurrentCameraFragment == null){
            isInitCamera = true;
            // Creation goes through runOnUiThread with a 100 ms argument instead of running
            // directly in onResume.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mCurrentCameraFragment == null){
                        mCurrentCameraFragment = ClientCameraFragment.newInstance(mDefaultCameraId, mCameraFragmentLayoutWidth, mCameraFragmentLayoutHeight, mTopBarHeight);
                        mCurrentCameraFragment.setClientCameraFragmentListener(PhotoMainActivity.this);
                        // commitAllowingStateLoss lets the transaction go through even after state
                        // has been saved, at the cost of the change not being kept in that saved
                        // state.
                        getSupportFragmentManager().beginTransaction().replace(R.id.camera_fragment, mCurrentCameraFragment).commitAllowingStateLoss();
                    }
                }
            }, 100L);
        }
    }

    private void initCameraControllFragment(){
        // The controller fragment is built once, but it is re-attached to its container on every
        // call.
        if(mPhotoControllFragment == null){
            mPhotoControllFragment = PhotoControllFragment.newInstance();
            mPhotoControllFragment.setPhotoControllFragmnetListener(this);
            mPhotoControllFragment.showPicturesButton(true);
            mPhotoControllFragment.showFunnyVoicesButton(true);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.controller_fragment, mPhotoControllFragment).commitAllowingStateLoss();
    }

    /**
     * Camera id 0 is passed to both the tools and the camera fragments, so they start on the same
     * camera.
     */
    private int mDefaultCameraId = 0;

    private void initCameraToolsFragment(){
        if(mCameraToolsFragment == null){
            mCameraToolsFragment = CameraToolsFragment.newInstance(mDefaultCameraId);
            mCameraToolsFragment.setCameraToolsFragmentListener(this);
            getSupportFragmentManager().beginTransaction().replace(R.id.tools_fragment, mCameraToolsFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Hiding the voices bar resets the mode to None, so Tools is set only afterwards, and only in
     * high-screen mode.
     */
    private void showCameraToolsFragment(){
        findViewById(R.id.tools_fragment).setVisibility(View.VISIBLE);
        initCameraToolsFragment();
        hideFunnyVoicesFragment();
        if(isHighScreenMode)
            mDisplayBarMode = DisplayBarMode.Tools;
    }

    private void hideCameraToolsFragment(){
        // INVISIBLE keeps the container's layout space, so other views do not shift when the bar
        // hides.
        findViewById(R.id.tools_fragment).setVisibility(View.INVISIBLE);
        mDisplayBarMode = DisplayBarMode.None;
    }

    private void initFunnyVoicesFragment(){
        if(mFunnyVoicesFragment == null){
            mFunnyVoicesFragment = FunnyVoicesFragment.newInstance();
            mFunnyVoicesFragment.setFunnyVoicesFragmentListener(this);
            getSupportFragmentManager().beginTransaction().replace(R.id.funny_voice_fragment, mFunnyVoicesFragment).commitAllowingStateLoss();
        }
    }

    private void showFunnyVoicesFragment(){
        findViewById(R.id.funny_voice_fragment).setVisibility(View.VISIBLE);
        initFunnyVoicesFragment();
        // The tools bar is hidden first because that hide resets the mode to None; FunnyVoices is
        // set after it so it is not overwritten.
        if(isHighScreenMode){
            hideCameraToolsFragment();
        }
        mDisplayBarMode = DisplayBarMode.FunnyVoices;
    }

    private void hideFunnyVoicesFragment(){
        findViewById(R.id.funny_voice_fragment).setVisibility(View.INVISIBLE);
        mDisplayBarMode = DisplayBarMode.None;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A prettify result is passed straight through to the caller.
        if(requestCode == REQUEST_CODE_PHOTO_PRETTIFY && resultCode == Activity.RESULT_OK){
            setResult(resultCode, data);
            finish();
        }else if(requestCode == REQUEST_CODE_PHOTO_PICKER_SINGLE && resultCode == Activity.RESULT_OK  && data != null){
            if(data != null){
                // Only the first selected path is used; it is turned into a Uri and returned as
                // the data of a fresh Intent. An empty list or an unparsable path leaves the
                // activity open.
                List<String> imageUrls = data.getStringArrayListExtra("select_result");
                if(imageUrls != null && !imageUrls.isEmpty()){
                    Uri uri = UriUtils.parseUri(imageUrls.get(0));
                    if(uri != null){
                        Intent intent = new Intent();
                        intent.setData(uri);
                        setResult(resultCode, intent);
                        finish();
                    }
                }
            }else{
                setResult(resultCode, data);
                finish();
            }
        }else if(requestCode == REQUEST_CODE_PHOTO_PICKER_SINGLE && resultCode == Activity.RESULT_OK){
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    public void onCheckLightGrating(boolean checked) {
        if(checked){
            findViewById(R.id.gridLineView).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.gridLineView).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCheckCamera(int cameraId) {
        // Returns the camera fragment's result, so the tools bar can react to a switch that was
        // not made.
        return mCurrentCameraFragment.switchCamera(cameraId);
    }

    @Override
    public void onCheckFlash(boolean checked) {
        if(checked){
            mCurrentCameraFragment.flashOn();
        }else{
            mCurrentCameraFragment.flashOff();
        }
    }

    @Override
    public void onCreateImageStart(long operationId) {
        // The prettify screen opens before the bitmap exists and waits for the CreateImageEvent
        // that carries this operationId.
        if(isShareAction()){
            PhotoPrettifyActivity.launchToShareForResult(getActivity(), operationId, REQUEST_CODE_PHOTO_PRETTIFY, getIntent().getBundleExtra("params"));
        }else{
            PhotoPrettifyActivity.launchForResult(getActivity(), operationId, REQUEST_CODE_PHOTO_PRETTIFY);
        }
    }

    @Override
    public void onCreateImageComplete(long operationId, Bitmap bitmap) {
        // A sticky post keeps the last event of this type, so a subscriber that registers after
        // the post, such as the prettify screen starting up, still receives it.
        EventBusUtil.getInstance().getCommonEventBus().postSticky(new CreateImageEvent(operationId, bitmap));
    }

    @Override
    public void onCreateImageFail(long operationId) {
        // A failure posts the same id with a null bitmap, so the waiting side can tell failure
        // apart from a missing event.
        EventBusUtil.getInstance().getCommonEventBus().postSticky(new CreateImageEvent(operationId, null));
    }

    @Override
    public void onClickPhotos() {
        if(isShareAction()){
            MultiImageSelectorActivity.launchToShareForResult(getActivity(), REQUEST_CODE_PHOTO_PICKER_SINGLE, getIntent().getBundleExtra("params"));
        }else{
            MultiImageSelectorActivity.launchSingleForResult(getActivity(), isCropAndPrettify, REQUEST_CODE_PHOTO_PICKER_SINGLE);
        }
    }

    @Override
    public void onClickTakePicture() {
        // The nano-time value serves as the operation id that links the start, complete and fail
        // callbacks of one capture.
        long operationId = System.nanoTime();
        mCurrentCameraFragment.takePicture(operationId);
    }

    @Override
    public void onClickSounds() {
        // In high-screen mode the button swaps the two bars; in low-screen mode it toggles the
        // voices bar from any other mode, including the initial None.
        if(isHighScreenMode){
            if(mDisplayBarMode == DisplayBarMode.Tools){
                showFunnyVoicesFragment();
            }else if(mDisplayBarMode == DisplayBarMode.FunnyVoices){
                showCameraToolsFragment();
            }
        }else{
            if(mDisplayBarMode == DisplayBarMode.FunnyVoices){
                hideFunnyVoicesFragment();
            }else{
                showFunnyVoicesFragment();
            }
        }
    }

    /**
     * Local file of the last chosen voice; it stays null when no voice is chosen or the voice has
     * no local file.
     */
    private Uri mCurrentVoiceUri;

    @Override
    public void onPlayVoice() {
        if(mCurrentVoiceUri != null){
            // Manual playback loops until onStopPlayVoice or finish stops it.
            playVoice(mCurrentVoiceUri, true);
        }
    }

    @Override
    public void onStopPlayVoice() {
        if(mCurrentAudioPlayer != null){
            mCurrentAudioPlayer.stopPlaying();
        }
    }

    @Override
    public void onChoiceVoice(String resUrl, File localFile) {
        // Choosing a voice first closes or swaps the picker bar, the same way a sound-button press
        // does.
        if(isHighScreenMode){
            if(mDisplayBarMode == DisplayBarMode.FunnyVoices){
                showCameraToolsFragment();
            }else if(mDisplayBarMode == DisplayBarMode.Tools){
                showFunnyVoicesFragment();
            }
        }else{
            hideFunnyVoicesFragment();
        }
        if(!TextUtils.isEmpty(resUrl)){
            // resUrl is treated as a file path whose image replaces the shutter button's picture.
            mPhotoControllFragment.setTakePictureButtonImage(Uri.fromFile(new File(resUrl)));
            if(localFile != null){
                Uri voiceUri = Uri.fromFile(localFile);
                // Plays the chosen voice once as a preview, then keeps it for looped playback from
                // onPlayVoice.
                playVoice(voiceUri, false);
                mCurrentVoiceUri = voiceUri;
            }else{
                mCurrentVoiceUri = null;
            }
        }else{
            // An empty resUrl clears both the button image and the stored voice.
            mPhotoControllFragment.setTakePictureButtonImage(null);
            mCurrentVoiceUri = null;
        }
    }

    private void playVoice(Uri voiceUri, boolean isLoop){
        mCurrentAudioPlayer.startPlaying(this, voiceUri, null, isLoop);
    }

    @Override
    public void finish() {
        super.finish();
        // Stops any preview or looped voice whenever the screen closes, whether by the close
        // button or after a child result.
        mCurrentAudioPlayer.stopPlaying();
    }

    private boolean isShareAction(){
        // Uses equals on the literal, so a missing action extra counts as non-share.
        return "share".equals(getIntent().getStringExtra("action"));
    }
}
