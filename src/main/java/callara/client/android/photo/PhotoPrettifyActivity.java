/*
 * Lets the user edit one photo with GPU filters, image stickers and text bubbles, then writes the
 * result to a file and either returns its Uri to the caller or passes it on to the share screen.
 * The source photo comes either as a file Uri in the intent or as a bitmap delivered through a
 * sticky CreateImageEvent matched by a numeric key. The tools fragment and the filter,
 * sticker-group and bubble fragments report back through the listener interfaces implemented here.
 * Each chosen sticker or bubble becomes a StickerView added to the square layout over the image.
 * Bitmaps are kept in fields and a cache map so onRelease can recycle them on a background thread,
 * and saving either reuses the untouched source or flattens a snapshot of the square layout onto
 * the current background bitmap.
 */
package callara.client.android.photo;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.StickerBean;
import callara.client.android.library.bean.StickerGroupBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.entity.Bubble;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.share.SharePublishActivity;
import callara.client.android.photo.event.CreateImageEvent;
import callara.client.android.photo.fragment.BubblesFragment;
import callara.client.android.photo.fragment.FiltersFragment;
import callara.client.android.photo.fragment.PrettifyToolsFragment;
import callara.client.android.photo.fragment.StickerGroupsFragment;
import callara.client.android.photo.fragment.StickersGroupInfoLayout;
import callara.client.android.photo.view.other.InputBarView;
import callara.client.android.photo.view.singlefinger.StickerView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.BitmapUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.StringUtils;
import callara.client.android.utils.java.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import yourpet.client.android.R;
import yourpet.client.android.corelibrary.EventBusUtil;

/**
 * Registers itself as listener with each fragment, the sticker panel and every StickerView it
 * creates, so tool selections, sticker picks and sticker touches all end up in the methods below.
 */
public class PhotoPrettifyActivity extends PetstarActivity implements PrettifyToolsFragment.PrettifyToolsFragmentListener, StickerGroupsFragment.StickerGroupsFragmentListener, FiltersFragment.FiltersFragmentListener, BubblesFragment.BubblesFragmentListener, StickersGroupInfoLayout.StickerGroupInfoFragmentListener, StickerView.OnStickerListener {
    /**
     * Tags the request to SharePublishActivity; onActivityResult only reacts to a RESULT_OK
     * carrying this code.
     */
    private static final int REQUEST_CODE_SHARE = 36967;

    /**
     * True when onCreate chose the high-screen layout; passed to each fragment factory and used
     * for the panel margin and for opening the filters tab at start.
     */
    private boolean isHighScreenMode;
    /**
     * Switches among filters (child 0), sticker groups (child 1) and bubbles (child 2).
     */
    private ViewFlipper mContentViewFlipper;
    /**
     * Exists only in the low-screen layout and stays null otherwise; child 1 shows the tool
     * content, and child 0 is restored when a content panel closes.
     */
    private ViewFlipper mToolsOrContentViewFlipper;

    private StickerGroupsFragment mStickerGroupsFragment;
    private BubblesFragment mBubblesFragment;
    private FiltersFragment mFiltersFragment;

    private TitleBar mTitleBar;
    private ImageView mImageView;
    private RelativeLayout mSquareLayout;
    private InputBarView mInputBarView;
    private StickersGroupInfoLayout mPanelLayout;

    /**
     * Sticker and bubble views currently added to the square layout; both lists drive focus
     * handling and deletion, and saveImage checks them to see whether anything was added.
     */
    private ArrayList<StickerView> mStickerViews = new ArrayList<StickerView>();
    private ArrayList<StickerView> mBubbleViews = new ArrayList<StickerView>();

