/*
 * Shows a three-column grid where the user picks the chat background for one conversation target,
 * given as a type and id in the launch intent, or supplies a photo from the gallery or camera
 * through a header row. Pages of backgrounds come from ChatController and are kept in
 * mChatBackgroundBeans behind a built-in default entry, and Mugen asks for the next page as the
 * grid scrolls. Picking a server background saves it in the local chat store, reports it to the
 * server and downloads its large image if needed. The adapter listens to DownloadController to
 * draw progress, closes the screen when the chosen image finishes and reverts to the default when
 * it fails. Picking the default or a previewed photo saves it, posts ChangeChatBackgroundEvent and
 * finishes at once.
 */
package callara.client.android.petstar.ui.message;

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

import callara.client.android.library.bean.ChatBackgroundBean;
import callara.client.android.library.controller.ChatController;
import callara.client.android.library.controller.DownloadController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.events.DownloadChatBackgroundEvent;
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
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.java.FileUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

/**
 * onCreate builds the views, onPostCreate attaches the adapter, registers it for download
 * callbacks and loads the first page, and finish and onDestroy both unregister it.
 */
public class ChoiceChatBackgroundActivity extends PetstarActivity {

    /**
     * Request code for PreviewChatBackgroundActivity; onActivityResult reads the chosen file path
     * from the result's "file" extra.
     */
    public static final int REQUEST_CODE_PREVIEW_PICTRUE = 64264;

    private TitleBar mTitleBar;
    private LayoutInflater mLayoutInflater;
    private LoadMoreView mLoadMoreView;
    private RecyclerView mRecyclerView;
    private ChatBackgroundsRecyclerAdapter mChatBackgroundsRecyclerAdapter;
    /**
     * Rows requested per page, sent with every request and used by the page-count comparison in
     * onNext.
     */
    private final int mPageSize = 24;
    /**
     * Master list for the grid; once a first page has arrived, index 0 holds the default entry.
     * The adapter gets a copy of it through setData, so changes here show only after the next
     * setData call.
     */
    private final LinkedList<ChatBackgroundBean> mChatBackgroundBeans = new LinkedList<>();
    /**
     * 1-based number of the next page to request. Only a successful onNext increments it, so a
     * page that fails is requested again under the same number.
     */
    private long mPageNextNo = 1;
    private BaseAttacher mLoadMoreAttacher;
    /**
     * Returned to Mugen through isLoading() so that scrolling does not start a second page while
     * one is in flight; set in onStart, cleared in onNext and onError.
     */
    private boolean isLoading;
    /**
     * The request currently in flight; loadData and finish cancel it so at most one page request
     * delivers callbacks.
     */
    private Controller mLastController;
    /**
     * Both target fields are -1 when the intent lacks the extras; they key the local chat store
     * and filter download events to this target.
     */
    private int mTargetType;
    private long mTargetId;
    /**
     * Absolute path the camera was told to write to; written to the saved state and restored in
     * onCreate so it survives the activity being recreated while the camera is open.
     */
    private String mLastCameraPicOutPath;

    /**
     * Does nothing for a null activity; the extra keys must match the ones onCreate reads.
     */
    public static void launch(Activity activity, final int targetType, long targetId){
        if(activity != null){
            activity.startActivity(new Intent(activity, ChoiceChatBackgroundActivity.class)
                    .putExtra("targetType", targetType)
                    .putExtra("targetId", targetId));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Restored before anything else so the camera path is in place even if the activity was
        // recreated behind the camera.
        if(savedInstanceState != null) {
            mLastCameraPicOutPath = savedInstanceState.getString("LastCameraPicOutPath");
        }
        setContentView(R.layout.activity_choice_chat_background);
        mTargetType = getIntent().getIntExtra("targetType", -1);
        mTargetId = getIntent().getLongExtra("targetId", -1);
        initTitleBar();
        mLayoutInflater = LayoutInflater.from(this);
        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);
        mRecyclerView = (RecyclerView) findViewById(R.id.background_grid_recycler_view);
        // The decoration is given 3 columns to match the span count of the GridLayoutManager
        // below.
        mRecyclerView.addItemDecoration(new GridItemDecorationWidthHead(getResources().getDimensionPixelSize(R.dimen.margin_10),
                3,
                true));
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        mChatBackgroundsRecyclerAdapter = new ChatBackgroundsRecyclerAdapter();
        // The span lookup is built from the adapter and the layout manager so row spans are worked
        // out per adapter position, which covers the header and footer rows as well as the items.
        HeaderSpanSizeLookup headerSpanSizeLookup = new HeaderSpanSizeLookup(mChatBackgroundsRecyclerAdapter, gridLayoutManager);
        gridLayoutManager.setSpanSizeLookup(headerSpanSizeLookup);
        // Mugen watches the scroll and calls onLoadMore for the next page; the isLoading callback
        // keeps it from firing while a request is running.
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
        // The offset is 22 on Wi-Fi and 13 otherwise, so a larger margin is used on Wi-Fi; it is
        // chosen once here and not updated if the connection changes.
        mLoadMoreAttacher.setLoadMoreOffset(NetworkUtils.isWifiConnected(getContext()) ? 22 : 13);
    }

