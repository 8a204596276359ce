/*
 * Shows the logged-in account's notices in a list and reloads them from MessagingController on
 * create, on every resume and whenever a ReceiveNoticeEvent arrives on the message event bus. Each
 * successful load replaces mNoticeModels through mSearchNoticesListener, refreshes the adapter and
 * then marks all notices read. The adapter maps each notice's type to one of five row layouts.
 * Each row's holder is also its click listener and routes taps to a user space, a help review, a
 * web page, an app command, the browser or a pet reminder lookup. Reminder lookups go through
 * getNoticeInfo, which keeps only the latest request alive.
 */
package callara.client.android.petstar.ui.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import callara.client.android.library.bean.NoticeAddFriendBean;
import callara.client.android.library.bean.NoticeMaintainBean;
import callara.client.android.library.bean.NoticeReviewHelpBean;
import callara.client.android.library.bean.NoticeSystemUserBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.MessagingController;
import callara.client.android.library.controller.NoticeController;
import callara.client.android.library.controller.UserController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.db.dao.NoticeModel;
import callara.client.android.library.events.message.ReceiveNoticeEvent;
import callara.client.android.library.http.bean.GetPetNoticeHistoryBean;
import callara.client.android.petstar.PetstarActivity;
import callara.client.android.petstar.R;
import callara.client.android.petstar.YourPetCommandHandlers;
import callara.client.android.petstar.ui.find.help.ExpertHelpReviewDetailActivity;
import callara.client.android.petstar.ui.find.help.ExpertSpaceActivity;
import callara.client.android.petstar.ui.notice.DisplayNoticeActivity;
import callara.client.android.petstar.ui.person.UserSpaceActivity;
import callara.client.android.petstar.ui.person.other.AdminSpaceActivity;
import callara.client.android.petstar.ui.publicview.UserAvatarView;
import callara.client.android.petstar.ui.webview.PublicWebViewActivity;
import callara.client.android.uilibrary.loadingview.LoadingView;
import callara.client.android.uilibrary.title.TitleBar;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ClientException;
import callara.client.android.utils.Helper;
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;

import java.util.ArrayList;
import java.util.List;

import yourpet.client.android.corelibrary.EventBusUtil;
import yourpet.client.android.corelibrary.ImageDisplayer;

public class NoticeMessagesActivity extends PetstarActivity {
    private LayoutInflater mLayoutInflater;
    private TitleBar mTitleBar;
    private ListView mListView;
    private NoticesListAdapter mNoticesListAdapter;
    /**
     * Backing list read directly by the adapter. It is final and changed only in the load listener
     * (clear, then addAll), so the adapter must be notified after every change.
     */
    private final List<NoticeModel> mNoticeModels = new ArrayList<>();
    private LoadingView mLoadingView;
    /**
     * In-flight reminder lookup, kept so the next tap can cancel it before starting a new one.
     */
    private Controller mLastInfoController;

