/*
 * Shows the logged-in account's purchased face packs as a paged list and lets the user download
 * each one. onCheckData starts the first page and the scroll attacher asks for later ones;
 * loadData feeds each result into the adapter, which replaces the list for page one and appends
 * for later pages, while mPageNextNo and isLoading hold the paging state. The adapter also listens
 * to DownloadController between onPostCreate and onRelease, finds the visible row whose pack URL
 * matches a task, and switches that row between a download button and a progress bar. The download
 * button buys the pack first, then downloads its zip or unzips one that is already complete.
 */
package callara.client.android.petstar.ui.mapface;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.FaceBean;
import callara.client.android.library.controller.BusinessControllers;
import callara.client.android.library.controller.DownloadController;
import callara.client.android.library.controller.FaceController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.DownloadFaceEvent;
import callara.client.android.library.events.FaceUpdateEvent;
import callara.client.android.library.http.bean.FaceBuyListBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.uilibrary.headerrecyclerview.HeaderRecyclerViewAdapter;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.mugen.RecyclerViewAttacher;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.java.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

public class FaceBuyListActivity extends PetstarActivity {

    private TitleBar mTitleBar;
    private LoadingView mLoadingView;
    private FaceBuyListAdapter mFaceListAdapter;
    private LoadMoreView mLoadMoreView;
    private RecyclerView mFaceList;
    /**
     * Page number the next request asks for; it starts at 1, goes up by one only after a
     * successful network page, and is reset to 1 when an empty list is reloaded.
     */
    private int mPageNextNo = 1;
    private final int mPageSize = 10;
    /**
     * True from a request's onStart until its onNext or onError; the attacher reads it through
     * isLoading() so it does not ask for another page while one is in flight.
     */
    private boolean isLoading;
    private RecyclerViewAttacher mLoadMoreAttacher;