    /**
     * Source photo as decoded or cloned; filters always start from this bitmap, never from an
     * earlier filtered result.
     */
    private Bitmap mBitmap;
    /**
     * Filtered copy currently shown, or null when no filter or the null filter is in effect; it is
     * never the same object as mBitmap.
     */
    private Bitmap mFilteredBitmap;
    /**
     * The four controller button images are shared by every sticker and bubble view; they are
     * decoded lazily and reloaded if recycled.
     */
    private Bitmap mZoomBitmap;
    private Bitmap mDeleteBitmap;
    private Bitmap mFlipBitmap;
    private Bitmap mInputBitmap;

    /**
     * Set only when the intent Uri points at a file that passes FileUtils.checkFile; when null the
     * image comes through the event bus instead.
     */
    private File mBitmapFile;
    /**
     * Matched against CreateImageEvent.eventKey; -1 when the launch carried no key.
     */
    private long mBitmapKey;

    /**
     * Cache of decoded sticker and bubble images, keyed by sticker image address or bubble icon
     * path, so picking the same item again skips the load; every entry is recycled in onRelease.
     */
    private Map<String, Bitmap> mBitmaps = new HashMap<String, Bitmap>();

    /**
     * The image arrives later through a sticky CreateImageEvent whose key equals bitmapKey; the
     * result intent carries the saved file Uri.
     */
    public static void launchForResult(Activity activity, long bitmapKey, int requestCode) {
        Intent intent = new Intent(activity, PhotoPrettifyActivity.class).putExtra("eventKey", bitmapKey);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The image is read from the file behind the given Uri.
     */
    public static void launchForResult(Activity activity, Uri data, int requestCode) {
        Intent intent = new Intent(activity, PhotoPrettifyActivity.class).putExtra("data", data);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Share variants add action "share" and a params bundle. Saving then opens
     * SharePublishActivity with those params instead of returning at once, and only a RESULT_OK
     * from it is passed back.
     */
    public static void launchToShareForResult(Activity activity, long bitmapKey, int requestCode, Bundle params) {
        Intent intent = new Intent(activity, PhotoPrettifyActivity.class).putExtra("eventKey", bitmapKey).putExtra("action", "share").putExtra("params", params);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void launchToShareForResult(Activity activity, Uri data, int requestCode, Bundle params) {
        Intent intent = new Intent(activity, PhotoPrettifyActivity.class).putExtra("data", data).putExtra("action", "share").putExtra("params", params);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as the share variant but started without a request code, so the caller receives no
     * result.
     */
    public static void launchToShare(Activity activity, Uri data, Bundle params) {
        Intent intent = new Intent(activity, PhotoPrettifyActivity.class).putExtra("data", data).putExtra("action", "share").putExtra("params", params);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Uri data = getIntent().getParcelableExtra("data");
        mBitmapKey = getIntent().getLongExtra("eventKey", -1);
        // Needs either a non-negative key or a Uri; with neither there is no image to load, so the
        // activity closes before any layout is inflated.
        if (mBitmapKey < 0 && data == null) {
            finish();
            return;
        }

        if (data != null) {
            // A Uri whose file fails the check leaves mBitmapFile null, which sends eventImage
            // down the event-bus path.
            File file = new File(data.getPath());
            if (FileUtils.checkFile(file)) {
                mBitmapFile = file;
            }
        }

        // Use the low-screen layout when the space below the square image is too small for the tools bar
        final float w = getResources().getDisplayMetrics().widthPixels;
        final float h = getResources().getDisplayMetrics().heightPixels;
        // Space left below a square image as wide as the screen under the title bar. For a 1080 by
        // 1920 screen with a 144 px title bar: 1920 - 1080 - 144 = 696 px. If 153 dp converts to
        // 459 px, 696 is not below it, so the high-screen layout is used.
        final float wh = h - w - TitleBar.getTitleBarHeight(getContext());
        final float wh2 = ScreenUtils.dp2px(getContext(), 153);
        if (wh < wh2) {
            isHighScreenMode = false;
            setContentView(R.layout.activity_prettify_photo_low_screen);
            mToolsOrContentViewFlipper = (ViewFlipper) findViewById(R.id.prettify_tools_content_switcher);
        } else {
            isHighScreenMode = true;
            setContentView(R.layout.activity_prettify_photo_high_screen);
        }

        mContentViewFlipper = (ViewFlipper) findViewById(R.id.prettify_content_switcher);

        mSquareLayout = (RelativeLayout) findViewById(R.id.squareLayout);
        // Showing the input method reveals the input mask, and tapping that mask hides the input
        // bar again through the click listener registered further down.
        mInputBarView = (InputBarView) findViewById(R.id.inputbar);
        mInputBarView.setInputBarListener(new InputBarView.InputBarListener() {

            @Override
            public void onShowInputMethod() {
                findViewById(R.id.input_mask).setVisibility(View.VISIBLE);
            }

            @Override
            public void onHideInputMethod() {
                findViewById(R.id.input_mask).setVisibility(View.GONE);
            }
        });
        // Tapping an empty spot of the square area removes focus from every sticker and bubble.
        mSquareLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                onChoiceStickerView(null);
            }

        });

        mPanelLayout = (StickersGroupInfoLayout) findViewById(R.id.sliding_layout);
        mPanelLayout.setStickersFragmentListener(this);
        // The panel's collapsed height follows the content switcher's measured height once it
        // has been laid out.
        final View contentSwitcher = findViewById(R.id.prettify_content_switcher);
        contentSwitcher.post(new Runnable() {
            @Override
            public void run() {
                mPanelLayout.setPanelHeight(contentSwitcher.getMeasuredHeight());
            }
        });

        getUIModule().setViewInertOnClickListener(R.id.input_mask, new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                mInputBarView.hideAll();
            }
        });

