/*
 * Shows a one-to-one chat with another user, whose UserBean comes from the intent, from saved
 * state, or from a server lookup when only a uid is known. Once the user is known, initAll builds
 * the title bar, follow prompt, input bar and a message list that loads in pages of 20 through one
 * shared listener; that listener keeps mPageNo, mHasMore and mIsloading up to date. Handlers on
 * the message and common event buses keep only events for target type 1 and mUid, and push new,
 * updated, cleared or uploading messages into the adapter. The chat background is read from the
 * local chat store and downloaded through DownloadController when the file is not on disk;
 * mDownloadListener applies it when the download completes. On release, the text left in the input
 * bar is saved as a draft, or the stored draft is cleared when the text is empty.
 */
package callara.client.android.petstar.ui.message;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.Priority;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import callara.client.android.library.bean.ChatBackgroundBean;
import callara.client.android.library.bean.PetBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.DownloadController;
import callara.client.android.library.controller.MessagingController;
import callara.client.android.library.controller.StatisticsController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.db.dao.MessageModel;
import callara.client.android.library.entity.ChatDraftBean;
import callara.client.android.library.entity.Location;
import callara.client.android.library.entity.MapFace;
import callara.client.android.library.entity.PetCard;
import callara.client.android.library.events.AccountInfoChangeEvent;
import callara.client.android.library.events.AttentionEvent;
import callara.client.android.library.events.UnAttentionEvent;
import callara.client.android.library.events.message.ChatAttachmentUploadEvent;
import callara.client.android.library.events.message.ClearUserMessageEvent;
import callara.client.android.library.events.message.ReceiveMessageEvent;
import callara.client.android.library.events.message.ReceiveMessagesEvent;
import callara.client.android.library.events.message.SaveMessageEvent;
import callara.client.android.library.events.message.SendMessageEvent;
import callara.client.android.library.events.message.UpdateMessageEvent;
import callara.client.android.library.events.person.UserInfoUpdateEvent;
import callara.client.android.library.events.person.UserNoteEvent;
import callara.client.android.library.events.pet.PetInfoUpdateEvent;
import callara.client.android.library.http.bean.UserInfoBean;
import callara.client.android.library.statistics.CommonStatistics;
import callara.client.android.petstar.InterceptUtils;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.event.ChangeChatBackgroundEvent;
import callara.client.android.petstar.ui.message.adapter.MessagesListAdapter;
import callara.client.android.petstar.ui.message.bar.AudioRecordView;
import callara.client.android.petstar.ui.message.bar.MessageBar;
import callara.client.android.petstar.ui.publicview.OnClickListener;
import callara.client.android.petstar.ui.setting.NewsSettingActivity;
import callara.client.android.uilibrary.pulltozoomview.PullToZoomRecyclerViewEx;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.BeepManagerUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.ClientUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.java.FileUtils;

import java.io.File;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;

/**
 * The chat is keyed by mUid throughout; target type 1 is used both for the message bar target and
 * for every event filter below.
 */
public class UserMessageActivity extends ChatActivity {
    /**
     * Page size for history loading; the offset of a later page is mPageNo * MESSAGE_LIST_SIZE,
     * e.g. page counter 2 gives offset 40.
     */
    private static final int MESSAGE_LIST_SIZE = 20;

    /**
     * Checked in onActivityResult; the result intent is read for a "user" extra and a
     * "messageModelId" extra.
     */
    public static final int REQUEST_CODE_CHOICE_FORWARD_USER = 39024;

    /**
     * Set by AccountInfoChangeEvent and consumed in onResume, so the avatar refresh waits until
     * the screen is shown again.
     */
    private boolean isNeedRefreshAvatar = false;

    /**
     * Target user id; -1 when neither the intent nor the saved state carries one.
     */
    private long mUid;
    /**
     * Null until the intent, saved state or server lookup supplies it; later replaced whole by
     * incoming messages and UserInfoUpdateEvent.
     */
    private UserBean mTargetUser;

    private RecyclerView mMessagesListView;
    private ImageView mEmptyView;
    private PullToZoomRecyclerViewEx mPullZoomView;
    private SimpleDraweeView mBackgroundView;

    private TitleBar mTitleBar;

    private RelativeLayout mAttentionLayout;
    private ImageView mAttentionCloseView;
    private TextView mTopAccentionTextView;
    private TextView mAttentionButton;

    private MessageBar mMessageBar;
    private AudioRecordView mAudioRecordView;
    private MessagesListAdapter mMessagesListAdapter;

    private BeepManagerUtils mBeepManagerUtils;
    /**
     * Only set when the user was fetched by getUserInfo; the settings button prefers it over the
     * bare uid.
     */
    private UserInfoBean mUserInfoBean;
    private ChatBackgroundBean mChatBackgroundBean;

    /**
     * True only after the last page came back full, so a short page stops further page loads.
     */
    private boolean mHasMore = false;
    /**
     * Raised in the listener's onStart and lowered in onNext or onError, so reLoadMessageData
     * never starts a second request while one runs.
     */
    private boolean mIsloading = false;
    /**
     * Counts full pages received; it is used to compute the offset of the next page.
     */
    private int mPageNo = 0;