    /**
     * FLAG_ACTIVITY_NEW_TASK is added only for non-Activity contexts, which cannot start an
     * activity into an existing task. A null context does nothing, and a caller whose static type
     * is Activity binds to the overload below instead.
     */
    public static void launch(Context context) {
        if (context != null) {
            Intent intent = new Intent(context, NoticeMessagesActivity.class);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        }
    }

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, NoticeMessagesActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_notices);
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);

        mLayoutInflater = LayoutInflater.from(this);
        initTitleBar();
        mListView = (ListView) findViewById(R.id.notices_list_view);
        // A zero cache hint and a fully transparent selector stop the list from drawing a pressed
        // or scrolling highlight over the rows.
        mListView.setCacheColorHint(0);
        mListView.setSelector(new ColorDrawable(0x00000000));

        mLoadingView = (LoadingView) findViewById(R.id.loadingView);

        mNoticesListAdapter = new NoticesListAdapter();
        mListView.setAdapter(mNoticesListAdapter);
        // Registration lets onEventMainThread reload the list. It is paired with unregister calls
        // in both finish and onDestroy.
        EventBusUtil.getInstance().getMessageEventBus().register(this);
        // On first show this load and the one in onResume both run. Each successful response
        // clears the list before filling it, so the rows are not duplicated.
        loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on every resume picks up notices that arrived while another screen was in
        // front.
        loadData();
    }

    @Override
    public void finish() {
        super.finish();
        // Unregistering here as well as in onDestroy stops events as soon as the screen is closed
        // by the back key or the title bar.
        EventBusUtil.getInstance().getMessageEventBus().unregister(this);
    }

    @Override
    protected void onDestroy() {
        EventBusUtil.getInstance().getMessageEventBus().unregister(this);
        super.onDestroy();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView("通知");
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NoticeMessagesActivity.this.finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to finish so the event bus unregistration there runs at once. Returning
        // true consumes the key so the superclass does not finish a second time.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class NoticesListAdapter extends BaseAdapter {
        @Override
        public int getViewTypeCount() {
            // Must cover every value getItemViewType returns. Notice types 1 to 5 map to 0 to 4,
            // so the ListView keeps one recycle pool per layout and never hands a row a view of
            // another layout.
            return 5;
        }

        @Override
        public int getCount() {
            return mNoticeModels.size();
        }

        @Override
        public NoticeModel getItem(int position) {
            return mNoticeModels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // All rows report id 0. Rows are told apart by the notice id stored in the holder
            // instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            NoticeModel noticeModel = getItem(position);
            // Because ListView recycles per getItemViewType, a non-null convertView here already
            // has the layout and holder class for this viewType.
            int viewType = getItemViewType(noticeModel);
            if (convertView == null) {
                if (viewType == 0) {
                    convertView = mLayoutInflater.inflate(R.layout.notice_list_item_attention, null);
                    convertView.setTag(new AttentionViewHolder(convertView));
                } else if (viewType == 1) {
                    convertView = mLayoutInflater.inflate(R.layout.notice_list_item_friend_join_youchong, null);
                    convertView.setTag(new FriendJoinViewHolder(convertView));
                } else if (viewType == 2) {
                    convertView = mLayoutInflater.inflate(R.layout.notice_list_item_review_help, null);
                    convertView.setTag(new ReviewHelpViewHoler(convertView));
                } else if (viewType == 3) {
                    convertView = mLayoutInflater.inflate(R.layout.notice_list_item_system_user, null);
                    convertView.setTag(new SystemUserViewHolder(convertView));
                } else if (viewType == 4) {
                    convertView = mLayoutInflater.inflate(R.layout.notice_list_item_pet_notice, null);
                    convertView.setTag(new PetNoticeViewHolder(convertView));
                }
            }
            // The tag is the holder attached at inflation, and it stays with the view when the
            // view is recycled.
            ViewHolder viewHolder = (ViewHolder)((convertView != null) ? convertView.getTag() : null);
            if(viewHolder != null) {
                // Views are rebound only when the holder shows a different notice id. For example,
                // a row scrolled back into view whose holder still has noticeId 42 for notice 42
                // skips every setter below.
                if (viewHolder.noticeModel == null
                        || viewHolder.noticeModel.getNoticeId() != noticeModel.getNoticeId()) {
                    viewHolder.noticeModel = noticeModel;
                    UserBean user = noticeModel.getUserBean();
                    if(user != null) {
                        viewHolder.name.setText(user.nickName);
                        // The avatar loads the 160-size WebP variant of the user's icon and passes
                        // the two auth flags to UserAvatarView.
                        viewHolder.icon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(user.icon)), user.isAuthFlag(), user.isAuthFlagSpecial());
                        // Avatar taps reach the holder's onClick with v == icon, which opens the
                        // sender's space instead of the row's target.
                        viewHolder.icon.setOnClickListener(viewHolder);
                        viewHolder.time.setText(TimeUtils.timeFormat(noticeModel.getTime()));
                    }

                    if (viewHolder instanceof AttentionViewHolder) {
                        AttentionViewHolder nViewHolder = (AttentionViewHolder)viewHolder;
                        nViewHolder.content.setText("关注了你");

                        if(user != null) {
                            // The city is shown only when it has a name and a positive cityId.
                            // Otherwise it is hidden, so a recycled row cannot keep an old city.
                            if(!TextUtils.isEmpty(user.cityName) && user.cityId > 0) {
                                nViewHolder.location.setText(user.cityName);
                                nViewHolder.location.setVisibility(View.VISIBLE);
                            } else {
                                nViewHolder.location.setVisibility(View.GONE);
                            }
                        }
                    } else if(viewHolder instanceof FriendJoinViewHolder){
                        FriendJoinViewHolder nViewHolder = (FriendJoinViewHolder)viewHolder;
                        NoticeAddFriendBean noticeAddFriendBean = noticeModel.getAddFriendNoticeBean();
                        if(noticeAddFriendBean != null) {
                            // Friend-join rows blank the name field and carry their whole message
                            // in the content text.
                            viewHolder.name.setText("");
                            nViewHolder.content.setText(noticeAddFriendBean.content);
                        }
                    } else if(viewHolder instanceof ReviewHelpViewHoler){
                        ReviewHelpViewHoler nViewHolder = (ReviewHelpViewHoler)viewHolder;
                        NoticeReviewHelpBean noticeReviewHelpBean = noticeModel.getReviewHelpNoticeBean();
                        if(noticeReviewHelpBean != null) {
                            // Type 1 shows the reply with the help title as the quote. Type 2
                            // shows the reply with the replied-to content. Type 3 hides the review
                            // line and quotes the content that was marked useful.
                            if(noticeReviewHelpBean.type == 1){
                                nViewHolder.content.setText("回复了我的求助");
                                nViewHolder.review.setText(noticeReviewHelpBean.reply);
                                nViewHolder.review.setVisibility(View.VISIBLE);
                                nViewHolder.quote.setText(noticeReviewHelpBean.title);
                            }else if(noticeReviewHelpBean.type == 2){
                                nViewHolder.content.setText("回复");
                                nViewHolder.review.setText(noticeReviewHelpBean.reply);
                                nViewHolder.review.setVisibility(View.VISIBLE);
                                nViewHolder.quote.setText(noticeReviewHelpBean.content);
                            }else if(noticeReviewHelpBean.type == 3){
                                nViewHolder.content.setText("觉得你的回复有用");
                                nViewHolder.review.setVisibility(View.GONE);
                                nViewHolder.quote.setText(noticeReviewHelpBean.content);
                            }
                        }
                    } else if(viewHolder instanceof SystemUserViewHolder){
                        SystemUserViewHolder nViewHolder = (SystemUserViewHolder)viewHolder;
                        NoticeSystemUserBean noticeSystemUserBean = noticeModel.getSystemUserNoticeBean();
                        if(noticeSystemUserBean != null) {
                            // An empty imageUrl hides the image. Otherwise the image shows the
                            // 160-size WebP thumbnail.
                            if (TextUtils.isEmpty(noticeSystemUserBean.imageUrl)) {
                                nViewHolder.img.setVisibility(View.GONE);
                            } else {
                                nViewHolder.img.setVisibility(View.VISIBLE);
                                nViewHolder.img.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(noticeSystemUserBean.imageUrl)));
                            }
                            // Content is rendered as HTML. The text also gets the holder as
                            // listener, so taps on the text take the same non-icon branch as taps
                            // on the row.
                            nViewHolder.content.setText(Helper.fromHtml(noticeSystemUserBean.content));
                            nViewHolder.content.setOnClickListener(viewHolder);
                        }
                    } else if(viewHolder instanceof PetNoticeViewHolder){
                        PetNoticeViewHolder nViewHolder = (PetNoticeViewHolder)viewHolder;
                        NoticeMaintainBean maintainNoticeBean = noticeModel.getMaintainNoticeBean();
                        if(maintainNoticeBean != null) {
                            // Pet reminder rows never show an image and only render their HTML
                            // content.
                            nViewHolder.img.setVisibility(View.GONE);
                            nViewHolder.content.setText(Helper.fromHtml(maintainNoticeBean.content));
                            nViewHolder.content.setOnClickListener(viewHolder);
                        }
                    }
                    // The whole row uses the holder as listener. Because noticeModel was just set
                    // on the holder, the click always acts on the notice currently shown.
                    convertView.setOnClickListener(viewHolder);
                }
            }
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            return getItemViewType(getItem(position));
        }

        public int getItemViewType(NoticeModel noticeModel) {
            // Notice types are 1-based. Type 1 gives 0 (followed you), 2 gives 1 (friend joined),
            // 3 gives 2 (help review), 4 gives 3 (system user) and 5 gives 4 (pet reminder).
            return noticeModel.getType() - 1;
        }

        /**
         * Base holder for every row layout, which also handles clicks. noticeModel is set in
         * getView before any listener is attached.
         */
        private class ViewHolder implements View.OnClickListener {
            public NoticeModel noticeModel;
            public UserAvatarView icon;
            public TextView name;
            public TextView time;

            public ViewHolder(View view) {
                icon = (UserAvatarView)view.findViewById(R.id.icon);
                name = (TextView)view.findViewById(R.id.name);
                time = (TextView)view.findViewById(R.id.time);
                // Caps the name at the screen width minus 200 dp. On a screen 1080 px wide where
                // 200 dp is 600 px, names stop at 480 px.
                name.setMaxWidth(ScreenUtils.getScreenWidth(NoticeMessagesActivity.this.getContext()) - ScreenUtils.dp2px(NoticeMessagesActivity.this.getContext(), 200));
            }

            @Override
            public void onClick(View v) {
                // Review-help notices flagged as expert open the expert space. Admin uids open the
                // admin space with the user's icon. Any other user opens the user space without
                // passing a UserBean.
                if(v == icon) {
                    NoticeReviewHelpBean noticeReviewHelpBean = noticeModel.getReviewHelpNoticeBean();
                    UserBean user = noticeModel.getUserBean();
                    if(user != null) {
                        if (noticeReviewHelpBean != null && noticeReviewHelpBean.isExpert()){
                            ExpertSpaceActivity.launch(getActivity(), user.uid);
                        }else if(UserController.getInstance().isSpecialUserAdmin(user.uid)){
                            AdminSpaceActivity.launch(getActivity(), user.icon);
                        } else {
                            UserSpaceActivity.launch(getActivity(), user.uid, null);
                        }
                    }
                } else {
                    // Row and content taps are dispatched by the same type-to-layout mapping used
                    // in getView.
                    int viewType = getItemViewType(noticeModel);
                    if(viewType == 0) {
                        UserBean user = noticeModel.getUserBean();
                        if(user != null) {
                            // Passing the UserBean along lets the user space start with data
                            // already known.
                            UserSpaceActivity.launch(getActivity(), user.uid, user);
                        }
                    } else if(viewType == 1){
                        UserBean user = noticeModel.getUserBean();
                        if(user != null) {
                            UserSpaceActivity.launch(getActivity(), user.uid, user);
                        }
                    } else if(viewType == 2){
                        NoticeReviewHelpBean noticeReviewHelpBean = noticeModel.getReviewHelpNoticeBean();
                        if(noticeReviewHelpBean != null){
                            // The final true is passed through to the review detail screen along
                            // with the help and review ids.
                            ExpertHelpReviewDetailActivity.launch(getActivity(), noticeReviewHelpBean.helpId, noticeReviewHelpBean.reviewId,true);
                        }
                    } else if(viewType == 3){
                        NoticeSystemUserBean noticeSystemUserBean = noticeModel.getSystemUserNoticeBean();
                        if(noticeSystemUserBean != null){
                            // openType 1 opens the URL in the in-app web view titled with the
                            // content. 2 runs the URL as an app command. 3 hands it to an external
                            // browser if one can handle the intent and shows a toast otherwise.
                            // Other values do nothing.
                            if (noticeSystemUserBean.openType == 1){
                                PublicWebViewActivity.launch(getActivity(),noticeSystemUserBean.redirectUrl,noticeSystemUserBean.content);
                            }else if (noticeSystemUserBean.openType == 2){
                                new YourPetCommandHandlers(getActivity()).executeCommand(noticeSystemUserBean.redirectUrl);
                            }else if (noticeSystemUserBean.openType == 3){
                                Intent intent = IntentUtils.openLink(noticeSystemUserBean.redirectUrl);
                                if (IntentUtils.isIntentAvailable(getContext(), intent)) {
                                    startActivity(intent);
                                } else {
                                    ToastUtils.show(getContext(), "无法调用浏览器");
                                }
                            }
                        }
                    } else if(viewType == 4){
                        NoticeMaintainBean maintainNoticeBean = noticeModel.getMaintainNoticeBean();
                        if(maintainNoticeBean != null){
                            // A reminder is not opened directly; getNoticeInfo first checks with
                            // the server that it is still valid.
                            getNoticeInfo(maintainNoticeBean.type,maintainNoticeBean.petId);
                        }
                    }
                }
            }
        }

        private class AttentionViewHolder extends ViewHolder {
            public TextView location;
            public TextView content;
            public AttentionViewHolder(View view) {
                super(view);
                content = (TextView) view.findViewById(R.id.content);
                location = (TextView)view.findViewById(R.id.location);
            }
        }

        private class FriendJoinViewHolder extends ViewHolder {
            public TextView content;
            public SimpleDraweeView img;

            public FriendJoinViewHolder(View view) {
                super(view);
                content = (TextView) view.findViewById(R.id.content);
                img =  (SimpleDraweeView)view.findViewById(R.id.img);
            }
        }

        private class SystemUserViewHolder extends ViewHolder {
            public TextView content;
            public SimpleDraweeView img;

            public SystemUserViewHolder(View view) {
                super(view);
                content = (TextView) view.findViewById(R.id.content);
                img =  (SimpleDraweeView)view.findViewById(R.id.img);
            }
        }

        private class PetNoticeViewHolder extends ViewHolder {
            public TextView content;
            public SimpleDraweeView img;

            public PetNoticeViewHolder(View view) {
                super(view);
                content = (TextView) view.findViewById(R.id.content);
                img =  (SimpleDraweeView)view.findViewById(R.id.img);
            }
        }

        private class ReviewHelpViewHoler extends ViewHolder {
            public TextView content;
            public TextView quote;
            public TextView review;

            public ReviewHelpViewHoler(View view) {
                super(view);
                content = (TextView) view.findViewById(R.id.content);
                review = (TextView) view.findViewById(R.id.review);
                quote = (TextView) view.findViewById(R.id.quote);
            }
        }
    }

    /**
     * Shared by every load. A success clears the list, then shows either the empty state or the
     * results. An error leaves the current rows in place and swaps in a failure view with a retry.
     */
    private Listener<List<NoticeModel>> mSearchNoticesListener = new Listener<List<NoticeModel>>() {
        @Override
        public void onNext(Controller controller, List<NoticeModel> result, Object... objects) {
            mNoticeModels.clear();
            if(result == null || result.isEmpty()) {
                mLoadingView.setNoDataVisible("暂无通知");
                mNoticesListAdapter.notifyDataSetChanged();
            } else {
                mLoadingView.setLoading(false);
                mNoticeModels.addAll(result);
                mNoticesListAdapter.notifyDataSetChanged();
            }
            // All notices are marked read after every successful load, including an empty one,
            // because the list now shows everything there is.
            MessagingController.getInstance().setNoticeAllReaded(getLoginAccount(), null);
        }

        @Override
        public void onError(Controller controller, ClientException exception) {
            mLoadingView.setLoadFailVisible(exception.getDetail());
            // Tapping the failure view retries through loadData with the same listener.
            mLoadingView.setOnLoadingViewListener(new LoadingView.OnLoadingViewClickFailListener() {
                @Override
                public void onClickFailView() {
                    loadData();
                }
            });
        }
    };

    /**
     * Each call starts a new request and does not cancel earlier ones. If requests overlap, the
     * last response to arrive sets the list.
     */
    private void loadData() {
        MessagingController.getInstance().getNotices(getLoginAccount(), mSearchNoticesListener);
    }

    /**
     * Delivered on the main thread by EventBus naming convention. It can touch the adapter
     * directly. The subscription lives from onCreate until finish or onDestroy.
     */
    public void onEventMainThread(ReceiveNoticeEvent event) {
        // A new notice reloads the whole list rather than inserting the single notice.
        loadData();
    }


    /**
     * 获取通知设置项信息
     */
    private void getNoticeInfo(final int noticeType, final long petId) {
        // Cancelling the previous lookup stops a slow earlier response from dismissing the new
        // progress dialog or opening a second reminder screen.
        if (mLastInfoController != null) {
            mLastInfoController.cancelController();
            mLastInfoController = null;
        }
        mLastInfoController = NoticeController.getInstance().getPetNoticeInfo(
                getLoginAccount(), petId, noticeType,
                new Listener<GetPetNoticeHistoryBean>() {
                    @Override
                    public void onStart(Controller controller) {
                        super.onStart(controller);
                        // The progress dialog shown here is dismissed on both the success and
                        // error paths.
                        getDialogModule().showProgressDialog("请稍候...", null);
                    }

                    @Override
                    public void onNext(Controller controller, GetPetNoticeHistoryBean result, Object... otherResult) {
                        super.onNext(controller, result, otherResult);
                        getDialogModule().dismissDialog();
                        // The reminder counts as valid only when the result, its notice and a
                        // non-zero nextTime are all present. Anything else shows the expired
                        // toast.
                        if (result != null && null != result.notice && 0 != result.notice.nextTime) {
                            DisplayNoticeActivity.launch(getActivity(), noticeType, petId, result.notice.nextTime);
                        } else {
                            ToastUtils.show(getActivity(), "该提醒已经失效");
                        }
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        super.onError(controller, error);
                        getDialogModule().dismissDialog();
                        ToastUtils.show(getActivity(), error.getDetail());
                    }
                });
    }
}