        // initImageView must run before eventImage, because both the file listener and the event
        // handler write into mImageView.
        initImageView();
        eventImage();
        initTitleBarWH();
        initPrettifyToolsFragmentWH();
        initStickerPannelFragmentMarginBottom();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();

        mFiltersFragment = FiltersFragment.newInstance(isHighScreenMode);
        mFiltersFragment.setFiltersFragmentListener(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.prettify_content_tab1, mFiltersFragment).commitAllowingStateLoss();

        mStickerGroupsFragment = StickerGroupsFragment.newInstance(isHighScreenMode);
        mStickerGroupsFragment.setStickersFragmentListener(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.prettify_content_tab2, mStickerGroupsFragment).commitAllowingStateLoss();

        mBubblesFragment = BubblesFragment.newInstance(isHighScreenMode);
        mBubblesFragment.setBubblesFragmentListener(this);
        getSupportFragmentManager().beginTransaction().replace(R.id.prettify_content_tab3, mBubblesFragment).commitAllowingStateLoss();

        if (isHighScreenMode) {
            onClickFilters();
        }
    }

    private void initImageView() {
        mImageView = (ImageView) findViewById(R.id.imageView);
    }

    /**
     * Without a readable file it subscribes to the sticky event bus, so a CreateImageEvent posted
     * before this activity started is still delivered. Otherwise the file is decoded through
     * rotationPicReturnBitmap and shown when the listener fires.
     */
    private void eventImage() {
        if (mBitmapFile == null) {
            EventBusUtil.getInstance().getCommonEventBus().registerSticky(this);
        } else {
            BusinessControllers.getInstance().rotationPicReturnBitmap(getLoginAccount(), mBitmapFile, new Listener<Bitmap>() {
                @Override
                public void onNext(Controller controller, Bitmap result, Object... otherResults) {
                    mBitmap = result;
                    mImageView.setImageBitmap(mBitmap);
                    System.gc();
                }
            });
        }
    }

    /**
     * Called by the event bus on a background thread. Events for other keys are ignored, and a
     * null bitmap closes the editor. The bitmap is cloned before the event's copy is recycled, so
     * only the clone stays usable, and setting the ImageView is pushed to the UI thread.
     */
    public void onEventBackgroundThread(CreateImageEvent createImageEvent) {
        if (createImageEvent.eventKey == mBitmapKey) {
            if (createImageEvent.bitmap == null) {
                finish();
            } else {
                final Bitmap bitmap = BitmapUtils.cloneBitmap(createImageEvent.bitmap);
                mBitmap = bitmap;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mImageView.setImageBitmap(bitmap);
                    }
                });
                createImageEvent.bitmap.recycle();
                System.gc();
            }
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Registration happens only on the sticky-event path. It is undone here and in onDestroy
        // so later CreateImageEvents no longer reach a finished or destroyed activity.
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    @Override
    protected void onDestroy() {
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onRelease() {
        super.onRelease();

        if (mFiltersFragment != null) {
            mFiltersFragment.release();
        }
        if (mStickerGroupsFragment != null) {
            mStickerGroupsFragment.release();
        }
        if (mBubblesFragment != null) {
            mBubblesFragment.release();
        }
        if (mInputBarView != null) {
            mInputBarView.release();
        }

        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                if (mBitmap != null && !mBitmap.isRecycled()) {
                    mBitmap.recycle();
                    mBitmap = null;
                }
                if (mFilteredBitmap != null && !mFilteredBitmap.isRecycled()) {
                    mFilteredBitmap.recycle();
                    mFilteredBitmap = null;
                }

                // Each cached sticker and bubble image is recycled in turn.
                Set<String> keys = mBitmaps.keySet();
                for (String key : keys) {
                    Bitmap bitmap = mBitmaps.get(key);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }

                if (mDeleteBitmap != null && !mDeleteBitmap.isRecycled()) {
                    mDeleteBitmap.recycle();
                    mDeleteBitmap = null;
                }
                if (mFlipBitmap != null && !mFlipBitmap.isRecycled()) {
                    mFlipBitmap.recycle();
                    mFlipBitmap = null;
                }
                if (mZoomBitmap != null && !mZoomBitmap.isRecycled()) {
                    mZoomBitmap.recycle();
                    mZoomBitmap = null;
                }
                if (mInputBitmap != null && !mInputBitmap.isRecycled()) {
                    mInputBitmap.recycle();
                    mInputBitmap = null;
                }
                System.gc();
            }
        });
    }

    /**
     * The right button starts saveImage. The left one asks for confirmation before finish, with
     * the same dialog the back key shows.
     */
    private void initTitleBarWH() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleViewIsGone();
        mTitleBar.setRightView("下一步");
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                saveImage();
            }
        });
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                new MaterialDialog.Builder(getActivity())
                        .content("是否退出当前图片编辑页面?")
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key and shows a confirmation dialog; only the positive button closes
        // the editor, so an accidental press keeps the edits. Other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            new MaterialDialog.Builder(getActivity())
                    .content("是否退出当前图片编辑页面?")
                    .positiveText("确定")
                    .negativeText("取消")
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            finish();
                        }
                    })
                    .show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Adds the tool bar fragment whose clicks arrive in onClickFilters, onClickStickers,
     * onClickBubbles and onClickTags.
     */
    private void initPrettifyToolsFragmentWH() {
        PrettifyToolsFragment prettifyToolsFragment = PrettifyToolsFragment.newInstance(isHighScreenMode);
        prettifyToolsFragment.setPrettifyToolsFragmentListener(this);

        getSupportFragmentManager().beginTransaction().replace(R.id.prettify_tools_fragment, prettifyToolsFragment).commitAllowingStateLoss();
    }

    /**
     * In high-screen mode the sticker group panel content keeps a bottom margin taken from
     * R.dimen.height_48; in low-screen mode it sits flush at the bottom.
     */
    private void initStickerPannelFragmentMarginBottom() {
        if (!isHighScreenMode) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(R.id.prettify_tools_sticker_group_info_content).getLayoutParams();
            lp.setMargins(0, 0, 0, 0);
            findViewById(R.id.prettify_tools_sticker_group_info_content).setLayoutParams(lp);
        } else {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) findViewById(R.id.prettify_tools_sticker_group_info_content).getLayoutParams();
            lp.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.height_48));
            findViewById(R.id.prettify_tools_sticker_group_info_content).setLayoutParams(lp);
        }
    }

    @Override
    public void onClickFilters() {
        // Each tool click first hides the sticker group panel. In low-screen mode it then flips
        // from the tools bar to the content area, and finally it selects the tool's page.
        onCloseStickersPannel();

        if (mToolsOrContentViewFlipper != null) {
            mToolsOrContentViewFlipper.setDisplayedChild(1);
        }
        mContentViewFlipper.setDisplayedChild(0);
    }

    @Override
    public void onClickStickers() {
        onCloseStickersPannel();

        if (mToolsOrContentViewFlipper != null) {
            mToolsOrContentViewFlipper.setDisplayedChild(1);
        }
        mContentViewFlipper.setDisplayedChild(1);
    }

    @Override
    public void onClickBubbles() {
        onCloseStickersPannel();

        if (mToolsOrContentViewFlipper != null) {
            mToolsOrContentViewFlipper.setDisplayedChild(1);
        }
        mContentViewFlipper.setDisplayedChild(2);
    }

    @Override
    public void onClickTags() {

    }

    @Override
    public void onCloseStickersPannel() {
        mPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
    }

    /**
     * Decodes each controller image only when missing or recycled, so all sticker views share the
     * four bitmaps and get them back after onRelease recycles them.
     */
    private void initControllerButtonBitmap() {
        if (mZoomBitmap == null || mZoomBitmap.isRecycled()) {
            mZoomBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.controller_zoom);
        }
        if (mDeleteBitmap == null || mDeleteBitmap.isRecycled()) {
            mDeleteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.controller_close);
        }
        if (mFlipBitmap == null || mFlipBitmap.isRecycled()) {
            mFlipBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.controller_flip);
        }
        if (mInputBitmap == null || mInputBitmap.isRecycled()) {
            mInputBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.controller_input);
        }
    }

    @Override
    public void onChoiceSticker(final StickerBean stickerBean) {
        // Uses the cached bitmap while it is still valid; otherwise it downloads the sticker
        // image, caches it under the same key and builds the view in the listener.
        Bitmap bitmap = mBitmaps.get(stickerBean.image);
        if (bitmap != null && !bitmap.isRecycled()) {
            setupSticker(bitmap);
        } else {
            BusinessControllers.getInstance().downloadPicToBitmap(getLoginAccount(), stickerBean.image, new Listener<Bitmap>() {
                @Override
                public void onNext(Controller controller, Bitmap bitmap, Object... otherResults) {
                    mBitmaps.put(stickerBean.image, bitmap);
                    setupSticker(bitmap);
                }
            });
        }
    }

    /**
     * Builds a sticker view for the bitmap with the input button off, adds it on top of the square
     * layout, fades it in and gives it focus.
     */
    private void setupSticker(Bitmap bitmap) {
        StickerView stickerView = new StickerView(getActivity());

        initControllerButtonBitmap();
        stickerView.initControllerButton(mZoomBitmap, mDeleteBitmap, mFlipBitmap, mInputBitmap);
        // Each sticker view covers the whole square layout.
        stickerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        stickerView.setWaterMark(bitmap, null, 0, 0, 0, 0, 0, 0, 0);
        stickerView.setShowInputController(false);
        stickerView.setOnStickerListener(PhotoPrettifyActivity.this);

        mSquareLayout.addView(stickerView);

        float w = bitmap.getWidth();
        // Stickers are scaled to at most half the screen width and never enlarged. On a 1080 px
        // wide screen a 300 px image gives 540 / 300 = 1.8, capped to 1, while a 1080 px image
        // gives 0.5.
        float scale = (getResources().getDisplayMetrics().widthPixels / 2f) / w;
        stickerView.zoom(Math.min(1f, scale));

        ObjectAnimator.ofFloat(stickerView, "alpha", 0, 1).start();

        mStickerViews.add(stickerView);
        onChoiceStickerView(stickerView);
    }

    @Override
    public void onChoiseFilter(final GPUImageFilter filter) {
        // Filtering runs off the UI thread and always starts from the original mBitmap; a null
        // filter shows the original again.
        runOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Returns quietly when the original has not loaded yet or was already
                    // recycled.
                    if (mBitmap == null || mBitmap.isRecycled()) {
                        return;
                    }

                    final Bitmap bmp;
                    if (filter != null) {
                        GPUImage gpuImage = new GPUImage(getContext());
                        gpuImage.setImage(mBitmap);
                        gpuImage.setFilter(filter);
                        bmp = gpuImage.getBitmapWithFilterApplied();
                        // The filtered bitmap is taken before deleteImage releases the GPUImage's
                        // own copy.
                        gpuImage.deleteImage();
                    } else {
                        bmp = mBitmap;
                    }
                    // The UI step shows the new bitmap first and only then recycles the old
                    // filtered one, so the ImageView never holds a recycled bitmap. mBitmap itself
                    // is never stored in mFilteredBitmap, so it is never recycled here.
                    mImageView.post(new Runnable() {
                        @Override
                        public void run() {
                            mImageView.setImageBitmap(bmp);
                            if (mFilteredBitmap != null && !mFilteredBitmap.isRecycled()) {
                                mFilteredBitmap.recycle();
                                mFilteredBitmap = null;
                            }
                            if (bmp != mBitmap) {
                                mFilteredBitmap = bmp;
                            }
                            System.gc();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onChoiceStickerGroup(StickerGroupBean stickerGroup) {
        // Fills the sliding panel with the chosen group, keyed by the group id.
        mPanelLayout.setUp(stickerGroup.id, stickerGroup);
    }

    @Override
    public void onChoiceBubble(final Bubble bubble) {
        // Bubble icons are decoded from local file paths with rotationPicReturnBitmap and cached
        // under the icon path in the same map as stickers.
        Bitmap bitmap = mBitmaps.get(bubble.iconName);
        if (bitmap != null && !bitmap.isRecycled()) {
            setupBubble(bubble, bitmap);
        } else {
            BusinessControllers.getInstance().rotationPicReturnBitmap(getLoginAccount(), new File(bubble.iconName), new Listener<Bitmap>() {
                @Override
                public void onNext(Controller controller, Bitmap bitmap, Object... otherResults) {
                    mBitmaps.put(bubble.iconName, bitmap);
                    setupBubble(bubble, bitmap);
                }
            });
        }
    }

    /**
     * Works like setupSticker, but it adds placeholder text and text styling and leaves the input
     * controller at its default setting.
     */
    private void setupBubble(final Bubble bubble, Bitmap bitmap) {
        StickerView stickerView = new StickerView(getActivity());

        initControllerButtonBitmap();
        stickerView.initControllerButton(mZoomBitmap, mDeleteBitmap, mFlipBitmap, mInputBitmap);
        stickerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Color strings go through Color.parseColor, which throws IllegalArgumentException for
        // malformed values, while an empty string maps to 0. edgeInsets must hold at least four
        // entries, passed in index order 0 to 3.
        stickerView.setWaterMark(bitmap, "点击输入文字", StringUtils.isNotEmpty(bubble.textColor) ? Color.parseColor(bubble.textColor) : 0, bubble.strokeWidth, StringUtils.isNotEmpty(bubble.strokeColor) ? Color.parseColor(bubble.strokeColor) : 0, bubble.edgeInsets.get(0), bubble.edgeInsets.get(1), bubble.edgeInsets.get(2), bubble.edgeInsets.get(3));
        stickerView.setOnStickerListener(PhotoPrettifyActivity.this);

        mSquareLayout.addView(stickerView);

        float w = bitmap.getWidth();
        float scale = (getResources().getDisplayMetrics().widthPixels / 2f) / w;
        stickerView.zoom(Math.min(1f, scale));

        ObjectAnimator.ofFloat(stickerView, "alpha", 0, 1).start();

        mBubbleViews.add(stickerView);
        onChoiceStickerView(stickerView);
    }

    /**
     * Gives focus to the given view and makes every other sticker and bubble unfocusable; passing
     * null unfocuses all of them.
     */
    public void onChoiceStickerView(StickerView stickerView) {
        if (stickerView != null) {
            stickerView.setFocusable(true);
            stickerView.requestFocus();
        }

        for (StickerView view : mStickerViews) {
            if (view != stickerView) {
                view.setFocusable(false);
            }
        }
        for (StickerView view : mBubbleViews) {
            if (view != stickerView) {
                view.setFocusable(false);
            }
        }
    }

    @Override
    public void onCloseFilters() {
        if (mToolsOrContentViewFlipper != null) {
            mToolsOrContentViewFlipper.setDisplayedChild(0);
        }
    }

    @Override
    public void onCloseStickers() {
        if (mToolsOrContentViewFlipper != null) {
            mToolsOrContentViewFlipper.setDisplayedChild(0);
        }
    }

    @Override
    public void onCloseBubbles() {
        if (mToolsOrContentViewFlipper != null) {
            mToolsOrContentViewFlipper.setDisplayedChild(0);
        }
    }

    @Override
    public void onTouch(StickerView stickerView) {
        // Focuses the touched view, and bringToFront moves it to the end of the child order so it
        // draws above the others.
        onChoiceStickerView(stickerView);
        stickerView.bringToFront();
    }

    @Override
    public void onDelete(StickerView stickerView) {
        // Removes the view from the layout and from whichever list holds it. The loop then calls
        // onChoiceStickerView for each remaining StickerView in child order, so only the last one
        // ends up focused: with children A, B, C, C keeps focus while A and B lose it. With none
        // left, the loop does nothing.
        if (mStickerViews.contains(stickerView)) {
            mSquareLayout.removeView(stickerView);
            mStickerViews.remove(stickerView);
        } else if (mBubbleViews.contains(stickerView)) {
            mSquareLayout.removeView(stickerView);
            mBubbleViews.remove(stickerView);
        }
        int count = mSquareLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            View v = mSquareLayout.getChildAt(i);
            if (v != null && v instanceof StickerView) {
                onChoiceStickerView(((StickerView) v));
            }
        }
    }

    @Override
    public void onInput(StickerView stickerView) {
        // Opens the input bar for the sticker view whose input controller was pressed.
        mInputBarView.showInput(stickerView);
    }

    private void saveImage() {
        // With no filter shown and no sticker or bubble added, the photo is unchanged. An existing
        // source file is handed on as it is, while a bitmap from the event is first written to a
        // file named after System.nanoTime(). Otherwise MyImageRunnable flattens the layout behind
        // a progress dialog.
        if (mFilteredBitmap == null && mStickerViews.isEmpty() && mBubbleViews.isEmpty()) {
            if (mBitmapFile != null) {
                if (isShareAction()) {
                    SharePublishActivity.launchForResult(getActivity(), Uri.fromFile(mBitmapFile), REQUEST_CODE_SHARE, getIntent().getBundleExtra("params"));
                } else {
                    setResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(mBitmapFile)));
                    finish();
                }
            } else if (mBitmap != null) {
                String filename = System.nanoTime() + ".jpg";
                // The progress dialog appears in onStart. On error only a toast is shown and the
                // editor stays open.
                BusinessControllers.getInstance().savePicToFile(getLoginAccount(), filename, mBitmap, false, new Listener<File>() {
                    @Override
                    public void onStart(Controller controller) {
                        getDialogModule().showProgressDialog("正在处理中,请稍候...", false);
                    }

                    @Override
                    public void onNext(Controller controller, File result, Object... otherResults) {
                        getDialogModule().dismissDialog();
                        if (isShareAction()) {
                            SharePublishActivity.launchForResult(getActivity(), Uri.fromFile(result), REQUEST_CODE_SHARE, getIntent().getBundleExtra("params"));
                        } else {
                            setResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(result)));
                            finish();
                        }
                    }

                    @Override
                    public void onError(Controller controller, ClientException e) {
                        getDialogModule().dismissDialog();
                        ToastUtils.show(getContext(), "图片保存失败");
                    }
                });
            }
        } else {
            getDialogModule().showProgressDialog("正在处理,请稍候...", false);
            // Clears focus from every sticker and bubble before the layout is captured.
            onChoiceStickerView(null);
            runOnBackgroundThread(new MyImageRunnable());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the share screen's RESULT_OK and data back to this activity's caller and closes;
        // any other result leaves the editor open.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_SHARE && resultCode == Activity.RESULT_OK) {
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * Captures the square layout as a bitmap, scales it to the background bitmap's size and merges
     * the two with toConformBitmap. For a 1080 px wide layout over a 3000 by 3000 photo, the
     * snapshot is stretched to 3000 by 3000 before merging.
     */
    private class MyImageRunnable implements Runnable {
        @Override
        public void run() {
            Bitmap imageBm = null;
            Bitmap viewBm = null;
            Bitmap zoomBm = null;
            try {
                final Bitmap bgBm;
                // Prefers the filtered image when one is shown, so the saved picture matches the
                // screen.
                if (mFilteredBitmap != null && !mFilteredBitmap.isRecycled()) {
                    bgBm = mFilteredBitmap;
                } else {
                    bgBm = mBitmap;
                }

                viewBm = BitmapUtils.getViewBitmap(mSquareLayout);
                zoomBm = BitmapUtils.zoomBitmap(viewBm, bgBm.getWidth(), bgBm.getHeight());
                imageBm = BitmapUtils.toConformBitmap(bgBm, zoomBm);
                // The result goes into the app's temporary image directory.
                final File savePath = getPhotoPath();
                BitmapUtils.saveBitmap(savePath, imageBm);
                if (isShareAction()) {
                    SharePublishActivity.launchForResult(getActivity(), Uri.fromFile(savePath), REQUEST_CODE_SHARE, getIntent().getBundleExtra("params"));
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(savePath)));
                            finish();
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.show(getContext(), "合成图片失败");
                    }
                });
            } finally {
                // Runs whether saving worked or failed: the dialog is dismissed and all three
                // intermediate bitmaps are recycled. bgBm is left alone because it still belongs
                // to mBitmap or mFilteredBitmap.
                getDialogModule().dismissDialog();
                if (viewBm != null && !viewBm.isRecycled()) {
                    viewBm.recycle();
                }
                if (zoomBm != null && !zoomBm.isRecycled()) {
                    zoomBm.recycle();
                }
                if (imageBm != null && !imageBm.isRecycled()) {
                    imageBm.recycle();
                }

                System.gc();
            }
        }
    }

    private File getPhotoPath() {
        // The file is placed in the temporary image directory under the name from
        // getPhotoFilename, and its path is logged.
        File f = new File(BaseApplication.app.getImageTmpDir(), getPhotoFilename());
        LogUtils.d("demo", "file:" + f.getAbsolutePath());
        return f;
    }

    private String getPhotoFilename() {
        return System.nanoTime() + ".jpg";
    }

    private boolean isShareAction() {
        // True only for launches through the share methods, which set action to "share".
        return "share".equals(getIntent().getStringExtra("action"));
    }
}
