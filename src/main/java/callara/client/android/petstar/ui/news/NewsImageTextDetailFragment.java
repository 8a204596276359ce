/*
 * Displays one image in a zoomable view, loading it from a URL passed in the fragment arguments.
 * onActivityCreated starts a download through BusinessControllers, and when the file arrives its
 * header picks the path. A jpg is decoded to a Bitmap and set on the view, while any other type
 * goes to a Fresco controller, which may yield an Animatable. PhotoViewAttacher adds zoom and tap
 * handling over the view and is updated after each image change. The lifecycle methods stop and
 * restart the animation on pause and resume, and onRelease cancels the download and frees the
 * bitmap.
 */
package callara.client.android.petstar.ui.news;

import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.PictureNewBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.StringUtils;
import callara.client.android.utils.java.FileUtils;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

public class NewsImageTextDetailFragment extends PetstarFragment {

    /**
     * Shown when the download starts and hidden when it ends, on success or error.
     */
    private View mProgressbar;

    /**
     * A SimpleDraweeView that both the bitmap path and the Fresco path draw into, and that
     * mAttacher wraps.
     */
    private SimpleDraweeView mSubsamplingScaleImageView;
    private PictureNewBean mPictureNewBean;
    private PhotoViewAttacher mAttacher;
    /**
     * Set only by the jpg path, and recycled in onRelease.
     */
    private Bitmap mBitmap;
    private OnClickPictureListener mOnClickPictureListener;
    /**
     * Handle of the running download, kept so onRelease can cancel it.
     */
    private Controller mImageLoaderController;
    /**
     * Holds whatever Fresco passed to onFinalImageSet, which may be null. It stays null on the jpg
     * path, so pause and resume then do nothing.
     */
    private Animatable mAnimatable;
    /**
     * True between onPause and onResume. It stops a Fresco image that finishes loading while
     * paused from starting its animation.
     */
    private boolean isOnPause = false;

