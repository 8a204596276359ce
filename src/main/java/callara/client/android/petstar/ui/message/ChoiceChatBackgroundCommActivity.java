/*
 * Shows a paged, three-column grid of chat backgrounds, with a header row for the current common
 * background and for picking a gallery or camera image. onPostCreate attaches the adapter to the
 * shared DownloadController and calls initData; the scroll attacher then calls loadData for later
 * pages, and each response appends to mChatBackgroundBeans, which the adapter copies on every
 * setData. Tapping a remote background stores it as the common choice and downloads its big image
 * if the file is not complete. Download callbacks update the visible progress bars, and a failed
 * download of the stored choice resets it to the default. Gallery images go to a preview screen
 * whose result is saved as a photo background.
 */
package callara.client.android.petstar.ui.message;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import callara.client.android.library.bean.ChatBackgroundBean;
import callara.client.android.library.controller.ChatController;
import callara.client.android.library.controller.DownloadController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.DownloadCommonChatBackgroundEvent;
import callara.client.android.library.http.bean.GetChatBackGroundListBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.module.PickerModule;
import callara.client.android.petstar.ui.event.ChangeChatBackgroundEvent;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.uilibrary.headerrecyclerview.HeaderRecyclerViewAdapter;
import callara.client.android.uilibrary.headerrecyclerview.HeaderSpanSizeLookup;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;
import callara.client.android.uilibrary.stickyrecyclerview.GridItemDecorationWidthHead;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.LoadMoreView;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.java.FileUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * 选择聊天背景
 */
public class ChoiceChatBackgroundCommActivity extends PetstarActivity {

    /**
     * 预览照片
     */
    public static final int REQUEST_CODE_PREVIEW_PICTRUE = 64264;

    private TitleBar mTitleBar;
    private RecyclerView mRecyclerView;
    private BaseAttacher mLoadMoreAttacher;
    private LoadMoreView mLoadMoreView;
    private LayoutInflater mLayoutInflater;
    private ChatBackgroundsRecyclerAdapter mChatBackgroundsRecyclerAdapter;
    /**
     * Source list owned by the activity. After any first-page response its first entry is the
     * default background, so size() - 1 is the number of server items loaded.
     */
    private final LinkedList<ChatBackgroundBean> mChatBackgroundBeans = new LinkedList<ChatBackgroundBean>();
    /**
     * Page to request next. initData resets it to 1 and each onNext increments it, so a value
     * above 1 means a load-more request; it is cast to int when sent.
     */
    private long mPageNextNo = 1;
    /**
     * Fixed page size of 24, which fills eight rows of the three-column grid.
     */
    private final int mPageSize = 24;
    /**
     * Handle to the request in flight, so that a new load or finish() can cancel it and only one
     * list request runs at a time.
     */
    private Controller mLastController;
    /**
     * Read by the scroll attacher to suppress further load-more calls; set in onStart and cleared
     * in both onNext and onError.
     */
    private boolean isLoading;
    /**
     * Absolute path given to the camera intent. It is saved in onSaveInstanceState and restored in
     * onCreate, so it survives the activity being recreated while the camera app is open.
     */
    private String mLastCameraPicOutPath;

