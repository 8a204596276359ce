/*
 * Shows a paged list of downloadable face packs with a banner header, and lets the user buy,
 * download and unpack each pack from its row. When the list is empty, onCheckData loads the first
 * page with cache allowed. After that, scrolling near the end triggers Mugen's load-more, which
 * asks for the next page. Every result goes through the same listener: mPageNextNo picks whether
 * the adapter replaces or appends rows, and isLoading keeps Mugen from firing again while a
 * request is open. The adapter is registered as a DownloadController listener from onPostCreate
 * until onRelease, and it updates on-screen rows by matching each task's URL.
 */
package callara.client.android.petstar.ui.mapface;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import callara.client.android.library.BaseApplication;
import callara.client.android.library.bean.FaceBean;
import callara.client.android.library.bean.FaceCenterListBean;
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
import callara.client.android.petstar.ui.publicview.AdsView;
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
import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

public class FaceCenterActivity extends PetstarActivity {
    /**
     * Number of items asked for on every page request.
     */
    final private int mPageSize = 10;
    /**
     * The page number the next request will ask for. It starts at 1, and any value of 1 or less
     * counts as the first page. It only goes up in onNext, so a failed page is asked for again
     * with the same number.
     */
    private int mPageNextNo = 1;
    private RecyclerView mFaceList;
    private FaceListAdapter mFaceListAdapter;
    private RecyclerViewAttacher mLoadMoreAttacher;
    private LoadMoreView mLoadMoreView;
    private LoadingView mLoadingView;
    /**
     * Read by Mugen through isLoading() so it does not start a second load while one is open. It
     * is set in onStart and cleared in onNext and onError.
     */
    private boolean isLoading;
    /**
     * A single view that is reused as the list header and bound again each time banners arrive.
     */
    private AdsView mFaceAdsView;

