/*
 * Shows a chat video message as a thumbnail, a play button, a circular progress bar and a video
 * view stacked in one FrameLayout. setupVideoMessageBean resets the view and calls prepareFile.
 * prepareFile either shows the play button when auto-play is not allowed, plays a local file
 * directly, or passes a remote or backup URL to downloadFile. downloadFile starts or tracks a
 * download on the shared DownloadController and stores its URL in downloadUrl. The download
 * listener, registered only while the view is attached, ignores tasks for any other URL, and
 * MultiPlayVideoView callbacks swap between thumbnail and video.
 */
package callara.client.android.petstar.ui.publicview;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import callara.client.android.library.BaseActivity;
import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.controller.DownloadController;
import callara.client.android.library.entity.VideoMessage;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.video.MultiPlayVideoView;
import callara.client.android.petstar.ui.video.VideoView;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.java.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MessageVideoView extends FrameLayout implements VideoView.MediaControllListener, View.OnClickListener {

	public static final float MAX_VOLUMN = 1.0f;
	public static final float MIN_VOLUMN = 0.0f;

	private SimpleDraweeView mSimpleDraweeView;
	private GenericDraweeHierarchy mGenericDraweeHierarchy;
	private SmallPetstarProgressBar mCircleProgressBar;
	private MultiPlayVideoView mVideoView;
	private RelativeLayout mPlayLayout;
	private ImageView mPlayView;

	private VideoMessage mVideoMessage;

	/**
	 * URL of the download this view currently follows; listener callbacks act only when the task
	 * URL equals it, and setting it to null makes every later event for that task be ignored.
	 */
	private String downloadUrl;
	/**
	 * Volume handed to the video view on each play; it is updated only when a non-null message is
	 * bound.
	 */
	private float mVolumn;

	/**
	 * Whether the account auto-play setting governs the current bind; a tap on the play button
	 * bypasses it by calling prepareFile(false).
	 */
	private boolean isCheckPlaySetting;

	/**
	 * Both constructors skip inflation in edit mode, so the layout preview never looks up child
	 * views.
	 */
	public MessageVideoView(Context context) {
		super(context);
		if(!isInEditMode()) {
			initView();	
		}
	}

	public MessageVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode()) {
			initView();	
		}
	}

	/**
	 * Registering this view as the media listener is what routes onStart, onStop, onComplete and
	 * onError back here.
	 */
	private void initView(){
		LayoutInflater.from(getContext()).inflate(R.layout.chat_view_video, this);
		mSimpleDraweeView = (SimpleDraweeView)findViewById(R.id.thumb);
		mCircleProgressBar = (SmallPetstarProgressBar)findViewById(R.id.circleProgressBar);
		mVideoView = (MultiPlayVideoView)findViewById(R.id.video_hold_view);
		mPlayLayout = (RelativeLayout)findViewById(R.id.play_layout);
		mPlayView = (ImageView)findViewById(R.id.play);
		mVideoView.setMediaControllListener(this);
	}

	/**
	 * downloadUrl is cleared first so events from the previously bound message's download no
	 * longer drive this view. A null message stops playback, clears the thumbnail and the tap
	 * handler, and keeps the old volume and flag; otherwise playback stops before the new file is
	 * prepared.
	 */
	public void setupVideoMessageBean(VideoMessage videoMessage, float volumn, boolean checkPlaySetting){
		downloadUrl = null;
		if(videoMessage == null){
			mVideoView.stopPlay();
			mSimpleDraweeView.setImageURI(null);
			mPlayView.setOnClickListener(null);
			mVideoMessage = null;
		}else{
			mVideoMessage = videoMessage;
			mVolumn = volumn;
			isCheckPlaySetting = checkPlaySetting;
			mVideoView.stopPlay();
			prepareFile(isCheckPlaySetting);
		}
	}

	/**
	 * The hierarchy is built once and reused, with the same default background as placeholder and
	 * failure image. Requests are added as thumb then thumbBackup, each decoded at 320x240, and
	 * the controller shows the first of them that loads. With neither set, the image is cleared so
	 * the placeholder shows.
	 */
	private void loadContentImage(){
		mSimpleDraweeView.setVisibility(VISIBLE);
		if(mGenericDraweeHierarchy == null){
			GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(getResources());
			mGenericDraweeHierarchy = builder
					.setFadeDuration(0)
					.setActualImageScaleType(ScalingUtils.ScaleType.FOCUS_CROP)
					.setFailureImage(getResources().getDrawable(R.drawable.chat_video_default_bg), ScalingUtils.ScaleType.FIT_XY)
					.setPlaceholderImage(getResources().getDrawable(R.drawable.chat_video_default_bg), ScalingUtils.ScaleType.FIT_XY)
					.build();
		}
		mSimpleDraweeView.setHierarchy(mGenericDraweeHierarchy);
		List<ImageRequest> imageRequests = new ArrayList<ImageRequest>();
		if(mVideoMessage.thumb != null){
			ImageRequest iq = ImageRequestBuilder.newBuilderWithSource(UriUtils.parseUri(mVideoMessage.thumb)).setResizeOptions(new ResizeOptions(320,240))
					.build();
			imageRequests.add(iq);
		}
		if(mVideoMessage.thumbBackup != null){
			ImageRequest iq = ImageRequestBuilder.newBuilderWithSource(UriUtils.parseUri(mVideoMessage.thumbBackup)).setResizeOptions(new ResizeOptions(320,240))
					.build();
			imageRequests.add(iq);
		}
		if(!imageRequests.isEmpty()){
			ImageRequest[] requests = imageRequests.toArray(new ImageRequest[0]);
			AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setFirstAvailableImageRequests(requests)
					.setTapToRetryEnabled(true)
					.setOldController(mSimpleDraweeView.getController())
					.build();
			mSimpleDraweeView.setController(controller);
		}else{
			mSimpleDraweeView.setImageURI(null);
		}
	}
	
	/**
	 * Picks the play path from the message URL's scheme. For a "file" URL whose file passes the
	 * check, the video plays at once; if the file fails the check, urlBackup is downloaded
	 * instead. An "http" URL is downloaded as is. Any other scheme, or an unparsable URL, returns
	 * without changing the view.
	 */
	private void prepareFile(boolean checkPlaySetting) {
		if(mVideoMessage == null){
			return;
		}

		// With the setting checked and auto-play refused, only the play button appears, and
		// nothing is loaded until it is tapped.
		if (checkPlaySetting && !canAutoPlay()) {
			mPlayLayout.setVisibility(View.VISIBLE);
			mPlayView.setOnClickListener(this);
		} else {
			Uri uri = UriUtils.parseUri(mVideoMessage.url);
			if(uri == null){
				return;
			}
			if("file".equals(uri.getScheme())){
				File file = new File(uri.getPath());
				if(FileUtils.checkFile(file)){
					mPlayLayout.setVisibility(View.INVISIBLE);
					playDownloadedFile(file);
				}else{
					uri = UriUtils.parseUri(mVideoMessage.urlBackup);
					if(uri == null){
						return;
					}
					// The same checkPlaySetting flag is passed on, so downloadFile repeats the
					// auto-play gate.
					downloadFile(uri,checkPlaySetting);
				}
			}else if("http".equals(uri.getScheme())){
				uri = UriUtils.parseUri(mVideoMessage.url);
				if(uri == null){
					return;
				}
				downloadFile(uri,checkPlaySetting);
			}
		}
	}

	/**
	 * Audio goes to the speaker in normal mode, and inside a BaseActivity the volume keys are
	 * pointed at the music stream, before the file starts with the stored volume.
	 */
	private void playDownloadedFile(File file) {			
		((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(true);
		((AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
		if (getContext() instanceof BaseActivity) {
			((BaseActivity) getContext()).setVolumeControlStream(AudioManager.STREAM_MUSIC);
		}
		mVideoView.setVideoURI(Uri.fromFile(file),mVolumn);
		mVideoView.start();
	}
	
	/**
	 * The save file is derived from the URL. If it fails the check, a new download starts. If a
	 * task for the URL is already running, its current progress is shown and only downloadUrl is
	 * set, so listener events resume updating without a second download. Otherwise the
	 * downloader's stored byte counts decide between playing the file and downloading again.
	 */
	private void downloadFile(Uri uri, boolean checkPlaySetting) {
		if (checkPlaySetting && !canAutoPlay()) {
			mPlayLayout.setVisibility(View.VISIBLE);
			mPlayView.setOnClickListener(this);
		} else {
			File downloadFile = DownloadController.generateVideoMessageDownloadSaveFile(uri.toString());
			if(!FileUtils.checkFile(downloadFile)){
				mPlayLayout.setVisibility(View.INVISIBLE);
				mPlayView.setOnClickListener(null);
				downloadUrl = uri.toString();
				DownloadController.getInstance().download(downloadUrl, downloadFile);
			}else{
				BaseDownloadTask task  = DownloadController.getInstance().getRunningDownloadTask(uri.toString());
				if(task != null){
					int sum = task.getSmallFileTotalBytes();
					int count = task.getSmallFileSoFarBytes();
					mCircleProgressBar.setVisibility(View.VISIBLE);
					int percent = 0;
					// A zero total or zero count shows 0 and avoids dividing by zero.
					if(sum == 0 || count == 0){
						mCircleProgressBar.setProgress(percent);
					}else{
						// Float division keeps the fraction: 2500000 of 10000000 bytes gives 0.25
						// times 100, so 25.
						percent = (int)((Float.valueOf(count)/Float.valueOf(sum))*100);
						mCircleProgressBar.setProgress(percent);
					}
					downloadUrl = uri.toString();
				}else{
					final int downloadId = FileDownloadUtils.generateId(uri.toString(), downloadFile.getAbsolutePath());
					final long soFarBytes = FileDownloader.getImpl().getSoFar(downloadId);
					final long totalBytes = FileDownloader.getImpl().getTotal(downloadId);
					// Requiring totalBytes > 0 stops an unknown download, reported as 0 of 0
					// bytes, from being taken as complete.
					if(totalBytes > 0 && soFarBytes == totalBytes){
						mPlayLayout.setVisibility(View.INVISIBLE);
						mPlayView.setOnClickListener(null);
						playDownloadedFile(downloadFile);
					}else{
						mPlayLayout.setVisibility(View.INVISIBLE);
						mPlayView.setOnClickListener(null);
						downloadUrl = uri.toString();
						DownloadController.getInstance().download(downloadUrl, downloadFile);
					}
				}
			}
		}
	}
	
	/**
	 * A setting of 1 always allows auto-play and 0 never does. Any other value allows it only on
	 * Wi-Fi, so a value of 2 on mobile data returns false.
	 */
	private boolean canAutoPlay() {
		boolean canAutoPlay = false;
		Account account = AccountManager.getInstance().getLoginAccount();
		int videoMessagePlaySetting = account.getVideoMessagePlaySetting();
		if (videoMessagePlaySetting == 1 || (NetworkUtils.isWifiConnected(getContext())
				&& videoMessagePlaySetting != 0
				&& videoMessagePlaySetting != 1)) {
			canAutoPlay = true;
			LogUtils.d("VideoAutoPlay", "canAutoPlay");
		} else {
			canAutoPlay = false;
			LogUtils.d("VideoAutoPlay", "can not AutoPlay");
		}
		return canAutoPlay;
	}


	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Adding the listener here and removing it on detach keeps the shared controller from
		// calling a detached view; events fired while detached are missed.
		DownloadController.getInstance().addListener(mDownloadStatusListener);

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		DownloadController.getInstance().removeListener(mDownloadStatusListener);
	}

	/**
	 * pending, connected, blockComplete and retry only filter by URL and take no action.
	 */
	private DownloadController.DownloadListener mDownloadStatusListener = new DownloadController.DownloadListener() {

		@Override
		public void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
			if(!task.getUrl().equals(downloadUrl)){
				return;
			}
		}

		@Override
		public void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
			if(!task.getUrl().equals(downloadUrl)){
				return;
			}
		}

		@Override
		public void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
			if(task.getUrl().equals(downloadUrl)){
				int percent = 0;
				// Both counts must be positive, otherwise the bar shows 0; the percent is worked
				// out as in downloadFile.
				if(totalBytes > 0 && soFarBytes > 0){
					percent = (int)((Float.valueOf(soFarBytes)/Float.valueOf(totalBytes))*100);
				}
				mCircleProgressBar.setVisibility(View.VISIBLE);
				mCircleProgressBar.setProgress(percent);
			}
		}

		@Override
		public void blockComplete(BaseDownloadTask task) {
			if(!task.getUrl().equals(downloadUrl)){
				return;
			}
		}

		@Override
		public void completed(BaseDownloadTask task) {
			if(!task.getUrl().equals(downloadUrl)){
				return;
			}
			// Clearing downloadUrl before playing makes any later event for this task be ignored.
			downloadUrl = null;
			playDownloadedFile(new File(task.getPath()));
		}

		@Override
		public void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
			if(!task.getUrl().equals(downloadUrl)){
				return;
			}
			// On a pause the view stops following the task, hides the bar and shows the thumbnail
			// again; error and warn do the same.
			downloadUrl = null;
			mCircleProgressBar.setVisibility(View.GONE);
			loadContentImage();
		}

		@Override
		public void error(BaseDownloadTask task, Throwable e) {
			if(!task.getUrl().equals(downloadUrl)){
				return;
			}
			downloadUrl = null;
			mCircleProgressBar.setVisibility(View.GONE);
			loadContentImage();
		}

		@Override
		public void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final int soFarBytes) {
			if(!task.getUrl().equals(downloadUrl)){
				return;
			}
		}

		@Override
		public void warn(BaseDownloadTask task) {
			if(!task.getUrl().equals(downloadUrl)){
				return;
			}
			downloadUrl = null;
			mCircleProgressBar.setVisibility(View.GONE);
			loadContentImage();
		}
	};

	
	@Override
	public void onPrepare() {
	}

	@Override
	public void onStart() {
		// The 200 ms delay leaves the thumbnail and bar covering the video view briefly after
		// playback starts.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				mCircleProgressBar.setVisibility(View.GONE);
				mSimpleDraweeView.setVisibility(View.GONE);
			}
		}, 200);
	}

	@Override
	public void onStop() {
		// Posting runs the view changes on the UI thread; the bar is hidden and the thumbnail
		// reloaded.
		post(new Runnable() {
			@Override
			public void run() {
				mCircleProgressBar.setVisibility(View.GONE);
				loadContentImage();
			}
		});
	}

	@Override
	public void onComplete() {
		post(new Runnable() {
			@Override
			public void run() {
				mCircleProgressBar.setVisibility(View.GONE);
				loadContentImage();
			}
		});
	}

	@Override
	public void onError() {
		// Only playback stops here; the thumbnail is not reloaded.
		post(new Runnable() {
			@Override
			public void run() {
				mVideoView.stopPlay();
			}
		});
	}

	@Override
	public void onClick(View v) {
		// This is set as the tap handler only on the play button, and passing false skips the
		// auto-play check.
		prepareFile(false);
	}
}
