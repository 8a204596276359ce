/*
 * Shows the detail page of one face pack, identified by the id passed to launch, and lets the user
 * buy and download it. Detail is fetched through FaceController, possibly from cache first, and
 * refreshUI feeds the bean into a four-column grid adapter. The adapter uses a single header
 * holder, built once in onCreate, plus icon cells and an author footer. The header holder is also
 * registered with DownloadController between onPostCreate and onRelease, so download callbacks
 * move its button between download, progress and obtained states. Long-pressing a grid cell shows
 * a shared popup preview that closes when the finger lifts.
 */
package callara.client.android.petstar.ui.mapface;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.FaceDetailBean;
import callara.client.android.library.bean.FaceDetailMapsBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.DownloadController;
import callara.client.android.library.controller.FaceController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.DownloadFaceEvent;
import callara.client.android.library.events.FaceUpdateEvent;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.headerrecyclerview.HeaderRecyclerViewAdapter;
import callara.client.android.uilibrary.headerrecyclerview.HeaderSpanSizeLookup;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.java.FileUtils;

import java.io.File;

import yourpet.client.android.corelibrary.EventBusUtil;

/**
 * Screen for one face pack: a header with price and download control, a grid of the pack's faces,
 * and an author footer; the pack id must arrive as the "faceId" long extra.
 */
public class FaceDetailActivity extends PetstarActivity {
    /**
     * Request code passed to startActivityForResult by launch, so the caller can match the
     * returned result.
     */
    public static final int FACE_DETAIL_REQUEST = 0x01;

    /**
     * Does nothing when activity is null; otherwise starts this screen for a result, carrying
     * faceId under the same key that onCreate reads.
     */
    public static void launch(Activity activity, long faceId) {
        if (activity != null) {
            Intent intent = new Intent(activity, FaceDetailActivity.class);
            intent.putExtra("faceId", faceId);
            activity.startActivityForResult(intent, FACE_DETAIL_REQUEST);
        }
    }

    private RecyclerView mFaceGrid;
    /**
     * Built once and handed back by the adapter each time it asks for a header holder, so the
     * single instance both renders the header and receives download callbacks.
     */
    private FaceDetailHeaderHolder mFaceHeaderHolder;
    private FaceGridAdapter mFaceGridAdapter;
    private FaceDetailBean mFaceDetailBean;

