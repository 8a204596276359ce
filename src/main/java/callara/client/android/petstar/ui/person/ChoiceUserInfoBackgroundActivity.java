/*
 * Lets the user pick a cover image for either the profile (TYPE_USER) or the index (TYPE_INDEX),
 * from paged server backgrounds, a built-in default entry, or a photo that is cropped, previewed
 * and uploaded. onPostCreate reads the "type" and "cover" extras, registers the adapter for
 * download callbacks and loads page one; Mugen then calls loadMoreData as the grid is scrolled.
 * Tapping a server image writes it to the login Account, tells the server and starts a download,
 * and the adapter's completed callback closes the screen once that URL finishes.
 * mLastChoiceBackground is shared by binding, tapping and download completion to mark and
 * recognise the chosen image.
 */
package callara.client.android.petstar.ui.person;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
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

import com.facebook.drawee.view.SimpleDraweeView;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import callara.client.android.FrescoUtils;
import callara.client.android.library.account.Account;
import callara.client.android.library.bean.ChatBackgroundBean;
import callara.client.android.library.controller.DownloadController;
import callara.client.android.library.controller.UploadController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.DownloadIndexBackgroundEvent;
import callara.client.android.library.events.DownloadUserInfoBackgroundEvent;
import callara.client.android.library.events.person.CoverUpdateEvent;
import callara.client.android.library.http.bean.GetChatBackGroundListBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.message.PreviewPhotoChatBackgroundActivity;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.photo.PhotoCropActivity;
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
import callara.client.android.utils.UriUtils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.FileUtils;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class ChoiceUserInfoBackgroundActivity extends PetstarActivity {

    /**
     * The two type values decide which Account field is written (setCover for TYPE_USER,
     * setIndexCover for TYPE_INDEX) and which download event is sent, and they are passed
     * unchanged to the server calls and to CoverUpdateEvent.
     */
    public static final int TYPE_USER = 1;
    public static final int TYPE_INDEX = 2;

    private LayoutInflater mLayoutInflater;
    private TitleBar mTitleBar;
    private RecyclerView mRecyclerView;
    private ChatBackgroundsRecyclerAdapter mChatBackgroundsRecyclerAdapter;
    /**
     * Owned by the activity: after page one arrives it holds the default entry first, then server
     * entries in page order. The adapter only ever sees a copy made in setData, so edits here
     * appear on screen only after setData is called again.
     */
    private final LinkedList<ChatBackgroundBean> mChatBackgroundBeans = new LinkedList<ChatBackgroundBean>();
    private LoadMoreView mLoadMoreView;
    private BaseAttacher mLoadMoreAttacher;
    /**
     * True from a request's onStart until its onNext or onError; Mugen reads it through
     * isLoading() so a second page is not requested while one is in flight.
     */
    private boolean isLoading;
    /**
     * One-based number of the page the next request asks for. initData resets it to 1 and only a
     * successful onNext advances it; while it is 1 or less, a result replaces the list instead of
     * extending it.
     */
    private long mPageNextNo = 1;
    /**
     * 24 entries fill exactly 8 rows of the 3-column grid.
     */
    private final int mPageSize = 24;
    /**
     * The cover currently chosen: the "cover" extra, then a tapped bigImage or an upload result.
     * It is kept non-null, and the empty value means the default entry is the one shown as
     * selected.
     */
    private String mLastChoiceBackground;
    /**
     * Output file of the camera capture, saved in onSaveInstanceState and restored in onCreate so
     * it survives the activity being recreated while the camera app is in front.
     */
    private String mLastCameraPicOutPath;
    private int mType;

    /**
     * Crop result leads to the preview screen, whose result (the code below) leads to the upload.
     */
    public static final int REQUEST_CODE_CROP_IMAGE = 0xfb11;
    public static final int REQUEST_CODE_PREVIEW_CAMERA_PICTRUE = 0xfb07;

    /**
     * Does nothing for a null activity. The new cover reaches the rest of the app through the
     * updated Account and the posted CoverUpdateEvent rather than through an activity result.
     */
    public static void launchForResult(Activity activity, int type, String cover) {
        if (activity != null) {
            Intent intent = new Intent(activity, ChoiceUserInfoBackgroundActivity.class);
            intent.putExtra("type", type);
            intent.putExtra("cover", cover);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before the layout is built so a camera capture started before recreation still
        // knows its file.
        if (savedInstanceState != null) {
            mLastCameraPicOutPath = savedInstanceState.getString("LastCameraPicOutPath");
        }
        setContentView(R.layout.activity_choice_chat_background);

        initTitleBar();

        mLayoutInflater = LayoutInflater.from(this);
        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);
        mRecyclerView = (RecyclerView) findViewById(R.id.background_grid_recycler_view);
        // Spacing of the margin_10 dimension for 3 columns, the same column count as the layout
        // manager below, with the header taken into account.
        mRecyclerView.addItemDecoration(new GridItemDecorationWidthHead(getResources().getDimensionPixelSize(R.dimen.margin_10), 3, true));
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mChatBackgroundsRecyclerAdapter = new ChatBackgroundsRecyclerAdapter();
        // Attached to the manager before any adapter is set, so span sizes are in place from the
        // first layout.
        HeaderSpanSizeLookup headerSpanSizeLookup = new HeaderSpanSizeLookup(mChatBackgroundsRecyclerAdapter, gridLayoutManager);
        gridLayoutManager.setSpanSizeLookup(headerSpanSizeLookup);

        // The attacher calls onLoadMore when scrolling nears the end and skips it while
        // isLoading() reports true.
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
        // The offset is 22 on Wi-Fi and 13 otherwise, chosen once here, so a later change of
        // network does not alter it.
        mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 22 : 13);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();
        // A missing extra falls back to TYPE_USER.
        mType = getIntent().getIntExtra("type", TYPE_USER);
        mLastChoiceBackground = getIntent().getStringExtra("cover");
        // A null cover becomes empty so bindData marks the default entry as selected and equals()
        // never runs on null.
        if (mLastChoiceBackground == null) {
            mLastChoiceBackground = "";
        }

        // The adapter receives download callbacks for as long as this screen lives. It is removed
        // in finish() and onDestroy().
        DownloadController.getInstance().addListener(mChatBackgroundsRecyclerAdapter);

        // Placeholder objects: having a header and a footer makes the adapter create the picker
        // row (HeadViewHolder) and the LoadMoreView row around the items.
        mChatBackgroundsRecyclerAdapter.setHeader(new Object());
        mChatBackgroundsRecyclerAdapter.setData(mChatBackgroundBeans);
        mChatBackgroundsRecyclerAdapter.setFooter(new Object());
        // setData above ran before the adapter was attached, so it skipped notifyDataSetChanged;
        // attaching here makes the first layout read the items.
        mRecyclerView.setAdapter(mChatBackgroundsRecyclerAdapter);
        // Loading starts only after the adapter is attached, so every callback can refresh the
        // grid.
        initData();
    }

    @Override
    protected void onDestroy() {
        // Also removed in finish(); whichever runs first detaches the adapter, so download
        // callbacks stop reaching this screen's views.
        DownloadController.getInstance().removeListener(mChatBackgroundsRecyclerAdapter);
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Detached right after closing so downloads that keep running after the screen closes no
        // longer update its cells.
        DownloadController.getInstance().removeListener(mChatBackgroundsRecyclerAdapter);
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("更换背景图片");
        mTitleBar.setRightViewIsGone();

        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    /**
     * Restarts paging at page one and allows a cached page to be shown before the network result.
     */
    public void initData() {
        mPageNextNo = 1;
        loadData(true);
    }

    /**
     * Later pages skip the cache and use only the network result.
     */
    private void loadMoreData() {
        loadData(false);
    }

    /**
     * Asks UserController for page mPageNextNo of type mType. Callbacks run as onStart, then
     * possibly a cached result, then onNext or onError; each reads mPageNextNo when it runs, so
     * the page number must not change in between.
     */
    private void loadData(boolean needCache) {
        UserController.getInstance().userBackgroundList(getLoginAccount(), mType, (int) mPageNextNo, mPageSize, needCache, new Listener<GetChatBackGroundListBean>() {

            @Override
            public void onStart(Controller controller) {
                isLoading = true;
                // The spinner footer appears only for pages after the first; page one loads with
                // the footer hidden.
                if (mPageNextNo > 1) {
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                } else {
                    mLoadMoreView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCacheComplete(Controller controller, GetChatBackGroundListBean result, Object... plus) {
                // A cached page one rebuilds the list as the default entry plus the cached
                // backgrounds. onNext for page one clears the list again, so the network result
                // replaces the cached entries instead of being appended to them.
                if (mPageNextNo <= 1) {
                    mChatBackgroundBeans.clear();
                    mChatBackgroundBeans.add(ChatBackgroundBean.makeDefault(FrescoUtils.getUriFromRes(R.drawable.user_cover_default).toString()));
                }
                // With an empty cached page the list holds only the default entry, and the adapter
                // keeps its earlier copy until onNext calls setData.
                if (result.backgrounds == null || result.backgrounds.isEmpty()) {
                } else {
                    mChatBackgroundBeans.addAll(result.backgrounds);
                    mChatBackgroundsRecyclerAdapter.setData(mChatBackgroundBeans);
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
            }

            @Override
            public void onNext(Controller controller, GetChatBackGroundListBean result, Object... plus) {
                // Same rebuild as for the cached page, so page one from the network always begins
                // with exactly one default entry.
                if (mPageNextNo <= 1) {
                    mChatBackgroundBeans.clear();
                    mChatBackgroundBeans.add(ChatBackgroundBean.makeDefault(FrescoUtils.getUriFromRes(R.drawable.user_cover_default).toString()));
                }
                if (result.backgrounds == null || result.backgrounds.isEmpty()) {
                } else {
                    mChatBackgroundBeans.addAll(result.backgrounds);
                }
                // Runs for every page, including an empty one, so the default entry shows even
                // when the server has no backgrounds.
                mChatBackgroundsRecyclerAdapter.setData(mChatBackgroundBeans);
                // An empty page means the server has nothing further, so scrolling no longer asks
                // for more.
                if (result.backgrounds == null || result.backgrounds.isEmpty()) {
                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                } else {
                    // The list always holds the default entry as well, which is not one of
                    // result.count. With count 25 and pages of 24, page one gives 24 server
                    // entries, which is below 25, so loading stays on. Page two gives 25, which
                    // is at least 25, so loading stops.
                    if (mChatBackgroundBeans.size() - 1 >= result.count) {
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else {
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        mLoadMoreAttacher.start();
                    }
                }
                // Each finished page leaves the footer at noMoreText; the next page's onStart
                // switches it back to loadMoreText.
                mLoadMoreView.noMoreText();
                // Advanced only here, so a failed request leaves the number unchanged and the next
                // attempt asks for the same page.
                ++mPageNextNo;
                isLoading = false;
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                ToastUtils.show(getContext(), e.getDetail());
                mLoadMoreView.noMoreText();
                isLoading = false;
                // Re-enabling lets Mugen try the same page again on the next scroll near the end.
                mLoadMoreAttacher.setLoadMoreEnabled(true);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written before super so the value is part of the saved state bundle.
        outState.putString("LastCameraPicOutPath", mLastCameraPicOutPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The preview screen returns the final image path in the "file" extra; an empty or missing
        // path ends the flow without uploading.
        if (requestCode == REQUEST_CODE_PREVIEW_CAMERA_PICTRUE && resultCode == Activity.RESULT_OK && data != null) {
            String filePath = data.getStringExtra("file");
            if (!TextUtils.isEmpty(filePath)) {
                onChoiceChatBackground(Uri.fromFile(new File(filePath)));
            }
        } else if (requestCode == REQUEST_CODE_CROP_IMAGE && resultCode == Activity.RESULT_OK && data != null) {
            // The cropped image comes back as a Uri; its path goes to the preview screen, which
            // answers with REQUEST_CODE_PREVIEW_CAMERA_PICTRUE.
            Uri uri = data.getData();
            if (uri != null) {
                PreviewPhotoChatBackgroundActivity.launchForResult(getActivity(), uri.getPath(), REQUEST_CODE_PREVIEW_CAMERA_PICTRUE);
            }
        }
    }

    @Override
    public void onChoiceImage(Uri photoUri) {
        PhotoCropActivity.launchForResult(getActivity(), photoUri, REQUEST_CODE_CROP_IMAGE);
    }

    /**
     * Uploads the local file with a modal progress dialog. On success the returned string becomes
     * the new cover; the steps then run in order: cache copy, Account update, CoverUpdateEvent,
     * server update, closing the dialog, closing the screen. A null Uri does nothing.
     */
    protected void onChoiceChatBackground(final Uri photoUri) {
        if (photoUri != null) {
            UploadController.getInstance().uploadFile(getLoginAccount(), 1, photoUri.getPath(), new Listener<String>() {
                @Override
                public void onStart(Controller controller) {
                    getDialogModule().showProgressDialog("上传中，请稍候...", false);
                }

                @Override
                public void onNext(Controller controller, String result, Object... plus) {
                    try {
                        // Puts the local image into the download cache file derived from the local
                        // Uri string; a failed copy is only logged and the cover is still saved.
                        FileUtils.copyFile(new File(photoUri.getPath()), DownloadController.generateDownloadImageSaveFile(photoUri.toString()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    mLastChoiceBackground = result;

                    if (mType == TYPE_INDEX) {
                        Account account = getLoginAccount();
                        account.setIndexCover(mLastChoiceBackground);
                        account.updateToLoginAccount();
                    } else

                        if (mType == TYPE_USER) {
                            Account account = getLoginAccount();
                            account.setCover(mLastChoiceBackground);
                            account.updateToLoginAccount();
                        }

                    EventBusUtil.getInstance().getCommonEventBus().post(new CoverUpdateEvent(mType, mLastChoiceBackground));

                    // The id is -1 because an uploaded image is not one of the listed server
                    // backgrounds; the null listener means the outcome of this call is not handled
                    // here.
                    UserController.getInstance().backgroundUpdate(getLoginAccount(), mType, -1, result, null);
                    getDialogModule().dismissDialog();
                    finish();
                }

                @Override
                public void onError(Controller controller, ClientException e) {
                    ToastUtils.show(ChoiceUserInfoBackgroundActivity.this, e.getDetail());
                    // On failure the dialog closes and the screen stays open so the user can
                    // choose again.
                    getDialogModule().dismissDialog();
                }
            });
        }
    }

    /**
     * Header row with the gallery and camera buttons. Its two listeners are created once per
     * holder and attached again on every bind.
     */
    private class HeadViewHolder extends RecyclerView.ViewHolder {

        public View choiceFromPicture;
        public View choiceFromCamera;

        public HeadViewHolder(View itemView) {
            super(itemView);

            choiceFromPicture = itemView.findViewById(R.id.pictures);
            choiceFromCamera = itemView.findViewById(R.id.camera);
        }

        public void bindData() {
            choiceFromPicture.setOnClickListener(mOnPicturesClickListener);
            choiceFromCamera.setOnClickListener(mOnCameraClickListener);
        }

        private OnClickListener mOnPicturesClickListener = new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                // Opens the gallery through the base activity's picker module.
                getPickerModule().launchPickerForResult();
            }
        };

        private OnClickListener mOnCameraClickListener = new OnClickListener() {

            @Override
            public void onClickNotFast(View v) {
                File picOutPath = getPickerModule().makeLastCameraOutputFile();
                // A null output file means no storage for the capture is available, so a toast is
                // shown and the camera is not opened.
                if (picOutPath == null) {
                    ToastUtils.show(getContext(), "SD卡不可用，无法调用系统相机");
                } else {
                    // Stored before the camera starts so onSaveInstanceState can keep it if the
                    // activity is recreated.
                    mLastCameraPicOutPath = picOutPath.getAbsolutePath();
                    Intent intent = IntentUtils.photoCapture(mLastCameraPicOutPath);
                    // Checks that some app can handle the capture intent before starting it;
                    // otherwise a long toast is shown instead.
                    if (IntentUtils.isIntentAvailable(getContext(), intent)) {
                        startActivityForResult(intent, 64004);
                    } else {
                        ToastUtils.show(getContext(), "无法调用相机,请尝试用系统自带的相机拍照后,从相册选择", Toast.LENGTH_LONG);
                    }
                }
            }
        };
    }

    /**
     * Wraps the single shared mLoadMoreView, which onCreateFooterViewHolder hands in.
     */
    private class FootViewHolder extends RecyclerView.ViewHolder {

        public FootViewHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * One grid cell. It keeps the bean it was last bound to so onClick acts on the entry the cell
     * currently shows, since cells are reused while scrolling.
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

        /**
         * Sets three things from the bean: the thumbnail, the selected flag and the download
         * state. The download state comes from the cache file for bigImage, a running task and
         * FileDownloader's stored byte counts, checked in that order.
         */
        public void bindData(ChatBackgroundBean chatBackgroundBean) {
            this.chatBackgroundBean = chatBackgroundBean;

            // The default entry's icon is already a local resource Uri and is used as is; server
            // icons go through ImageDisplayer.getWebP160PicUrl first.
            if (chatBackgroundBean.isDefault()) {
                icon.setImageURI(UriUtils.parseUri(chatBackgroundBean.icon));
            } else {
                icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(chatBackgroundBean.icon)));
            }
            // Selected when no cover is chosen and this is the default entry, or when the chosen
            // cover equals this bigImage. With an empty choice only the default cell is flagged.
            if (TextUtils.isEmpty(mLastChoiceBackground) && chatBackgroundBean.isDefault()) {
                choiceFlag.setVisibility(View.VISIBLE);
            } else {
                if (mLastChoiceBackground != null && mLastChoiceBackground.equals(chatBackgroundBean.bigImage)) {
                    choiceFlag.setVisibility(View.VISIBLE);
                } else {
                    choiceFlag.setVisibility(View.GONE);
                }
            }
            if (chatBackgroundBean.isDefault()) {
                itemView.setOnClickListener(this);
                downloadProgress.setVisibility(View.GONE);
                downloadProgressIcon.setVisibility(View.GONE);
            } else {
                File downloadFile = DownloadController.generateDownloadImageSaveFile(chatBackgroundBean.bigImage);
                // No usable cache file yet: the cell shows the download icon and an empty bar (max
                // 0) and stays tappable so a tap starts the download.
                if (!callara.client.android.utils.java.FileUtils.checkFile(downloadFile)) {
                    itemView.setOnClickListener(this);
                    downloadProgress.setVisibility(View.VISIBLE);
                    downloadProgressIcon.setVisibility(View.VISIBLE);
                    downloadProgress.setMax(0);
                    downloadProgress.setProgress(0);
                } else {
                    BaseDownloadTask task = DownloadController.getInstance().getRunningDownloadTask(chatBackgroundBean.bigImage);
                    // A download for this URL is running: taps are disabled and the bar shows a
                    // percentage. For example 300 of 1200 bytes gives 300 / 1200 * 100 = 25.
                    if (task != null) {
                        itemView.setOnClickListener(null);
                        downloadProgressIcon.setVisibility(View.GONE);
                        downloadProgress.setVisibility(View.VISIBLE);
                        downloadProgress.setMax(100);
                        int totalBytes = task.getSmallFileTotalBytes();
                        int soFarBytes = task.getSmallFileSoFarBytes();
                        // The zero check avoids dividing by a zero total, which would not give a
                        // usable percentage.
                        if (0 == totalBytes || 0 == soFarBytes) {
                            downloadProgress.setProgress(0);
                        } else {
                            int progress = (int) (Float.valueOf(soFarBytes) / Float.valueOf(totalBytes) * 100);
                            downloadProgress.setProgress(progress);
                        }
                    } else {
                        // With no running task, FileDownloader's stored counts are looked up by
                        // the id built from URL and file path. The file counts as finished only
                        // when total is above 0 and equals the bytes so far; otherwise the cell
                        // shows partial progress and a tap resumes the download.
                        int downloadId = FileDownloadUtils.generateId(chatBackgroundBean.bigImage, downloadFile.getAbsolutePath());
                        long soFarBytes = FileDownloader.getImpl().getSoFar(downloadId);
                        long totalBytes = FileDownloader.getImpl().getTotal(downloadId);
                        if (totalBytes > 0 && soFarBytes == totalBytes) {
                            itemView.setOnClickListener(this);
                            downloadProgress.setVisibility(View.GONE);
                            downloadProgressIcon.setVisibility(View.GONE);
                        } else {
                            itemView.setOnClickListener(this);
                            downloadProgressIcon.setVisibility(View.VISIBLE);
                            downloadProgress.setVisibility(View.VISIBLE);
                            downloadProgress.setMax(100);
                            if (0 == totalBytes || 0 == soFarBytes) {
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
            // The default entry needs no download: it saves, posts CoverUpdateEvent, tells the
            // server and closes at once.
            if (chatBackgroundBean.isDefault()) {
                if (mType == TYPE_INDEX) {
                    Account account = getLoginAccount();
                    account.setIndexCover(chatBackgroundBean.bigImage);
                    account.updateToLoginAccount();
                } else

                    if (mType == TYPE_USER) {
                        Account account = getLoginAccount();
                        account.setCover(chatBackgroundBean.bigImage);
                        account.updateToLoginAccount();
                    }

                EventBusUtil.getInstance().getCommonEventBus().post(new CoverUpdateEvent(mType, chatBackgroundBean.bigImage));

                UserController.getInstance().backgroundUpdate(getLoginAccount(), mType, chatBackgroundBean.id, chatBackgroundBean.bigImage, null);

                finish();
            } else {
                // A server entry may need downloading, so the tap is refused with a toast while
                // there is no network.
                if (!NetworkUtils.isNetworkAvailable(getContext())) {
                    ToastUtils.show(getContext(), "网络不可用,请开启网络");
                } else {
                    // Recorded before the download starts so the adapter's completed callback can
                    // match this URL and close the screen.
                    mLastChoiceBackground = chatBackgroundBean.bigImage;
                    if (mType == TYPE_INDEX) {
                        Account account = getLoginAccount();
                        account.setIndexCover(mLastChoiceBackground);
                        account.updateToLoginAccount();
                    } else

                        if (mType == TYPE_USER) {
                            Account account = getLoginAccount();
                            account.setCover(mLastChoiceBackground);
                            account.updateToLoginAccount();
                        }

                    // The server is told of the choice before the image is on the device.
                    UserController.getInstance().backgroundUpdate(getLoginAccount(), mType, chatBackgroundBean.id, chatBackgroundBean.bigImage, null);

                    File downloadFile = DownloadController.generateDownloadImageSaveFile(chatBackgroundBean.bigImage);
                    // Not cached yet: a download starts with the event that matches the type, and
                    // the full refresh makes the tapped cell and the selected flags redraw.
                    if (!callara.client.android.utils.java.FileUtils.checkFile(downloadFile)) {
                        if (mType == TYPE_INDEX) {
                            DownloadController.getInstance().download(chatBackgroundBean.bigImage, downloadFile, new DownloadIndexBackgroundEvent(chatBackgroundBean));
                        } else

                            if (mType == TYPE_USER) {
                                DownloadController.getInstance().download(chatBackgroundBean.bigImage, downloadFile, new DownloadUserInfoBackgroundEvent(chatBackgroundBean));
                            }

                        mChatBackgroundsRecyclerAdapter.notifyDataSetChanged();
                    } else {
                        // If a download for this URL is already running, nothing more happens
                        // here; its completion closes the screen because mLastChoiceBackground now
                        // matches.
                        BaseDownloadTask task = DownloadController.getInstance().getRunningDownloadTask(chatBackgroundBean.bigImage);
                        if (task == null) {
                            int downloadId = FileDownloadUtils.generateId(chatBackgroundBean.bigImage, downloadFile.getAbsolutePath());
                            long soFarBytes = FileDownloader.getImpl().getSoFar(downloadId);
                            long totalBytes = FileDownloader.getImpl().getTotal(downloadId);
                            // Already fully downloaded: the event is posted and the screen closes
                            // without downloading again. The Account and server were already
                            // updated above.
                            if (totalBytes > 0 && soFarBytes == totalBytes) {
                                EventBusUtil.getInstance().getCommonEventBus().post(new CoverUpdateEvent(mType, chatBackgroundBean.bigImage));
                                finish();
                            } else {
                                // Partly downloaded with no running task: the download is started
                                // again and the cell redrawn.
                                if (mType == TYPE_INDEX) {
                                    DownloadController.getInstance().download(chatBackgroundBean.bigImage, downloadFile, new DownloadIndexBackgroundEvent(chatBackgroundBean));
                                } else

                                    if (mType == TYPE_USER) {
                                        DownloadController.getInstance().download(chatBackgroundBean.bigImage, downloadFile, new DownloadUserInfoBackgroundEvent(chatBackgroundBean));
                                    }

                                mChatBackgroundsRecyclerAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Lays out one header, the copied items and one footer, and also listens to
     * DownloadController. It hears every download it reports, so each callback below finds the
     * visible cell whose bigImage equals the task URL.
     */
    private class ChatBackgroundsRecyclerAdapter extends HeaderRecyclerViewAdapter<RecyclerView.ViewHolder, Object, ChatBackgroundBean, Object> implements DownloadController.DownloadListener {

        /**
         * Copies the list so later edits to mChatBackgroundBeans do not change what the adapter
         * shows until the next setData; a null list is passed through unchanged.
         */
        public void setData(List<ChatBackgroundBean> chatBackgroundBeans) {
            if (chatBackgroundBeans != null) {
                chatBackgroundBeans = new LinkedList<ChatBackgroundBean>(chatBackgroundBeans);
            }
            setItems(chatBackgroundBeans);
            // Before the adapter is attached there is nothing to notify; onPostCreate relies on
            // this when it calls setData before setAdapter.
            if (mRecyclerView.getAdapter() != null) {
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        @Override
        protected RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup, int i) {
            // Inflated with a null parent, so the header root's layout parameters from XML are not
            // applied.
            return new HeadViewHolder(mLayoutInflater.inflate(R.layout.choice_user_background_head, null));
        }

        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup viewGroup, int i) {
            // Inflated against the parent without attaching, so the item's XML layout parameters
            // apply; the 1.0 aspect ratio makes each thumbnail square.
            View convertView = mLayoutInflater.inflate(R.layout.chat_background_list_item, viewGroup, false);
            ChatBackgroundViewHolder viewHolder = new ChatBackgroundViewHolder(convertView);
            viewHolder.icon.setAspectRatio(1.0f);
            return viewHolder;
        }

        @Override
        protected RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup viewGroup, int i) {
            // The footer is the single LoadMoreView created in onCreate, given full width and
            // wrapped height each time a footer holder is made.
            mLoadMoreView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new FootViewHolder(mLoadMoreView);
        }

        @Override
        protected void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            HeadViewHolder headViewHolder = (HeadViewHolder) viewHolder;
            headViewHolder.bindData();
        }

        @Override
        protected void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            ChatBackgroundViewHolder chatBackgroundViewHolder = (ChatBackgroundViewHolder) viewHolder;
            chatBackgroundViewHolder.bindData(getItem(position));
        }

        @Override
        protected void onBindFooterViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        }

        @Override
        public void pending(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                int position = firstVisiblePosition + i;
                RecyclerView.ViewHolder viewHolder = mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
                if (viewHolder instanceof ChatBackgroundViewHolder) {
                    ChatBackgroundBean chatBackgroundBean = getItem(position);
                    if (baseDownloadTask.getUrl().equals(chatBackgroundBean.bigImage)) {
                        ChatBackgroundViewHolder backgroundViewHolder = (ChatBackgroundViewHolder) mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
                        backgroundViewHolder.downloadProgress.setMax(100);
                        backgroundViewHolder.downloadProgress.setProgress(0);
                        backgroundViewHolder.downloadProgress.setVisibility(View.VISIBLE);
                        backgroundViewHolder.downloadProgressIcon.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Left empty: a cell's look follows only the pending, progress, completed and error
         * callbacks.
         */
        @Override
        public void connected(BaseDownloadTask baseDownloadTask, String etag, boolean isContinue, int soFarBytes, int totalBytes) {

        }

        @Override
        public void progress(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                int position = firstVisiblePosition + i;
                RecyclerView.ViewHolder viewHolder = mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
                if (viewHolder instanceof ChatBackgroundViewHolder) {
                    ChatBackgroundBean chatBackgroundBean = getItem(position);
                    if (baseDownloadTask.getUrl().equals(chatBackgroundBean.bigImage)) {
                        ChatBackgroundViewHolder backgroundViewHolder = (ChatBackgroundViewHolder) mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
                        backgroundViewHolder.downloadProgress.setMax(100);
                        backgroundViewHolder.downloadProgressIcon.setVisibility(View.GONE);
                        if (0 == totalBytes || 0 == soFarBytes) {
                            backgroundViewHolder.downloadProgress.setProgress(0);
                        } else {
                            int progress = (int) (Float.valueOf(soFarBytes) / Float.valueOf(totalBytes) * 100);
                            backgroundViewHolder.downloadProgress.setProgress(progress);
                        }
                    }
                }
            }
        }

        @Override
        public void blockComplete(BaseDownloadTask baseDownloadTask) {

        }

        @Override
        public void completed(BaseDownloadTask baseDownloadTask) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                int position = firstVisiblePosition + i;
                RecyclerView.ViewHolder viewHolder = mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
                if (viewHolder instanceof ChatBackgroundViewHolder) {
                    ChatBackgroundBean chatBackgroundBean = getItem(position);
                    if (baseDownloadTask.getUrl().equals(chatBackgroundBean.bigImage)) {
                        ChatBackgroundViewHolder backgroundViewHolder = (ChatBackgroundViewHolder) mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
                        backgroundViewHolder.downloadProgress.setVisibility(View.GONE);
                        backgroundViewHolder.downloadProgressIcon.setVisibility(View.GONE);
                        if (mLastChoiceBackground != null && mLastChoiceBackground.equals(baseDownloadTask.getUrl()) && !isDestroyedActivity()) {
                            finish();
                        }
                    }
                }
            }
        }

        @Override
        public void paused(BaseDownloadTask baseDownloadTask, int soFarBytes, int totalBytes) {

        }

        @Override
        public void error(BaseDownloadTask baseDownloadTask, Throwable throwable) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
            for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                int position = firstVisiblePosition + i;
                RecyclerView.ViewHolder viewHolder = mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
                if (viewHolder instanceof ChatBackgroundViewHolder) {
                    ChatBackgroundBean chatBackgroundBean = getItem(position);
                    if (baseDownloadTask.getUrl().equals(chatBackgroundBean.bigImage)) {
                        ChatBackgroundViewHolder backgroundViewHolder = (ChatBackgroundViewHolder) mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
                        backgroundViewHolder.downloadProgress.setMax(0);
                        backgroundViewHolder.downloadProgress.setProgress(0);
                        backgroundViewHolder.downloadProgress.setVisibility(View.VISIBLE);
                        backgroundViewHolder.downloadProgressIcon.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        public void retry(BaseDownloadTask baseDownloadTask, Throwable throwable, int i, int i1) {

        }

        @Override
        public void warn(BaseDownloadTask baseDownloadTask) {

        }
    }
}