    /**
     * The bean travels as a Serializable argument under the key read back in onActivityCreated, so
     * it is kept when the framework recreates the fragment.
     */
    public static NewsImageTextDetailFragment newInstance(PictureNewBean mPictureNewBean) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("pictureNewBean", mPictureNewBean);
        NewsImageTextDetailFragment fragment = new NewsImageTextDetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Optional. Taps on the image are ignored while it is null.
     */
    public void setOnClickPictureListener(OnClickPictureListener mOnClickPictureListener) {
        this.mOnClickPictureListener = mOnClickPictureListener;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news_detail, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mProgressbar = view.findViewById(R.id.progressbar);
        mSubsamplingScaleImageView = (SimpleDraweeView) view.findViewById(R.id.subsamplingScaleImageView);
        // The attacher is built before any image exists. Each path calls update once its image is
        // set, so zooming works on the new content.
        mAttacher = new PhotoViewAttacher(mSubsamplingScaleImageView);
        mAttacher.setZoomable(true);
        mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                if (mOnClickPictureListener != null) {
                    mOnClickPictureListener.onClick();
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The load starts only with a non-empty image URL. Otherwise the view stays empty and the
        // progress bar is never shown.
        mPictureNewBean = (PictureNewBean) getArguments().getSerializable("pictureNewBean");
        if (mPictureNewBean != null && !StringUtils.isEmpty(mPictureNewBean.image)) {
            downloadPicWithImageLoader(mPictureNewBean.image);
        }
    }

    private void convertToBitmap(File file) {
        BusinessControllers.getInstance().downloadPicToBitmap(getLoginAccount(), Uri.fromFile(file).toString(), new Listener<Bitmap>() {
            @Override
            public void onNext(Controller controller, Bitmap result, Object... otherResults) {
                if (result != null && !result.isRecycled()) {
                    mBitmap = result;
                    mSubsamplingScaleImageView.setImageBitmap(mBitmap);
                    mAttacher.update();
                }
                mProgressbar.setVisibility(View.GONE);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                mProgressbar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks the fragment paused for onFinalImageSet, then stops any running animation.
        isOnPause = true;
        if (mAnimatable != null && mAnimatable.isRunning()) {
            LogUtils.e("stop animator");
            mAnimatable.stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isOnPause = false;
        //处于暂停状态，并且是GIF图的时候
        if (mAnimatable != null && !mAnimatable.isRunning()) {
            LogUtils.e("star animator");
            // Restarts only an animation that exists and is stopped. Pages loaded through the jpg
            // path have none.
            mAnimatable.start();
        }
    }

    /**
     * 调用Image loader 下载图片
     */
    public void downloadPicWithImageLoader(String uriString) {
        // The returned controller is kept for cancelling in onRelease. onStart shows the progress
        // bar, and onNext and onError hide it.
        mImageLoaderController = BusinessControllers.getInstance().downloadPicWithImageLoader(
                AccountManager.getInstance().getLoginAccount(),
                uriString, new Listener<File>() {
                    @Override
                    public void onStart(Controller controller) {
                        super.onStart(controller);
                        mProgressbar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNext(Controller controller, File result, Object... otherResults) {
                        super.onNext(controller, result, otherResults);
                        mProgressbar.setVisibility(View.GONE);
                        if (result != null) {
                            // The type comes from the file's header bytes, not the URL. Only a
                            // result equal to "jpg" takes the bitmap path, and every other result
                            // goes to Fresco.
                            if (FileUtils.getImageFileType(FileUtils.getFileHeader(result.getAbsolutePath())).equals("jpg")) {
                                // The jpg path makes the view fill its parent before setting the
                                // bitmap, whereas the Fresco path sizes it through an aspect
                                // ratio.
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                                mSubsamplingScaleImageView.setLayoutParams(layoutParams);
                                convertToBitmap(result);
                            } else {
                                displayGif(result);
                            }
                        }
                    }

                    // Loads the local file through Fresco. The listener's onFinalImageSet sets the
                    // view's aspect ratio and starts any animation.
                    private void displayGif(File result) {
                        Uri uri = Uri.fromFile(result);
                        ControllerListener controllerListener = new BaseControllerListener() {
                            @Override
                            public void onSubmit(String id, Object callerContext) {
                                super.onSubmit(id, callerContext);
                                LogUtils.e("NewsImageTextDetailFragment : onSubmit ");
                            }

                            @Override
                            public void onFinalImageSet(String id, Object imageInfo, Animatable animatable) {
                                super.onFinalImageSet(id, imageInfo, animatable);
                                // Any exception here, such as imageInfo not being an ImageInfo, is
                                // only printed.
                                try {
                                    ImageInfo mImageInfo = (ImageInfo) imageInfo;
                                    float height = mImageInfo.getHeight();
                                    float width = mImageInfo.getWidth();
                                    // Width over height: a 400 by 200 image gives 2.0, and the
                                    // drawee view then makes its height half its width.
                                    float aspectRatio = width / height;
                                    // 保存Animator
                                    mAnimatable = animatable;
                                    mSubsamplingScaleImageView.setAspectRatio(aspectRatio);

                                    // The animation is stored even while paused, so onResume can
                                    // start it later.
                                    if (animatable != null && !isOnPause) {
                                        //开启动画
                                        animatable.start();
                                    }
                                    mAttacher.update();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };

                        DraweeController pipelineDraweeController = Fresco.newDraweeControllerBuilder()
                                .setControllerListener(controllerListener)
                                .setUri(uri)
                                .build();
                        mSubsamplingScaleImageView.setController(pipelineDraweeController);
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        mProgressbar.setVisibility(View.GONE);
                    }
                });
    }


    /**
     * Cleans up in order: the attacher is detached, the bitmap is recycled unless it already is,
     * and any download still running is cancelled and its handle dropped.
     */
    @Override
    protected void onRelease() {
        super.onRelease();
        if (mAttacher != null) {
            mAttacher.cleanup();
        }
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        if (mImageLoaderController != null) {
            mImageLoaderController.cancelController();
            mImageLoaderController = null;
        }
        System.gc();
    }

}