    /**
     * Starts this screen from the given activity with no extras.
     */
    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, FaceBuyListActivity.class);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_buy_list);
        initTitleBar();
        initView();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Registered here and removed in onRelease, so download callbacks reach the adapter only
        // while the screen is alive; the adapter must already exist, which initView in onCreate
        // ensures.
        DownloadController.getInstance().addListener(mFaceListAdapter);
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // Fetches only when nothing is shown yet, starting at page one and allowing cached data,
        // so returning to a filled list does not refetch it.
        if (mFaceListAdapter.isEmpty()) {
            mPageNextNo = 1;
            loadData(true);
        }
    }


    @Override
    protected void onRelease() {
        super.onRelease();
        DownloadController.getInstance().removeListener(mFaceListAdapter);
    }

    private void initView() {
        mLoadMoreView = new LoadMoreView(getActivity());
        // The footer starts hidden and is shown by loadData's onStart once a request begins.
        mLoadMoreView.setVisibility(View.GONE);
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mFaceList = (RecyclerView) findViewById(R.id.face_list);
        mFaceList.setLayoutManager(new LinearLayoutManager(this));
        mFaceListAdapter = new FaceBuyListAdapter();
        // No header and a plain object as the footer; the footer's view is mLoadMoreView, built in
        // onCreateFooterViewHolder.
        mFaceListAdapter.setHeader(null);
        mFaceListAdapter.setFooter(new Object());
        mFaceList.setAdapter(mFaceListAdapter);
        // The attacher calls onLoadMore as the list nears its end and skips the call while
        // isLoading reports true.
        mLoadMoreAttacher = Mugen.with(mFaceList, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadMoreData();
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });
        // Load-more fires when the list is within this offset of the end; checkLoadMoreEnable
        // turns it on or off after each page.
        mLoadMoreAttacher.setLoadMoreOffset(2);
        mLoadMoreAttacher.start();
    }

    /**
     * Requests page mPageNextNo of size mPageSize for the logged-in account; fromCache is true
     * only for the first load from onCheckData, while load-more and the retry view pass false.
     */
    private void loadData(final boolean fromCache) {
        FaceController.getInstance().getFaceBuyList(getLoginAccount(), fromCache,
            mPageNextNo, mPageSize, new Listener<FaceBuyListBean>() {
            @Override
            public void onStart(Controller controller) {
                isLoading = true;
                // Both branches show the footer; only later pages also switch it to its
                // loading-more text.
                if (mPageNextNo > 1) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                } else {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCacheComplete(Controller controller,
                                        FaceBuyListBean result, Object... others) {
                // Cached data for page one replaces the list; for later pages it is appended. The
                // page counter is not advanced here, so the network result that follows in onNext
                // is still applied to the same page.
                if (mPageNextNo <= 1) {
                    mFaceListAdapter.setItems(result.buyRecords);
                } else {
                    mFaceListAdapter.addItems(result.buyRecords);
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                // With no cached first page, the full-screen loading view is shown until the
                // network answers.
                if (mPageNextNo <= 1) {
                    mLoadingView.setLoading("正在载入中,请稍候...");
                }
            }

            @Override
            public void onNext(Controller controller, FaceBuyListBean result, Object... others) {
                // Page one replaces whatever the cache showed; later pages append. Only after this
                // is mPageNextNo advanced, so a failed request leaves it unchanged and the same
                // page is asked for again.
                if (mPageNextNo <= 1) {
                    mFaceListAdapter.setItems(result.buyRecords);
                } else {
                    mFaceListAdapter.addItems(result.buyRecords);
                }
                mLoadMoreView.noMoreText();
                mPageNextNo++;
                isLoading = false;
                // Load-more is re-evaluated against the new item count before the empty-state
                // check decides between the list and the no-data message.
                checkLoadMoreEnable(result);
                checkNoData();
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // With nothing shown, the full-screen failure view appears and a tap on it repeats
                // the same page without cache; with rows already shown, only a toast with the
                // error detail appears.
                if (mFaceListAdapter.faceBeans.isEmpty()) {
                    mLoadingView.setLoadFailVisible(true);
                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                        @Override
                        public void onClickFailView() {
                            loadData(false);
                        }
                    });
                } else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
                // Load-more is turned back on after any error, so scrolling can try the failed
                // page again.
                mLoadMoreAttacher.setLoadMoreEnabled(true);
                mLoadMoreView.noMoreText();
                isLoading = false;
            }
        });
    }

    /**
     * Stops load-more when a page comes back empty or the list already holds result.count items.
     * For example, with count 23 and a page size of 10, the third page brings the list to 23
     * items, 23 >= 23, and load-more is turned off; after two pages 20 < 23, so it stays on and
     * the attacher is restarted.
     */
    private void checkLoadMoreEnable(FaceBuyListBean result) {
        if (result.buyRecords == null || result.buyRecords.isEmpty()) {
            mLoadMoreAttacher.setLoadMoreEnabled(false);
        } else {
            if (mFaceListAdapter.faceBeans.size() >= result.count) {
                mLoadMoreAttacher.setLoadMoreEnabled(false);
            } else {
                mLoadMoreAttacher.setLoadMoreEnabled(true);
                mLoadMoreAttacher.start();
            }
        }
    }

    /**
     * Hides the loading view once any row exists; otherwise shows the no-purchases message in it.
     */
    private void checkNoData() {
        if (!mFaceListAdapter.faceBeans.isEmpty()) {
            mLoadingView.setLoading(false);
        } else {
            mLoadingView.setNoDataVisible("你还没有购买表情包哦~");
        }
    }

    /**
     * Next page for the scroll attacher, always fetched from the network.
     */
    private void loadMoreData() {
        loadData(false);
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("表情包购买记录");
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * List adapter for purchased packs that also takes download callbacks so it can update visible
     * rows as zips download.
     */
    class FaceBuyListAdapter extends
        HeaderRecyclerViewAdapter<ViewHolder, Object, FaceBean, Object> implements DownloadController.DownloadListener {
        /**
         * Own copy of the rows; setItems and addItems always replace this reference with a new
         * list before handing it to the base adapter.
         */
        private List<FaceBean> faceBeans = new ArrayList<>();

        public boolean isEmpty() {
            return faceBeans == null || faceBeans.isEmpty();
        }

        public int getSize() {
            return faceBeans == null ? 0 : faceBeans.size();
        }

        /**
         * Copies the given list so later changes to the caller's list do not change the rows; null
         * becomes an empty list, which checkNoData then shows as the no-data state.
         */
        @Override
        public void setItems(List<FaceBean> faceBeans) {
            if (faceBeans == null) {
                this.faceBeans = new ArrayList<>();
            } else {
                this.faceBeans = new ArrayList<>(faceBeans);
            }
            super.setItems(this.faceBeans);
            notifyDataSetChanged();
        }

        /**
         * Builds a new list of the current rows followed by the new ones; null input leaves the
         * rows as they were. For example, 10 rows plus a page of 3 gives a new 13-row list that
         * replaces the old one.
         */
        private void addItems(List<FaceBean> faceBeans) {
            List<FaceBean> addFaces;
            if (this.faceBeans == null) {
                addFaces = new ArrayList<>();
            } else {
                addFaces = new ArrayList<>(this.faceBeans);
            }
            if (faceBeans != null) {
                addFaces.addAll(faceBeans);
            }
            this.faceBeans = addFaces;
            super.setItems(this.faceBeans);
            notifyDataSetChanged();
        }

        @Override
        protected ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
            return null;
        }

        @Override
        protected ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            // Each item row gets its own FaceItemHolder, which holds the row's views and click
            // handling.
            return new FaceItemHolder(getLayoutInflater().inflate(
                R.layout.face_buy_list_item, parent, false));
        }

        @Override
        protected ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
            // The single mLoadMoreView instance is reused as the footer's item view, with full
            // width and wrap-content height so it fits the list's layout.
            mLoadMoreView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
            return new FootViewHolder(mLoadMoreView);
        }

        @Override
        protected void onBindHeaderViewHolder(ViewHolder holder, int position) {
        }

        /**
         * Picks the row's action state before binding its text. If the pack's content is already
         * present locally, it shows the obtained label. If the zip file does not pass
         * FileUtils.checkFile, it shows the download button. If the zip exists and a download task
         * for its URL is running, it shows that task's progress. Otherwise it shows the download
         * button.
         */
        @Override
        protected synchronized void onBindItemViewHolder(ViewHolder holder, int position) {
            FaceItemHolder faceItemHolder = (FaceItemHolder) holder;
            final FaceBean faceBean = getItem(position);
            if (FaceController.getInstance().isLocalSourceExist(getLoginAccount(), faceBean)) {
                faceDownload(true, faceItemHolder);// 表示已获得
            } else {
                File downloadFile = FaceController.getInstance().getLocalZip(faceBean);
                if (!FileUtils.checkFile(downloadFile)) { // 可以下载没有下载过
                    faceDownload(false, faceItemHolder);
                } else {
                    BaseDownloadTask task = DownloadController.getInstance().getRunningDownloadTask(faceBean.downloadUrl);
                    if (task != null) {
                        int totalBytes = task.getSmallFileTotalBytes();
                        int soFarBytes = task.getSmallFileSoFarBytes();
                        if (totalBytes == 0 || soFarBytes == 0) {
                            faceProgress(faceItemHolder, 0);
                        } else {
                            // Percentage from bytes so far over total bytes, truncated toward
                            // zero; for example 512 of 2048 bytes gives 0.25 * 100 = 25, and 1 of
                            // 3 gives 33.
                            int progress = (int) ((Float.valueOf(soFarBytes) / Float.valueOf(totalBytes)) * 100);
                            faceProgress(faceItemHolder, progress);
                        }
                    } else {
                        // The downloader's task id is derived from the URL and the target path, so
                        // it matches the id of an earlier download of the same zip to the same
                        // file.
                        int id = FileDownloadUtils.generateId(faceBean.downloadUrl,
                            downloadFile.getAbsolutePath());
                        long soFarBytes = FileDownloader.getImpl().getSoFar(id);
                        long totalBytes = FileDownloader.getImpl().getTotal(id);
                        if (totalBytes > 0 && soFarBytes == totalBytes) {
                            // 如果任务不存在，大小相等的话
                            faceDownload(false, faceItemHolder);
                        } else {
                            faceDownload(false, faceItemHolder);
                        }
                    }
                }
            }
            // bindData stores this bean on the holder, so the holder's click handlers act on the
            // pack now shown in this row.
            faceItemHolder.bindData(getItem(position));
        }

        @Override
        protected void onBindFooterViewHolder(ViewHolder holder, int position) {
        }

        /**
         * Finds the on-screen holder for a download URL by pairing the i-th child view with
         * adapter position firstVisible + i and comparing that item's downloadUrl. Returns null
         * when no visible row matches, in which case callers change nothing and the row's state is
         * rebuilt the next time it is bound.
         */
        private FaceItemHolder getFaceItemHolder(String url) {
            for (int i = 0; i < mFaceList.getChildCount(); i++) {
                int first = ((LinearLayoutManager) mFaceList.getLayoutManager()).findFirstVisibleItemPosition();
                int position = first + i;
                if (mFaceList.getChildViewHolder(mFaceList.getChildAt(i)) instanceof FaceItemHolder) {
                    FaceBean faceBean = getItem(position);
                    if (faceBean.downloadUrl.equals(url)) {
                        FaceItemHolder faceItemHolder = (FaceItemHolder) mFaceList.getChildViewHolder(mFaceList.getChildAt(i));
                        return faceItemHolder;
                    }
                }
            }
            return null;
        }

        @Override
        public void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // Only tasks tagged with a DownloadFaceEvent are handled; a newly queued one shows its
            // row's progress bar at zero.
            if (task.getTag() != null && task.getTag() instanceof DownloadFaceEvent) {
                FaceItemHolder faceItemHolder = getFaceItemHolder(task.getUrl());
                if (faceItemHolder != null) {
                    faceProgress(faceItemHolder, 0);
                }
            }
        }

        @Override
        public void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
        }

        @Override
        public void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            if (task.getTag() != null && task.getTag() instanceof DownloadFaceEvent) {
                FaceItemHolder faceItemHolder = getFaceItemHolder(task.getUrl());
                if (faceItemHolder != null) {
                    // A zero total or zero bytes so far shows 0% rather than dividing; otherwise
                    // the same truncated percentage is shown as in onBindItemViewHolder, such as
                    // 300 of 1200 bytes giving 25.
                    if (totalBytes == 0 || soFarBytes == 0) {
                        faceProgress(faceItemHolder, 0);
                    } else {
                        int progress = (int) ((Float.valueOf(soFarBytes) / Float.valueOf(totalBytes)) * 100);
                        faceProgress(faceItemHolder, progress);
                    }
                }
            }
        }

        @Override
        public void blockComplete(BaseDownloadTask task) {
        }

        @Override
        public void completed(BaseDownloadTask task) {
            // A finished pack download turns its row into the obtained label.
            if (task.getTag() != null && task.getTag() instanceof DownloadFaceEvent) {
                FaceItemHolder faceItemHolder = getFaceItemHolder(task.getUrl());
                if (faceItemHolder != null) {
                    faceDownload(true, faceItemHolder);
                }
            }
        }

        @Override
        public void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        }

        @Override
        public void error(BaseDownloadTask task, Throwable e) {
            // A failed pack download puts the download button back so the user can try again.
            if (task.getTag() != null && task.getTag() instanceof DownloadFaceEvent) {
                FaceItemHolder faceItemHolder = getFaceItemHolder(task.getUrl());
                if (faceItemHolder != null) {
                    faceDownload(false, faceItemHolder);
                }
            }
        }

        @Override
        public void warn(BaseDownloadTask task) {
        }

        @Override
        public void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {
        }
    }

    /**
     * Sets the row's button style: loadComplete true gives the gray obtained label, false gives
     * the download button. Both branches show the button and hide the progress bar, which
     * faceProgress does the other way round.
     */
    public void faceDownload(boolean loadComplete, FaceItemHolder faceItemHolder) {
        if (loadComplete) {
            faceItemHolder.downloadButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.corners_download_background_gray));
            faceItemHolder.downloadButton.setTextColor(Color.parseColor("#999999"));
            faceItemHolder.downloadButton.setText("已获得");
            faceItemHolder.downloadButton.setVisibility(View.VISIBLE);
            faceItemHolder.downloadProgressBar.setVisibility(View.GONE);
        } else {
            faceItemHolder.downloadButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.corners_download_background));
            faceItemHolder.downloadButton.setTextColor(Color.parseColor("#ffffff"));
            faceItemHolder.downloadButton.setText("下载");
            faceItemHolder.downloadButton.setVisibility(View.VISIBLE);
            faceItemHolder.downloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the progress bar instead of the button; progress is a percentage, matching the maximum
     * of 100 that downloadFace sets.
     */
    public void faceProgress(FaceItemHolder faceItemHolder, int progress) {
        faceItemHolder.downloadButton.setVisibility(View.GONE);
        faceItemHolder.downloadProgressBar.setVisibility(View.VISIBLE);
        faceItemHolder.downloadProgressBar.setProgress(progress);
    }

    private class FootViewHolder extends ViewHolder {
        public FootViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * One purchased pack row. It binds the pack's price, icon and purchase date, and handles taps
     * on the download button and on the row itself.
     */
    class FaceItemHolder extends ViewHolder implements View.OnClickListener {
        public TextView faceName;
        public TextView authorContent;
        public TextView downloadButton;
        public ProgressBar downloadProgressBar;
        public SimpleDraweeView faceIcon;
        public TextView costs;
        public ImageView goldIcon;
        /**
         * Pack currently bound to this row; set by bindData and used by the click, buy and
         * download handlers.
         */
        public FaceBean faceBean;
        public TextView oldGold;
        public RelativeLayout oldGoldLayout;

        public FaceItemHolder(View itemView) {
            super(itemView);
            faceName = (TextView) itemView.findViewById(R.id.face_name);
            costs = (TextView) itemView.findViewById(R.id.costs);
            downloadButton = (TextView) itemView.findViewById(R.id.download_button);
            authorContent = (TextView) itemView.findViewById(R.id.author_content);
            downloadProgressBar = (ProgressBar) itemView.findViewById(R.id.download_progress);
            downloadButton.setOnClickListener(this);
            goldIcon = (ImageView) itemView.findViewById(R.id.gold_icon);
            faceIcon = (SimpleDraweeView) itemView.findViewById(R.id.face_icon);
            oldGold = (TextView) itemView.findViewById(R.id.original_price);
            oldGoldLayout = (RelativeLayout) itemView.findViewById(R.id.original_price_ly);
            itemView.setOnClickListener(this);
        }

        /**
         * A tap on the download button needs a network connection and does nothing when the pack's
         * content already exists locally; otherwise it buys and then downloads. A tap anywhere
         * else on the row marks the pack as bought and opens its detail screen by id.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == downloadButton.getId()) {
                if (!NetworkUtils.isNetworkAvailable(getContext())) {
                    ToastUtils.show(getContext(), "网络不可用,请开启网络");
                    return;
                }
                if (FaceController.getInstance().isLocalSourceExist(getLoginAccount(), faceBean)) {
                    return;
                }
                buyFace();
            } else if (v.getId() == itemView.getId()) {
                faceBean.buyStatus = 1;
                FaceDetailActivity.launch(FaceBuyListActivity.this, faceBean.id);
            }
        }

        private void buyFace() {
            // On success buyStatus is set to 1 before the download starts; on failure only a toast
            // with the error detail is shown and the row is left unchanged.
            FaceController.getInstance().buyFace(getLoginAccount(), faceBean, new Listener<Boolean>() {
                @Override
                public void onNext(Controller controller, Boolean result, Object... others) {
                    faceBean.buyStatus = 1;
                    downloadFace();
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    Toast.makeText(FaceBuyListActivity.this, error.getDetail(), Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Returns the last path segment of the URL. For example, a/b/c.zip gives c.zip, and a/b/
         * gives b, because split drops trailing empty strings.
         */
        private String getFileName(String string) {
            String[] stringG = string.split("/");
            return stringG[stringG.length - 1];
        }

        /**
         * Returns early if the pack's content already exists locally; otherwise it switches the
         * row to a 0% progress bar before deciding what to do with the zip.
         */
        private void downloadFace() {
            if (FaceController.getInstance().isLocalSourceExist(getLoginAccount(), faceBean)) {
                return;
            }
            downloadButton.setVisibility(View.GONE);
            downloadProgressBar.setVisibility(View.VISIBLE);
            downloadProgressBar.setMax(100);
            downloadProgressBar.setProgress(0);
            File downloadFile = FaceController.getInstance().getLocalZip(faceBean);
            // No usable zip yet: the download goes to the shared face directory under the URL's
            // file name, carries a DownloadFaceEvent built with the account's face directory, and
            // a statistics event is recorded.
            if (!FileUtils.checkFile(downloadFile)) {
                File faceFile = BaseApplication.app.getFaceDir();
                String fileName = getFileName(faceBean.downloadUrl);
                Uri destinationUri = Uri.parse(faceFile + "/" + fileName);
                File mFaceFile = BaseApplication.app.getFaceDirByAccount(getLoginAccount());
                DownloadController.getInstance().download(faceBean.downloadUrl,
                    new File(destinationUri.getPath()), new DownloadFaceEvent(mFaceFile));
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13219));
            } else if (DownloadController.getInstance().getRunningDownloadTask(faceBean.downloadUrl) == null) {
                int id = FileDownloadUtils.generateId(faceBean.downloadUrl, downloadFile.getAbsolutePath());
                long soFarBytes = FileDownloader.getImpl().getSoFar(id);
                long totalBytes = FileDownloader.getImpl().getTotal(id);
                if (totalBytes > 0 && soFarBytes == totalBytes) {
                    // 如果任务不存在，大小相等的话
                    File faceFile = BaseApplication.app.getFaceDir();
                    String fileName = getFileName(faceBean.downloadUrl);
                    Uri destinationUri = Uri.parse(faceFile + "/" + fileName);
                    Uri unZipUri = Uri.parse(BaseApplication.app.getFaceDirByAccount(getLoginAccount()).toString());
                    // Unzips into the account's face directory. On success a FaceUpdateEvent is
                    // posted on the common event bus, and both outcomes refresh the list so each
                    // row rebinds against the new local state.
                    BusinessControllers.getInstance().unZipFolder(getLoginAccount(), destinationUri, unZipUri, new Listener<Boolean>() {
                        @Override
                        public void onComplete(Controller controller) {
                            EventBusUtil.getInstance().getCommonEventBus().post(new FaceUpdateEvent());
                            mFaceListAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onError(Controller controller, ClientException e) {
                            mFaceListAdapter.notifyDataSetChanged();
                        }
                    });
                } else {
                    File faceFile = BaseApplication.app.getFaceDir();
                    String fileName = getFileName(faceBean.downloadUrl);
                    Uri destinationUri = Uri.parse(faceFile + "/" + fileName);
                    File mFaceFile = BaseApplication.app.getFaceDirByAccount(getLoginAccount());
                    DownloadController.getInstance().download(faceBean.downloadUrl,
                        new File(destinationUri.getPath()), new DownloadFaceEvent(mFaceFile));
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13219));
                }
            }
        }

        /**
         * Price display has three cases. When gold is above zero, the gold amount is shown with
         * the coin icon, plus the original price when oldGold is above zero. When gold is not
         * above zero but oldGold is, the limited-free label is shown beside the original price.
         * When neither is above zero, the free label is shown. For example, gold 0 and oldGold 30
         * gives the limited-free label with 30 as the original price.
         */
        public void bindData(FaceBean faceBean) {
            this.faceBean = faceBean;
            faceName.setText(faceBean.name);
            if (faceBean.gold > 0) {
                costs.setText(String.valueOf(faceBean.gold));
                costs.setTextColor(Color.parseColor("#ffb321"));
                goldIcon.setVisibility(View.VISIBLE);
                if (faceBean.oldGold > 0) {
                    oldGoldLayout.setVisibility(View.VISIBLE);
                    oldGold.setText(String.valueOf(faceBean.oldGold));
                } else {
                    oldGoldLayout.setVisibility(View.GONE);
                }
            } else {
                goldIcon.setVisibility(View.GONE);
                if (faceBean.oldGold > 0) {
                    costs.setText("限免");
                    costs.setTextColor(Color.parseColor("#f2473d"));
                    oldGoldLayout.setVisibility(View.VISIBLE);
                    oldGold.setText(String.valueOf(faceBean.oldGold));
                } else {
                    costs.setText("免费");
                    costs.setTextColor(Color.parseColor("#ffb321"));
                    oldGoldLayout.setVisibility(View.GONE);
                }
            }
            faceIcon.setImageURI(Uri.parse(faceBean.icon));
            // buyTime is read as epoch milliseconds and shown as a yyyy-MM-dd date in the device's
            // default time zone.
            Date date = new Date(faceBean.buyTime);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            authorContent.setText(simpleDateFormat.format(date));
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result coming back rebinds every row, so download states reflect files that may have
        // changed while another screen was open.
        mFaceListAdapter.notifyDataSetChanged();
    }
}
