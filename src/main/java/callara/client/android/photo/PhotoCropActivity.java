/*
 * Lets the user frame a local photo before returning it: the caller passes a file URI and
 * optionally a thumbnail URI, and the screen shows the decoded thumbnail first, then the full
 * bitmap. Tapping the image toggles a white or black backdrop, and the mode button switches
 * between a zoomable CENTER_CROP view and a fixed FIT_CENTER view. Done hands the image view to
 * BusinessControllers to save to a new file, whose URI becomes the OK result. Both bitmaps arrive
 * through controller callbacks and are recycled in onRelease.
 */
package callara.client.android.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.materialishprogress.ProgressWheel;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.Helper;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

import yourpet.client.android.R;

public class PhotoCropActivity extends PetstarActivity {

    /**
     * Scale is the state set by switchScaleMode (zoomable, CENTER_CROP); CenterCrop is the state
     * set by switchCenterCropMode (not zoomable, FIT_CENTER).
     */
    private enum ScaleMode {
        CenterCrop,
        Scale
    }

    /**
     * While selects a white backdrop and Black a black one, as applied in setBackgroundColor.
     */
    private enum BackgroundMode{
        While,
        Black
    }

    /**
     * Starts as Scale; onCreate still calls switchScaleMode so the button icon and the attacher
     * match this value.
     */
    private ScaleMode mCurrentScaleMode = ScaleMode.Scale;
    private BackgroundMode mCurrentBackgroundMode = BackgroundMode.While;

    private Uri mUri;
    private Uri mThumb;
    /**
     * Thumbnail bitmap shown while the full image decodes; loadImage recycles and nulls it once
     * mBitmap is displayed.
     */
    private Bitmap mThumbBitmap;
    private Bitmap mBitmap;
    private Button mCancelBtn;
    private Button mDoneBtn;
    private ImageView mSwitchModeBtn;
    private PhotoViewAttacher mAttacher;
    private ImageView mSubsamplingScaleImageView;
    private ProgressWheel mProgressWheel;

    private View mStatusBarFlag;

    /**
     * Both URIs travel as Parcelable extras under the keys uri and thumb, which onCreate reads
     * back; the caller gets the saved file's URI as the result Intent's data.
     */
    public static void launchForResult(Activity activity, Uri uri, Uri thumb, int requestCode) {
        Intent intent = new Intent(activity, PhotoCropActivity.class)
                .putExtra("uri", uri).putExtra("thumb", thumb);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * With no thumbnail extra, onCreate goes straight to decoding the full image.
     */
    public static void launchForResult(Activity activity, Uri uri, int requestCode) {
        Intent intent = new Intent(activity, PhotoCropActivity.class)
                .putExtra("uri", uri);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mUri = getIntent().getParcelableExtra("uri");
        mThumb = getIntent().getParcelableExtra("thumb");

        // Only file-scheme URIs pass, since both loaders build a File from the path; a missing or
        // non-file URI finishes with no result set, so the caller receives RESULT_CANCELED.
        if (mUri == null || !"file".equals(mUri.getScheme())) {
            finish();
            return;
        }

        setContentView(R.layout.activity_crop_photo);

        mStatusBarFlag = findViewById(R.id.statusbar_flag);

        // The status-bar placeholder is visible only when Helper.isFullScreen() is true, and it is
        // removed from layout otherwise.
        if (Helper.isFullScreen()) {
            mStatusBarFlag.setVisibility(View.VISIBLE);
        }else {
            mStatusBarFlag.setVisibility(View.GONE);
        }

        mSubsamplingScaleImageView = (ImageView) findViewById(R.id.subsamplingScaleImageView);
        // The attacher adds zoom, pan and scale-type handling to the plain ImageView; update() is
        // called after each setImageBitmap so it re-fits the new drawable.
        mAttacher = new PhotoViewAttacher(mSubsamplingScaleImageView);

        mCancelBtn = (Button) findViewById(R.id.cancel);
        mDoneBtn = (Button) findViewById(R.id.done);
        mSwitchModeBtn = (ImageView) findViewById(R.id.switch_mode);
        mProgressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);

        // Each tap flips the backdrop between Black and While and then repaints it.
        mSubsamplingScaleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCurrentBackgroundMode == BackgroundMode.Black) {
                    mCurrentBackgroundMode = BackgroundMode.While;
                }else {
                    mCurrentBackgroundMode = BackgroundMode.Black;
                }