    @Override
    protected void onPostCreate(){
        super.onPostCreate();
        DownloadController.getInstance().addListener(mChatBackgroundsRecyclerAdapter);
        mChatBackgroundsRecyclerAdapter.setHeader(new Object());
        mChatBackgroundsRecyclerAdapter.setData(mChatBackgroundBeans);
        mChatBackgroundsRecyclerAdapter.setFooter(new Object());
        mRecyclerView.setAdapter(mChatBackgroundsRecyclerAdapter);
        initData();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("设置聊天背景");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
    }

    /**
     * Resets paging to the first page and allows the cache, so a cached first page can be shown
     * before the network answer arrives.
     */
    public void initData(){
        mPageNextNo = 1;
        loadData(true);
    }

    /**
     * Later pages are always fetched without the cache.
     */
    private void loadMoreData(){
        loadData(false);
    }

    /**
     * Each call replaces any running request, so a pending load-more is dropped when a reload
     * starts, and vice versa.
     */
    private void loadData(boolean needCache){
        if(mLastController != null){
            mLastController.cancelController();
            mLastController = null;
        }
        // The long page number is cast to int for the controller call.
        mLastController = ChatController.getInstance().getChatBackgroundList(getLoginAccount(), (int)mPageNextNo, mPageSize, needCache, new Listener<GetChatBackGroundListBean>() {
            @Override
            public void onStart(Controller controller) {
                isLoading = true;
                // The loading footer appears only for pages after the first; the first page loads
                // with it hidden.
                if(mPageNextNo > 1){
                    mLoadMoreView.setVisibility(View.VISIBLE);
                    mLoadMoreView.loadMoreText();
                } else{
                    mLoadMoreView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCacheComplete(Controller controller, GetChatBackGroundListBean result, Object... params) {
                // On the first page the list is rebuilt with the default entry in front. Because
                // this path leaves mPageNextNo unchanged, the later onNext for the same page
                // clears the list again and replaces the cached rows instead of adding to them.
                if(mPageNextNo <= 1){
                    mChatBackgroundBeans.clear();
                    mChatBackgroundBeans.add(ChatBackgroundBean.makeDefault());
                }
                if(result.backgrounds != null && !result.backgrounds.isEmpty()){
                    mChatBackgroundBeans.addAll(result.backgrounds);
                    mChatBackgroundsRecyclerAdapter.setData(mChatBackgroundBeans);
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
            }

            @Override
            public void onNext(Controller controller, GetChatBackGroundListBean result, Object... params) {
                // Rebuilding on the first page makes a fresh load replace the grid rather than
                // append to it.
                if(mPageNextNo <= 1){
                    mChatBackgroundBeans.clear();
                    mChatBackgroundBeans.add(ChatBackgroundBean.makeDefault());
                }
                if(result.backgrounds != null && !result.backgrounds.isEmpty()){
                    mChatBackgroundBeans.addAll(result.backgrounds);
                }
                // Unlike the cache path, the adapter is always refreshed here, so an empty first
                // page still shows the default entry.
                mChatBackgroundsRecyclerAdapter.setData(mChatBackgroundBeans);
                if(result.backgrounds != null && !result.backgrounds.isEmpty()){
                    // The list size includes the default entry at index 0, so it is left out of
                    // the comparison. For example, with count 48 and 24 per page, page 1 gives 25
                    // entries (more enabled) and page 2 gives 49, 48 of them from the server, so
                    // loading stops.
                    if(mChatBackgroundBeans.size() - 1 >= result.count){
                        mLoadMoreAttacher.setLoadMoreEnabled(false);
                    } else{
                        mLoadMoreAttacher.setLoadMoreEnabled(true);
                        // start() re-arms the attacher so the next scroll near the end can load
                        // again.
                        mLoadMoreAttacher.start();
                    }
                } else{
                    // An empty or missing page turns paging off, whatever the reported count.
                    mLoadMoreAttacher.setLoadMoreEnabled(false);
                }
                mLoadMoreView.noMoreText();
                // Advanced only after a successful page, ready for the next loadMoreData.
                mPageNextNo++;
                isLoading = false;
            }

            // Shows the error detail and re-enables paging with the page number unchanged, so the
            // next scroll retries the same page.
            @Override
            public void onError(Controller controller, ClientException e){
                ToastUtils.show(getContext(), e.getDetail());
                mLoadMoreView.noMoreText();
                isLoading = false;
                mLoadMoreAttacher.setLoadMoreEnabled(true);
            }
        });
    }

    @Override
    public void finish(){
        super.finish();
        DownloadController.getInstance().removeListener(mChatBackgroundsRecyclerAdapter);
        if(mLastController != null){
            mLastController.cancelController();
            mLastController = null;
        }
    }

    @Override
    protected void onDestroy(){
        // Also unregistered here to cover destruction that does not pass through finish().
        DownloadController.getInstance().removeListener(mChatBackgroundsRecyclerAdapter);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps the camera output path across recreation; onCreate reads it back under the same
        // key.
        outState.putString("LastCameraPicOutPath", mLastCameraPicOutPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful preview result with data is handled; an empty or missing path is
        // ignored.
        if(requestCode == REQUEST_CODE_PREVIEW_PICTRUE && resultCode == Activity.RESULT_OK && data != null){
            String filePath = data.getStringExtra("file");
            if(!TextUtils.isEmpty(filePath)) {
                onChoiceChatBackground(Uri.fromFile(new File(filePath)));
            }
        }
    }

    @Override
    public void onChoiceImage(Uri photoUri) {
        PreviewChatBackgroundActivity.launchForResult(getActivity(), photoUri.getPath(), REQUEST_CODE_PREVIEW_PICTRUE);
    }

    /**
     * Stores the photo as this target's background, tells listeners the target changed and closes;
     * a null Uri does nothing. Unlike a server background, nothing is reported to ChatController.
     */
    protected void onChoiceChatBackground(Uri photoUri){
        if(photoUri != null){
            getLoginAccount().getLocalChatStore().saveChatBackground(getContext(), mTargetType, mTargetId, ChatBackgroundBean.makePhoto(photoUri));
            EventBusUtil.getInstance().getCommonEventBus().post(new ChangeChatBackgroundEvent(mTargetType, mTargetId));
            finish();
        }
    }

    /**
     * Adapter with one header row, the background items and one footer row; it also gets
     * DownloadController callbacks. Each callback that acts first drops tasks whose tag is not a
     * DownloadChatBackgroundEvent for this screen's target.
     */
    private class ChatBackgroundsRecyclerAdapter extends HeaderRecyclerViewAdapter<RecyclerView.ViewHolder, Object, ChatBackgroundBean, Object> implements DownloadController.DownloadListener {

        /**
         * Copies the list so later edits to mChatBackgroundBeans do not change the items until the
         * next call; a null list passes null to setItems. The notify step runs only once the
         * adapter is attached to the view.
         */
        public void setData(final List<ChatBackgroundBean> chatBackgroundBeans) {
            List<ChatBackgroundBean> set = null;
            if(chatBackgroundBeans != null){
                set = new LinkedList<>(chatBackgroundBeans);
            }
            setItems(set);
            if(mRecyclerView.getAdapter() != null) {
                mRecyclerView.getAdapter().notifyDataSetChanged();
            }
        }

        @Override
        protected RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup, int i) {
            return new HeadViewHolder(mLayoutInflater.inflate(R.layout.choice_chat_background_head, null));
        }

        @Override
        protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup viewGroup, int i) {
            View convertView = mLayoutInflater.inflate(R.layout.chat_background_list_item, viewGroup, false);
            final ChatBackgroundViewHolder viewHolder = new ChatBackgroundViewHolder(convertView);
            // An aspect ratio of 1 keeps every thumbnail square whatever the column width.
            viewHolder.icon.setAspectRatio(1);
            return viewHolder;
        }

        @Override
        protected RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup viewGroup, int i) {
            // The footer row reuses the single mLoadMoreView that loadData shows and hides, sized
            // to the full row width.
            mLoadMoreView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new FootViewHolder(mLoadMoreView);
        }

        @Override
        protected void onBindHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            ((HeadViewHolder)viewHolder).bindData();
        }

        @Override
        protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            ChatBackgroundViewHolder chatBackgroundViewHolder = (ChatBackgroundViewHolder) holder;
            chatBackgroundViewHolder.bindData(getItem(position));
        }

