/*
 * Shows a photo file, named by a path passed in the launching intent, in a zoomable view and lets
 * the user go back or accept it. The file is decoded into a bitmap asynchronously by the business
 * controller's rotation call. Accepting returns RESULT_OK with the file's absolute path, while
 * going back finishes without setting a result. The decoded bitmap is kept in a field so it can be
 * recycled when the activity releases.
 */
package callara.client.android.petstar.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.PetstarProgressBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PreviewPhotoChatBackgroundActivity extends PetstarActivity {

	/**
	 * Intent extra key for the photo path, written by launchForResult and read in onCreate.
	 */
	public static final String PATH = "path";

	/**
	 * @param activity
	 * @param path
	 * @param requestCode
	 */
	public static void launchForResult(Activity activity, String path, int requestCode) {
		// With a null activity nothing is launched and no result will ever arrive for requestCode.
		if (activity != null) {
			activity.startActivityForResult(new Intent(activity, PreviewPhotoChatBackgroundActivity.class)
					.putExtra(PATH, path), requestCode);
		}
	}

	private File mFile;
	private PetstarProgressBar mPetstarProgressBar;
	private Bitmap mBitmap;
	private SimpleDraweeView mSubsamplingScaleImageView;
	private PhotoViewAttacher mAttacher;
	private TextView mRetryCamera;
	private TextView mRetryUse;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra(PATH);
		// A missing or empty path closes the screen before the layout is set, so the view fields
		// stay null.
		if (TextUtils.isEmpty(path)) {
			finish();
			return;
		}
		mFile = new File(path);
		setContentView(R.layout.activity_preview_photo_chat_background);
		mPetstarProgressBar = (PetstarProgressBar) findViewById(R.id.progressBar);
		mSubsamplingScaleImageView = (SimpleDraweeView) findViewById(R.id.subsamplingScaleImageView);
		// The attacher must exist before the bitmap arrives because onNext calls update on it.
		mAttacher = new PhotoViewAttacher(mSubsamplingScaleImageView);
		mRetryCamera = (TextView) findViewById(R.id.retry_camera);
		mRetryCamera.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClickNotFast(View v) {
				finish();
			}
		});
		mRetryUse = (TextView) findViewById(R.id.use);
		mRetryUse.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClickNotFast(View v) {
				Intent intent = new Intent();
				// The result uses the key "file", not PATH, so callers must read that key.
				intent.putExtra("file", mFile.getAbsolutePath());
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		
		// The progress bar stays visible until one of the two callbacks hides it.
		BusinessControllers.getInstance().rotationPicReturnBitmap(getLoginAccount(),mFile, new Listener<Bitmap>() {
			
			@Override
			public void onNext(Controller controller, Bitmap result, Object... otherResult) {
				mPetstarProgressBar.setVisibility(View.GONE);
				mBitmap = result;
				mSubsamplingScaleImageView.setImageBitmap(mBitmap);
				// Tells the attacher the drawable changed so its zoom handling matches the newly
				// set bitmap.
				mAttacher.update();
			}
			
			@Override
			public void onError(Controller controller, ClientException exception) {
				mPetstarProgressBar.setVisibility(View.GONE);
				ToastUtils.show(getContext(), "图片加载失败");
			}
		});
	}

	@Override
	protected void onRelease() {
		super.onRelease();
		// On a load error mBitmap stays null, so nothing is recycled; a bitmap already recycled is
		// skipped.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
		System.gc();
	}
}