    /**
     * A null activity is ignored and nothing is started.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, ChoiceChatBackgroundCommActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the camera output path before any UI is built, because the camera result can
        // arrive in a freshly recreated instance.
        if (savedInstanceState != null) {
            mLastCameraPicOutPath = savedInstanceState.getString("LastCameraPicOutPath");
        }
        setContentView(R.layout.activity_choice_chat_background_comm);
        initTitleBar();
        mLayoutInflater = LayoutInflater.from(this);

        // The single LoadMoreView instance becomes the footer item. It stays hidden until onStart
        // sees a page above 1.
        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);

        mRecyclerView = (RecyclerView) findViewById(R.id.background_grid_recycler_view);
        // Item spacing of margin_10 is laid out for the same three columns as the
        // GridLayoutManager below.
        mRecyclerView.addItemDecoration(new GridItemDecorationWidthHead(getResources().getDimensionPixelSize(R.dimen.margin_10), 3, true));
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mChatBackgroundsRecyclerAdapter = new ChatBackgroundsRecyclerAdapter();
        // Span sizes come from the header-aware lookup, which is given both the adapter and the
        // manager so it can tell header and footer positions from item positions.
        HeaderSpanSizeLookup headerSpanSizeLookup = new HeaderSpanSizeLookup(mChatBackgroundsRecyclerAdapter, gridLayoutManager);
        gridLayoutManager.setSpanSizeLookup(headerSpanSizeLookup);

        // The callbacks only forward: onLoadMore requests the next page, and isLoading reports the
        // flag that loadData's listener maintains.
        mLoadMoreAttacher = Mugen.with(mRecyclerView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadMoreData();
            }

            @Override
            public boolean isLoading() {
                return isLoading;
            }
        });
        // The trigger offset is 22 on Wi-Fi and 13 otherwise. It is chosen once here and is not
        // updated if the connection changes later.
        mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 22 : 13);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();

        // The adapter receives download callbacks from the shared controller. It is unregistered
        // in finish() and onDestroy().
        DownloadController.getInstance().addListener(mChatBackgroundsRecyclerAdapter);
        // The header and footer are placeholder objects; their holders read nothing from them.
        mChatBackgroundsRecyclerAdapter.setHeader(new Object());
        // Passes the still-empty list before the adapter is attached, so setData skips its notify
        // call here.
        mChatBackgroundsRecyclerAdapter.setData(mChatBackgroundBeans);
        mChatBackgroundsRecyclerAdapter.setFooter(new Object());
        mRecyclerView.setAdapter(mChatBackgroundsRecyclerAdapter);

        // Called last, so that every response reaches an adapter that is already attached to the
        // recycler view.
        initData();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("设置聊天背景");
        mTitleBar.setRightViewIsGone();
        // The back button finishes the activity, which also unregisters the download listener and
        // cancels a pending request.
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    /**
     * Starts over from page 1 and allows a cached first page to be shown before the network
     * result.
     */
    public void initData() {
        mPageNextNo = 1;
        loadData(true);
    }

    /**
     * Later pages are requested with caching turned off.
     */
    private void loadMoreData() {
        loadData(false);
    }

    /**
     * Cancels any earlier request first, so a stale page cannot arrive after a newer one. On page
     * 1 with needCache true, onCacheComplete fills the grid, and onNext then rebuilds the list
     * from scratch because mPageNextNo is still 1.
     */
    private void loadData(boolean needCache) {

        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }

        mLastController = ChatController.getInstance().getChatBackgroundList(getLoginAccount(), (int) mPageNextNo, mPageSize, needCache, new Listener<GetChatBackGroundListBean>() {
            @Override
            public void onStart(Controller controller) {
                isLoading = true;
                // The footer shows loading text only while a later page loads; on the first page
                // it stays hidden.
                if (mPageNextNo > 1) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                } else {
                    mLoadMoreView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCacheComplete(Controller controller, GetChatBackGroundListBean result, Object... otherResults) {
                // Page 1 rebuilds the list from the default entry, so a cached page followed by
                // the network page does not duplicate items. This callback leaves mPageNextNo and
                // isLoading unchanged.
                if (mPageNextNo <= 1) {
                    mChatBackgroundBeans.clear();
                    mChatBackgroundBeans.add(ChatBackgroundBean.makeDefault());
                }
                if (result.backgrounds != null && !result.backgrounds.isEmpty()) {
                    mChatBackgroundBeans.addAll(result.backgrounds);
                    // Pushes the cached items to the adapter only when there are any; an empty
                    // cache leaves the grid as it was.
                    mChatBackgroundsRecyclerAdapter.setData(mChatBackgroundBeans);
                }
            }

            @Override
            public void onCacheFail(Controller controller) {

            }

            @Override
            public void onNext(Controller controller, GetChatBackGroundListBean result, Object... otherResults) {

                // Same page-1 rebuild as for the cache, which replaces any cached items with the
                // network result.
                if (mPageNextNo <= 1) {
                    mChatBackgroundBeans.clear();
                    mChatBackgroundBeans.add(ChatBackgroundBean.makeDefault());
                }
                if (result.backgrounds != null && !result.backgrounds.isEmpty()) {
                    mChatBackgroundBeans.addAll(result.backgrounds);
                }
                // Called even when the page is empty, so an empty first page still shows the
                // default entry.
                mChatBackgroundsRecyclerAdapter.setData(mChatBackgroundBeans);

                // An empty page disables load-more. Otherwise the server items held (size minus
                // the default) are compared with result.count. With count 30: page 1 gives 1 + 24
                // = 25 entries and 24 < 30, so it continues; page 2 gives 31 entries and 30 >= 30,
                // so load-more stops.
                if (result.backgrounds == null || result.backgrounds.isEmpty()) {
                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                } else {
                    if (mChatBackgroundBeans.size() - 1 >= result.count) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else {
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        mLoadMoreAttacher.start();
                    }
                }

                // The footer switches to its no-more text after every page, whether or not more
                // pages remain.
                mLoadMoreView.noMoreText();

                // Advanced only after a page is consumed. onError leaves it as it is, so the next
                // scroll asks for the same page again.
                mPageNextNo++;
                isLoading = false;
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // An error shows the detail as a toast, clears the loading flag and re-enables
                // load-more so that scrolling can retry.
                ToastUtils.show(getContext(), error.getDetail());

                mLoadMoreView.noMoreText();
                isLoading = false;
                mLoadMoreAttacher.setLoadMoreEnabled(true);
            }
        });
    }