        @Override
        protected void onBindFooterViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        }

        @Override
        public void pending(final BaseDownloadTask task, int soFarBytes, int totalBytes) {
            // pending marks the row for a task that has just been queued: bar reset to 0 of 100
            // and shown, retry icon hidden.
            if(task.getTag() == null || !(task.getTag() instanceof DownloadChatBackgroundEvent)){
                return;
            }
            DownloadChatBackgroundEvent downloadEvent = (DownloadChatBackgroundEvent)task.getTag();
            if(downloadEvent.targetType != mTargetType || downloadEvent.targetId != mTargetId){
                return;
            }
            // Child i is mapped to adapter position first-visible plus i; the cast works because
            // GridLayoutManager extends LinearLayoutManager. Header and footer children are
            // skipped by the holder type check.
            int firstIndex = ((LinearLayoutManager)mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            for(int i = 0; i< mRecyclerView.getChildCount(); i++){
                int position = firstIndex + i;
                if(!(mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i)) instanceof  ChatBackgroundViewHolder)){
                    continue;
                }
                ChatBackgroundBean chatBackgroundBean = getItem(position);
                // Rows are matched to the task by comparing its URL with each bean's bigImage.
                if(task.getUrl().equals(chatBackgroundBean.bigImage)){
                    ChatBackgroundViewHolder chatBackgroundViewHolder = (ChatBackgroundViewHolder) mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
                    chatBackgroundViewHolder.downloadProgress.setMax(100);
                    chatBackgroundViewHolder.downloadProgress.setProgress(0);
                    chatBackgroundViewHolder.downloadProgress.setVisibility(View.VISIBLE);
                    chatBackgroundViewHolder.downloadProgressIcon.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {

        }

        /**
         * progress updates the bar of every visible row whose bigImage matches the task URL.
         */
        @Override
        public void progress(final BaseDownloadTask task, int soFarBytes, int totalBytes) {
            if(task.getTag() == null || !(task.getTag() instanceof DownloadChatBackgroundEvent)){
                return;
            }
            DownloadChatBackgroundEvent downloadEvent = (DownloadChatBackgroundEvent)task.getTag();
            if(downloadEvent.targetType != mTargetType || downloadEvent.targetId != mTargetId){
                return;
            }

            int firstIndex = ((LinearLayoutManager)mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            for(int i = 0; i< mRecyclerView.getChildCount(); i++){
                int position = firstIndex + i;
                if(!(mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i)) instanceof  ChatBackgroundViewHolder)){
                    continue;
                }
                ChatBackgroundBean chatBackgroundBean = getItem(position);
                if(chatBackgroundBean == null){
                    continue;
                }
                if(task.getUrl().equals(chatBackgroundBean.bigImage)){
                    ChatBackgroundViewHolder chatBackgroundViewHolder = (ChatBackgroundViewHolder) mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
                    chatBackgroundViewHolder.downloadProgress.setMax(100);
                    // The percent is truncated, so 300 of 1200 bytes gives 0.25 times 100, which
                    // is 25; a zero total or zero progress shows 0.
                    if(0 != totalBytes && 0 != soFarBytes) {
                        int progress = (int) ((Float.valueOf(soFarBytes) / Float.valueOf(totalBytes)) * 100);
                        chatBackgroundViewHolder.downloadProgress.setProgress(progress);
                    } else{
                        chatBackgroundViewHolder.downloadProgress.setProgress(0);
                    }
                    chatBackgroundViewHolder.downloadProgressIcon.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void blockComplete(BaseDownloadTask task) {
        }

        /**
         * completed closes the screen only when the finished URL is the background currently
         * stored for this target and the activity is still alive, so a download for an earlier
         * pick that the user has since replaced does not close it.
         */
        @Override
        public void completed(BaseDownloadTask task) {
            if(task.getTag() == null || !(task.getTag() instanceof DownloadChatBackgroundEvent)){
                return;
            }
            DownloadChatBackgroundEvent downloadEvent = (DownloadChatBackgroundEvent)task.getTag();
            if(downloadEvent.targetType != mTargetType || downloadEvent.targetId != mTargetId){
                return;
            }
            ChatBackgroundBean lastChoiceChatBackgroundBean = getLoginAccount().getLocalChatStore().getChatBackground(getContext(), mTargetType, mTargetId);
            if(lastChoiceChatBackgroundBean == null){
                return;
            }
            if(task.getUrl().equals(lastChoiceChatBackgroundBean.bigImage) && !isDestroyedActivity()){
                finish();
            }
        }

        @Override
        public void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        }

        /**
         * error returns matching rows to the not-downloaded look used in bindData: bar max 0 with
         * the retry icon shown.
         */
        @Override
        public void error(BaseDownloadTask task, Throwable e) {
            if(task.getTag() == null || !(task.getTag() instanceof DownloadChatBackgroundEvent)){
                return;
            }
            DownloadChatBackgroundEvent downloadEvent = (DownloadChatBackgroundEvent)task.getTag();
            if(downloadEvent.targetType != mTargetType || downloadEvent.targetId != mTargetId){
                return;
            }
            int firstIndex = ((LinearLayoutManager)mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            for(int i = 0; i< mRecyclerView.getChildCount(); i++){
                int position = firstIndex + i;
                if(!(mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i)) instanceof  ChatBackgroundViewHolder)){
                    continue;
                }
                ChatBackgroundBean chatBackgroundBean = getItem(position);
                if(task.getUrl().equals(chatBackgroundBean.bigImage)){
                    ChatBackgroundViewHolder chatBackgroundViewHolder = (ChatBackgroundViewHolder) mRecyclerView.getChildViewHolder(mRecyclerView.getChildAt(i));
                    chatBackgroundViewHolder.downloadProgress.setMax(0);
                    chatBackgroundViewHolder.downloadProgress.setProgress(0);
                    chatBackgroundViewHolder.downloadProgress.setVisibility(View.VISIBLE);
                    chatBackgroundViewHolder.downloadProgressIcon.setVisibility(View.VISIBLE);
                }
            }
            // If the failed image is the stored choice, the store falls back to the default and
            // the grid is redrawn so the check mark moves to the default row.
            ChatBackgroundBean lastChoiceChatBackgroundBean = getLoginAccount().getLocalChatStore().getChatBackground(getContext(), mTargetType, mTargetId);
            if(lastChoiceChatBackgroundBean == null){
                return;
            }
            // the chosen background failed to download, fall back to the default one
            if(task.getUrl().equals(lastChoiceChatBackgroundBean.bigImage)) {
                getLoginAccount().getLocalChatStore().saveChatBackground(getContext(),
                        mTargetType,
                        mTargetId,
                        ChatBackgroundBean.makeDefault());
                // The outer field refers to this same adapter, so this redraws every row.
                mChatBackgroundsRecyclerAdapter.notifyDataSetChanged();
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
     * Holder for the footer row, which wraps mLoadMoreView.
     */
    private class FootViewHolder extends RecyclerView.ViewHolder{
        public FootViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Header row with two entries: pick from the gallery or take a camera photo.
     */
    private class HeadViewHolder extends RecyclerView.ViewHolder {

        public View choiceFromPicture;
        public View choiceFromCamera;
        private OnClickListener mOnPicturesClickListener = new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                // Opens the picker through the activity's PickerModule.
                getPickerModule().launchPickerForResult();
            }
        };

        private OnClickListener mOnCameraClickListener = new OnClickListener() {
            @Override
            public void onClickNotFast(View view) {
                // A null output file means no file could be prepared, so a toast is shown and the
                // camera is not started. Otherwise the path is stored before launching so it is
                // saved with the instance state.
                File picOutPath = getPickerModule().makeLastCameraOutputFile();
                if(picOutPath == null){
                    ToastUtils.show(getContext(), "SD卡不可用，无法调用系统相机");
                } else {
                    mLastCameraPicOutPath = picOutPath.getAbsolutePath();
                    Intent intent = IntentUtils.photoCapture(mLastCameraPicOutPath);
                    // The intent is checked first because starting an activity that nothing can
                    // handle throws ActivityNotFoundException; the camera result reaches
                    // super.onActivityResult, since this class handles only the preview code.
                    if (IntentUtils.isIntentAvailable(getContext(), intent)) {
                        startActivityForResult(intent, PickerModule.REQUEST_CODE_SYSTEM_CAMERA);
                    } else {
                        ToastUtils.show(getContext(), "无法调用相机,请尝试用系统自带的相机拍照后,从相册选择", Toast.LENGTH_LONG);
                    }
                }
            }
        };

        public HeadViewHolder(View itemView) {
            super(itemView);
            choiceFromPicture = itemView.findViewById(R.id.pictures);
            choiceFromCamera = itemView.findViewById(R.id.camera);
        }

        /**
         * The click listeners are attached on every bind of the header.
         */
        public void bindData(){
            choiceFromPicture.setOnClickListener(mOnPicturesClickListener);
            choiceFromCamera.setOnClickListener(mOnCameraClickListener);
        }

    }

    /**
     * One grid cell; it keeps the bound bean so onClick knows which background was chosen.
     */
    private class ChatBackgroundViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public SimpleDraweeView icon;
        public ImageView choiceFlag;
        public ProgressBar downloadProgress;
        public ImageView downloadProgressIcon;
        public ChatBackgroundBean chatBackgroundBean;
        public ChatBackgroundViewHolder(View view) {
            super(view);
            icon = (SimpleDraweeView)view.findViewById(R.id.icon);
            choiceFlag = (ImageView)view.findViewById(R.id.choice_flag);
            downloadProgressIcon = (ImageView)view.findViewById(R.id.download_progress_flag);
            downloadProgress = (ProgressBar)view.findViewById(R.id.download_progress);
        }

        /**
         * Shows the thumbnail, the check mark and one of four download states: default, not yet
         * downloaded, downloading or fully downloaded.
         */
        public void bindData(final ChatBackgroundBean chatBackgroundBean){
            this.chatBackgroundBean = chatBackgroundBean;
            if(chatBackgroundBean.isDefault()){
                icon.setImageURI(null);
            } else {
                icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(chatBackgroundBean.icon)));
            }
            ChatBackgroundBean lastChoiceChatBackgroundBean = getLoginAccount().getLocalChatStore().getChatBackground(getContext(), mTargetType, mTargetId);
            // The check mark shows on the row whose id matches the stored choice, or on the
            // default row when nothing is stored yet.
            if(lastChoiceChatBackgroundBean != null && lastChoiceChatBackgroundBean.id == chatBackgroundBean.id) {
                choiceFlag.setVisibility(View.VISIBLE);
            } else if(lastChoiceChatBackgroundBean == null && chatBackgroundBean.isDefault()){
                choiceFlag.setVisibility(View.VISIBLE);
            } else{
                choiceFlag.setVisibility(View.GONE);
            }
            if(chatBackgroundBean.isDefault()) {
                itemView.setOnClickListener(this);
                downloadProgress.setVisibility(View.GONE);
                downloadProgressIcon.setVisibility(View.GONE);
            } else {
                File downloadFile = DownloadController.generateDownloadImageSaveFile(chatBackgroundBean.bigImage);
                // When FileUtils.checkFile returns false the row stays clickable and shows an
                // empty bar with the retry icon, the same look error() sets.
                if (!FileUtils.checkFile(downloadFile)) {
                    itemView.setOnClickListener(this);
                    downloadProgress.setVisibility(View.VISIBLE);
                    downloadProgressIcon.setVisibility(View.VISIBLE);
                    downloadProgress.setMax(0);
                    downloadProgress.setProgress(0);
                } else {
                    BaseDownloadTask task = DownloadController.getInstance().getRunningDownloadTask(chatBackgroundBean.bigImage);
                    // While the image is downloading the row ignores clicks and shows progress;
                    // for example 500 of 2000 bytes shows 25.
                    if(task != null){
                        itemView.setOnClickListener(null);
                        downloadProgressIcon.setVisibility(View.GONE);
                        downloadProgress.setVisibility(View.VISIBLE);
                        downloadProgress.setMax(100);
                        int total = task.getSmallFileTotalBytes();
                        int so = task.getSmallFileSoFarBytes();
                        if (total != 0 && so != 0) {
                            int progress = (int) ((Float.valueOf(so) / Float.valueOf(total)) * 100);
                            downloadProgress.setProgress(progress);
                        } else {
                            downloadProgress.setProgress(0);
                        }
                        return;
                    }
                    // The same URL and path always give the same FileDownloader id, so the id here
                    // finds the record FileDownloader keeps for this image.
                    int downloadId = FileDownloadUtils.generateId(chatBackgroundBean.bigImage, downloadFile.getAbsolutePath());
                    long so = FileDownloader.getImpl().getSoFar(downloadId);
                    long total = FileDownloader.getImpl().getTotal(downloadId);
                    // A positive total equal to the bytes so far means the image is complete, so
                    // no progress is shown; otherwise the partial percent is shown with the retry
                    // icon.
                    if (total > 0 && so == total) {
                        itemView.setOnClickListener(this);
                        downloadProgress.setVisibility(View.GONE);
                        downloadProgressIcon.setVisibility(View.GONE);
                    } else {
                        itemView.setOnClickListener(this);
                        downloadProgressIcon.setVisibility(View.VISIBLE);
                        downloadProgress.setVisibility(View.VISIBLE);
                        downloadProgress.setMax(100);
                        if (0 != total && 0 != so) {
                            int progress = (int) ((Float.valueOf(so) / Float.valueOf(total)) * 100);
                            downloadProgress.setProgress(progress);
                        } else {
                            downloadProgress.setProgress(0);
                        }
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (chatBackgroundBean.isDefault()) {
                getLoginAccount().getLocalChatStore().saveChatBackground(getContext(),
                        mTargetType,
                        mTargetId,
                        chatBackgroundBean);
                ChatController.getInstance().useChatBackground(getLoginAccount(), mTargetId, chatBackgroundBean.id, null);
                EventBusUtil.getInstance().getCommonEventBus().post(new ChangeChatBackgroundEvent(mTargetType, mTargetId));
                finish();
            } else {
                if(!NetworkUtils.isNetworkAvailable(getContext())){
                    ToastUtils.show(getContext(), "网络不可用,请开启网络");
                } else {
                    getLoginAccount().getLocalChatStore().saveChatBackground(getContext(),
                            mTargetType,
                            mTargetId,
                            chatBackgroundBean);
                    ChatController.getInstance().useChatBackground(getLoginAccount(), mTargetId, chatBackgroundBean.id, null);
                    File downloadFile = DownloadController.generateDownloadImageSaveFile(chatBackgroundBean.bigImage);
                    // A missing file starts a download tagged with this target, and the redraw
                    // moves the row into the downloading state.
                    if (!FileUtils.checkFile(downloadFile)) {
                        DownloadController.getInstance().download(chatBackgroundBean.bigImage,
                                downloadFile,
                                new DownloadChatBackgroundEvent(mTargetType, mTargetId, chatBackgroundBean));
                        mChatBackgroundsRecyclerAdapter.notifyDataSetChanged();
                    } else {
                        BaseDownloadTask task = DownloadController.getInstance().getRunningDownloadTask(chatBackgroundBean.bigImage);
                        // If a download is already running nothing more is done; completed() will
                        // close the screen when it ends.
                        if(null == task){
                            int downloadId = FileDownloadUtils.generateId(chatBackgroundBean.bigImage, downloadFile.getAbsolutePath());
                            long so = FileDownloader.getImpl().getSoFar(downloadId);
                            long total = FileDownloader.getImpl().getTotal(downloadId);
                            // A fully downloaded image needs no download, so the screen closes at
                            // once; a partial one is downloaded again.
                            if (total > 0 && so == total) {
                                EventBusUtil.getInstance().getCommonEventBus().post(new ChangeChatBackgroundEvent());
                                finish();
                            } else {
                                DownloadController.getInstance().download(chatBackgroundBean.bigImage,
                                        downloadFile,
                                        new DownloadChatBackgroundEvent(mTargetType, mTargetId, chatBackgroundBean));
                                mChatBackgroundsRecyclerAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        }
    }

}
