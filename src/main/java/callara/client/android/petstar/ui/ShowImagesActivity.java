/*
 * Shows one or more images full screen in a swipeable pager, with an optional save-to-device
 * button and an optional delete action. The launchers pass URI strings and flags through the
 * Intent, and onCreate parses them into mUriList. That one list is read by the adapter, the title,
 * the download button, the delete dialog, the saved state and the result. Each page is a fragment
 * that fetches its image as a bitmap through the business controller and adds pinch zoom.
 * mCurrentPosition follows the selected page and is the index used for saving and deleting, and
 * finish always returns the remaining URIs with RESULT_OK.
 */
package callara.client.android.petstar.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.PetstarFragment;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * 查看大图界面
 */
public class ShowImagesActivity extends PetstarActivity {

    /**
     * Key for the string array of image URIs in the Intent extras and the saved state. It is also
     * the key of the array handed back in the result Intent.
     */
    public static final String URIS = "uris";
    /**
     * Parsed, non-null URIs in display order. Deletions change this list in place, and the adapter
     * counts its pages from it.
     */
    private final List<Uri> mUriList = new ArrayList<>();
    private int mCurrentPosition;
    private ViewPager mViewPager;
    private ShowImagesAdapter mShowImagesAdapter;
    /**
     * When true, a tap on the image finishes the activity. The flag is passed to each page
     * fragment.
     */
    private boolean mIsClickImageBack;
    private TitleBar mTitleBar;
    private boolean isHideTitlebar;
    private boolean isHideDownloadButton;
    private boolean isShowDelete;
    private ImageView mDownloadView;

    public static void launch(Activity from, String uri) {
        if(from != null) {
            from.startActivity(new Intent(from, ShowImagesActivity.class)
                    .putExtra(URIS, new String[]{uri}));
        }
    }

    public static void launch(Activity from, String uri, boolean isClickImageBack) {
        if(from != null) {
            from.startActivity(new Intent(from, ShowImagesActivity.class)
                    .putExtra(URIS, new String[]{uri})
                    .putExtra("isClickImageBack", isClickImageBack));
        }
    }

    /**
     * Chat mode opens at the given index, hides the title bar and closes on an image tap.
     */
    public static void launchFromChat(Activity from, String[] uris, int position) {
        from.startActivity(new Intent(from, ShowImagesActivity.class)
                .putExtra(URIS, uris)
                .putExtra("position", position)
                .putExtra("isClickImageBack", true)
                .putExtra("isHideTitlebar", true));
    }

    public static void launchToPosition(Activity from, String[] uris, int position) {
        if(from != null) {
            from.startActivity(new Intent(from, ShowImagesActivity.class)
                    .putExtra(URIS, uris)
                    .putExtra("position", position));
        }
    }