    @Override
    public void finish() {
        // After finishing, the adapter stops receiving callbacks from the shared controller and
        // any pending list request is cancelled, so no listener touches views of a closing screen.
        super.finish();

        DownloadController.getInstance().removeListener(mChatBackgroundsRecyclerAdapter);
        if (mLastController != null) {
            mLastController.cancelController();
            mLastController = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Repeats the removal for the case where the activity is destroyed without going through
        // finish().
        DownloadController.getInstance().removeListener(mChatBackgroundsRecyclerAdapter);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the camera path under the same key that onCreate reads.
        outState.putString("LastCameraPicOutPath", mLastCameraPicOutPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the preview screen are handled here. It returns the chosen file path
        // in the "file" extra, and an empty or missing path is ignored.
        if (requestCode == REQUEST_CODE_PREVIEW_PICTRUE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                String filePath = data.getStringExtra("file");
                if (!TextUtils.isEmpty(filePath)) {
                    onChoiceChatBackground(Uri.fromFile(new File(filePath)));
                }
            }
        }
    }

    @Override
    public void onChoiceImage(Uri photoUri) {
        PreviewChatBackgroundActivity.launchForResult(getActivity(), photoUri.getPath(), REQUEST_CODE_PREVIEW_PICTRUE);
    }

    protected void onChoiceChatBackground(Uri photoUri) {
        // Saves the photo as the common background, posts ChangeChatBackgroundEvent so other
        // screens can refresh, and redraws the grid so the header thumbnail and checkmarks follow
        // the new choice.
        if (photoUri != null) {
            getLoginAccount().getLocalChatStore().saveChatBackgroundComm(getContext(), ChatBackgroundBean.makePhoto(photoUri), false);
            EventBusUtil.getInstance().getCommonEventBus().post(new ChangeChatBackgroundEvent());
            mChatBackgroundsRecyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Header row: a thumbnail of the stored common background, which can be applied to all chats,
     * plus gallery and camera entries.
     */
    private class HeadViewHolder extends RecyclerView.ViewHolder {

        public View chatBgCommLayout;
        public SimpleDraweeView headIcon;
        public View choiceFromPicture;
        public View choiceFromCamera;

        /**
         * Asks for confirmation first. Confirming re-saves the current common background with the
         * flag set to true, matching the dialog's offer to apply it to all chats; cancelling has
         * no callback.
         */
        private OnClickListener mChatBgCommClickListener = new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                getDialogModule().showTwoButtonDialog("将选择的背景图应用到所有聊天场景", "确定", "取消", new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        getLoginAccount().getLocalChatStore().saveChatBackgroundComm(getContext(), getLoginAccount().getLocalChatStore().getChatBackgroundComm(getContext()), true);
                    }
                }, null);
            }
        };