    /**
     * Pending user-info request. While it is non-null, a dismissed progress dialog means the user
     * cancelled, and the screen finishes.
     */
    private Controller mLastController;

    /**
     * Opens the chat with a known user. If a chat with the same uid is already open and not
     * finishing, ActivitiesHelper.closeToTarget is used on that instance instead of starting a
     * second one. A user who cannot be chatted with goes through the uid overload, so the screen
     * fetches fresh info and closes itself if the server also refuses.
     */
    public static void launch(Activity activity, UserBean user){
        if (activity == null || user == null) {
            return;
        }

        if(user.isCanBeChat()){
            List<Activity> targetActivitys = ActivitiesHelper.getInstance().getTargetActivity(UserMessageActivity.class);
            if(targetActivitys != null){
                for(Activity targetActivity : targetActivitys){
                    UserMessageActivity userMessageActivity = (UserMessageActivity)targetActivity;
                    if(!userMessageActivity.isFinishing() && userMessageActivity.getUid() == user.uid){
                        ActivitiesHelper.getInstance().closeToTarget(targetActivity);
                        return;
                    }
                }
            }
            // Both extras are passed, so onCreate has a uid even when it uses the bean, and
            // onPostCreate skips the lookup.
            activity.startActivity(new Intent(activity, UserMessageActivity.class).putExtra("user",
                    user).putExtra("uid", user.uid));
        } else {
            launch(activity, user.uid);
        }
    }

    /**
     * Opens a chat from a uid alone; uid values of zero or less are ignored. Only "uid" is passed,
     * so onPostCreate always fetches the user info first.
     */
    public static void launch(Activity activity, long uid){
        if (activity == null || uid <= 0) {
            return;
        }

        List<Activity> targetActivitys = ActivitiesHelper.getInstance().getTargetActivity(UserMessageActivity.class);
        if(targetActivitys != null){
            for(Activity targetActivity : targetActivitys){
                if(!(targetActivity.isFinishing())){
                    UserMessageActivity userMessageActivity = (UserMessageActivity)targetActivity;
                    if(userMessageActivity.getUid() == uid){
                        ActivitiesHelper.getInstance().closeToTarget(targetActivity);
                        return;
                    }
                }
            }
        }
        activity.startActivity(new Intent(activity, UserMessageActivity.class).putExtra("uid", uid));
    }

    public long getUid() {
        return mUid;
    }