    /**
     * Edit mode shows the delete button and hides the download button. The caller receives the
     * remaining URIs in onActivityResult under requestCode, which tells it which images were
     * deleted.
     */
    public static void launchToEdit(Activity from, int requestCode, String[] uris, int position) {
        if(from != null) {
            from.startActivityForResult(new Intent(from, ShowImagesActivity.class)
                    .putExtra(URIS, uris)
                    .putExtra("position", position)
                    .putExtra("showDelete", true)
                    .putExtra("isHideDownloadButton", true), requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsClickImageBack = getIntent().getBooleanExtra("isClickImageBack", false);
        isHideTitlebar = getIntent().getBooleanExtra("isHideTitlebar", false);
        isHideDownloadButton = getIntent().getBooleanExtra("isHideDownloadButton", false);
        isShowDelete = getIntent().getBooleanExtra("showDelete", false);
        mCurrentPosition = getIntent().getIntExtra("position", 0);
        String[] mUris = getIntent().getStringArrayExtra(URIS);
        // After recreation, the saved list and index replace the Intent values, so images deleted
        // before a rotation stay deleted.
        if (savedInstanceState != null && savedInstanceState.getStringArray(URIS) != null) {
            mCurrentPosition = savedInstanceState.getInt("position", 0);
            mUris = savedInstanceState.getStringArray(URIS);
        }
        // A null or empty URI array leaves nothing to show, so the activity finishes straight
        // away.
        if(mUris != null && mUris.length != 0) {
            setContentView(R.layout.activity_show_images);
            mViewPager = (ViewPager) findViewById(R.id.viewPager);
            mDownloadView = (ImageView)findViewById(R.id.download);
            if (isHideDownloadButton) {
                mDownloadView.setVisibility(View.GONE);
            }
            // Null entries are skipped, so the list may hold fewer items than the array.
            for(String uri : mUris) {
                if (uri != null) {
                    mUriList.add(UriUtils.parseUri(uri));
                }
            }
            initTitleBar();
            mShowImagesAdapter = new ShowImagesAdapter(getSupportFragmentManager());
            mViewPager.setAdapter(mShowImagesAdapter);
            // Keeps mCurrentPosition and the n/total title in step with swipes.
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    mCurrentPosition = position;
                    refreshTitleBarTitle();
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            mDownloadView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View view) {
                    final Uri uri = mUriList.get(mCurrentPosition);
                    // Remote http images are saved by their URL and local file images by their
                    // path. Any other scheme, such as content, makes the click do nothing.
                    if ("http".equals(uri.getScheme())) {
                        BusinessControllers.getInstance().savePicToSystem(getLoginAccount(), getContext(), uri.toString(), new Listener<Uri>() {
                            @Override
                            public void onNext(Controller controller, Uri target, Object... params) {
                                ToastUtils.show(getContext(), "已保存图片到:" + target.getPath());
                            }

                            @Override
                            public void onError(Controller controller, ClientException e) {
                                ToastUtils.show(getContext(), e.getDetail());
                            }
                        });
                    } else if ("file".equals(uri.getScheme())) {
                        BusinessControllers.getInstance().savePicToSystem(getLoginAccount(), getContext(), new File(uri.getPath()), new Listener<Uri>() {
                            @Override
                            public void onNext(Controller controller, Uri target, Object... params) {
                                ToastUtils.show(getContext(), "已保存图片到:" + target.getPath());
                            }

                            @Override
                            public void onError(Controller controller, ClientException e) {
                                ToastUtils.show(getContext(), e.getDetail());
                            }
                        });
                    }
                }
            });

            // Sets the first page after the adapter is attached; for example, position 2 of 5 URIs
            // shows the third page and the title 3/5.
            refreshTitleBarTitle();
            mViewPager.setCurrentItem(mCurrentPosition);
        } else {
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The URI list and current index are stored as strings, so onCreate can rebuild the pager
        // after the activity is recreated.
        String[] uris = new String[mUriList.size()];
        for (int i = 0; i < mUriList.size(); i++) {
            uris[i] = mUriList.get(i).toString();
        }
        outState.putStringArray(URIS, uris);
        outState.putInt("position", mCurrentPosition);
    }

    @Override
    public void finish() {
        String[] uris = new String[mUriList.size()];
        for (int i = 0; i < mUriList.size(); i++) {
            uris[i] = mUriList.get(i).toString();
        }
        // The result must be set before super.finish() so it reaches the caller. The back button,
        // the system back key and an image tap all end up here.
        setResult(Activity.RESULT_OK, new Intent().putExtra(URIS, uris));
        super.finish();
    }