    private LoadingView mLoadingView;
    private long mFaceId;
    /**
     * Created lazily on the first long press and then reused by every grid cell; hidePop only
     * dismisses it when it is showing.
     */
    private PopupWindow mPopupWindow;
    /**
     * Adapter position of the cell that last received ACTION_DOWN, shared by all cells so a long
     * press is honoured only by the cell that was touched.
     */
    private int touchPosition = 0;
    private TitleBar mTitleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_detail);
        // A missing extra yields -1, and any negative id closes the screen before any views are
        // wired.
        mFaceId = getIntent().getLongExtra("faceId", -1);
        if (mFaceId < 0) {
            finish();
        } else {
            initTitleBar();
            mFaceGrid = (RecyclerView) findViewById(R.id.face_detail_list);
            mFaceGridAdapter = new FaceGridAdapter();
            mLoadingView = (LoadingView) findViewById(R.id.loadingView);
            // Four columns; onCreateItemViewHolder sizes each cell to a quarter of the screen
            // width to match.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
            mFaceGrid.setLayoutManager(gridLayoutManager);
            HeaderSpanSizeLookup headerSpanSizeLookup = new HeaderSpanSizeLookup(mFaceGridAdapter, gridLayoutManager);
            gridLayoutManager.setSpanSizeLookup(headerSpanSizeLookup);
            mFaceGrid.setAdapter(mFaceGridAdapter);
            // Inflated against the grid without attaching, because the adapter attaches it later
            // as its header row.
            mFaceHeaderHolder = new FaceDetailHeaderHolder(getLayoutInflater().inflate(R.layout.face_detail_head_layout, mFaceGrid, false));
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Registers the header holder so its progress, completed and error callbacks can track
        // downloads; onRelease removes the same instance.
        DownloadController.getInstance().addListener(mFaceHeaderHolder);
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // Loads, with the cache allowed, only while no bean with mapsInfo is held yet, so usable
        // data that is already shown is not fetched again.
        if (mFaceDetailBean == null || mFaceDetailBean.mapsInfo == null) {
            loadData(true);
        }
    }

    /**
     * Asks FaceController for the pack detail; needCache is true on the first load and false on a
     * retry from the failure view, which skips the cache.
     */
    private void loadData(boolean needCache) {
        FaceController.getInstance().getFaceDetail(getLoginAccount(), needCache, mFaceId, new Listener<FaceDetailBean>() {

            @Override
            public void onStart(Controller controller) {
                super.onStart(controller);

            }

            @Override
            public void onCacheFail(Controller controller) {
                // Shows the loading text only when the cache gives nothing, so cached content is
                // shown without a loading state.
                super.onCacheFail(controller);
                mLoadingView.setLoading("正在载入中,请稍候...");

            }

            @Override
            public void onCacheComplete(Controller controller, FaceDetailBean result, Object... otherResults) {
                // Cached results lacking mapsInfo are ignored here rather than sent to refreshUI,
                // so a bad cache does not show the failure view while the network result is still
                // pending.
                if (result != null && result.mapsInfo != null) {
                    refreshUI(result);
                }
            }

            @Override
            public void onNext(Controller controller, FaceDetailBean result, Object... otherResults) {
                // Passed through unchecked; refreshUI itself shows the failure view when the
                // result or its mapsInfo is null.
                refreshUI(result);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // If content is already shown the error is only toasted; otherwise the failure
                // view appears and clicking it retries with loadData(false).
                if (mFaceDetailBean != null && mFaceDetailBean.mapsInfo != null) {
                    ToastUtils.show(getContext(), error.getDetail());
                } else {
                    mLoadingView.setLoadFailVisible(true);
                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                        @Override
                        public void onClickFailView() {
                            loadData(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Stores the bean and spreads it to header, footer, title, grid items and header image; a
     * result without mapsInfo leaves earlier state alone and shows the retry view.
     */
    private void refreshUI(FaceDetailBean result) {
        if (result != null && result.mapsInfo != null) {
            mFaceDetailBean = result;
            mFaceGridAdapter.setHeader(mFaceDetailBean);
            // The same bean serves as header and footer data; FaceFootHolder reads author fields
            // from its mapsInfo, which was checked just above.
            mFaceGridAdapter.setFooter(mFaceDetailBean);
            mTitleBar.setTitleView(result.mapsInfo.name);
            // The grid items are replaced only when maps is present; otherwise the previous items
            // stay.
            if (result.maps != null) {
                mFaceGridAdapter.update(result);
            }
            // Sets the large image and description, which the adapter's header bind
            // (bindLocalData) does not touch.
            mFaceHeaderHolder.bindDetail(result);
            mLoadingView.setLoading(false);
        } else {
            mLoadingView.setLoadFailVisible(true);
            mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                @Override
                public void onClickFailView() {
                    loadData(false);
                }
            });
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // Removes the holder added in onPostCreate so DownloadController no longer calls back into
        // this screen.
        DownloadController.getInstance().removeListener(mFaceHeaderHolder);

    }

    private void hidePop() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    /**
     * Grid adapter whose header and footer are both the FaceDetailBean and whose items are its
     * FaceDetailMapsBean entries; HeaderSpanSizeLookup is given both this adapter and the grid
     * manager.
     */
    class FaceGridAdapter extends HeaderRecyclerViewAdapter<RecyclerView.ViewHolder, FaceDetailBean, FaceDetailMapsBean, FaceDetailBean> {
        /**
         * Replaces the items with the bean's maps list and redraws the whole grid.
         */
        public void update(FaceDetailBean faceDetailBean) {
            super.setItems(faceDetailBean.maps);
            notifyDataSetChanged();
        }

        @Override
        protected RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
            // Returns the prebuilt holder instead of inflating one, so the view bound here is the
            // same one that download callbacks update.
            return mFaceHeaderHolder;
        }

        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.face_grid_item, parent, false);
            // Square cells a quarter of the screen wide; a 1080 px wide screen gives 270 x 270 px
            // cells.
            int width = ScreenUtils.getScreenWidth(FaceDetailActivity.this) / 4;
            RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(width, width);
            view.setLayoutParams(layoutParams);
            return new FaceGridHolder(view);
        }

        @Override
        protected RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater().inflate(R.layout.face_detail_foot_layout, parent, false);
            return new FaceFootHolder(view);
        }

        @Override
        protected void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
            FaceDetailHeaderHolder faceDetailHeaderHolder = (FaceDetailHeaderHolder) holder;
            // Binds name, price and download state from the header bean; the large image and text
            // come from bindDetail instead.
            faceDetailHeaderHolder.bindLocalData(getHeader());
        }

        @Override
        protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            FaceGridHolder faceGridHolder = (FaceGridHolder) holder;
            faceGridHolder.bindData(getItem(position));
        }

        @Override
        protected void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {
            FaceFootHolder faceFootHolder = (FaceFootHolder) holder;
            faceFootHolder.bindData(getFooter());
        }
    }

    /**
     * One grid cell: shows the face icon and opens a popup preview of the full image while
     * long-pressed.
     */
    class FaceGridHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView imageView;
        FaceDetailMapsBean faceDetailMapsBean;
        /**
         * Each cell has its own detector; only its long-press callback is overridden.
         */
        GestureDetector mGesture = new GestureDetector(FaceDetailActivity.this, new GestureListener());


        public FaceGridHolder(View itemView) {
            super(itemView);
            imageView = (SimpleDraweeView) itemView.findViewById(R.id.face_grid_preview);
            // Every event goes to the detector first so a long press can be recognised, then the
            // popup and touchPosition are updated.
            imageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    mGesture.onTouchEvent(event);
                    // Action values 1 and 3 are MotionEvent.ACTION_UP and ACTION_CANCEL, so the
                    // preview lasts only while the finger stays down.
                    if (1 == event.getAction() || 3 == event.getAction()) {
                        hidePop();
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // Records which cell the gesture began on; GestureListener compares
                        // against it before showing the popup.
                        touchPosition = getAdapterPosition();
                    }
                    // Consuming every event keeps the following move and up events coming to this
                    // listener, so the release is seen and the popup hidden.
                    return true;
                }
            });
        }

        public void bindData(FaceDetailMapsBean bean) {
            faceDetailMapsBean = bean;
            // Only the small icon is loaded here; the stored bean's image URL is used later by
            // showPop.
            imageView.setImageURI(Uri.parse(bean.icon));
        }

        /**
         * Fills the shared popup with this cell's image and shows it above the pressed cell.
         */
        public void showPop(FaceGridHolder holder) {

            int width = ScreenUtils.dp2px(FaceDetailActivity.this, 90);
            // The popup is a square 90 dp wide; it is focusable and is not dismissed by outside
            // touches, so it closes through hidePop.
            if (mPopupWindow == null) {
                View view = getLayoutInflater().inflate(R.layout.face_pop_layout, null);
                mPopupWindow = new PopupWindow(view, width, width);
                mPopupWindow.setFocusable(true);
                mPopupWindow.setOutsideTouchable(false);
                mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.face_pop_background));
            }
            // Views are looked up on every call because the content view is shared by all cells
            // and rebound each time.
            SimpleDraweeView mGifView = (SimpleDraweeView) mPopupWindow.getContentView().findViewById(R.id.face_grid_preview);
            final ProgressBar progressBar = (ProgressBar) mPopupWindow.getContentView().findViewById(R.id.progress);
            // The spinner shows until Fresco reports the final image or a failure, and both
            // callbacks hide it.
            progressBar.setVisibility(View.VISIBLE);
            int[] location = new int[2];
            holder.imageView.getLocationOnScreen(location);
            Uri uri = Uri.parse(faceDetailMapsBean.image);
            if (uri != null) {
                ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri).build();
                // Auto-play starts an animated image as soon as it is decoded.
                DraweeController controller = Fresco.newDraweeControllerBuilder().setImageRequest(request).setAutoPlayAnimations(true)
                        .setControllerListener(new BaseControllerListener<ImageInfo>() {
                            @Override
                            public void onFailure(String id, Throwable throwable) {
                                super.onFailure(id, throwable);
                                progressBar.setVisibility(View.GONE);
                            }

                            @Override
                            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                                super.onFinalImageSet(id, imageInfo, animatable);
                                progressBar.setVisibility(View.GONE);
                            }
                        }).build();
                mGifView.setController(controller);
            } else {
                mGifView.setImageURI(null);
            }
            // Aligns the popup bottom with the cell top by subtracting the popup height from the
            // cell's screen y, and shifts it left by half of 34 dp (17 dp) from the cell's left
            // edge.
            mPopupWindow.showAtLocation(holder.imageView, Gravity.NO_GRAVITY, location[0] - ScreenUtils.dp2px(FaceDetailActivity.this, 34) / 2, location[1] - mPopupWindow.getHeight());
        }

        /**
         * Long-press handler for the enclosing cell.
         */
        class GestureListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                // Skips the popup when the press began on a different adapter position, which can
                // happen since touchPosition is shared by all cells.
                if (touchPosition == getAdapterPosition()) {
                    showPop(FaceGridHolder.this);
                }
            }
        }
    }

    /**
     * Footer row showing the pack author's icon, name and description.
     */
    class FaceFootHolder extends RecyclerView.ViewHolder {
        TextView authorName, authorContent;
        SimpleDraweeView authorIcon;

        public FaceFootHolder(View itemView) {
            super(itemView);
            authorName = (TextView) itemView.findViewById(R.id.author_name);
            authorContent = (TextView) itemView.findViewById(R.id.author_content);
            authorIcon = (SimpleDraweeView) itemView.findViewById(R.id.author_icon);
        }

        public void bindData(FaceDetailBean faceBean) {
            // The icon is set only for a non-empty URL; otherwise whatever image the view already
            // holds stays.
            if (!TextUtils.isEmpty(faceBean.mapsInfo.authorIcon)) {
                authorIcon.setImageURI(Uri.parse(faceBean.mapsInfo.authorIcon));
            }
            authorName.setText(faceBean.mapsInfo.authorName);
            authorContent.setText(faceBean.mapsInfo.authorContent);
        }
    }

    /**
     * Returns the text after the last slash, e.g. "x/y/pack.zip" gives "pack.zip"; this names the
     * downloaded archive in the face directory.
     */
    private String getFileName(String uri) {
        String[] texts = uri.split("/");
        return texts[texts.length - 1];
    }

    /**
     * Header row: shows the pack's price and description, handles the download button, and as a
     * DownloadListener reflects progress for this pack's URL.
     */
    class FaceDetailHeaderHolder extends RecyclerView.ViewHolder implements View.OnClickListener, DownloadController.DownloadListener {
        public SimpleDraweeView faceIcon;
        public TextView faceName, faceDynamic, costs, faceContent, faceDownload, oldGold;
        public ProgressBar downloadProgress;
        /**
         * Set by bindLocalData; onClick and the buy and download paths read mapsInfo from it, so
         * the header must be bound before the button is usable.
         */
        public FaceDetailBean faceBean;

        public FaceDetailHeaderHolder(View itemView) {
            super(itemView);
            faceIcon = (SimpleDraweeView) itemView.findViewById(R.id.face_detail_icon);
            // Full screen width with a 12:7 ratio; a 1080 px wide screen gives 1080 x 630 px.
            faceIcon.setLayoutParams(new FrameLayout.LayoutParams(ScreenUtils.getScreenWidth(FaceDetailActivity.this), ScreenUtils.getScreenWidth(FaceDetailActivity.this) * 7 / 12));
            faceName = (TextView) itemView.findViewById(R.id.face_name);
            faceDynamic = (TextView) itemView.findViewById(R.id.face_dynamic);
            costs = (TextView) itemView.findViewById(R.id.costs);
            faceContent = (TextView) itemView.findViewById(R.id.face_content);
            faceDownload = (TextView) itemView.findViewById(R.id.download_button);
            downloadProgress = (ProgressBar) itemView.findViewById(R.id.download_progress);
            oldGold = (TextView) itemView.findViewById(R.id.old_gold);
            faceDownload.setOnClickListener(this);
        }

        public void bindLocalData(FaceDetailBean faceBean) {
            this.faceBean = faceBean;
            faceName.setText(faceBean.mapsInfo.name);
            // The dynamic label is visible only for mapsInfo.type 2.
            faceDynamic.setVisibility(faceBean.mapsInfo.type == 2 ? View.VISIBLE : View.GONE);
            faceDownload.setText(faceBean.mapsInfo.download == 1 ? "已获得" : "下载");
            // A positive gold shows "价格:  N宠币", with oldGold struck through when positive; e.g.
            // gold 5 and oldGold 10 shows the price 5 and a struck 10.
            if (faceBean.mapsInfo.gold > 0) {
                costs.setTextColor(Color.parseColor("#ffb321"));
                costs.setText("价格:  " + String.valueOf(faceBean.mapsInfo.gold) + "宠币");
                if (faceBean.mapsInfo.oldGold > 0) {
                    oldGold.setText(String.valueOf(faceBean.mapsInfo.oldGold) + "宠币");

                    oldGold.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                } else {
                    oldGold.setText("");
                }
            } else {
                // With no price, a positive oldGold shows "限免" in a second colour beside the
                // struck old price; with neither value set it shows "免费".
                if (faceBean.mapsInfo.oldGold > 0) {
                    costs.setText("限免");
                    costs.setTextColor(Color.parseColor("#f2473d"));
                    oldGold.setText(String.valueOf(faceBean.mapsInfo.oldGold) + "宠币");
                    oldGold.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

                } else {
                    oldGold.setText("");
                    costs.setText("免费");
                    costs.setTextColor(Color.parseColor("#ffb321"));
                }
            }
            // Download state: unpacked content counts as obtained; otherwise the local archive and
            // any running task decide between the download button and progress.
            if (FaceController.getInstance().isLocalSourceExist(getLoginAccount(), faceBean.mapsInfo)) {
                faceDownload(true, this);
            } else {
                File downloadFile = FaceController.getInstance().getLocalZip(faceBean.mapsInfo);
                if (!FileUtils.checkFile(downloadFile)) {
                    faceDownload(false, this);
                } else {
                    // The running task is looked up by URL, and its byte counts give the starting
                    // progress so an ongoing download shows right away.
                    BaseDownloadTask task = DownloadController.getInstance().getRunningDownloadTask(faceBean.mapsInfo.downloadUrl);
                    if (task != null) {
                        int totalBytes = task.getSmallFileTotalBytes();
                        int soFarBytes = task.getSmallFileSoFarBytes();
                        // A zero total or zero bytes read means no usable ratio yet, so 0 is shown
                        // and a division by zero is avoided.
                        if (totalBytes == 0 || soFarBytes == 0) {
                            faceProgress(this, 0);
                        } else {
                            // Percentage truncated to an int, e.g. 512 of 2048 bytes gives 25.
                            int progress = (int) (Float.valueOf(soFarBytes) / Float.valueOf(totalBytes) * 100);
                            faceProgress(this, progress);
                        }
                    } else {
                        // Builds the same id from URL and file path that FileDownloader uses, in
                        // order to read its stored byte counts for this archive.
                        int id = FileDownloadUtils.generateId(faceBean.mapsInfo.downloadUrl,
                                downloadFile.getAbsolutePath());
                        long soFar = FileDownloader.getImpl().getSoFar(id);
                        long total = FileDownloader.getImpl().getTotal(id);
                        if (total > 0 && soFar == total) {
                            faceDownload(false, this);
                        } else {
                            faceDownload(false, this);
                        }
                    }
                }
            }
        }

        public void bindDetail(FaceDetailBean result) {
            if (result.mapsInfo != null) {
                if (!TextUtils.isEmpty(result.mapsInfo.image)) {
                    faceIcon.setImageURI(Uri.parse(result.mapsInfo.image));
                }
                faceContent.setText(result.mapsInfo.content);
            }

        }

        /**
         * Download button click: needs a network connection, does nothing when the pack is already
         * unpacked, and asks for confirmation before spending coins.
         */
        @Override
        public void onClick(View view) {
            if (view.getId() == faceDownload.getId()) {
                // Checked first, so without a network neither buying nor downloading is tried.
                if (!NetworkUtils.isNetworkAvailable(getContext())) {
                    ToastUtils.show(getContext(), "网络不可用,请开启网络");
                    return;
                }

                if (FaceController.getInstance().isLocalSourceExist(getLoginAccount(), faceBean.mapsInfo)) {
                    return;
                } else {
                    // The confirmation dialog appears only for a paid pack not yet bought
                    // (buyStatus 0); free or already bought packs go straight to buyFace.
                    if (faceBean.mapsInfo.gold > 0 && faceBean.mapsInfo.buyStatus == 0) {
                        getDialogModule().showTwoButtonDialog("你将使用" + faceBean.mapsInfo.gold + "宠币兑换该表情", "确定", "取消", new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                buyAndDownloadFace();
                            }

                        }, null);

                    } else {
                        buyAndDownloadFace();
                    }

                }
            }
        }

        /**
         * Calls buyFace for every pack that reaches here, free ones included, and starts the
         * download only once buyFace succeeds; a failure is toasted.
         */
        private void buyAndDownloadFace() {
            FaceController.getInstance().buyFace(getLoginAccount(), faceBean.mapsInfo, new  Listener<Boolean> () {
                @Override
                public void onNext(Controller controller, Boolean result, Object... otherResults) {
                    // Marks the pack as bought locally so a later click skips the confirmation
                    // dialog without reloading the detail.
                    faceBean.mapsInfo.buyStatus=1;
                    downloadImg();
                }
                @Override
                public void onError(Controller controller, ClientException error) {
                    super.onError(controller, error);
                    Toast.makeText(FaceDetailActivity.this,error.getDetail(),Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Shows the progress bar at 0 and then either starts the download, unzips an archive that
         * already finished, or leaves a running task alone to report through the listener
         * callbacks.
         */
        private void downloadImg() {
            if (FaceController.getInstance().isLocalSourceExist(getLoginAccount(),faceBean.mapsInfo)) {
                return;
            } else {
                faceDownload.setVisibility(View.GONE);
                downloadProgress.setVisibility(View.VISIBLE);
                downloadProgress.setProgress(0);
                File downloadFile = FaceController.getInstance().getLocalZip(faceBean.mapsInfo);
                // With no local archive a fresh download goes to the face directory under the
                // URL's last path segment; the DownloadFaceEvent tag carries this account's unzip
                // folder.
                if (!FileUtils.checkFile(downloadFile)) {
                    File destinationDir = BaseApplication.app.getFaceDir();
                    String faceFileName = getFileName(faceBean.mapsInfo.downloadUrl);
                    Uri destinationUri = Uri.parse(destinationDir + "/" + faceFileName);
                    File unZipFolder = BaseApplication.app.getFaceDirByAccount(getLoginAccount());
                    File des = new File(destinationUri.getPath());
                    // The tag marks the task as a face download, which the progress, completed and
                    // error callbacks check before reacting.
                    DownloadController.getInstance().download(faceBean.mapsInfo.downloadUrl, des, new DownloadFaceEvent(unZipFolder));
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13219));
                } else {
                    BaseDownloadTask task = DownloadController.getInstance().getRunningDownloadTask(faceBean.mapsInfo.downloadUrl);
                    // With a running task nothing more happens here: the progress bar stays and
                    // progress() updates it.
                    if (task == null) {
                        int id = FileDownloadUtils.generateId(faceBean.mapsInfo.downloadUrl,
                                downloadFile.getAbsolutePath());

                        long soFar = FileDownloader.getImpl().getSoFar(id);

                        long total = FileDownloader.getImpl().getTotal(id);
                        // A finished archive only needs to be unzipped; otherwise the download is (re)started
                        if (total > 0 && soFar == total) {
                            File destinationDir = BaseApplication.app.getFaceDir();
                            String faceFileName = getFileName(faceBean.mapsInfo.downloadUrl);
                            Uri destinationUri = Uri.parse(destinationDir + "/" + faceFileName);
                            Uri folderUri = Uri.parse(BaseApplication.app.getFaceDirByAccount(getLoginAccount()).toString());
                            // Unzips the archive into this account's face folder; success posts
                            // FaceUpdateEvent and marks the pack obtained, while failure restores
                            // the download button.
                            BusinessControllers.getInstance().unZipFolder(getLoginAccount(), destinationUri, folderUri, new Listener<Boolean>() {
                                @Override
                                public void onComplete(Controller controller) {
                                    EventBusUtil.getInstance().getCommonEventBus().post(new FaceUpdateEvent());
                                    faceDownload(true, mFaceHeaderHolder);
                                }

                                @Override
                                public void onError(Controller controller, ClientException error) {
                                    faceDownload(false, mFaceHeaderHolder);
                                }
                            });
                        } else {
                            // An unfinished archive with no running task is downloaded again to
                            // the same path with the same tag as a fresh download.
                            File destinationDir = BaseApplication.app.getFaceDir();
                            String faceFileName = getFileName(faceBean.mapsInfo.downloadUrl);
                            Uri destinationUri = Uri.parse(destinationDir + "/" + faceFileName);
                            File unZipFolder = BaseApplication.app.getFaceDirByAccount(getLoginAccount());
                            File des = new File(destinationUri.getPath());
                            DownloadController.getInstance().download(faceBean.mapsInfo.downloadUrl, des, new DownloadFaceEvent(unZipFolder));
                            StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13219));
                        }
                    }
                }
            }
        }

        @Override
        public void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        }

        @Override
        public void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
        }

        /**
         * Reacts only to face downloads of the pack on screen, since the tag and URL checks drop
         * every other task this listener hears about.
         */
        @Override
        public void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            if (task.getTag() != null && task.getTag() instanceof DownloadFaceEvent) {

                if (mFaceDetailBean != null && mFaceDetailBean.mapsInfo != null && task.getUrl().equals(mFaceDetailBean.mapsInfo.downloadUrl)) {
                    // Same guard and truncating percentage as bindLocalData, e.g. 300 of 1200
                    // bytes gives 25.
                    if (totalBytes == 0 || soFarBytes == 0) {
                        faceProgress(mFaceHeaderHolder, 0);
                    } else {
                        int progress = (int) (Float.valueOf(soFarBytes) / Float.valueOf(totalBytes) * 100);
                        faceProgress(mFaceHeaderHolder, progress);
                    }

                }
            }
        }

        @Override
        public void blockComplete(BaseDownloadTask task) {
        }

        /**
         * A finished download of this pack's URL switches the button to the obtained state.
         */
        @Override
        public void completed(BaseDownloadTask task) {

            if (task.getTag() != null && task.getTag() instanceof DownloadFaceEvent) {
                if (mFaceDetailBean != null && mFaceDetailBean.mapsInfo != null && task.getUrl().equals(mFaceDetailBean.mapsInfo.downloadUrl)) {
                    faceDownload(true, mFaceHeaderHolder);
                }
            }
        }

        @Override
        public void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        }

        /**
         * A failed download of this pack's URL hides the progress bar and shows the download
         * button again so the user can retry.
         */
        @Override
        public void error(BaseDownloadTask task, Throwable e) {
            if (task.getTag() != null && task.getTag() instanceof DownloadFaceEvent) {
                if (mFaceDetailBean != null && mFaceDetailBean.mapsInfo != null && task.getUrl().equals(mFaceDetailBean.mapsInfo.downloadUrl)) {
                    faceDownload(false, mFaceHeaderHolder);
                }
            }
        }

        @Override
        public void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {
        }

        @Override
        public void warn(BaseDownloadTask task) {
        }
    }

    /**
     * Sets the holder's button to the obtained style (grey, "已获得") or the download style (white
     * text, "下载"); both make the button visible and hide the progress bar.
     */
    public void faceDownload(boolean hasDownload, FaceDetailHeaderHolder faceDetailHeaderHolder) {
        if (hasDownload) {
            faceDetailHeaderHolder.faceDownload.setBackgroundDrawable(getResources().getDrawable(R.drawable.corners_download_background_gray_2));
            faceDetailHeaderHolder.faceDownload.setTextColor(Color.parseColor("#999999"));
            faceDetailHeaderHolder.faceDownload.setText("已获得");
            faceDetailHeaderHolder.faceDownload.setVisibility(View.VISIBLE);
            faceDetailHeaderHolder.downloadProgress.setVisibility(View.GONE);

        } else {
            faceDetailHeaderHolder.faceDownload.setBackgroundDrawable(getResources().getDrawable(R.drawable.corners_download_background));
            faceDetailHeaderHolder.faceDownload.setTextColor(Color.parseColor("#ffffff"));
            faceDetailHeaderHolder.faceDownload.setText("下载");
            faceDetailHeaderHolder.faceDownload.setVisibility(View.VISIBLE);
            faceDetailHeaderHolder.downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the button with the progress bar at the given percentage; faceDownload is the only
     * way the button shows again.
     */
    public void faceProgress(FaceDetailHeaderHolder faceDetailHeaderHolder, int progress) {
        faceDetailHeaderHolder.faceDownload.setVisibility(View.GONE);
        faceDetailHeaderHolder.downloadProgress.setVisibility(View.VISIBLE);
        faceDetailHeaderHolder.downloadProgress.setProgress(progress);
    }
}