        private OnClickListener mOnPicturesClickListener = new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                // Starts the picker module's gallery flow for a result.
                getPickerModule().launchPickerForResult();
            }
        };

        private OnClickListener mOnCameraClickListener = new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                // A null output file means storage is unavailable, so the camera is not started.
                // The path is stored before the intent is launched so a recreated activity still
                // knows where the photo was written.
                File picOutPath = getPickerModule().makeLastCameraOutputFile();
                if (picOutPath == null) {
                    ToastUtils.show(getContext(), "SD卡不可用，无法调用系统相机");
                    return;
                }
                mLastCameraPicOutPath = picOutPath.getAbsolutePath();
                Intent intent = IntentUtils.photoCapture(mLastCameraPicOutPath);
                // Falls back to a long toast when no app can handle the capture intent.
                if (IntentUtils.isIntentAvailable(getContext(), intent)) {
                    startActivityForResult(intent, PickerModule.REQUEST_CODE_SYSTEM_CAMERA);
                } else {
                    ToastUtils.show(getContext(), "无法调用相机,请尝试用系统自带的相机拍照后,从相册选择", Toast.LENGTH_LONG);
                }
            }
        };

        public HeadViewHolder(View itemView) {
            super(itemView);
            chatBgCommLayout = itemView.findViewById(R.id.chat_bg_comm_layout);
            headIcon = (SimpleDraweeView) itemView.findViewById(R.id.head_icon);
            choiceFromPicture = itemView.findViewById(R.id.pictures);
            choiceFromCamera = itemView.findViewById(R.id.camera);
        }

        public void bindData() {

            // A stored photo background is loaded from its bigImage URI and decoded at 64x64 dp to
            // keep memory low; other backgrounds use the WebP 160 URL of their icon; with nothing
            // stored the thumbnail is cleared.
            ChatBackgroundBean lastChatBackgroundBean = getLoginAccount().getLocalChatStore().getChatBackgroundComm(getContext());
            if (lastChatBackgroundBean != null) {
                if (lastChatBackgroundBean.isPhoto()) {

                    ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(UriUtils.parseUri(lastChatBackgroundBean.bigImage))
                            .setResizeOptions(new ResizeOptions(ScreenUtils.dp2px(getContext(), 64), ScreenUtils.dp2px(getContext(), 64)))
                            .build();
                    DraweeController controller = Fresco.newDraweeControllerBuilder()
                            .setImageRequest(imageRequest)
                            .setOldController(headIcon.getController())
                            .build();
                    headIcon.setController(controller);
                } else {
                    headIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(lastChatBackgroundBean.icon)));
                }
            } else {
                headIcon.setImageURI(null);
            }

            // The same three listener instances are reattached on every bind.
            chatBgCommLayout.setOnClickListener(mChatBgCommClickListener);

            choiceFromPicture.setOnClickListener(mOnPicturesClickListener);

            choiceFromCamera.setOnClickListener(mOnCameraClickListener);
        }
    }

    /**
     * Grid cell for one background. The tap handler reads chatBackgroundBean, which bindData sets,
     * so the holder must be bound before it can be clicked.
     */
    private class ChatBackgroundViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ChatBackgroundBean chatBackgroundBean;

        public SimpleDraweeView icon;
        public ImageView choiceFlag;
        public ImageView downloadProgressIcon;
        public ProgressBar downloadProgress;

        public ChatBackgroundViewHolder(View view) {
            super(view);

            icon = (SimpleDraweeView) view.findViewById(R.id.icon);
            choiceFlag = (ImageView) view.findViewById(R.id.choice_flag);
            downloadProgressIcon = (ImageView) view.findViewById(R.id.download_progress_flag);
            downloadProgress = (ProgressBar) view.findViewById(R.id.download_progress);
        }

        public void bindData(ChatBackgroundBean chatBackgroundBean) {
            this.chatBackgroundBean = chatBackgroundBean;

            if (chatBackgroundBean.isDefault()) {
                // The default background has no image, so the cell is cleared.
                icon.setImageURI(null);
            } else {
                icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(chatBackgroundBean.icon)));
            }

            ChatBackgroundBean lastChoiceChatBackground = getLoginAccount().getLocalChatStore().getChatBackgroundComm(getContext());
            // The cell is checked when its id equals the stored choice, or when nothing is stored
            // and the cell is the default entry.
            if (lastChoiceChatBackground != null && lastChoiceChatBackground.id == chatBackgroundBean.id) {
                choiceFlag.setVisibility(View.VISIBLE);
            } else if (lastChoiceChatBackground == null && chatBackgroundBean.isDefault()) {
                choiceFlag.setVisibility(View.VISIBLE);
            } else {
                choiceFlag.setVisibility(View.GONE);
            }

            // The default entry needs no download, so both progress views are hidden.
            if (chatBackgroundBean.isDefault()) {
                downloadProgress.setVisibility(View.GONE);
                downloadProgressIcon.setVisibility(View.GONE);
            } else {
                // The file path is derived from the bigImage URL, so the same URL always maps to
                // the same file here, in onClick and in the download callbacks.
                File downloadFile = DownloadController.generateDownloadImageSaveFile(chatBackgroundBean.bigImage);
                if (!FileUtils.checkFile(downloadFile)) {
                    // 图片未存在
                    itemView.setOnClickListener(this);
                    // No file yet: the cell shows the download icon, an empty bar, and can be
                    // tapped to start the download.
                    downloadProgress.setVisibility(View.VISIBLE);
                    downloadProgressIcon.setVisibility(View.VISIBLE);
                    // 最大值为0时不显示进度
                    downloadProgress.setMax(0);
                    downloadProgress.setProgress(0);
                } else {

                    // 图片已存在
                    BaseDownloadTask runningDownloadTask = DownloadController.getInstance().getRunningDownloadTask(chatBackgroundBean.bigImage);
                    // A running task disables taps on this cell and shows its current progress.
                    if (runningDownloadTask != null) {
                        itemView.setOnClickListener(null);
                        downloadProgressIcon.setVisibility(View.GONE);
                        downloadProgress.setMax(100);
                        int total = runningDownloadTask.getSmallFileTotalBytes();
                        int soFar = runningDownloadTask.getSmallFileSoFarBytes();
                        // Zero bytes in either value gives 0%, which avoids dividing by zero. For
                        // example, 512 of 2048 bytes gives 512 / 2048 * 100 = 25.
                        if (total == 0 || soFar == 0) {
                            downloadProgress.setProgress(0);
                        } else {
                            int progress = (int) (Float.valueOf(soFar) / Float.valueOf(total) * 100);
                            downloadProgress.setProgress(progress);
                        }
                    } else {

                        // Same id as onClick computes from the URL and file path, so both read the
                        // same stored byte counts from the downloader.
                        int id = FileDownloadUtils.generateId(chatBackgroundBean.bigImage, downloadFile.getAbsolutePath());
                        // 图片存在，但是任务不存在
                        long soFarBytes = FileDownloader.getImpl().getSoFar(id);
                        // A total above zero that equals the bytes so far marks a finished
                        // download, and every progress view is hidden. Anything else counts as
                        // partial: the bar shows the stored percentage and a tap resumes the
                        // download.
                        long totalBytes = FileDownloader.getImpl().getTotal(id);
                        // 已经下载完毕
                        if (totalBytes > 0 && soFarBytes == totalBytes) {
                            // 下载完成
                            itemView.setOnClickListener(this);
                            downloadProgress.setVisibility(View.GONE);
                            downloadProgressIcon.setVisibility(View.GONE);
                        } else {
                            // 未下载完
                            itemView.setOnClickListener(this);
                            downloadProgressIcon.setVisibility(View.GONE);
                            downloadProgress.setMax(100);
                            if (totalBytes == 0 || soFarBytes == 0) {
                                downloadProgress.setProgress(0);
                            } else {
                                int progress = (int) (Float.valueOf(soFarBytes) / Float.valueOf(totalBytes) * 100);
                                downloadProgress.setProgress(progress);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {

            // The default entry is saved and announced at once, without any network check.
            if (chatBackgroundBean.isDefault()) {

                getLoginAccount().getLocalChatStore().saveChatBackgroundComm(getContext(), chatBackgroundBean, false);
                EventBusUtil.getInstance().getCommonEventBus().post(new ChangeChatBackgroundEvent());
                mChatBackgroundsRecyclerAdapter.notifyDataSetChanged();
            } else {

                // Non-default entries need a network connection, even when their file is already
                // complete.
                if (!NetworkUtils.isNetworkAvailable(getContext())) {
                    ToastUtils.show(getContext(), "网络不可用,请开启网络");
                } else {
                    // The entry is saved as the choice before its download finishes. If that
                    // download fails, error() puts the default back.
                    getLoginAccount().getLocalChatStore().saveChatBackgroundComm(getContext(), chatBackgroundBean, false);
                    File downloadFile = DownloadController.generateDownloadImageSaveFile(chatBackgroundBean.bigImage);
                    if (!FileUtils.checkFile(downloadFile)) {
                        // The download is tagged with a DownloadCommonChatBackgroundEvent; the
                        // adapter's callbacks act only on tasks with this tag.
                        DownloadController.getInstance().download(chatBackgroundBean.bigImage, downloadFile, new DownloadCommonChatBackgroundEvent(chatBackgroundBean));
                        mChatBackgroundsRecyclerAdapter.notifyDataSetChanged();
                    } else {
                        BaseDownloadTask runningDownloadTask = DownloadController.getInstance().getRunningDownloadTask(chatBackgroundBean.bigImage);
                        // While a task for this URL is running, a tap only saves the choice; it
                        // neither announces it nor starts a second download.
                        if (runningDownloadTask == null) {
                            int id = FileDownloadUtils.generateId(chatBackgroundBean.bigImage, downloadFile.getAbsolutePath());
                            long soFarBytes = FileDownloader.getImpl().getSoFar(id);
                            long totalBytes = FileDownloader.getImpl().getTotal(id);
                            // 图片存在，但是任务不存在
                            // 已经下载完毕
                            if (totalBytes > 0 && soFarBytes == totalBytes) {
                                // The file is complete, so only the change is announced; the
                                // choice was already saved above.
                                EventBusUtil.getInstance().getCommonEventBus().post(new ChangeChatBackgroundEvent());
                                mChatBackgroundsRecyclerAdapter.notifyDataSetChanged();
                            } else {
                                DownloadController.getInstance().download(chatBackgroundBean.bigImage, downloadFile, new DownloadCommonChatBackgroundEvent(chatBackgroundBean));
                                mChatBackgroundsRecyclerAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Wraps the activity's single LoadMoreView, so the footer always shows that same view
     * instance.
     */
    private class FootViewHolder extends RecyclerView.ViewHolder {
        public FootViewHolder(View itemView) {
            super(itemView);
        }
    }

    private class ChatBackgroundsRecyclerAdapter extends HeaderRecyclerViewAdapter<RecyclerView.ViewHolder, Object, ChatBackgroundBean, Object>
            implements DownloadController.DownloadListener {

        /**
         * Copies the list, so later changes to mChatBackgroundBeans reach the adapter only on the
         * next setData call. A null list is passed through unchanged, and notifyDataSetChanged
         * runs only once the adapter is attached.
         */
        public void setData(List<ChatBackgroundBean> chatBackgroundBeans) {
            if (chatBackgroundBeans != null) {
                chatBackgroundBeans = new LinkedList<ChatBackgroundBean>(chatBackgroundBeans);
            }
            setItems(chatBackgroundBeans);
            if (mRecyclerView.getAdapter() != null) {
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        @Override
        protected RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
            // The header layout is inflated without a parent.
            return new HeadViewHolder(mLayoutInflater.inflate(R.layout.choice_chat_background_head_comm, null));
        }

        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_background_list_item, parent, false);
            ChatBackgroundViewHolder chatBackgroundViewHolder = new ChatBackgroundViewHolder(convertView);
            // An aspect ratio of 1 keeps every grid cell square.
            chatBackgroundViewHolder.icon.setAspectRatio(1f);
            return chatBackgroundViewHolder;
        }

        @Override
        protected RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) {
            // The footer spans the full row width, with its height taken from the content.
            mLoadMoreView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new FootViewHolder(mLoadMoreView);
        }

        @Override
        protected void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int section) {
            HeadViewHolder headViewHolder = (HeadViewHolder) holder;
            headViewHolder.bindData();
        }

        @Override
        protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            ChatBackgroundViewHolder chatBackgroundViewHolder = (ChatBackgroundViewHolder) holder;
            chatBackgroundViewHolder.bindData(getItem(position));
        }

        @Override
        protected void onBindFooterViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        /**
         * Acts only on tagged chat-background tasks. It walks the attached children, maps each
         * child to a position by its offset from the first visible item, and resets the bar of the
         * matching cell to 0 of 100.
         */
        public void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            if (task.getTag() != null && task.getTag() instanceof DownloadCommonChatBackgroundEvent) {
                int firstChildPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                    int childAdapterPosition = firstChildPosition + i;
                    if (mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i)) instanceof ChatBackgroundViewHolder) {
                        ChatBackgroundBean chatBackgroundBean = getItem(childAdapterPosition);
                        if (task.getUrl().equals(chatBackgroundBean.bigImage)) {
                            ChatBackgroundViewHolder chatBackgroundViewHolder = (ChatBackgroundViewHolder) mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
                            chatBackgroundViewHolder.downloadProgress.setMax(100);
                            chatBackgroundViewHolder.downloadProgress.setProgress(0);
                            chatBackgroundViewHolder.downloadProgress.setVisibility(View.VISIBLE);
                            chatBackgroundViewHolder.downloadProgressIcon.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        public void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {

        }

        /**
         * Updates only the visible cell whose bigImage matches the task URL and leaves all others
         * untouched. For example, 300 of 1200 bytes gives 25.
         */
        public void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
            if (task.getTag() != null && task.getTag() instanceof DownloadCommonChatBackgroundEvent) {
                int firstChildPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                    int childAdapterPosition = firstChildPosition + i;
                    if (mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i)) instanceof ChatBackgroundViewHolder) {
                        ChatBackgroundBean chatBackgroundBean = getItem(childAdapterPosition);
                        if (chatBackgroundBean != null && task.getUrl().equals(chatBackgroundBean.bigImage)) {
                            ChatBackgroundViewHolder chatBackgroundViewHolder = (ChatBackgroundViewHolder) mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
                            chatBackgroundViewHolder.downloadProgress.setMax(100);
                            if (totalBytes == 0 || soFarBytes == 0) {
                                chatBackgroundViewHolder.downloadProgress.setProgress(0);
                            } else {
                                int progress = (int) (Float.valueOf(soFarBytes) / Float.valueOf(totalBytes) * 100);
                                chatBackgroundViewHolder.downloadProgress.setProgress(progress);
                            }
                            chatBackgroundViewHolder.downloadProgressIcon.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        /**
         * The block-complete callback changes nothing; completion is handled in completed().
         */
        public void blockComplete(BaseDownloadTask task) {
        }

        public void completed(BaseDownloadTask task) {
            // Rebinds every cell, so the finished cell reaches its final state through bindData.
            if (task.getTag() != null && task.getTag() instanceof DownloadCommonChatBackgroundEvent) {
                notifyDataSetChanged();
            }
        }

        public void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        public void error(BaseDownloadTask task, Throwable e) {
            // Puts matching visible cells back to their not-downloaded look. If the failed URL
            // belongs to the stored choice, the default background is saved instead and the grid
            // is redrawn.
            if (task.getTag() != null && task.getTag() instanceof DownloadCommonChatBackgroundEvent) {
                int firstChildPosition = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                    int childAdapterPosition = firstChildPosition + i;
                    if (mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i)) instanceof ChatBackgroundViewHolder) {
                        ChatBackgroundBean chatBackgroundBean = getItem(childAdapterPosition);
                        if (task.getUrl().equals(chatBackgroundBean.bigImage)) {
                            ChatBackgroundViewHolder chatBackgroundViewHolder = (ChatBackgroundViewHolder) mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
                            chatBackgroundViewHolder.downloadProgress.setMax(0);
                            chatBackgroundViewHolder.downloadProgress.setProgress(0);
                            chatBackgroundViewHolder.downloadProgress.setVisibility(View.VISIBLE);
                            chatBackgroundViewHolder.downloadProgressIcon.setVisibility(View.VISIBLE);
                        }
                    }
                }
                ChatBackgroundBean lastChoiceChatBackgroundBean = getLoginAccount().getLocalChatStore().getChatBackgroundComm(getContext());
                if (lastChoiceChatBackgroundBean != null && task.getUrl().equals(lastChoiceChatBackgroundBean.bigImage)) {
                    getLoginAccount().getLocalChatStore().saveChatBackgroundComm(getContext(), ChatBackgroundBean.makeDefault(), false);
                    mChatBackgroundsRecyclerAdapter.notifyDataSetChanged();
                }
            }
        }

        public void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {

        }

        public void warn(BaseDownloadTask task) {
        }
    }
}