    private void refreshTitleBarTitle() {
        // A single image gets the fixed title. Otherwise the title is the 1-based position over
        // the count, so index 0 of 4 shows 1/4.
        if(mUriList.size() == 1) {
            mTitleBar.setTitleView("查看图片");
        } else {
            mTitleBar.setTitleView((mCurrentPosition + 1) + "/" + mUriList.size());
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar)findViewById(R.id.titleBar);
        if (isHideTitlebar) {
            mTitleBar.setVisibility(View.GONE);
        }
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (isShowDelete) {
            mTitleBar.setRightView("删除");
            mTitleBar.setRightViewOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    // The size check stops the dialog from opening once the list is empty.
                    if (mUriList.size() > 0) {
                        showDeleteDialog();
                    }
                }
            });
        }
    }

    private void showDeleteDialog() {
        new MaterialDialog.Builder(this)
                .title("是否删除图片")
                .positiveText("确认")
                .negativeText("取消")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        super.onPositive(dialog);
                        // Removes the visible image, then moves the index back if it is now past
                        // the end. With three images at index 2, removal leaves two images and the
                        // index becomes 1, shown as 2/2.
                        mUriList.remove(mCurrentPosition);
                        if (mCurrentPosition >= mUriList.size()) {
                            mCurrentPosition = mUriList.size() - 1;
                        }
                        // A new adapter makes the pager rebuild its pages from the shortened list
                        // instead of reusing fragments that hold removed URIs.
                        mViewPager.setAdapter(new ShowImagesAdapter(getSupportFragmentManager()));
                        mViewPager.setCurrentItem(mCurrentPosition);
                        refreshTitleBarTitle();
                        // Deleting the last image closes the viewer, which returns an empty URI
                        // array.
                        if (mUriList.isEmpty()) {
                            finish();
                        }
                    }
                }).show();
    }

    /**
     * One pager page. It loads a single URI into a zoomable image view and frees the bitmap when
     * it is destroyed.
     */
    public static class SubsamplingScaleImageViewFragment extends PetstarFragment {

        private SimpleDraweeView mSubsamplingScaleImageView;
        private Uri mUri;
        private boolean isClickImageBack;
        private Bitmap mBitmap;
        private PhotoViewAttacher mAttacher;
        private View mProgressbar;

        /**
         * The URI and the tap flag travel in the arguments Bundle, so the system can rebuild the
         * fragment through its no-argument constructor when it restores state.
         */
        public static SubsamplingScaleImageViewFragment newInstance(Uri uri, boolean isClickImageBack) {
            Bundle args = new Bundle();
            args.putParcelable("data", uri);
            args.putBoolean("isClickImageBack", isClickImageBack);
            SubsamplingScaleImageViewFragment fragment = new SubsamplingScaleImageViewFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_image_detail, null);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            mProgressbar = view.findViewById(R.id.progressbar);
            mSubsamplingScaleImageView = (SimpleDraweeView) view.findViewById(R.id.subsamplingScaleImageView);
            // PhotoViewAttacher adds pinch zoom and tap detection on top of the drawee view.
            mAttacher = new PhotoViewAttacher(mSubsamplingScaleImageView);
            isClickImageBack = getArguments().getBoolean("isClickImageBack");
            if (isClickImageBack) {
                mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(View view, float x, float y) {
                        if (getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                });
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Runs once the host activity exists. http URIs go through
            // ImageDisplayer.getWebPPicUrl before download, while other URIs are loaded from their
            // plain string form.
            mUri = getArguments().getParcelable("data");
            final String uri;
            if ("http".equals(mUri.getScheme())) {
                uri = ImageDisplayer.getWebPPicUrl(mUri.toString());
            } else {
                uri = mUri.toString();
            }

            BusinessControllers.getInstance().downloadPicToBitmap(getLoginAccount(), uri, new Listener<Bitmap>(){
                @Override
                public void onStart(Controller controller) {
                    mProgressbar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onNext(Controller controller, Bitmap result, Object... params) {
                    mBitmap = result;
                    mSubsamplingScaleImageView.setImageBitmap(mBitmap);
                    // update() makes the attacher recompute its scaling for the newly set bitmap.
                    mAttacher.update();
                    mProgressbar.setVisibility(View.GONE);
                }

                @Override
                public void onError(Controller controller, ClientException e) {
                    // A failed load only hides the spinner and leaves the page empty.
                    mProgressbar.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (mAttacher != null) {
                mAttacher.cleanup();
            }
            // Frees the bitmap this page loaded, after cleanup has detached the zoom helper from
            // the view.
            if (null != mBitmap && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            System.gc();
        }
    }

    /**
     * This is an inner class rather than a static one, so it can read mUriList; each page is built
     * on demand from the current list.
     */
    public class ShowImagesAdapter extends FragmentStatePagerAdapter {

        public ShowImagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mUriList.size();
        }

        @Override
        public Fragment getItem(int position) {
            return SubsamplingScaleImageViewFragment.newInstance(mUriList.get(position), mIsClickImageBack);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE tells the pager that no existing fragment keeps its place, so all
            // pages are recreated when the data set changes.
            return POSITION_NONE;
        }
    }
}
