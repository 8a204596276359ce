/*
 * Lets the user crop an image file and hands the cropped result back to the caller through
 * startActivityForResult. Each of the three static launchers puts the file path, a mode code and,
 * in ratio mode, the two ratio parts into the Intent. onCreate checks the path, picks the crop
 * mode, loads the image through a rotation controller and then builds the title bar. The right
 * title button crops the image, saves a new JPEG file through the controller and sets that file's
 * Uri as the result data with RESULT_OK. The back button finishes without setting a result.
 */
package callara.client.android.petstar.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.CropImageView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.java.FileUtils;

import java.io.File;

/**
 * 客户端裁剪图片
 */
public class CropImageActivity extends PetstarActivity {

    private CropImageView mCropImageView;
    private Bitmap mBitmap;
    private TitleBar mTitleBar;

    /**
     * Opens the cropper in mode 2 with a fixed aspect ratio of ratioX:ratioY. onCreate replaces
     * non-positive parts with 1, so launching with 0 and 3 crops at 1:3. A null activity makes the
     * call do nothing.
     */
    public static void launchCropRatio(Activity from, int requestCode, String filePath, int ratioX, int ratioY) {
        if(from != null) {
            from.startActivityForResult(new Intent(from, CropImageActivity.class)
                    .putExtra("filePath", filePath)
                    .putExtra("mode", 2)
                    .putExtra("ratioX", ratioX)
                    .putExtra("ratioY", ratioY),
                    requestCode);
        }
    }

    /**
     * Mode 1 asks for a circular crop; the result comes back to from.onActivityResult under
     * requestCode.
     */
    public static void launchCropCircle(Activity from, int requestCode, String filePath) {
        if(from != null) {
            from.startActivityForResult(new Intent(from, CropImageActivity.class)
                    .putExtra("filePath", filePath)
                    .putExtra("mode", 1),
                    requestCode);
        }
    }

    /**
     * Mode 0 allows any rectangle. It is also what onCreate uses when the Intent has no mode
     * extra.
     */
    public static void launchCropFree(Activity from, int requestCode, String filePath) {
        if(from != null) {
            from.startActivityForResult(new Intent(from, CropImageActivity.class)
                    .putExtra("filePath", filePath)
                    .putExtra("mode", 0),
                    requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String filePath = getIntent().getStringExtra("filePath");
        // The layout is inflated only when the path is non-empty and FileUtils.checkFile accepts
        // the file. Otherwise the activity closes at once and the caller gets no result data.
        if(!TextUtils.isEmpty(filePath) && FileUtils.checkFile(new File(filePath))) {
            setContentView(R.layout.activity_crop_ratio_image);
            mCropImageView = (CropImageView) findViewById(R.id.cropImageView);
            // 0: 自由裁剪, 1: 圆形裁剪, 2: 按比例裁剪
            int mode = getIntent().getIntExtra("mode", 0);
            // A mode other than 0, 1 or 2 sets no crop mode, so the view keeps its own default.
            if (mode == 0) {
                mCropImageView.setCropMode(CropImageView.CropMode.RATIO_FREE);
            } else if (mode == 1) {
                mCropImageView.setCropMode(CropImageView.CropMode.CIRCLE);
            } else if (mode == 2) {
                int ratioX = getIntent().getIntExtra("ratioX", 1);
                int ratioY = getIntent().getIntExtra("ratioY", 1);
                // Each ratio part is raised to at least 1, so the view never gets a zero or
                // negative side; for example, extras 16 and -9 give a 16:1 ratio.
                ratioX = ratioX <= 0 ? 1 : ratioX;
                ratioY = ratioY <= 0 ? 1 : ratioY;
                mCropImageView.setCustomRatio(ratioX, ratioY);
            }
            //旋转处理后再加载图片
            BusinessControllers.getInstance().rotationPicReturnBitmap(getLoginAccount(), new File(filePath), new Listener<Bitmap>(){
                @Override
                public void onStart(Controller controller) {
                    getDialogModule().showProgressDialog("请稍候...", false);
                }

                @Override
                public void onNext(Controller controller, Bitmap result, Object... params) {
                    mCropImageView.setImageBitmap(result);
                }

                @Override
                public void onComplete(Controller controller) {
                    getDialogModule().dismissDialog();
                }

                @Override
                public void onError(Controller controller, ClientException e) {
                    getDialogModule().dismissDialog();
                    ToastUtils.show(getContext(), "图片加载失败");
                    // Without an image there is nothing to crop, so a load failure closes the
                    // screen after the toast.
                    finish();
                }
            });
            initTitleBar();
        } else {
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        if(null != mBitmap && !mBitmap.isRecycled()) {
            mBitmap.recycle();
            mBitmap = null;
            System.gc();
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar)findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("裁剪");
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });

        mTitleBar.setRightView("完成");
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                cropAndSaveBitmap();
            }
        });
    }

    /**
     * Does nothing when the crop view returns null or a recycled bitmap.
     */
    private void cropAndSaveBitmap() {
        //获取裁剪后的bitmap并保存到文件
        final Bitmap bm = mCropImageView.getCroppedBitmap();
        if(bm != null && !bm.isRecycled()) {
            // A nanosecond timestamp keeps the file names of repeated crops apart, giving names
            // such as 123456789012.jpg.
            String fileName = System.nanoTime() + ".jpg";
            BusinessControllers.getInstance().savePicToFile(getLoginAccount(), fileName, bm, true, new Listener<File>(){
                @Override
                public void onStart(Controller controller) {
                    getDialogModule().showProgressDialog("正在处理中,请稍候...", false);
                }

                @Override
                public void onNext(Controller controller, File result, Object... params) {
                    getDialogModule().dismissDialog();
                    Intent intent = new Intent();
                    intent.setData(Uri.fromFile(result));
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }

                @Override
                public void onError(Controller controller, ClientException e) {
                    // On failure the activity stays open, so the user can press the button again.
                    getDialogModule().dismissDialog();
                    ToastUtils.show(getContext(), "裁剪失败");
                }
            });
        }
    }
}