    /**
     * The activity key is the target uid as a string, e.g. "10005".
     */
    @Override
    public String getActivityKey() {
        return String.valueOf(mUid);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored state uses the keys "data" and "data2", not the intent keys, and these must
        // match onSaveInstanceState.
        if(savedInstanceState != null){
            mUid = savedInstanceState.getLong("data2", -1);
            mTargetUser = (UserBean)savedInstanceState.getSerializable("data");
        } else {
            mUid = getIntent().getLongExtra("uid", -1);
            mTargetUser = (UserBean) getIntent().getSerializableExtra("user");
        }

        // A bean or a positive uid is required; with neither, the screen closes before any layout
        // is set.
        if(mTargetUser == null && mUid <= 0){
            finish();
            return;
        }

        // Views are looked up later in initView, which initAll runs only after the target user is
        // known.
        setContentView(R.layout.activity_private_message);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if(mTargetUser != null){
            outState.putSerializable("data", mTargetUser);
        }
        // The uid is saved even when it is -1, so restore reproduces the same check in onCreate.
        outState.putLong("data2", mUid);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPostCreate() {
        super.onPostCreate();

        // Without a bean the UI is built only after the lookup succeeds; the download listener is
        // registered in both cases and removed in finish and onDestroy.
        if(mTargetUser == null){
            getUserInfo();
        } else {
            initAll();
        }

        DownloadController.getInstance().addListener(mDownloadListener);
    }

    /**
     * Cancels any earlier lookup, then asks UserController for the user info. onStart shows a
     * cancellable progress dialog. onNext builds the screen or closes it when the user is missing
     * or cannot be chatted with. onError shows the error detail and closes the screen.
     */
    private void getUserInfo(){
        if(mLastController != null){
            mLastController.cancelController();
            mLastController = null;
        }
        mLastController = UserController.getInstance().getUserInfo(getLoginAccount(), mUid, new Listener<UserInfoBean>() {
            @Override
            public void onStart(Controller controller) {
                getDialogModule().showProgressDialog("请稍候...", new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Only a dismissal while the request is still pending finishes the screen;
                        // onNext and onError clear mLastController before they dismiss.
                        if(mLastController != null){
                            finish();
                        }
                    }
                });
            }

            @Override
            public void onNext(Controller controller, UserInfoBean result, Object... otherResults) {
                // Cleared before dismissDialog below; otherwise the dismiss listener would see a
                // pending request and finish a chat that just loaded.
                mLastController = null;

                if(result == null || result.user == null || !result.user.isCanBeChat()){
                    getDialogModule().dismissDialog();
                    finish();
                    return;
                }
                mUserInfoBean = result;
                mTargetUser = result.user;
                // The UI is built before the dialog goes away, so the user never sees an empty
                // screen behind it.
                initAll();
                getDialogModule().dismissDialog();
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                mLastController = null;
                ToastUtils.show(getApplicationContext(), error.getDetail());
                getDialogModule().dismissDialog();
                finish();
            }
        });
    }

    /**
     * initView must run first, because every later step uses the views it assigns. Loading the
     * history and the background needs the adapter created here. The event buses are registered
     * last, and only here, so a screen whose lookup failed was never registered.
     */
    private void initAll(){
        initView();

        initTitleBar();

        initAttentionLayout();

        initMessageBar();

        // Shown once per account, since the flag key is the account uuid plus "message_tip"; it is
        // never shown for uid 10005.
        if(ClientUtils.isFirstOpenApp(getContext(), getLoginAccount().getUuid() + "message_tip") && mUid != 10005L){
            final View messageTipView = findViewById(R.id.message_tip);
            messageTipView.setVisibility(View.VISIBLE);
            messageTipView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    // Both the shared flag and the per-account flag are cleared, so the tip does
                    // not come back under either key.
                    ClientUtils.setFirstOpenApp(getContext(), "message_tip", false);
                    ClientUtils.setFirstOpenApp(getContext(), getLoginAccount().getUuid() + "message_tip", false);
                    messageTipView.setVisibility(View.GONE);
                }
            });
        }

        // When the pull-zoom container changes size, the list jumps to its last item so the newest
        // message stays in view.
        mPullZoomView.setOnSizeChangedListener(new PullToZoomRecyclerViewEx.OnSizeChangedListener() {
            @Override
            public void onSizeChange() {
                RecyclerView.Adapter adapter = mMessagesListView.getAdapter();
                if(adapter != null && adapter.getItemCount() > 0){
                    mMessagesListView.scrollToPosition(adapter.getItemCount() - 1);
                }
            }
        });

        mMessagesListView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // When scrolling stops, the next page is requested. reLoadMessageData only
                // proceeds when the load-more row has been bound, more pages exist and no load is
                // running.
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    reLoadMessageData(mPageNo * MESSAGE_LIST_SIZE, MESSAGE_LIST_SIZE);
                }
            }
        });

        mMessagesListView.setOnTouchListener(new View.OnTouchListener() {
            private long downTime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downTime = System.currentTimeMillis();
                } else if ((event.getAction() == MotionEvent.ACTION_UP)
                        || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
                    // A touch shorter than 300 ms from down to up or cancel counts as a tap and
                    // collapses the message bar panels. Every up or cancel also tries the next
                    // page.
                    if (System.currentTimeMillis() - downTime < 300) {
                        mMessageBar.hideAll();
                    }
                    reLoadMessageData(mPageNo * MESSAGE_LIST_SIZE, MESSAGE_LIST_SIZE);
                }
                // Returning false lets the RecyclerView still handle the touch and scroll
                // normally.
                return false;
            }
        });

        // A single-column vertical staggered grid lays the messages out as a plain vertical list.
        mMessagesListView.setLayoutManager(new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL));
        mMessagesListAdapter = new MessagesListAdapter(this, mMessagesListView, mTargetUser);
        mMessagesListView.setAdapter(mMessagesListAdapter);

        // Blank header and zoom views, the header sized to screen width and height 5, fill the
        // pull-to-zoom container's slots.
        mPullZoomView.setHeaderView(new View(getContext()));
        mPullZoomView.setHeaderViewSize(ScreenUtils.getScreenWidth(getContext()), 5);
        mPullZoomView.setZoomView(new View(getContext()));

        // mPageNo is still 0 here, so this is offset 0 with a limit of 20.
        loadMessageData(mPageNo, MESSAGE_LIST_SIZE);

        // Runs after the adapter exists, because loadChatBackground ends with showEmptyView, which
        // does nothing while the adapter is null.
        loadChatBackground();

        EventBusUtil.getInstance().getMessageEventBus().register(this);
        EventBusUtil.getInstance().getCommonEventBus().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The avatar refresh requested by AccountInfoChangeEvent runs 500 ms after resuming, and
        // only once per request.
        if(isNeedRefreshAvatar && mMessagesListAdapter != null){
            isNeedRefreshAvatar = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMessagesListAdapter.notifyAvatarChanged();
                }
            }, 500);
        }

        // Each time the screen resumes, all messages for target type 1 and this uid are marked
        // read.
        MessagingController.getInstance().setReadedAllMessage(getLoginAccount(),
                1, mUid, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mMessagesListAdapter != null){
            // Voice playback stops when the screen leaves the foreground.
            mMessagesListAdapter.stopPlayVoice();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mMessageBar != null){
            mMessageBar.hideAll();
        }
    }

    @Override
    public void onTouchVoiceRecorder() {
        if(mMessagesListAdapter != null){
            mMessagesListAdapter.stopPlayVoice();
        }
    }

    private void initMessageBar(){
        // For users flagged by isSpecialUserNotChat the input bar is hidden and gets no listeners;
        // the draft below is still restored into it.
        if(UserController.getInstance().isSpecialUserNotChat(mUid)) {
            mMessageBar.setVisibility(View.GONE);
        } else {
            mMessageBar.setVisibility(View.VISIBLE);
            mMessageBar.requestInputFocus();

            // The record overlay is attached with a 160 dp size converted to pixels for this
            // screen.
            mMessageBar.setAudioRecordView(mAudioRecordView, ScreenUtils.dp2px(getContext(), 160));
            mMessageBar.setMessageBarListener(this);
            mMessageBar.setAddPanelListener(this);
        }
        // Drafts are stored per target user by the local chat store and written back in onRelease.
        ChatDraftBean draft = getLoginAccount().getLocalChatStore().getPrivateChatDraft(getContext(), mTargetUser);
        if(draft != null){
            mMessageBar.setInputDraft(draft.content);
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setTitleView(mTargetUser.getDisplayName());
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                finish();
            }
        });
        // Uid 10005 gets a settings button that opens NewsSettingActivity; every other chat opens
        // the per-user settings.
        if(mUid == 10005L){
            mTitleBar.setRightView(R.drawable.icon_setting);
            mTitleBar.setRightViewOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    NewsSettingActivity.launch(getActivity());
                }
            });
        } else {
            mTitleBar.setRightView(R.drawable.selector_ic_person_info);
            mTitleBar.setRightViewOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    // The full info bean exists only when this screen fetched the user itself;
                    // otherwise only the uid is passed.
                    if(mUserInfoBean != null){
                        UserMessageSettingActivity.launch(getActivity(), mUserInfoBean);
                    } else {
                        UserMessageSettingActivity.launch(getActivity(), mTargetUser.uid);
                    }
                }
            });
        }
    }

    private void initView(){
        mEmptyView = (ImageView) findViewById(R.id.empty_view);

        mBackgroundView = (SimpleDraweeView) findViewById(R.id.background);

        mMessageBar = (MessageBar) findViewById(R.id.message_bar);
        mMessageBar.listenKeyBoard();
        // Target type 1 with this uid is the same pair the event handlers filter on.
        mMessageBar.setTarget(1, mUid);

        mPullZoomView = (PullToZoomRecyclerViewEx) findViewById(R.id.swipe_target);
        mMessagesListView = mPullZoomView.getPullRootView();
        // With no item animator, inserts and updates change rows without animation.
        mMessagesListView.setItemAnimator(null);

        mAudioRecordView = (AudioRecordView) findViewById(R.id.audioRecordView);
    }

    /**
     * The close icon hides the follow prompt for this screen only and records statistic 13228. The
     * button asks UserController to add the friend unless InterceptUtils.interceptAvatar() returns
     * true.
     */
    private void initAttentionLayout(){
        mAttentionLayout = (RelativeLayout) findViewById(R.id.attention_layout) ;
        mAttentionButton = (TextView) findViewById(R.id.attention_button);
        mAttentionCloseView = (ImageView) findViewById(R.id.close_icon);
        mTopAccentionTextView = (TextView)findViewById(R.id.top_attention_text);
        refreshAttentionView();

        mAttentionCloseView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClickNotFast(View v) {
                mAttentionLayout.setVisibility(View.GONE);
                StatisticsController.getInstance().onStatisticsEvent(
                        CommonStatistics.newCommonStatistics(13228));
            }
        });

        mAttentionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClickNotFast(View v) {
                    if (!InterceptUtils.interceptAvatar()) {
                        UserController.getInstance().addFriend(getLoginAccount(), mTargetUser,
                                new Listener<Boolean>() {
                                    @Override
                                    public void onError(Controller controller, ClientException error) {
                                        ToastUtils.show(getContext(), error.getDetail());
                                        StatisticsController.getInstance().onStatisticsEvent(
                                                CommonStatistics.newCommonStatistics(13227));
                                    }
                                });
                    }

                }
            });
    }

    /**
     * The prompt is hidden when the user is already followed or a friend. Otherwise it shows one
     * of two texts, depending on whether the target already follows the current account.
     */
    private void refreshAttentionView(){
        if(mTargetUser.isAttentionOrFriend()){
            mAttentionLayout.setVisibility(View.GONE);
        } else {
            if (mTargetUser.isFans()){
                mTopAccentionTextView.setText("Ta已经关注你了，是否关注Ta？");
            }else {
                mTopAccentionTextView.setText("是否关注Ta？");
            }
            mAttentionLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The placeholder appears only when there are no messages and the background is unset or
     * default, so a custom background is never covered; an empty chat with a photo background
     * keeps the placeholder hidden.
     */
    public void showEmptyView(){
        if(mMessagesListAdapter != null){
            if(mMessagesListAdapter.isEmpty() && (mChatBackgroundBean == null || mChatBackgroundBean.isDefault())){
                mEmptyView.setVisibility(View.VISIBLE);
            } else {
                hideEmptyView();
            }
        }
    }

    public void hideEmptyView(){
        mEmptyView.setVisibility(View.GONE);
    }

    /**
     * The message bar gets the back key first, and the screen finishes only when the bar does not
     * consume it. Returning true always stops the default back handling.
     */
    private boolean onBackKeyDown(){
        if(!mMessageBar.onBackKeyDown()){
            finish();
        }
        return true;
    }

    /**
     * Teardown starts as soon as the screen finishes instead of waiting for onDestroy: listeners
     * are removed, a pending lookup is cancelled and the bar is released. onDestroy repeats the
     * unregistering. The unregister calls are wrapped in a try whose exceptions are ignored, since
     * a screen whose lookup failed never registered.
     */
    @Override
    public void finish() {
        super.finish();
        DownloadController.getInstance().removeListener(mDownloadListener);
        try {
            EventBusUtil.getInstance().getMessageEventBus().unregister(this);
            EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        } catch (Exception e) {
        }
        if(mLastController != null){
            mLastController.cancelController();
            mLastController = null;
        }
        if(mMessageBar != null){
            mMessageBar.release();
        }
    }

    /**
     * Non-empty input is saved as a draft stamped with the current time; empty input clears any
     * stored draft, so an old draft does not return.
     */
    @Override
    protected void onRelease() {
        super.onRelease();
        if(mBeepManagerUtils != null){
            mBeepManagerUtils.release();
        }
        if(mMessageBar != null){
            String draft = mMessageBar.getInputDraft();
            if(!TextUtils.isEmpty(draft)){
                ChatDraftBean chatDraftBean = new ChatDraftBean();
                chatDraftBean.content = draft;
                chatDraftBean.time = System.currentTimeMillis();
                getLoginAccount().getLocalChatStore().savePrivateChatDraft(getContext(), mTargetUser, chatDraftBean);
            } else {
                getLoginAccount().getLocalChatStore().clearPrivateChatDraft(getContext(), mTargetUser);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mMessagesListAdapter != null){
            mMessagesListAdapter.release();
        }
        DownloadController.getInstance().removeListener(mDownloadListener);
        try {
            EventBusUtil.getInstance().getMessageEventBus().unregister(this);
            EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return onBackKeyDown();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The onChoice callbacks hand the picked item to the message bar, which is null until initView
     * has run.
     */
    @Override
    public void onChoiceImage(Uri photoUri) {
        if(mMessageBar != null){
            mMessageBar.onChoiceImage(photoUri);
        }
    }

    @Override
    public void onChoiceImages(List<Uri> photoUris) {
        if(mMessageBar != null){
            mMessageBar.onChoiceImages(photoUris);
        }
    }

    @Override
    protected void onChoiceLocation(Location location) {
        if(mMessageBar != null){
            mMessageBar.onChoiceLocation(location);
        }
    }

    @Override
    protected void onChoicePet(PetBean petBean) {
        if(mMessageBar != null){
            mMessageBar.onChoicePet(petBean);
        }
    }

    /**
     * The onChoose callbacks send at once to mTargetUser and ignore null or empty input.
     */
    @Override
    public void onChoosePictures(Uri... photoUris) {
        if(photoUris == null){
            return;
        }

        MessagingController.getInstance().sendImagesMessageToUser(getLoginAccount(), mTargetUser, photoUris);
    }

    @Override
    public void onChooseVideo(String videoUri) {
        if(TextUtils.isEmpty(videoUri)){
            return;
        }

        // The video is sent with an empty string as the last argument.
        MessagingController.getInstance().sendVideoMessageToUser(getLoginAccount(), mTargetUser, videoUri, "");
    }

    @Override
    protected void setSpeakerphoneOn(boolean isSpeakerphoneOn) {
        if(mMessagesListAdapter != null){
            mMessagesListAdapter.setSpeakerphoneOn(isSpeakerphoneOn);
        }
    }

    @Override
    public void onChooseLocation(Location location) {
        if(location == null){
            return;
        }
        MessagingController.getInstance().sendLocationMessageToUser(getLoginAccount(), mTargetUser, location);
    }

    @Override
    public void onChoosePetCard(PetCard card) {
        if(card == null){
            return;
        }
        MessagingController.getInstance().sendPetCardMessageToUser(getLoginAccount(), mTargetUser, card);
    }

    @Override
    public void onInputMessage(CharSequence msg) {
        // The text goes to the current mTargetUser, which incoming messages may have replaced
        // since the screen opened.
        MessagingController.getInstance().sendTextMessageToUser(getLoginAccount(), mTargetUser, msg.toString());
    }

    @Override
    public void onInputMapFace(MapFace mapFace) {
        MessagingController.getInstance().sendStickerFaceMessageToUser(getLoginAccount(), mTargetUser, mapFace);
    }

    @Override
    public void onInputVoice(Uri mFileUri, long recordTime) {
        // A recordTime below 1 shows a toast and sends nothing.
        if (recordTime < 1) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.show(getApplicationContext(), "语音最短不能少于1秒");
                }
            });
            return;
        }

        // The beep player is created on first use and released in onRelease.
        if (mBeepManagerUtils == null) {
            mBeepManagerUtils = new BeepManagerUtils(getContext(), R.raw.after_upload_voice);
        }
        mBeepManagerUtils.playBeepSoundAndVibrate(0, -1);

        MessagingController.getInstance().sendVoiceMessageToUser(getLoginAccount(), mTargetUser, mFileUri, recordTime);

        // A sent voice message records statistic 13210.
        StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13210));
    }

    /**
     * Loads the next page only when the load-more row has been bound, more pages exist and no load
     * is running. The bind state is cleared first, so the same bound row cannot start the request
     * twice; with mPageNo 2 the call asks for offset 40 and limit 20.
     */
    private synchronized void reLoadMessageData(int offset, int limit){
        if(mMessagesListAdapter.hasLoadMoreBind() && mHasMore && !mIsloading){
            mMessagesListAdapter.clearLoadMoreBindState();
            MessagingController.getInstance().getMessagesForUser(getLoginAccount(), mTargetUser, offset, limit, mSearchMessagingListener);
        }
    }

    /**
     * Loads without the paging checks; it is used only for the first page in initAll.
     */
    private synchronized void loadMessageData(int offset, int limit){
        MessagingController.getInstance().getMessagesForUser(getLoginAccount(), mTargetUser, offset, limit, mSearchMessagingListener);
    }

    /**
     * Shared by the first load and every later page. The request's offset and limit are read back
     * from the controller's params at indexes 1 and 2, and they decide how the results are
     * handled.
     */
    private Listener<List<MessageModel>> mSearchMessagingListener = new Listener<List<MessageModel>>() {
        @Override
        public void onStart(Controller controller) {
            super.onStart(controller);
            mIsloading = true;
        }

        @Override
        public void onNext(Controller controller, List<MessageModel> results, Object... otherResults) {
            if(mMessagesListAdapter != null){
                int offset = (Integer)controller.getParams()[1];
                int limit  = (Integer)controller.getParams()[2];

                // An empty first page means the chat has no history, so the placeholder logic runs
                // instead of adding rows.
                if(offset == 0 && (results == null || results.isEmpty())){
                    showEmptyView();
                } else {
                    hideEmptyView();
                    // Both branches add the rows as older messages; only the first page also
                    // scrolls to the newest message.
                    if(offset == 0){
                        mMessagesListAdapter.addOldMessages(results);
                        setListviewAutoMoveToEnd();
                    } else {
                        mMessagesListAdapter.addOldMessages(results);
                    }
                    // A short page ends paging: with limit 20, 13 results clear mHasMore and hide
                    // the load-more row. Exactly 20 results show the row and advance mPageNo,
                    // since there may be more.
                    if(limit > results.size()){
                        mHasMore = false;
                        mMessagesListAdapter.hideLoadMore();
                    } else {
                        mMessagesListAdapter.showLoadMore();
                        mPageNo++;
                        mHasMore = true;
                    }
                }

                mIsloading = false;
            }
        }

        @Override
        public void onError(Controller controller, ClientException error) {
            mIsloading = false;
        }
    };

    /**
     * Scrolls after a 200 ms delay. The target position equals the item count, one past the last
     * index, so the list goes to the end.
     */
    public void setListviewAutoMoveToEnd(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mMessagesListAdapter != null){
                    mMessagesListView.smoothScrollToPosition(mMessagesListAdapter.getItemCount());
                }
            }
        }, 200);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After another user is chosen, the message with messageModelId (-1 if missing) is
        // forwarded to them. The chat with that user then opens, or the open one comes back, and
        // statistic 13230 is recorded.
        if(requestCode == REQUEST_CODE_CHOICE_FORWARD_USER){
            if(resultCode == Activity.RESULT_OK && data != null){
                UserBean user = (UserBean) data.getSerializableExtra("user");
                long messageModelId = data.getLongExtra("messageModelId", -1);
                if(user != null){
                    MessagingController.getInstance().forwardMessage(getLoginAccount(), user, messageModelId);

                    launch(getActivity(), user);

                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(13230));
                }
            }
        }
    }

    public void onEventMainThread(ClearUserMessageEvent event) {
        if (isDestroyedActivity()) {
            return;
        }

        // Only a clear for target type 1 and this uid applies; a zero targetId is ignored.
        if (event.targetId == 0 || event.targetType != 1 || event.targetId != mUid) {
            return;
        }

        if (mMessagesListAdapter == null) {
            return;
        }

        mMessagesListAdapter.deleteAllMessage();
        showEmptyView();
    }

    /**
     * A saved outgoing message is added at the bottom, the list scrolls to it and the placeholder
     * is hidden.
     */
    public void onEventMainThread(SaveMessageEvent event) {
        if (isDestroyedActivity()) {
            return;
        }

        if (event.messageModel == null) {
            return;
        }

        if (event.messageModel.getTargetType() != 1 || event.messageModel.getTargetId() != mUid) {
            return;
        }

        if (mMessagesListAdapter == null) {
            return;
        }

        mMessagesListAdapter.addNewMessage(event.messageModel);
        setListviewAutoMoveToEnd();
        hideEmptyView();
    }

    /**
     * An update replaces the matching row in the adapter; no new row is added.
     */
    public void onEventMainThread(UpdateMessageEvent event) {
        if (isDestroyedActivity()) {
            return;
        }

        if (event.messageModel == null) {
            return;
        }

        if (event.messageModel.getTargetType() != 1 || event.messageModel.getTargetId() != mUid) {
            return;
        }

        if (mMessagesListAdapter == null) {
            return;
        }
        mMessagesListAdapter.updateMessage(event.messageModel);
    }

    /**
     * Send results are applied the same way as updates, so the row changes in place.
     */
    public void onEventMainThread(SendMessageEvent event) {
        if (isDestroyedActivity()) {
            return;
        }

        if (event.messageModel == null) {
            return;
        }

        if (event.messageModel.getTargetType() != 1 || event.messageModel.getTargetId() != mUid) {
            return;
        }

        if (mMessagesListAdapter == null) {
            return;
        }
        mMessagesListAdapter.updateMessage(event.messageModel);
    }

    public void onEventMainThread(ReceiveMessageEvent event) {
        if (isDestroyedActivity()) {
            return;
        }

        if (event.messageModel == null) {
            return;
        }

        if (event.messageModel.getTargetType() != 1 || event.messageModel.getTargetId() != mUid) {
            return;
        }

        if (mMessagesListAdapter == null) {
            return;
        }

        // Each received message carries a fresh UserBean. The follow prompt is refreshed only when
        // the relation changed, and the title only when the display name changed.
        UserBean oldUser = mTargetUser;
        mTargetUser = event.messageModel.getUserBean();
        if(oldUser.relation != mTargetUser.relation){
            refreshAttentionView();
        }
        if(!oldUser.getDisplayName().equals(mTargetUser.getDisplayName())){
            mTitleBar.setTitleView(mTargetUser.getDisplayName());
        }

        mMessagesListAdapter.setUserBean(mTargetUser);

        mMessagesListAdapter.addNewMessage(event.messageModel);
        setListviewAutoMoveToEnd();
        hideEmptyView();
        // A message that arrives while the chat is open is marked read at once, by its id.
        MessagingController.getInstance().setReadedWithId(getLoginAccount(), event.messageModel.getIdValue(), null);
    }

    /**
     * Adds only the batch messages for this chat, in order. The list scrolls even when none
     * matched. The user info and read marking use the last matching message, and all messages for
     * this chat are marked read.
     */
    public void onEventMainThread(ReceiveMessagesEvent event) {
        if (isDestroyedActivity()) {
            return;
        }

        if (event.messageModels == null || event.messageModels.isEmpty()) {
            return;
        }

        if (mMessagesListAdapter == null) {
            return;
        }

        MessageModel lastMessageModel = null;
        int count = event.messageModels.size();
        for(int i=0;i<count;i++){
            MessageModel messageModel = event.messageModels.get(i);
            if(messageModel.getTargetType() != 1 || messageModel.getTargetId() != mUid){
                continue;
            }
            lastMessageModel = messageModel;
            mMessagesListAdapter.addNewMessage(messageModel);
        }

        setListviewAutoMoveToEnd();

        if(lastMessageModel != null){
            UserBean oldUser = mTargetUser;
            mTargetUser = lastMessageModel.getUserBean();
            if(oldUser.relation != mTargetUser.relation){
                refreshAttentionView();
            }
            if(!oldUser.getDisplayName().equals(mTargetUser.getDisplayName())){
                mTitleBar.setTitleView(mTargetUser.getDisplayName());
            }

            mMessagesListAdapter.setUserBean(mTargetUser);

            hideEmptyView();

            MessagingController.getInstance().setReadedAllMessage(getLoginAccount(),
                    1, mUid, null);
        }
    }

    public void onEventMainThread(ChangeChatBackgroundEvent event) {
        if (isDestroyedActivity()) {
            return;
        }

        if(event.targetType == 0 && event.targetId == 0){
            // background changed for all chats
            loadChatBackground();
        } else if(event.targetType == 1 && event.targetId == mUid){
            loadChatBackground();
        }
    }

    /**
     * Uses the stored background for this chat, or the default when none is stored; uid 10005
     * always uses the default. Default clears the image, and a photo loads bigImage directly. Any
     * other kind is a remote file that is shown from disk only when FileDownloader records it as
     * complete; otherwise it is downloaded and mDownloadListener applies it. When a download for
     * the URL is already running, nothing starts, and completion shows the image.
     */
    private void loadChatBackground(){
        mChatBackgroundBean = getLoginAccount().getLocalChatStore().getChatBackground(getContext(), 1, mUid);
        if(mChatBackgroundBean == null || mUid == 10005L){
            mChatBackgroundBean = ChatBackgroundBean.makeDefault();
        }
        if(mChatBackgroundBean.isDefault()){
            mBackgroundView.setImageURI(null);
        } else if(mChatBackgroundBean.isPhoto()){
            mBackgroundView.setImageURI(UriUtils.parseUri(mChatBackgroundBean.bigImage));
        } else {
            File downloadFile = DownloadController.generateDownloadImageSaveFile(mChatBackgroundBean.bigImage);
            if(!FileUtils.checkFile(downloadFile)){
                DownloadController.getInstance().download(mChatBackgroundBean.bigImage, downloadFile);
            } else {
                BaseDownloadTask task = DownloadController.getInstance().getRunningDownloadTask(mChatBackgroundBean.bigImage);
                if(task == null){
                    int downloadId = FileDownloadUtils.generateId(mChatBackgroundBean.bigImage, downloadFile.getAbsolutePath());
                    long soFarBytes = FileDownloader.getImpl().getSoFar(downloadId);
                    long totalBytes = FileDownloader.getImpl().getTotal(downloadId);
                    // Complete means a known total equal to the bytes so far: 1000 of 1000
                    // displays the file, while 500 of 1000, or a total of 0 with no record,
                    // downloads again.
                    if(totalBytes > 0 && soFarBytes == totalBytes){
                        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
                        ImageRequestBuilder imageRequestBuild = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(downloadFile));
                        // The image is decoded at screen width and height, not at its full size.
                        imageRequestBuild.setResizeOptions(new ResizeOptions(ScreenUtils.getScreenWidth(getContext()), ScreenUtils.getScreenHeight(getContext())));
                        imageRequestBuild.setRequestPriority(Priority.HIGH);
                        controllerBuilder.setImageRequest(imageRequestBuild.build());
                        // Passing the old controller lets Fresco reuse it when swapping the image.
                        controllerBuilder.setOldController(mBackgroundView.getController());
                        mBackgroundView.setController(controllerBuilder.build());
                    } else {
                        DownloadController.getInstance().download(mChatBackgroundBean.bigImage, downloadFile);
                    }
                }
            }
        }
        // Runs after every background change, because the placeholder depends on whether the
        // background is the default.
        showEmptyView();
    }

    /**
     * A follow or unfollow of this uid flips the local attention flag and redraws the prompt;
     * events for other users are ignored.
     */
    public void onEventMainThread(AttentionEvent event) {
        if (isDestroyedActivity()) {
            return;
        }

        if (mMessagesListAdapter == null) {
            return;
        }
        if(mUid != event.user.uid){
            return;
        }

        mTargetUser.setAttention(true);
        refreshAttentionView();
    }

    public void onEventMainThread(UnAttentionEvent event) {
        if (isDestroyedActivity()) {
            return;
        }

        if (mMessagesListAdapter == null) {
            return;
        }
        if(mUid != event.user.uid){
            return;
        }

        mTargetUser.setAttention(false);
        refreshAttentionView();
    }

    /**
     * Only note and nickName are copied, then the title is rebuilt from getDisplayName.
     */
    public void onEventMainThread(UserNoteEvent event) {
        if (isDestroyedActivity()) {
            return;
        }

        if (mMessagesListAdapter == null) {
            return;
        }
        if(mUid != event.user.uid){
            return;
        }

        mTargetUser.note = event.user.note;
        mTargetUser.nickName = event.user.nickName;
        mTitleBar.setTitleView(mTargetUser.getDisplayName());
    }

    /**
     * Upload progress goes to the row matching messageFlag, and only for target type 1 and this
     * uid.
     */
    public void onEventMainThread(ChatAttachmentUploadEvent event) {
        if (isDestroyedActivity()) {
            return;
        }

        if (mMessagesListAdapter == null) {
            return;
        }
        
        if(event.targetType != 1){
            return;
        }
        if(mUid != event.targetId){
            return;
        }

        mMessagesListAdapter.setProgress(event.messageFlag, event.progress);
    }

    /**
     * The whole bean is replaced, and the adapter and title are given the new one.
     */
    public void onEventMainThread(UserInfoUpdateEvent event) {
        if (isDestroyedActivity()) {
            return;
        }

        if (mMessagesListAdapter == null) {
            return;
        }
        if(mUid != event.userBean.uid){
            return;
        }

        mTargetUser = event.userBean;
        mMessagesListAdapter.setUserBean(mTargetUser);
        mTitleBar.setTitleView(mTargetUser.getDisplayName());
    }

    /**
     * Only a flag is set; the avatar refresh waits for onResume.
     */
    public void onEventMainThread(AccountInfoChangeEvent event){
        if (isDestroyedActivity()) {
            return;
        }
        if(mMessagesListAdapter != null){
            isNeedRefreshAvatar = true;
        }
    }

    /**
     * Pet card messages are refreshed with the updated pet, whichever chat the pet belongs to.
     */
    public void onEventMainThread(PetInfoUpdateEvent event){
        if (isDestroyedActivity()) {
            return;
        }
        if(mMessagesListAdapter != null){
            mMessagesListAdapter.updatePetCardMessage(event.petBean);
        }
    }

    /**
     * Of these callbacks only completed acts. It rereads the stored background for this chat and
     * applies the downloaded file only when the task URL equals that background's bigImage, so
     * other downloads and replaced backgrounds are ignored.
     */
    private DownloadController.DownloadListener mDownloadListener = new DownloadController.DownloadListener() {
        @Override
        public void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        public void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {

        }

        @Override
        public void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        public void blockComplete(BaseDownloadTask task) {

        }

        @Override
        public void completed(BaseDownloadTask task) {
            ChatBackgroundBean chatBackgroundBean = getLoginAccount().getLocalChatStore().getChatBackground(getContext(), 1, mUid);
            if(chatBackgroundBean == null){
                return;
            }

            if(task.getUrl().equals(chatBackgroundBean.bigImage)){
                PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
                // The file is read from the task's own path, decoded at screen size and given high
                // priority, as in loadChatBackground.
                ImageRequestBuilder imageRequestBuild = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(new File(task.getPath())));
                imageRequestBuild.setResizeOptions(new ResizeOptions(ScreenUtils.getScreenWidth(getContext()), ScreenUtils.getScreenHeight(getContext())));
                imageRequestBuild.setRequestPriority(Priority.HIGH);
                controllerBuilder.setImageRequest(imageRequestBuild.build());
                controllerBuilder.setOldController(mBackgroundView.getController());
                mBackgroundView.setController(controllerBuilder.build());
            }
        }

        @Override
        public void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

        }

        @Override
        public void error(BaseDownloadTask task, Throwable e) {

        }

        @Override
        public void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {

        }

        @Override
        public void warn(BaseDownloadTask task) {

        }
    };
}
