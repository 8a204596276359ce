/*
 * Shows an image file full screen, with zoom, as a possible chat background and hands its path
 * back to the caller on confirmation. The path comes in the PATH extra, and an empty one closes
 * the screen at once. BusinessControllers.rotationPicReturnBitmap turns the file into a Bitmap
 * asynchronously while a progress bar shows. The right title button returns RESULT_OK with the
 * absolute path under "file". The close button finishes without setting a result. The loaded
 * bitmap is recycled in onRelease.
 */
package callara.client.android.petstar.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.publicview.PetstarProgressBar;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PreviewChatBackgroundActivity extends PetstarActivity {
    /**
     * Key for the incoming path. The result uses a different key, "file".
     */
    public static final String PATH = "path";
    private TitleBar mTitleBar;
    private SimpleDraweeView mSubsamplingScaleImageView;
    private PetstarProgressBar mPetstarProgressBar;
    private Bitmap mBitmap;
    private File mFile;
    private PhotoViewAttacher mAttacher;

    /**
     * The result arrives in the caller's onActivityResult under requestCode, and only when the
     * user taps the confirm button.
     */
    public static void launchForResult(Activity activity, String path, int requestCode) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, PreviewChatBackgroundActivity.class).putExtra(PATH, path), requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra(PATH);
        // A null or empty path finishes before any layout is set, and the return skips the rest of
        // setup.
        if (TextUtils.isEmpty(path)) {
            finish();
            return;
        }
        mFile = new File(path);
        setContentView(R.layout.activity_preview_chat_background);

        initTitleBar();
        mPetstarProgressBar = (PetstarProgressBar) findViewById(R.id.progressBar);
        mSubsamplingScaleImageView = (SimpleDraweeView) findViewById(R.id.subsamplingScaleImageView);
        // The attacher wraps the view before any image exists. After the bitmap is set it needs
        // update() so its zoom matrix fits the new drawable.
        mAttacher = new PhotoViewAttacher(mSubsamplingScaleImageView);
        BusinessControllers.getInstance().rotationPicReturnBitmap(getLoginAccount(), mFile, new Listener<Bitmap>() {
            @Override
            public void onNext(Controller controller, Bitmap bitmap, Object... otherResult) {
                // The progress bar is hidden on both success and failure.
                mPetstarProgressBar.setVisibility(View.GONE);
                mBitmap = bitmap;
                mSubsamplingScaleImageView.setImageBitmap(mBitmap);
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
        // mBitmap stays null if loading failed or never finished, so it is recycled only when it
        // was set and not already recycled.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        System.gc();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftView(R.drawable.icon_close);
        mTitleBar.setTitleViewIsGone();
        mTitleBar.setRightView("使用");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                PreviewChatBackgroundActivity.this.finish();
            }
        });
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                Intent i = new Intent();
                // Returns the path of the original file, not the bitmap that was displayed.
                i.putExtra("file", mFile.getAbsolutePath());
                setResult(RESULT_OK, i);
                finish();
            }
        });
    }

}