    /**
     * Does nothing when activity is null.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent launcher = new Intent(activity, FaceCenterActivity.class);
            activity.startActivity(launcher);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initTitleBar and initView, because both look up views in
        // it.
        setContentView(R.layout.activity_face_center);
        initTitleBar();
        initView();
    }

    private void initTitleBar() {

        TitleBar dynamicListBar = (TitleBar) findViewById(R.id.titleBar);
        dynamicListBar.setLeftViewIsBack();
        dynamicListBar.setTitleView("表情中心");
        dynamicListBar.setRightView(R.drawable.selector_ic_setting);
        dynamicListBar.setLeftViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The right button opens the manage screen and records a statistics event.
        dynamicListBar.setRightViewOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FaceManageActivity.launch(FaceCenterActivity.this);
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13218));

            }
        });
    }

    public void initView() {
        // Created before the adapter is attached, because onCreateHeaderViewHolder returns this
        // same instance.
        mFaceAdsView = new AdsView(this);
        mFaceAdsView.setAdsViewCatetory(AdsView.AdsViewCatetory.FACECENTER);
        mFaceAdsView.setTag("face");
        mFaceList = (RecyclerView) findViewById(R.id.face_list);
        mFaceList.setLayoutManager(new LinearLayoutManager(this));
        mFaceListAdapter = new FaceListAdapter();
        // Stays hidden until a page after the first starts loading.
        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        // The placeholder header and footer objects make the adapter build a header row and a
        // footer row. updateAdsView later swaps the header out depending on whether banners
        // arrived.
        mFaceListAdapter.setHeader(new Object());
        mFaceListAdapter.setFooter(new Object());
        mFaceList.setAdapter(mFaceListAdapter);
        // Mugen calls onLoadMore as the list scrolls toward its end, and it checks isLoading()
        // first so requests do not overlap.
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
        mLoadMoreAttacher.setLoadMoreOffset(2);
        mLoadMoreAttacher.start();
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // Paired with removeListener in onRelease. The adapter gets callbacks for all downloads
        // and filters them by tag.
        DownloadController.getInstance().addListener(mFaceListAdapter);
    }

    @Override
    protected void onCheckData() {
        super.onCheckData();
        // Loads only when there are no items yet, so coming back to a filled list does not reload.
        // It allows cache, so a stored page can appear before the network reply.
        if (mFaceListAdapter.isEmpty()) {
            loadData(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner pager scrolls while resumed and is stopped again in onStop.
        startViewpagerScroll();

    }

    @Override
    protected void onStop() {
        super.onStop();
        stopViewpagerScroll();
    }

    public void stopViewpagerScroll() {
        mFaceAdsView.stopViewpagerScroll();
    }

    public void startViewpagerScroll() {
        mFaceAdsView.startViewpagerScroll();
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        DownloadController.getInstance().removeListener(mFaceListAdapter);
    }

    private void loadMoreData() {
        // Only the first load asks for cache. Pages reached by scrolling pass false.
        loadData(false);
    }

    private void loadData(boolean needCache) {
        // Each callback reads mPageNextNo when it runs, so that value decides whether it replaces
        // or appends rows. onNext also advances it.
        FaceController.getInstance().getFaceCenterList(getLoginAccount(), needCache, mPageNextNo, mPageSize, new Listener<FaceCenterListBean>() {
            @Override
            public void onStart(Controller controller) {
                isLoading = true;
                // On the first page the full loading view does the signalling, so the footer stays
                // hidden. Later pages show the footer with its loading text.
                if (mPageNextNo <= 1) {
                    //首次获取数据
                    mLoadMoreView.setVisibility(View.GONE);
                } else {
                    //更多数据
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                }
            }

            @Override
            public void onCacheComplete(Controller controller, FaceCenterListBean result, Object... otherResults) {
                // A cached result fills the list but does not advance mPageNextNo or clear
                // isLoading. Only onNext does that.
                updateAdsView(result);
                if (mPageNextNo <= 1) {
                    mFaceListAdapter.setItems(result.maps);
                } else {
                    mFaceListAdapter.addItems(result.maps);
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                // Without cache, the full-screen loading message appears only for the first page.
                // Later pages rely on the footer.
                if (mPageNextNo <= 1) {
                    mLoadingView.setLoading("正在载入中,请稍候...");
                }
            }

            @Override
            public void onNext(Controller controller, FaceCenterListBean result, Object... otherResult) {
                updateAdsView(result);
                if (mPageNextNo <= 1) {
                    mFaceListAdapter.setItems(result.maps);
                } else {
                    mFaceListAdapter.addItems(result.maps);
                }
                // The footer switches to its no-more text after every successful page.
                // checkLoadMoreEnable decides whether scrolling may load again.
                mLoadMoreView.noMoreText();
                // Advanced after the rows are added. For example, the first load asks for page 1,
                // this moves the number to 2, and the next scroll asks for page 2.
                mPageNextNo++;
                isLoading = false;
                checkNoData();
                checkLoadMoreEnable(result);
            }


            @Override
            public void onError(Controller controller, ClientException e) {
                // With no rows, the full failure view appears, and tapping it reloads the same
                // page without cache. With rows already shown, only a toast appears.
                if (mFaceListAdapter.isEmpty()) {
                    mLoadingView.setLoadFailVisible(true);
                    mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                        @Override
                        public void onClickFailView() {
                            loadData(false);
                        }
                    });
                } else {
                    ToastUtils.show(getContext(), e.getDetail());
                }
                // Load-more is re-enabled so that scrolling again retries the page that failed.
                mLoadMoreAttacher.setLoadMoreEnabled(true);
                mLoadMoreView.noMoreText();
                isLoading = false;
            }

        });
    }

    /**
     * Called for both cached and network results. result is dereferenced here, so every callback
     * must deliver a non-null bean.
     */
    private void updateAdsView(FaceCenterListBean result) {
        if (result.banner == null || result.banner.isEmpty()) {
            // Without banners the header row is removed from the adapter. Otherwise the header row
            // is restored and the single ads view is rebound with the new banners.
            mFaceListAdapter.setHeader(null);
        } else {
            mFaceListAdapter.setHeader(new Object());
            // The banner list and this activity are handed to the shared header view.
            mFaceAdsView.bindData(result.banner, this);
        }
    }

    /**
     * More pages stay enabled while the adapter holds fewer items than the server's count. For
     * example, with count 25 and pages of 10, sizes 10 and 20 keep it on, and 25 turns it off. An
     * empty or null page turns it off whatever count says.
     */
    private void checkLoadMoreEnable(FaceCenterListBean result) {
        if (result.maps != null && !result.maps.isEmpty()) {
            if (mFaceListAdapter.getSize()<result.count) {
                mLoadMoreAttacher.setLoadMoreEnabled(true);
                mLoadMoreAttacher.start();
            } else {
                mLoadMoreAttacher.setLoadMoreEnabled(false);
            }
        } else {
            mLoadMoreAttacher.setLoadMoreEnabled(false);
        }
    }