                setBackgroundColor();
            }
        });
        mCancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                finish();
            }
        });

        mDoneBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                String filename = System.nanoTime() + ".jpg";
                // On success the new file's URI is set as the OK result and the screen finishes;
                // on error only the dialog is dismissed, so the user stays on the screen and can
                // tap Done again.
                BusinessControllers.getInstance().savePicToFile(getLoginAccount(), filename, mSubsamplingScaleImageView, new Listener<File>() {
                    @Override
                    public void onStart(Controller controller) {
                        getDialogModule().showProgressDialog("正在处理中,请稍候...", false);
                    }

                    @Override
                    public void onNext(Controller controller, File file, Object... args) {
                        getDialogModule().dismissDialog();
                        Intent intent = new Intent();
                        intent.setData(Uri.fromFile(file));
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onError(Controller controller, ClientException exception) {
                        getDialogModule().dismissDialog();
                    }
                });
            }
        });
        mSwitchModeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                // Toggles the mode: from CenterCrop it goes back to Scale, and from Scale it moves
                // to CenterCrop.
                if (mCurrentScaleMode == ScaleMode.CenterCrop) {
                    switchScaleMode();
                }else if (mCurrentScaleMode == ScaleMode.Scale){
                    switchCenterCropMode();
                }
            }
        });

        // No bitmap has loaded yet, so mBitmap is still null here; this call only sets the icon,
        // zooming and CENTER_CROP.
        switchScaleMode();

        setBackgroundColor();

        // loadThumb calls loadImage itself on both success and error, so the full image is decoded
        // in either branch.
        if (mThumb != null) {
            loadThumb();
        } else {
            loadImage();
        }
    }

    /**
     * Paints the view background from mCurrentBackgroundMode; any value other than While gives
     * black.
     */
    private void setBackgroundColor() {
        if (mCurrentBackgroundMode == BackgroundMode.While) {
            mSubsamplingScaleImageView.setBackgroundColor(Color.WHITE);
        }else {
            mSubsamplingScaleImageView.setBackgroundColor(Color.BLACK);
        }
    }

    private void loadThumb() {
        if (mThumb != null) {
            // The progress wheel stays up after the thumbnail shows, because only loadImage hides
            // it.
            BusinessControllers.getInstance().rotationPicReturnBitmap(getLoginAccount(), new File(mThumb.getPath()), new Listener<Bitmap>() {
                @Override
                public void onStart(Controller controller) {
                    mProgressWheel.setVisibility(View.VISIBLE);
                }

                @Override
                public void onNext(Controller controller, Bitmap bitmap, Object... args) {
                    mThumbBitmap = bitmap;
                    mSubsamplingScaleImageView.setImageBitmap(mThumbBitmap);
                    mAttacher.update();
                    loadImage();
                }

                @Override
                public void onError(Controller controller, ClientException exception) {
                    // A failed thumbnail decode still goes on to the full image.
                    loadImage();
                }
            });
        }
    }

    private void loadImage() {
        if (mUri != null) {
            BusinessControllers.getInstance().rotationPicReturnBitmap(getLoginAccount(), new File(mUri.getPath()), new Listener<Bitmap>() {
                @Override
                public void onStart(Controller controller) {
                    mProgressWheel.setVisibility(View.VISIBLE);
                }

                @Override
                public void onNext(Controller controller, Bitmap bitmap, Object... args) {
                    mBitmap = bitmap;
                    // A null or recycled result leaves the thumbnail, if any, in the view, but the
                    // wheel is still hidden and Done is still shown.
                    if (mBitmap != null && !mBitmap.isRecycled()) {
                        mSubsamplingScaleImageView.setImageBitmap(mBitmap);
                    }
                    mAttacher.update();
                    mProgressWheel.setVisibility(View.GONE);
                    mDoneBtn.setVisibility(View.VISIBLE);
                    // The thumbnail bitmap is released once the full image is shown in its place.
                    if (mBitmap != null && !mBitmap.isRecycled()
                            && mThumbBitmap != null && !mThumbBitmap.isRecycled()) {
                        mThumbBitmap.recycle();
                        mThumbBitmap = null;
                        System.gc();
                    }
                }

                @Override
                public void onError(Controller controller, ClientException exception) {
                    // On a decode failure a toast appears and Done is still revealed, so the user
                    // can save whatever the view currently holds.
                    ToastUtils.show(getContext(), "图片解析失败");
                    mProgressWheel.setVisibility(View.GONE);
                    mDoneBtn.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Setting null and calling update before setting the bitmap again makes the attacher recompute
     * its matrix from scratch; zoom is then enabled with CENTER_CROP and the state is recorded as
     * Scale.
     */
    private void switchScaleMode() {
        mSwitchModeBtn.setImageResource(R.drawable.photo_crop_centercrop);
        mSubsamplingScaleImageView.setImageBitmap(null);
        mAttacher.update();
        mSubsamplingScaleImageView.setImageBitmap(mBitmap);
        mAttacher.update();
        mAttacher.setZoomable(true);
        mAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mCurrentScaleMode = ScaleMode.Scale;
    }

    /**
     * Same reset sequence as switchScaleMode, but zoom is disabled and the whole image fits inside
     * the view with FIT_CENTER, recorded as CenterCrop.
     */
    private void switchCenterCropMode() {
        mSwitchModeBtn.setImageResource(R.drawable.photo_crop_scale);
        mSubsamplingScaleImageView.setImageBitmap(null);
        mAttacher.update();
        mSubsamplingScaleImageView.setImageBitmap(mBitmap);
        mAttacher.update();
        mAttacher.setZoomable(false);
        mAttacher.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mCurrentScaleMode = ScaleMode.CenterCrop;
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        if (mAttacher != null) {
            mAttacher.cleanup();
        }
        if (mThumbBitmap != null && !mThumbBitmap.isRecycled()) {
            mThumbBitmap.recycle();
        }
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        System.gc();
    }

}