    private void checkNoData() {
        // Runs after each successful page. It hides the loading view when there are rows and
        // otherwise shows the no-data message.
        if (!mFaceListAdapter.isEmpty()) {
            mLoadingView.setLoading(false);
        } else {
            mLoadingView.setNoDataVisible("暂时没有数据哦");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the request or result codes, every row is rebound, so the owned and download
        // state is read from disk again.
        mFaceListAdapter.notifyDataSetChanged();
    }

    /**
     * Row view for one face pack. faceBean is replaced on each bindData because holders are
     * recycled, so clicks always act on the item shown at that moment.
     */
    class FaceItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public SimpleDraweeView faceIcon;
        public TextView faceName;
        public TextView dynamic;
        public TextView costs;
        public TextView oldGold;
        public ImageView goldIcon;
        public TextView downloadButton;
        public FaceBean faceBean;
        public ProgressBar downloadProgressBar;
        public TextView state;
        public RelativeLayout oldGoldLayout;

        public FaceItemHolder(View itemView) {
            super(itemView);
            faceIcon = (SimpleDraweeView) itemView.findViewById(R.id.face_icon);
            faceName = (TextView) itemView.findViewById(R.id.face_name);
            dynamic = (TextView) itemView.findViewById(R.id.face_dynamic);
            costs = (TextView) itemView.findViewById(R.id.costs);
            goldIcon = (ImageView) itemView.findViewById(R.id.gold_icon);
            downloadButton = (TextView) itemView.findViewById(R.id.download_button);
            state = (TextView) itemView.findViewById(R.id.state);
            downloadProgressBar = (ProgressBar) itemView.findViewById(R.id.download_progress);
            oldGold = (TextView) itemView.findViewById(R.id.original_price);
            oldGoldLayout = (RelativeLayout) itemView.findViewById(R.id.original_price_ly);
            // The button and the whole row share one listener and are told apart by view id.
            downloadButton.setOnClickListener(this);
            itemView.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            // The network check comes first. If the pack's local source already exists, tapping
            // the button does nothing.
            if (v.getId() == downloadButton.getId()) {
                if(!NetworkUtils.isNetworkAvailable(getContext())){
                    ToastUtils.show(getContext(),"网络不可用,请开启网络");
                    return;
                }
                if (!FaceController.getInstance().isLocalSourceExist(getLoginAccount(),faceBean)) {
                    // Only a priced pack that is not yet bought (buyStatus 0) asks for
                    // confirmation with its gold price. Free or already bought packs go straight
                    // to buyFace. The cancel button has no callback.
                    if (faceBean.gold > 0 && faceBean.buyStatus==0) {
                        getDialogModule().showTwoButtonDialog("你将使用" + faceBean.gold + "宠币兑换该表情", "确定", "取消", new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                buyFace();
                            }
                        }, null);
                    } else {
                        buyFace();
                    }
                }
            } else if (v.getId() == itemView.getId()) {
                // Tapping anywhere else on the row opens the detail screen for the bound pack's
                // id.
                FaceDetailActivity.launch(FaceCenterActivity.this, faceBean.id);
            }

        }

        private void buyFace() {
            // The bean is captured because the holder may be rebound before the reply arrives. The
            // captured bean is still marked bought, but the download starts only if this holder
            // still shows that same bean.
            final FaceBean boughtFace = faceBean;
            FaceController.getInstance().buyFace(getLoginAccount(), boughtFace, new Listener<Boolean>() {
                @Override
                public void onNext(Controller controller, Boolean result, Object... otherResult) {
                    boughtFace.buyStatus=1;
                    if (faceBean == boughtFace) {
                        downloadFace();
                    }
                }

                @Override
                public void onError(Controller controller, ClientException e) {
                    Toast.makeText(FaceCenterActivity.this, e.getDetail(), Toast.LENGTH_SHORT).show();
                }
            });
        }

        /**
         * Returns the text after the last slash, for example "a/b/c.zip" gives "c.zip".
         * String.split drops trailing empty pieces, so "a/b/" gives "b".
         */
        private String getFileName(String uri) {
            String[] texts = uri.split("/");
            return texts[texts.length - 1];
        }

        private void downloadFace() {
            // Checked again because the state can change between the click and the end of the
            // purchase.
            if (!FaceController.getInstance().isLocalSourceExist(getLoginAccount(),faceBean)) {
                // Switches the row to a progress bar at 0 before any download callback arrives.
                downloadButton.setVisibility(View.GONE);
                downloadProgressBar.setVisibility(View.VISIBLE);
                downloadProgressBar.setMax(100);
                downloadProgressBar.setProgress(0);
                File downloadFile=FaceController.getInstance().getLocalZip(faceBean);
                // There are three paths. With no zip on disk, a fresh download starts. With a zip,
                // no running task and a finished record, only unpacking happens. With a zip and an
                // unfinished record, the download starts again. If a task is already running,
                // nothing further happens.
                if(!FileUtils.checkFile(downloadFile)) {
                    //未下载
                    File filesDir = BaseApplication.app.getFaceDir();
                    String fileName = getFileName(faceBean.downloadUrl);
                    // The zip is saved in the shared face directory under its URL file name and
                    // unpacked into the per-account directory.
                    Uri destinationUri = Uri.parse(filesDir + "/" + fileName);
                    File unZipFoler = BaseApplication.app.getFaceDirByAccount(getLoginAccount());
                    // The DownloadFaceEvent tag is what the adapter's listener methods check
                    // before updating a row.
                    DownloadController.getInstance().download(faceBean.downloadUrl, new File(destinationUri.getPath()), new DownloadFaceEvent(unZipFoler));
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13219));
                }else{
                    //已下载
                    BaseDownloadTask task =  DownloadController.getInstance().getRunningDownloadTask(faceBean.downloadUrl);
                    if(task==null) {
                        // The id comes from the URL and the zip path, the same pair used in
                        // onBindItemViewHolder, and it is used to read the downloader's stored
                        // byte counts.
                        int id = FileDownloadUtils.generateId(faceBean.downloadUrl, downloadFile.getAbsolutePath());
                        long soFarBytes = FileDownloader.getImpl().getSoFar(id);
                        long totalBytes = FileDownloader.getImpl().getTotal(id);
                        // A download counts as complete only when the total is known and positive
                        // and the bytes so far equal it. A total of 0 goes down the re-download
                        // path.
                        if (totalBytes > 0 && soFarBytes == totalBytes) {
                            //继续解压缩
                            File filesDir = BaseApplication.app.getFaceDir();
                            String fileName = getFileName(faceBean.downloadUrl);
                            Uri destinationUri = Uri.parse(filesDir + "/" + fileName);
                            Uri unZipUri = Uri.parse(BaseApplication.app.getFaceDirByAccount(getLoginAccount()).toString());
                            BusinessControllers.getInstance().unZipFolder(getLoginAccount(), destinationUri, unZipUri, new Listener<Boolean>() {
                                @Override
                                public void onComplete(Controller controller) {
                                    // After unpacking, other screens are told through the event
                                    // bus. Rebinding then lets onBindItemViewHolder recompute the
                                    // button from disk.
                                    EventBusUtil.getInstance().getCommonEventBus().post(new FaceUpdateEvent());
                                    mFaceListAdapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onError(Controller controller, ClientException e) {
                                    // On an unpacking error the rows are rebound too, so the
                                    // button reflects whatever is on disk.
                                    mFaceListAdapter.notifyDataSetChanged();
                                }
                            });
                        }else{
                            //重新下载
                            File filesDir = BaseApplication.app.getFaceDir();
                            String fileName = getFileName(faceBean.downloadUrl);
                            Uri destinationUri = Uri.parse(filesDir + "/" + fileName);
                            File unZipFoler = BaseApplication.app.getFaceDirByAccount(getLoginAccount());
                            DownloadController.getInstance().download(faceBean.downloadUrl, new File(destinationUri.getPath()), new DownloadFaceEvent(unZipFoler));
                            StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13219));
                        }
                    }
                }
            }
        }

        public void bindData(FaceBean faceBean) {
            // Set first, so the click handlers act on the newly bound item.
            this.faceBean = faceBean;
            faceName.setText(faceBean.name);
            if (!TextUtils.isEmpty(faceBean.icon)) {
                faceIcon.setImageURI(Uri.parse(faceBean.icon));
            }
            // Type 2 shows the dynamic marker, and any other type hides it.
            if (faceBean.type == 2) {
                dynamic.setVisibility(View.VISIBLE);
            } else {
                dynamic.setVisibility(View.GONE);
            }
            //0:无,1:new,2:hot
            switch (faceBean.status) {
                case 0:
                    state.setVisibility(View.GONE);
                    break;
                case 1:
                    state.setVisibility(View.VISIBLE);
                    state.setText("NEW");
                    break;
                case 2:
                    state.setVisibility(View.VISIBLE);
                    state.setText("HOT");
                    break;
                default:
                    break;
            }
            // With gold above 0, the price appears in orange with the gold icon, and the original
            // price appears only when oldGold is above 0. With gold 0, oldGold above 0 gives the
            // red label and the original price, for example gold 0 and oldGold 30. Otherwise the
            // free label appears and no original price is shown.
            if (faceBean.gold > 0) {
                costs.setTextColor(Color.parseColor("#ffb321"));
                costs.setText(String.valueOf(faceBean.gold));
                goldIcon.setVisibility(View.VISIBLE);
                if (faceBean.oldGold > 0) {
                    oldGoldLayout.setVisibility(View.VISIBLE);
                    oldGold.setText(String.valueOf(faceBean.oldGold));
                } else {
                    oldGoldLayout.setVisibility(View.GONE);
                }
            } else {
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
                goldIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds its own list of packs, passes it to the base adapter for header, item and footer
     * positions, and also listens for download events to update visible rows.
     */
    class FaceListAdapter extends HeaderRecyclerViewAdapter<RecyclerView.ViewHolder, Object, FaceBean, Object> implements DownloadController.DownloadListener {
        private List<FaceBean> faceBeans = new ArrayList<>();

        public FaceListAdapter() {
            super();
        }
        /**
         * Counts pack items only, not the header or footer rows.
         */
        public boolean isEmpty() {
            return faceBeans == null || faceBeans.isEmpty();
        }

        public int getSize() {
            return faceBeans == null ? 0 : faceBeans.size();
        }

        @Override
        public void setItems(List<FaceBean> items) {
            if (items == null) {
                faceBeans = new ArrayList<FaceBean>();
            } else {
                faceBeans = new ArrayList<>(items);
            }
            super.setItems(faceBeans);
            notifyDataSetChanged();
        }

        /**
         * Builds a new list of the old items followed by the new ones and swaps it in. A null page
         * appends nothing, and duplicates are kept.
         */
        private void addItems(List<FaceBean> items) {
            List<FaceBean> newItems;
            if (faceBeans == null) {
                newItems = new ArrayList<>();
            } else {
                newItems = new ArrayList<>(faceBeans);
            }
            if (items != null) {
                newItems.addAll(items);
            }
            faceBeans = newItems;
            super.setItems(faceBeans);
            notifyDataSetChanged();
        }

        @Override
        protected RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
            // Every header holder wraps the same AdsView instance.
            return new AdViewHolder(mFaceAdsView);
        }

        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            return new FaceItemHolder(getLayoutInflater().inflate(R.layout.face_list_item,parent,false));
        }

        @Override
        protected RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
            // Gives the shared footer view full width before wrapping it.
            mLoadMoreView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new FootViewHolder(mLoadMoreView);
        }

        @Override
        protected void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        @Override
        protected synchronized void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            FaceItemHolder faceItemHolder= (FaceItemHolder) holder;
            FaceBean faceBean=getItem(position);
            if(FaceController.getInstance().isLocalSourceExist(getLoginAccount(),faceBean)){
                //表情已拥有
                faceDownload(true,faceItemHolder);
            }else{
                //表情未拥有
                File downloadFile=FaceController.getInstance().getLocalZip(faceBean);
                if(!FileUtils.checkFile(downloadFile)) {
                    //表情未下载
                    faceDownload(false,faceItemHolder);

                }else{
                    //表情已下载
                    BaseDownloadTask task =  DownloadController.getInstance().getRunningDownloadTask(faceBean.downloadUrl);
                    if(task!=null) {
                        //下载中
                        int totalBytes=task.getSmallFileTotalBytes();
                        int soFarBytes=task.getSmallFileSoFarBytes();
                        // A zero total or zero progress shows 0 and avoids dividing by zero.
                        if(totalBytes==0||soFarBytes==0){
                            faceProgress(faceItemHolder, 0);
                        }else {
                            // Float division keeps the fraction. For example, 512 of 2048 bytes
                            // gives 0.25 × 100, which is 25, while integer division would give 0.
                            int progress = (int) ((Float.valueOf(soFarBytes) / (Float.valueOf(totalBytes))) * 100);
                            faceProgress(faceItemHolder, progress);
                        }
                    }else{
                        //未下载完
                        int downloadId = FileDownloadUtils.generateId(faceBean.downloadUrl, downloadFile.getAbsolutePath());
                        long soFarBytes = FileDownloader.getImpl().getSoFar(downloadId);
                        long totalBytes = FileDownloader.getImpl().getTotal(downloadId);
                        if(totalBytes>0&&soFarBytes==totalBytes){
                            faceDownload(false,faceItemHolder);
                        }else{
                            faceDownload(false,faceItemHolder);
                        }
                    }
                }
            }
            // Called after the button state is set. It stores the bean the holder's click handlers
            // will use.
            faceItemHolder.bindData(getItem(position));
        }

        @Override
        protected void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        /**
         * true shows the gray owned button, and false shows the active download button. Both hide
         * the progress bar.
         */
        public void faceDownload(boolean hasDownload, FaceCenterActivity.FaceItemHolder faceItemHolder) {
            if (hasDownload) {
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
         * Hides the button and shows the bar at the given percent, 0 to 100 against the maximum
         * set in downloadFace.
         */
        public void faceProgress(FaceCenterActivity.FaceItemHolder faceItemHolder, int progress) {
            faceItemHolder.downloadButton.setVisibility(View.GONE);
            faceItemHolder.downloadProgressBar.setVisibility(View.VISIBLE);
            faceItemHolder.downloadProgressBar.setProgress(progress);
        }

        /**
         * Maps each visible child to an item by adding its child index to the first visible
         * position, then returns the first holder whose item URL matches. It returns null when no
         * visible row matches, and that row is updated only when it is bound again.
         */
        private FaceItemHolder getFaceItemHolder(String downloadUrl){
            for(int i=0;i<mFaceList.getChildCount();i++){
                int startPosition = ((LinearLayoutManager) mFaceList.getLayoutManager()).findFirstVisibleItemPosition();
                int itemPosition=startPosition+(i);
                RecyclerView.ViewHolder itemHolder=mFaceList.getChildViewHolder(mFaceList.getChildAt(i));
                if(itemHolder instanceof FaceItemHolder){
                    FaceBean faceBean=getItem(itemPosition);
                    if(faceBean.downloadUrl.equals(downloadUrl)){
                        return (FaceItemHolder) mFaceList.getChildViewHolder(mFaceList.getChildAt(i));
                    }
                }
            }
            return  null;
        }

        @Override
        public void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // Only tasks tagged with DownloadFaceEvent update rows, and other downloads are
            // ignored. A queued task shows progress at 0.
            if(task.getTag()!=null&&task.getTag() instanceof DownloadFaceEvent) {
                //线程池等待
                FaceItemHolder faceItemHolder=getFaceItemHolder(task.getUrl());
                if(faceItemHolder!=null) {
                    faceProgress(faceItemHolder, 0);
                }
            }
        }

        @Override
        public void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {

        }

        @Override
        public void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            if(task.getTag()!=null&&task.getTag() instanceof DownloadFaceEvent) {
                FaceItemHolder faceItemHolder=getFaceItemHolder(task.getUrl());
                if(faceItemHolder!=null) {
                    //下载中
                    if (totalBytes == 0 || soFarBytes == 0) {
                        faceProgress(faceItemHolder, 0);
                    } else {
                        // Same percent calculation as in onBindItemViewHolder. For example, 300 of
                        // 1200 bytes shows 25.
                        int progress = (int) ((Float.valueOf(soFarBytes) / (Float.valueOf(totalBytes))) * 100);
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
            if(task.getTag()!=null&&task.getTag() instanceof DownloadFaceEvent) {
                FaceItemHolder faceItemHolder=getFaceItemHolder(task.getUrl());
                if(faceItemHolder!=null) {
                    // The row switches to the owned state as soon as the transfer completes.
                    faceDownload(true, faceItemHolder);

                }
            }
        }

        @Override
        public void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        public void error(BaseDownloadTask task, Throwable e) {
            if(task.getTag()!=null&&task.getTag() instanceof DownloadFaceEvent) {
                FaceItemHolder faceItemHolder=getFaceItemHolder(task.getUrl());
                if(faceItemHolder!=null) {
                    // A failed download puts the download button back so the user can try again.
                    faceDownload(false, faceItemHolder);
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
     * Wraps the shared mLoadMoreView as the single footer row.
     */
    private class FootViewHolder extends RecyclerView.ViewHolder {
        public FootViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Wraps the shared mFaceAdsView as the header row. Binding happens in updateAdsView, not in
     * the adapter.
     */
    class AdViewHolder extends RecyclerView.ViewHolder {
        public AdViewHolder(View itemView) {
            super(itemView);
        }

    }
}
